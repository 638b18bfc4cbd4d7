package garrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PresentationFilterConfigWindow extends JFrame implements ListSelectionListener, ActionListener
{
static PresentationFilterConfigWindow Instance = null;
/**
 * ItalicAction and BoldAction are stored as indexes into this array. Reordering it changes the
 * meaning of saved values.
 */
static String StyleOptions[] = { "Unchanged", "Yes", "No" };

Vector RuleSets;
RulesConfig TheRulesConfigPanel;

JList RuleSetsDisplay;
CustomListModel TheRuleSetsModel;

JButton NewRuleSet,
		DelRuleSet,
		MoveUp,
		MoveDown,
		Done;

int CurrentSelected = -1;

private PresentationFilterConfigWindow()
{
	super("Presentation Filters");

	setIconImage(Garrira.getResourceImageIcon("PFilter.gif").getImage());
	
	loadRuleSets();

	getContentPane().setLayout(new GridBagLayout());

	// Now, let's create the display of the RuleSet list
	JPanel	Temp = new JPanel(new BorderLayout());

	Temp.setBorder(new TitledBorder(new EmptyBorder(2, 0, 2, 0), "Rulesets", TitledBorder.LEFT, TitledBorder.TOP));

	Temp.add(new JScrollPane(RuleSetsDisplay = new JList(TheRuleSetsModel = new CustomListModel()), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	RuleSetsDisplay.setPrototypeCellValue("Hello World, heHa !");
	RuleSetsDisplay.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	RuleSetsDisplay.addListSelectionListener(this);

	addComponent(Temp, getContentPane(), 0, 0, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 0, 1);

	// Now for the panel that allows for the changing of the selected RuleSet
	addComponent(TheRulesConfigPanel = new RulesConfig(this), getContentPane(), 1, 0, 1, 3, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 1);

	// Now for the bank of buttons to change the state of and between the RuleSets 
	Temp = new JPanel(new FlowLayout());

	Temp.add(MoveUp = new CustomButton(this, Garrira.getResourceImageIcon("Up.gif")));
	MoveUp.addActionListener(this);
	Temp.add(NewRuleSet = new CustomButton(this, Garrira.getResourceImageIcon("NewRuleSet.gif")));
	NewRuleSet.addActionListener(this);
	Temp.add(DelRuleSet = new CustomButton(this, Garrira.getResourceImageIcon("DelRuleSet.gif")));
	DelRuleSet.addActionListener(this);
	Temp.add(MoveDown = new CustomButton(this, Garrira.getResourceImageIcon("Down.gif")));
	MoveDown.addActionListener(this);

	addComponent(Temp, getContentPane(), 0, 1, 1, 1, GridBagConstraints.BOTH, 2, 2, 0, 2, GridBagConstraints.CENTER, 0, 0);

	addComponent(Done = new JButton("Done"), getContentPane(), 0, 2, 1, 1, GridBagConstraints.BOTH, 2, 2, 4, 2, GridBagConstraints.CENTER, 0, 0);
	Done.addActionListener(this);

	addWindowListener(new WindowAdapter()
	{
	// Closing by the window frame and pressing Done both end in dispose(). That fires
	// windowClosed, so every exit path saves.
	public void windowClosing(WindowEvent e) { setVisible(false); dispose(); }

	public void windowClosed(WindowEvent e)
	{
		// The showing set is flushed before the list is written back. Clearing Instance makes the
		// next showDialog build a new window and reload from the user prefs.
		TheRulesConfigPanel.saveRuleSet();
		saveRuleSets();

		Garrira.getActivityLog().append("PFilters Saved...");

		// Is this more correct then instantiating the manager?
		PresentationFilterManager.fireFiltersChanged();

		Instance = null;
	}
	});

	pack();

	Garrira.centerWindow(this);

	setResizable(false);

	setVisible(true);
}

public static void showDialog()
{
	// Only one window exists at a time. A hidden but undisposed window is simply shown again.
	if (Instance == null) Instance = new PresentationFilterConfigWindow();
	else Instance.setVisible(true);
}

public void loadRuleSets()
{
	RuleSets = new Vector();

	// The Preferences references are copied, so field edits go straight into the stored objects.
	// Only additions, removals and order wait for saveRuleSets.
	for(Enumeration e = Garrira.getUserPrefs().getSubPref("PFilters").getSubPrefs().elements(); e.hasMoreElements(); ) RuleSets.addElement(e.nextElement());
}

public void saveRuleSets()
{
	// Let's remove all of the RuleSets that we have saved so that we can write out all of the current RuleSets
	Vector	SubPrefs = Garrira.getUserPrefs().getSubPref("PFilters").getSubPrefs();

	// The sub-pref list is rebuilt from RuleSets, so the order shown in the display becomes the
	// stored order.
	SubPrefs.removeAllElements();

	// Store away all of the RuleSets from the display
	for(int i = 0; i < RuleSets.size(); i++) SubPrefs.addElement(RuleSets.elementAt(i));

	// Write the RuleSet that is showing out to whatever is currently selected
	TheRulesConfigPanel.saveRuleSet();
}

public void valueChanged(ListSelectionEvent e)
{
	int Selected = RuleSetsDisplay.getSelectedIndex();

	if (Selected != CurrentSelected)
	{
		// The panel's values are written into the set it was showing before another set is loaded.
		// When nothing was loaded, this target is the blank placeholder, which is not stored.
		TheRulesConfigPanel.saveRuleSet();

		if ((Selected != -1) && (Selected < RuleSets.size()))
		{
			CurrentSelected = Selected;

			TheRulesConfigPanel.loadRuleSet((Preferences)RuleSets.elementAt(CurrentSelected));
		}
		else
		{
			// If the selected element is larger then we know of, we may have had the selected index be changed because our list changed
			// Either way, let's set the selected index back to the value that it currently holds (which can be -1)
			CurrentSelected = -1;

			TheRulesConfigPanel.loadRuleSet(new Preferences(""));
		}
	}

	// This clamps CurrentSelected even when the index did not change, for example after the list
	// shrank below the old selection.
	if ((Selected == -1) || (Selected >= RuleSets.size())) CurrentSelected = -1;
}

public void actionPerformed(ActionEvent e)
{
	// The new set takes the selected index and the old one shifts down, so CurrentSelected is
	// bumped to follow it. For example, with index 2 selected, the new set goes in at 2, the old
	// set moves to 3 and CurrentSelected becomes 3. The explicit valueChanged call is needed
	// because the list selection may already be at that index, in which case no selection event
	// fires.
	if (e.getSource() == NewRuleSet)
	{
		// Insert this element before the CurrentSelected item we have loaded
		RuleSets.insertElementAt(new Preferences(), (CurrentSelected == -1) ? 0 : CurrentSelected);
		// We want to keep the selected index, so we keep this around
		int Sel = CurrentSelected;
		// Make this point to the inserted element
		if (CurrentSelected != -1) CurrentSelected++;
		// Force the Display of the new element that we just inserted
		RuleSetsDisplay.setSelectedIndex((Sel == -1) ? 0 : Sel);
		// Tell the list that its contents changed
		TheRuleSetsModel.changed();
		// Let's make the load/save switch to the rules configuration panel
		valueChanged(null);
	}
	else if (e.getSource() == DelRuleSet)
	{
		// First of all, let's make sure that we have at least one element and we have something selected
		if ( (RuleSets.size() == 0) || (CurrentSelected == -1) ) return;

		// CurrentSelected is reset to -1 after the removal so that valueChanged sees the unchanged
		// list index as a new selection and loads whichever set has slid into that slot. The save
		// it does first writes into the removed Preferences, which no longer belongs to RuleSets.
		RuleSets.removeElementAt(CurrentSelected);
		// We want to keep the selected index, so we keep this around
		int Sel = CurrentSelected;
		// Remove the indexing usage of CurrentSelected
		CurrentSelected = -1;
		// Tell the list that its contents changed
		TheRuleSetsModel.changed();
		// Check to see if the selected element was the last item on the list
		if (Sel == RuleSets.size())
		{
			// Select the new last item; with none left, index -1 fires no event, so the switch is
			// made here
			RuleSetsDisplay.setSelectedIndex(Sel - 1);
			valueChanged(null);
		}
		else
		{
			// Let's make the load/save switch to the rules configuration panel
			valueChanged(null);
		}
	}
	else if (e.getSource() == MoveUp)
	{
		if ((CurrentSelected <= 0)  || (RuleSets.size() == 0)) return;
			
		Object	Obj = RuleSets.elementAt(CurrentSelected);

		RuleSets.setElementAt(RuleSets.elementAt(CurrentSelected - 1), CurrentSelected);
		RuleSets.setElementAt(Obj, CurrentSelected - 1);

		TheRuleSetsModel.changed();
		// CurrentSelected is updated before the selection changes, so valueChanged finds them
		// equal and neither saves nor reloads. The panel keeps the same Preferences object, which
		// moved along with the swap.
		RuleSetsDisplay.setSelectedIndex(--CurrentSelected);
	}
	else if (e.getSource() == MoveDown)
	{
		if ( (CurrentSelected == -1)  || (CurrentSelected >= RuleSets.size() - 1) || (RuleSets.size() == 0) ) return;
			
		Object	Obj = RuleSets.elementAt(CurrentSelected);

		RuleSets.setElementAt(RuleSets.elementAt(CurrentSelected + 1), CurrentSelected);
		RuleSets.setElementAt(Obj, CurrentSelected + 1);

		TheRuleSetsModel.changed();
		// Same ordering as MoveUp: CurrentSelected is updated first so that the selection event
		// does not reload the panel.
		RuleSetsDisplay.setSelectedIndex(++CurrentSelected);
	}
	else if (e.getSource() == Done)
	{
		setVisible(false);
		dispose();
	}
}

//
// Internal classes and interfaces
//
// ********************************************************************************************************************************
//
class CustomListModel implements ListModel
{
EventListenerList Listeners = new EventListenerList();

public void addListDataListener(ListDataListener l) { Listeners.add(ListDataListener.class, l); }

public void removeListDataListener(ListDataListener l) { Listeners.remove(ListDataListener.class, l); }

public int getSize() { return RuleSets.size(); }

/**
 * The name shown comes from the stored "Name" value, which changes only when saveRuleSet runs, so
 * edits to the name field appear in the list after a save.
 */
public Object getElementAt(int index) { return ((Preferences)RuleSets.elementAt(index)).getValue("Name", "<No Name>"); }

// Must tell the list of changes
public void changed()
	{
	Object[] listeners = Listeners.getListenerList();

	// The listener list holds (class, listener) pairs, so the loop steps by two from the end.
	for(int i = listeners.length - 2; i >= 0; i -= 2)
	if (listeners[i] == ListDataListener.class)
		((ListDataListener)listeners[i + 1]).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, RuleSets.size()));
	}
}

static class RulesConfig extends JPanel implements ListSelectionListener, ActionListener
{
private PresentationFilterConfigWindow window;

int CurrentSelected;

Vector Rules;

JList RulesDisplay;

JPanel FilterPanel;

JTextField RuleSetName;

JButton ForeColorButton,
		BackColorButton,
		NewRuleButton,
		DeleteButton;

JCheckBox ItalicStyleCheck,
		  BoldStyleCheck,
		  UseForeCheck,
		  UseBackCheck;

JComboBox ItalicAction,
		  BoldAction;
		  
JRadioButton ANDRules, ORRules;
ButtonGroup ANDORSelection;

Color ForeColor,
	  BackColor;

CustomListModel TheListModel;

Preferences TheRuleSetPrefs;

	class CustomListModel implements ListModel
	{
	EventListenerList Listeners = new EventListenerList();
	
	public void addListDataListener(ListDataListener l) { Listeners.add(ListDataListener.class, l); }
	
	public void removeListDataListener(ListDataListener l) { Listeners.remove(ListDataListener.class, l); }
	
	public int getSize() { return Rules.size(); }
	
	public Object getElementAt(int index) { return ((RuleItem)Rules.elementAt(index)).TheRule.getName(); }
	
	// Must tell the list of changes
	public void changed()
		{
		Object[] listeners = Listeners.getListenerList();
	
		for(int i = listeners.length - 2; i >= 0; i -= 2)
		if (listeners[i] == ListDataListener.class)
			((ListDataListener)listeners[i + 1]).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, Rules.size()));
		}
	}

	class RuleItem
	{
	public RegularFilterRule TheRule;
	public Preferences RulePrefs;

	public RuleItem(RegularFilterRule Rule, Preferences Prefs)
		{
		TheRule = Rule;
		RulePrefs = Prefs;
		}
	}


	static class EmptyPanel extends JPanel
	{
	private RulesConfig config;
	
	public EmptyPanel(RulesConfig c) 
		{
		this.config = c;

		// This reserves space so the filter area does not collapse while no rule is selected.
		setPreferredSize(new Dimension(400, 150));
		}
	}

public RulesConfig(PresentationFilterConfigWindow TheWindow)
{
	window = TheWindow;

	CurrentSelected = -1;
	Rules = new Vector();

	ForeColor = Color.black;
	BackColor = Color.white;

	JPanel Panels[] = new JPanel[3];

	// Set up self with a border layout
	setLayout(new BorderLayout());

	// Let's add the top panels
	Panels[0] = new JPanel(new GridBagLayout());

		// Name of this rule set
		Panels[1] = new JPanel(new FlowLayout());
		Panels[1].add(new JLabel("Ruleset Name:", SwingConstants.RIGHT));
		Panels[1].add(RuleSetName = new JTextField(12));

		addComponent(Panels[1], Panels[0], 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 0, GridBagConstraints.CENTER, 1, 0);

		// AND or OR rules together
		Panels[1] = new JPanel(new FlowLayout());
		Panels[1].add(ANDRules = new JRadioButton("Match all Rules", true)); ANDRules.setActionCommand("AND");
		Panels[1].add(ORRules = new JRadioButton("Match any Rule")); ORRules.setActionCommand("OR");

		ANDORSelection = new ButtonGroup();
		ANDORSelection.add(ANDRules);
		ANDORSelection.add(ORRules);

		addComponent(Panels[1], Panels[0], 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
	add(Panels[0], BorderLayout.NORTH);

	// Center panel information
	Panels[0] = new JPanel(new GridBagLayout());

		// First the pieces to the information about the filter rule
		Panels[2] = new JPanel(new GridBagLayout());
		Panels[2].setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Filter Rules", TitledBorder.LEFT, TitledBorder.TOP));

			// List of rules
			addComponent(new JScrollPane(RulesDisplay = new JList(TheListModel = new CustomListModel()), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
						 Panels[2], 0, 0, 1, 2, GridBagConstraints.HORIZONTAL, 0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);

			RulesDisplay.setPrototypeCellValue("Hello World");
			RulesDisplay.setVisibleRowCount(4);
			RulesDisplay.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			RulesDisplay.addListSelectionListener(this);

			// Buttons for Rule deletion and new rule creation
			addComponent(NewRuleButton = new CustomButton(window, Garrira.getResourceImageIcon("NewRule.gif")), Panels[2], 1, 0, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.NORTH, 0, 0);
			NewRuleButton.addActionListener(this);

			addComponent(DeleteButton = new CustomButton(window, Garrira.getResourceImageIcon("DelRule.gif")), Panels[2], 1, 1, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.NORTH, 0, 0);
			DeleteButton.addActionListener(this);

			// Add a panel for the rule configuration panel to be put into when selected
			addComponent(FilterPanel = new JPanel(new BorderLayout()), Panels[2], 0, 2, 2, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 1);
				
				// To initialize with
				FilterPanel.add(new EmptyPanel(this), BorderLayout.CENTER);

		// Add the filter rule panel onto the screen
		addComponent(Panels[2], Panels[0], 0, 0, 1, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 1);

		// Create the panel to pull together the items which relate to the action of the filter only
		Panels[2] = new JPanel(new GridBagLayout());
		Panels[2].setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), "Action", TitledBorder.LEFT, TitledBorder.TOP));

			addComponent(UseForeCheck = new JCheckBox("Text Color:"), Panels[2], 0, 0, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			UseForeCheck.setFocusPainted(false);
			addComponent(ForeColorButton = new JButton("    "), Panels[2], 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1, 0);
			ForeColorButton.addActionListener(this);
			ForeColorButton.setFocusPainted(false);

			addComponent(UseBackCheck = new JCheckBox("Background:"), Panels[2], 0, 1, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			UseBackCheck.setFocusPainted(false);
			addComponent(BackColorButton = new JButton("    "), Panels[2], 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 1, 0);
			BackColorButton.addActionListener(this);
			BackColorButton.setFocusPainted(false);

			addComponent(new JLabel("Italic Style:", SwingConstants.RIGHT), Panels[2], 2, 0, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			addComponent(new JLabel("Bold Style:", SwingConstants.RIGHT), Panels[2], 2, 1, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);

			addComponent(ItalicAction = new JComboBox(StyleOptions), Panels[2], 3, 0, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 0, 0);
			addComponent(BoldAction = new JComboBox(StyleOptions), Panels[2], 3, 1, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.WEST, 0, 0);

		addComponent(Panels[2], Panels[0], 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);

	// Now, initialize all of the items for presentation
	loadRuleSet(new Preferences(""));
	
	add(Panels[0], BorderLayout.CENTER);
	
	setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
}

public String getRuleSetName() { return RuleSetName.getText(); }

public void loadRuleSet(Preferences Prefs)
{
	TheRuleSetPrefs = Prefs;
	Rules = new Vector();
	
	// Created all of the rules from all of the stored rules
	for(Enumeration e = TheRuleSetPrefs.getSubPrefs().elements(); e.hasMoreElements(); )
		{
		RuleItem	R;
		
		Rules.addElement(R = new RuleItem(new RegularFilterRule(), (Preferences)e.nextElement()));

		R.TheRule.init(R.RulePrefs);
		}
		
	RuleSetName.setText(TheRuleSetPrefs.getValue("Name", "<No Name>"));
	// A non-numeric value throws NumberFormatException, and an index outside 0 to 2 is rejected by
	// the combo box.
	ItalicAction.setSelectedIndex(Integer.parseInt(TheRuleSetPrefs.getValue("ItalicAction", "0")));
	BoldAction.setSelectedIndex(Integer.parseInt(TheRuleSetPrefs.getValue("BoldAction", "0")));
	UseForeCheck.setSelected(TheRuleSetPrefs.getValue("UseForeColor", "false").equals("true"));
	UseBackCheck.setSelected(TheRuleSetPrefs.getValue("UseBackColor", "false").equals("true"));

	ForeColorButton.setBackground(ForeColor = convertToColor(TheRuleSetPrefs.getValue("ForeColor", "000000")));
	BackColorButton.setBackground(BackColor = convertToColor(TheRuleSetPrefs.getValue("BackColor", "FFFFFF")));

	// ANDORSelection
	ANDRules.setSelected(TheRuleSetPrefs.getValue("Logic", "AND").equals("AND"));
	ORRules.setSelected(!ANDRules.isSelected());
	// Any stored Logic value other than "AND" selects OR. The saved value is the selected button's
	// action command, "AND" or "OR".
	ANDORSelection.setSelected((TheRuleSetPrefs.getValue("Logic", "AND").equals("AND") ? ANDRules.getModel() : ORRules.getModel()), true);
	
	// Force an update of the list
	TheListModel.changed();
	
	// Move to the first element of the list if there is one
	CurrentSelected = -1;
	if (Rules.size() > 0)
		{
		// CurrentSelected was reset to -1 so the previous set's rule is not saved over.
		// valueChanged is called directly because the list may already have index 0 selected, in
		// which case no event fires.
		RulesDisplay.setSelectedIndex(0);
		
		// Make sure the selected rule gets loaded
		valueChanged(null);
		}
	else load(-1);
}

public void saveRuleSet()
{
	// Now, first we save out the currently loaded rule
	if ((CurrentSelected != -1) && (CurrentSelected < Rules.size())) save(CurrentSelected);

	// This reads through the window's field, which is only assigned after this constructor
	// returns. saveRuleSet must therefore not run during construction.
	TheRuleSetPrefs.setValue("Name", window.TheRulesConfigPanel.getRuleSetName());
	TheRuleSetPrefs.setValue("ItalicAction", Integer.toString(ItalicAction.getSelectedIndex()));
	TheRuleSetPrefs.setValue("BoldAction", Integer.toString(BoldAction.getSelectedIndex()));
	TheRuleSetPrefs.setValue("UseForeColor", UseForeCheck.getModel().isSelected() ? "true" : "false");
	TheRuleSetPrefs.setValue("UseBackColor", UseBackCheck.getModel().isSelected() ? "true" : "false");
	
	TheRuleSetPrefs.setValue("ForeColor", convertToString(ForeColor));
	TheRuleSetPrefs.setValue("BackColor", convertToString(BackColor));

	// ANDORSelection
	TheRuleSetPrefs.setValue("Logic", ANDORSelection.getSelection().getActionCommand());
}

/**
 * index is ignored. This flushes whatever component FilterPanel holds, and expects that component
 * to be a rule's InterfaceJPanel. Callers only invoke it while CurrentSelected != -1.
 */
void save(int index)
{
((InterfaceJPanel)FilterPanel.getComponent(0)).flush();
}

void load(int index)
{
FilterPanel.removeAll();
if (index == -1) FilterPanel.add(new EmptyPanel(this), BorderLayout.CENTER);
else
	{
	FilterPanel.add(((RuleItem)Rules.elementAt(index)).TheRule.getConfigInterface(), BorderLayout.CENTER);
	}
// The component was swapped after layout, so both calls are needed for the new panel to size and
// show.
FilterPanel.revalidate();
FilterPanel.repaint();
}

/**
 * Each channel is padded to two lowercase hex digits. For example, Color(10, 255, 0) becomes "0a",
 * "ff", "00", giving "0aff00".
 */
String convertToString(Color c)
{
StringBuffer	B = new StringBuffer(6);

String	Zeros = "00",
		Hex = Integer.toHexString(c.getRed());

B.append(Zeros.substring(Hex.length()));
B.append(Hex);

Hex = Integer.toHexString(c.getGreen());
B.append(Zeros.substring(Hex.length()));
B.append(Hex);

Hex = Integer.toHexString(c.getBlue());
B.append(Zeros.substring(Hex.length()));
B.append(Hex);

return B.toString();
}

Color convertToColor(String s)
{
// This expects at least six hex digits in RRGGBB order. A shorter string throws
// StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
return new Color(Integer.parseInt(s.substring(0, 2), 16), Integer.parseInt(s.substring(2, 4), 16), Integer.parseInt(s.substring(4, 6), 16));
}

public void actionPerformed(ActionEvent e)
{

if (e.getSource() == ForeColorButton)
	{
	Color	NewColor = JColorChooser.showDialog(this, "Choose Text Color", ForeColor);
	
	// A null result means the chooser was cancelled, so the current color is kept.
	if (NewColor != null)
		{
		ForeColorButton.setBackground(ForeColor = NewColor);
		}
	}
else if (e.getSource() == BackColorButton)
	{
	Color	NewColor = JColorChooser.showDialog(this, "Choose Background Color", BackColor);
	
	if (NewColor != null)
		{
		BackColorButton.setBackground(BackColor = NewColor);
		}
	}
else if (e.getSource() == NewRuleButton)
	{
	if (TheRuleSetPrefs == null) return;

	// Creation of a new rule
	RegularFilterRule Rule = new RegularFilterRule();
	Preferences Prefs = new Preferences();
	RuleItem Item = new RuleItem(Rule, Prefs);

	// As with rule sets, the new rule takes the selected index and CurrentSelected moves to the
	// shifted old rule. Its prefs, however, are appended at the end of the sub-prefs.
	Rule.init(Prefs);
	
	// Insert this element before the CurrentSelected item we have loaded (or at 0 if none are selected)
	Rules.insertElementAt(Item, (CurrentSelected == -1) ? 0 : CurrentSelected);
	// Adding the item to the subprefs
	TheRuleSetPrefs.getSubPrefs().addElement(Prefs);
	// Update model telling Java of mass changes
	TheListModel.changed();
	
	// We want to keep the selected index, so we keep this around
	int Sel = CurrentSelected;
	// Make this point to the inserted element
	if (CurrentSelected != -1) CurrentSelected++;
	// Focus the display to this selected element (or if new, we trip the listeners to the focus event)
	RulesDisplay.setSelectedIndex((Sel == -1) ? 0 : Sel);
	// Force a load of the data from the proper panel
	valueChanged(null);
	}
else if (e.getSource() == DeleteButton)
	{
	// Clearing CurrentSelected makes valueChanged load the rule now at the deleted index, without
	// flushing the removed rule's panel.
	if (TheRuleSetPrefs == null) return;

	// First of all, let's make sure that we have at least one element and we have something selected
	if ( (CurrentSelected == -1) || (Rules.size() == 0) ) return;

	// Remove the storage information
	TheRuleSetPrefs.getSubPrefs().removeElement(((RuleItem)Rules.elementAt(CurrentSelected)).RulePrefs);
	// Now remove the rule information
	Rules.removeElementAt(CurrentSelected);
	// We want to keep the selected index, so we keep this around
	int Sel = CurrentSelected;
	// Remove the indexing usage of CurrentSelected
	CurrentSelected = -1;
	// Tell the list that its contents changed
	TheListModel.changed();
	// Check to see if the selected element was the last item on the list
	if (Sel == Rules.size())
		{
		// Select the new last item; with none left, index -1 fires no event, so the switch is made
		// here
		RulesDisplay.setSelectedIndex(Sel - 1);
		valueChanged(null);
		}
	else
		{
		// Let's make the load/save switch to the rules configuration panel
		valueChanged(null);
		}
	}
}

public void valueChanged(ListSelectionEvent e)
{
int Selected = RulesDisplay.getSelectedIndex();

if (Selected != CurrentSelected)
	{
	if ((Selected != -1) && (Selected < Rules.size()))
		{
		// The outgoing rule is saved only when moving to a valid index. When the selection becomes
		// invalid, the panel is dropped without a flush.
		if (CurrentSelected != -1) save(CurrentSelected);

		CurrentSelected = Selected;
		}
	else
		{
		// If the selected element is larger then we know of, we may have had the selected index be changed because our list changed
		// Either way, let's set the "selected index" back to the value that it currently holds (which can be -1)
		CurrentSelected = -1;
		}

	load(CurrentSelected);
	}

// As in the window, CurrentSelected is clamped even when the index did not change.
if ((Selected == -1) || (Selected >= Rules.size())) CurrentSelected = -1;
}

}

//
// Utility functions
//
// ********************************************************************************************************************************
//
static void addComponent(Component C, Container WhereTo, int x, int y, int w, int h, int fill, int top, int left, int bottom, int right, int where, int wx, int wy)
{
GridBagConstraints Cstrnts = new GridBagConstraints();

Cstrnts.gridx = x;
Cstrnts.gridy = y;

Cstrnts.gridwidth = w;
Cstrnts.gridheight = h;

Cstrnts.fill = fill;
Cstrnts.anchor = where;

Cstrnts.weightx = wx;
Cstrnts.weighty = wy;

Cstrnts.insets = new Insets(top, left, bottom, right);

WhereTo.add(C, Cstrnts);
}

static class CustomButton extends JButton
{
private PresentationFilterConfigWindow window;

public CustomButton(PresentationFilterConfigWindow w, ImageIcon Image)
	{
	super(Image);
	
	window = w;
	
	setBorderPainted(false);
	// The pressed icon is the same as the normal icon, so a click gives no visual change.
	setPressedIcon(Image);
	
	setBorder(new EmptyBorder(2, 2, 2, 2));
	}
}

}
