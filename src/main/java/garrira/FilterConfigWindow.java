/*
 * Provides a Swing window for editing mail filters stored under the "Filters" sub-preference of
 * the user preferences. Each filter holds an ordered list of rulesets, and each ruleset holds
 * ordered rules, ordered actions and an AND/OR logic value. The window tracks one current filter
 * and one selected ruleset index, and the nested ConfigRuleset panel edits that ruleset by
 * swapping in each rule's or action's own configuration panel. Edits go straight into the shared
 * Preferences objects, and selection switches save the item being left before loading the next
 * one. Closing the window saves, clears the single instance and tells FilterManager the filters
 * changed.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FilterConfigWindow extends JFrame
    implements ActionListener, ListSelectionListener
{
    /**
     * Single open window shared by showDialog; it is cleared in windowClosed so the next call
     * builds a fresh window.
     */
    static FilterConfigWindow Instance = null;

    /**
     * Right-hand editor for the selected ruleset; it writes into whichever ruleset Preferences it
     * last loaded.
     */
    ConfigRuleset Config;
    JComboBox FiltersDisplay;
    JList RulesetsDisplay;
    JButton NewRuleset, DelRuleset, Up, Down, NewFilter, DelFilter, Done;
    JTextField FilterName;
    
    CustomRulesetsModel RulesetsModel;
    CustomFiltersModel FiltersModel;

    /**
     * Builds the layout and installs an unstored placeholder filter named "" so CurrentFilter is
     * non-null before pack() measures the renderer and models. It then switches to the first
     * stored filter if one exists and shows the window.
     */
    public FilterConfigWindow()
    {
	super("Configure Filters");
	setIconImage(Garrira.getResourceImageIcon("Filter.gif").getImage());
	getContentPane().setLayout(new GridBagLayout());
	JPanel[] p = new JPanel[2];
	
	// Top row: the filter selector plus the New, Delete and Done buttons, placed in the first grid
	// row and given no vertical weight.
	p[0] = new JPanel(new FlowLayout());
	p[0].add(new JLabel("Filters:", JLabel.RIGHT));
	p[0].add(FiltersDisplay = new JComboBox(FiltersModel =
						new CustomFiltersModel()));
	FiltersDisplay.setRenderer(new CustomRenderer(this));
	p[0].add(NewFilter = new JButton("New"));
	NewFilter.addActionListener(this);
	p[0].add(DelFilter = new JButton("Delete"));
	DelFilter.addActionListener(this);
	p[0].add(Done = new JButton("Done"));
	Done.addActionListener(this);
	addComponent(p[0], getContentPane(), 0, 0, 1, 1, GridBagConstraints.NONE,
		     0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
	
	// Lower bevelled panel: a name row across both columns, the ruleset list with its button row
	// on the left, and the ruleset editor spanning two rows on the right.
	p[0] = new JPanel(new GridBagLayout());
	p[0].setBorder(new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.RAISED),
					  new EmptyBorder(3,3,3,3)));
	p[1] = new JPanel(new FlowLayout());
	p[1].add(new JLabel("Filter name:", JLabel.RIGHT));
	p[1].add(FilterName = new JTextField(12));
	addComponent(p[1], p[0], 0, 0, 2, 1, GridBagConstraints.HORIZONTAL,
		     0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
	
	p[1] = new JPanel(new BorderLayout());
	p[1].add(new JScrollPane(RulesetsDisplay =
				 new JList(RulesetsModel = new CustomRulesetsModel()),
				 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
		 BorderLayout.CENTER);
	// The prototype value fixes the list's cell size without measuring every ruleset name.
	RulesetsDisplay.setPrototypeCellValue("Hello World... !");
	RulesetsDisplay.addListSelectionListener(this);
	p[1].setBorder(new TitledBorder(new EmptyBorder(0,0,0,0),
					"Rulesets:", TitledBorder.LEFT, TitledBorder.TOP));
	addComponent(p[1], p[0], 0, 1, 1, 1, GridBagConstraints.BOTH,
		     0, 2, 0, 2, GridBagConstraints.CENTER, 0, 1);
	
	// ConfigRuleset must exist before loadFilter below, because loadFilter loads rulesets into it.
	addComponent(Config = new ConfigRuleset(this), p[0], 1, 1, 1, 2,
		     GridBagConstraints.BOTH, 2, 5, 2, 2,
		     GridBagConstraints.CENTER, 1, 1);
	
	p[1] = new JPanel(new FlowLayout());
	// These icon buttons below the ruleset list act on CurrentSelectedRuleset through
	// actionPerformed.
	p[1].add(Up = new CustomButton(this, Garrira.getResourceImageIcon("Up.gif")));
	Up.addActionListener(this);
	p[1].add(NewRuleset = new CustomButton(this, Garrira.getResourceImageIcon("NewRuleSet.gif")));
	NewRuleset.addActionListener(this);
	p[1].add(DelRuleset = new CustomButton(this, Garrira.getResourceImageIcon("DelRuleSet.gif")));
	DelRuleset.addActionListener(this);
	p[1].add(Down = new CustomButton(this, Garrira.getResourceImageIcon("Down.gif")));
	Down.addActionListener(this);
	addComponent(p[1], p[0], 0, 2, 1, 1, GridBagConstraints.HORIZONTAL,
		     2, 2, 2, 2, GridBagConstraints.CENTER, 0, 0);
	
	addComponent(p[0], getContentPane(), 0, 1, 1, 1, GridBagConstraints.BOTH,
		     0, 2, 0, 2, GridBagConstraints.CENTER, 1, 1);

	// The placeholder is never added to the stored Filters list, so when no filter exists, edits
	// made to it stay only in this object.
	Preferences p1;
	p1 = new Preferences("");
	p1.setValue("Name", "");
	loadFilter(p1);
	
	// windowClosing only disposes, and the save happens in windowClosed, which dispose also
	// triggers. The Done button and the close box therefore take the same save path.
	addWindowListener(new WindowAdapter() { 
		public void windowClosing(WindowEvent e) {
		    setVisible(false);
		    dispose();
		}
		public void windowClosed(WindowEvent e) {
		    saveFilter();
		    Garrira.getActivityLog().append("Filters Saved...");
		    Instance = null;
		    FilterManager.filtersChanged();
		}
	    });
	pack();
	// With at least one stored filter, the first one replaces the placeholder; with none, the
	// placeholder stays current.
	if (Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().size() > 0)
	    loadFilter((Preferences)Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().elementAt(0));
	Garrira.centerWindow(this);
	setResizable(false);
	setVisible(true);
    }
    
    /**
     * Reuses the open window when there is one; the constructor already makes a new window
     * visible, and toFront raises an existing one.
     */
    public static void showDialog()
    {
	if (Instance == null)
	    Instance = new FilterConfigWindow();
	Instance.setVisible(true);
	Instance.toFront();
    }
    
    /**
     * List model over the rulesets of CurrentFilter. It reads that Vector live on every call, so
     * changed() must follow any change to the Vector for the JList to update.
     */
    class CustomRulesetsModel implements ListModel	
    {
	EventListenerList Listeners = new EventListenerList();
	
	public void addListDataListener(ListDataListener l) {
	    Listeners.add(ListDataListener.class, l);
	}
	public void removeListDataListener(ListDataListener l) {
	    Listeners.remove(ListDataListener.class, l);
	}
	
	public int getSize() {
	    return CurrentFilter.getSubPrefs().size();
	}
	public Object getElementAt(int index) {
	    // Rows show the ruleset's Name value, or "<No Name>" when it is unset.
	    return ((Preferences)CurrentFilter.getSubPrefs().elementAt(index)).getValue("Name", "<No Name>");
	}
	
	public void changed() {
	    // Guaranteed to return a non-null array
	    Object[] listeners = Listeners.getListenerList();
	    // Process the listeners last to first, notifying
	    // those that are interested in this event
	    for (int i = listeners.length-2; i>=0; i-=2) {
		// EventListenerList stores class and listener in alternating slots, so i steps by two and
		// i+1 is the listener; each event covers index 0 through getSize() so views reread every
		// row.
		if (listeners[i] == ListDataListener.class) {
		    ((ListDataListener)listeners[i+1]).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()));
		}
	    }
	}
    }
    /**
     * Combo model whose items are the stored filter Preferences themselves; the selection is
     * CurrentFilter, which can be the placeholder that is not in the list.
     */
    class CustomFiltersModel implements ComboBoxModel
    {	
	EventListenerList Listeners = new EventListenerList();

	public Object getSelectedItem() {
	    return CurrentFilter;
	}
	/**
	 * Switching filters first writes the name field and the open ruleset back into the filter
	 * being left. A null selection stops after that save and leaves CurrentFilter unchanged.
	 */
	public void setSelectedItem(Object anObject) {
	    saveFilter();
	    if (anObject == null)
		return;
	    loadFilter(CurrentFilter = (Preferences)anObject);
	}
	
	public void addListDataListener(ListDataListener l) {
	    Listeners.add(ListDataListener.class, l);
	}
	public void removeListDataListener(ListDataListener l) {
	    Listeners.remove(ListDataListener.class, l);
	}
	
	public int getSize() {
	    return Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().size();
	}
	public Object getElementAt(int index) {
	    return Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().elementAt(index);
	}
	
	public void changed() {
	    // Guaranteed to return a non-null array
	    Object[] listeners = Listeners.getListenerList();
	    // Process the listeners last to first, notifying
	    // those that are interested in this event
	    for (int i = listeners.length-2; i>=0; i-=2) {
		if (listeners[i] == ListDataListener.class) {
		    ((ListDataListener)listeners[i+1]).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()));
		}
	    }
	}
    }
    /**
     * Filter being edited; every ruleset index in this class refers to its getSubPrefs() Vector.
     */
    Preferences CurrentFilter;
    
    /**
     * Points the window at FilterPref without saving the previous filter, so callers that need a
     * save call saveFilter first. The selection is reset to -1 and Config gets a throwaway empty
     * ruleset first, so the save inside valueChanged writes into that throwaway instead of into a
     * ruleset of the previous filter.
     */
    void loadFilter(Preferences FilterPref)
    {
	CurrentFilter = FilterPref;
	RulesetsModel.changed();
	FilterName.setText(CurrentFilter.getValue("Name", "<No Name>"));
	CurrentSelectedRuleset = -1;
	Config.loadRuleset(new Preferences(""));
	if (CurrentFilter.getSubPrefs().size() > 0)
	    RulesetsDisplay.setSelectedIndex(0);
	valueChanged(null);
    }
    /**
     * Writes the filter name field into CurrentFilter, then has Config write back its ruleset
     * name, logic and open config panels.
     */
    void saveFilter()
    {
	CurrentFilter.setValue("Name", FilterName.getText());
	Config.saveRuleset();
    }
    /**
     * Index of the ruleset loaded into Config, or -1 when Config holds an empty throwaway ruleset.
     */
    int CurrentSelectedRuleset = -1;
    
    /**
     * Called by the list and also directly with null; the event is not read. Any index outside the
     * current filter's rulesets counts as -1. Only a real change saves the old ruleset and loads
     * the new one, so repeated calls with the same selection do nothing.
     */
    public void valueChanged(ListSelectionEvent e)
    {
	int Which = RulesetsDisplay.getSelectedIndex();
	if (!(Which >= 0 && Which < CurrentFilter.getSubPrefs().size()))
	    Which = -1;
	if (Which != CurrentSelectedRuleset) {
	    CurrentSelectedRuleset = Which;
	    Config.saveRuleset();
	    Config.loadRuleset((CurrentSelectedRuleset == -1) ? new Preferences("") :
						      (Preferences)CurrentFilter.getSubPrefs().elementAt(CurrentSelectedRuleset));
	}
    }
    public void actionPerformed(ActionEvent e)
    {
	// A new ruleset is inserted at the selected position, or at 0 when nothing is selected,
	// pushing the selected one down. Example: in [A,B] with B at 1 selected, the result is
	// [A,new,B]. Config saves the ruleset it held before loading the new one.
	// CurrentSelectedRuleset already equals the new index, so the selection event sees no change
	// and does not reload.
	if (e.getSource() == NewRuleset) {
	    if (CurrentSelectedRuleset == -1)
		CurrentSelectedRuleset = 0;
	    Preferences p1 = new Preferences();
	    CurrentFilter.getSubPrefs().insertElementAt(p1, CurrentSelectedRuleset);
	    Config.saveRuleset();
	    Config.loadRuleset(p1);
	    RulesetsDisplay.setSelectedIndex(CurrentSelectedRuleset);
	    RulesetsModel.changed();
	    return;
	}
	// If the deleted ruleset was last, the selection moves to the previous index and valueChanged
	// loads it; otherwise the same index now holds the following ruleset and is loaded directly.
	// Example: in [A,B,C], deleting C at index 2 leaves size 2, so index 1 (B) is selected;
	// deleting A loads B at index 0.
	if (e.getSource() == DelRuleset) {
	    if (CurrentSelectedRuleset == -1)
		return;
	    CurrentFilter.getSubPrefs().removeElementAt(CurrentSelectedRuleset);
	    if (CurrentSelectedRuleset == CurrentFilter.getSubPrefs().size()) {
		RulesetsDisplay.setSelectedIndex(CurrentSelectedRuleset - 1);
		valueChanged(null);
	    } else {
		Config.loadRuleset((CurrentSelectedRuleset == -1) ? new Preferences("") :
							  (Preferences)CurrentFilter.getSubPrefs().elementAt(CurrentSelectedRuleset));
	    }
	    RulesetsModel.changed();
	    return;
	}
	// Up inserts the same object one place higher and removes it from its old spot, now one
	// further down. Example: in [A,B,C] with B at 1, inserting B at 0 gives [B,A,B,C], and
	// removing index 2 gives [B,A,C]. The index is decremented before reselecting, so valueChanged
	// sees no change and Config keeps the same ruleset loaded.
	if (e.getSource() == Up) {
	    if (CurrentSelectedRuleset <= 0)
		return;
	    CurrentFilter.getSubPrefs().insertElementAt(CurrentFilter.getSubPrefs().elementAt(CurrentSelectedRuleset), CurrentSelectedRuleset - 1);
	    CurrentFilter.getSubPrefs().removeElementAt(CurrentSelectedRuleset + 1);
	    CurrentSelectedRuleset--;
	    RulesetsModel.changed();
	    RulesetsDisplay.setSelectedIndex(CurrentSelectedRuleset);
	    return;
	}
	// Down inserts the selected ruleset two places further and removes it from its old place.
	// Example: in [A,B,C] with A at 0, inserting A at 2 gives [A,B,A,C], and removing index 0
	// gives [B,A,C]. The last ruleset, or no selection, cannot move.
	if (e.getSource() == Down) {
	    if (CurrentSelectedRuleset == -1 ||
		CurrentSelectedRuleset == CurrentFilter.getSubPrefs().size() - 1)
		return;
	    CurrentFilter.getSubPrefs().insertElementAt(CurrentFilter.getSubPrefs().elementAt(CurrentSelectedRuleset), CurrentSelectedRuleset + 2);
	    CurrentFilter.getSubPrefs().removeElementAt(CurrentSelectedRuleset);
	    CurrentSelectedRuleset++;
	    RulesetsModel.changed();
	    RulesetsDisplay.setSelectedIndex(CurrentSelectedRuleset);
	    return;
	}
	// A new filter is appended to the stored list. Selecting it through the combo runs
	// setSelectedItem, which saves the current filter and loads the new one.
	if (e.getSource() == NewFilter) {
	    Preferences p1 = new Preferences();
	    Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().addElement(p1);
	    FiltersModel.changed();
	    FiltersDisplay.setSelectedItem(p1);
	    return;
	}
	// Removes CurrentFilter from the stored list without saving it. It then shows the first
	// remaining filter, or a fresh unstored placeholder when none remain.
	if (e.getSource() == DelFilter) {
	    Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().removeElement(CurrentFilter);
	    Preferences p1;
	    if (Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().size() == 0) {
		p1 = new Preferences("");
		p1.setValue("Name", "");
	    }
	    else
		p1 = (Preferences)Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().elementAt(0);
	    loadFilter(p1);
	    FiltersModel.changed();
	    return;
	}
	// dispose leads to windowClosed, which saves.
	if (e.getSource() == Done) {
	    setVisible(false);
	    dispose();
	    return;
	}
    }
    /**
     * Adds child to a GridBagLayout parent using one fresh GridBagConstraints built from the
     * arguments; insets take top, left, bottom, right in that order, and the integer weights widen
     * to the double fields.
     */
    static void addComponent(Component child, Container parent,
			     int gridx, int gridy, int gridwidth, int gridheight,
			     int fill, int top, int left, int bottom, int right, int anchor,
			     int weightx, int weighty)
    {
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = gridx;
	c.gridy = gridy;
	c.gridwidth = gridwidth;
	c.gridheight = gridheight;
	c.fill = fill;
	c.anchor = anchor;
	c.weightx = weightx;
	c.weighty = weighty;
	c.insets = new Insets(top, left, bottom, right);
	parent.add(child, c);
    }

    /**
     * Renders combo rows by filter name. The current filter shows the live text of the name field,
     * so a rename appears in the selector before it is saved. Other filters show their stored Name
     * or "<No Name>", and a null value shows as empty.
     */
    static class CustomRenderer extends JLabel implements ListCellRenderer
    {
	private FilterConfigWindow window;
	public CustomRenderer(FilterConfigWindow window_)
	{
	    window = window_;
	    setOpaque(true);
	    setMinimumSize(new Dimension(100, Toolkit.getDefaultToolkit().getFontMetrics(getFont()).getHeight()));
	}
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
	    setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
	    setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
	    if (value == null)
		setText("");
	    else
		setText((value != window.CurrentFilter) ? ((Preferences)value).getValue("Name", "<No Name>") : window.FilterName.getText());
	    return this;
	}
    }
    
    /**
     * Editor for one ruleset. RULES and ACTIONS index parallel two-element arrays, so the same
     * code serves both tabs. For each kind, Items holds Item pairs of a live rule or action object
     * and its Preferences, kept in the same order as the matching ThePrefs sub-preferences.
     * CurrentSelected is the index whose config panel is shown, or -1.
     */
    static class ConfigRuleset extends JPanel implements ListSelectionListener, ActionListener
    {
	private FilterConfigWindow window;
	/**
	 * Fixed indexes 0 and 1 into every two-element array below.
	 */
	int RULES = 0, ACTIONS = 1;
	JTabbedPane Tabs;
	JTextField RulesetName;
	JPanel RulesPane, ActionsPane, ConfigPanels[];
	JList Displays[];
	JButton NewButtons[], DelButtons[], ActionUp, ActionDown;
	JPopupMenu Popups[];
	
	/**
	 * Rule list rows are the rule objects' getName results, read live from Items[RULES].
	 */
	class CustomRulesListModel implements ListModel	
	{
	    EventListenerList Listeners = new EventListenerList();
	    
	    public void addListDataListener(ListDataListener l) {
		Listeners.add(ListDataListener.class, l);
	    }
	    public void removeListDataListener(ListDataListener l) {
		Listeners.remove(ListDataListener.class, l);
	    }
	    
	    public int getSize() {
		return Items[RULES].size();
	    }
	    public Object getElementAt(int index) {
		return ((FilterRule)((Item)Items[RULES].elementAt(index)).TheItem).getName();
	    }
	    
	    public void changed() {
		// Guaranteed to return a non-null array
		Object[] listeners = Listeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
		    if (listeners[i] == ListDataListener.class) {
			((ListDataListener)listeners[i+1]).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()));
		    }
		}
	    }
	}
	CustomRulesListModel RulesModel;

	class CustomActionsListModel implements ListModel	
	{
	    EventListenerList Listeners = new EventListenerList();
	    
	    public void addListDataListener(ListDataListener l) {
		Listeners.add(ListDataListener.class, l);
	    }
	    public void removeListDataListener(ListDataListener l) {
		Listeners.remove(ListDataListener.class, l);
	    }
	    
	    public int getSize() {
		return Items[ACTIONS].size();
	    }
	    public Object getElementAt(int index) {
		return ((FilterAction)((Item)Items[ACTIONS].elementAt(index)).TheItem).getName();
	    }
	    
	    public void changed() {
		// Guaranteed to return a non-null array
		Object[] listeners = Listeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
		    if (listeners[i] == ListDataListener.class) {
			((ListDataListener)listeners[i+1]).contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()));
		    }
		}
	    }
	}
	CustomActionsListModel ActionsModel;
	
	JRadioButton ANDRules, ORRules;
	ButtonGroup ANDORSelection;

	/**
	 * Menu action that creates a rule or action of the chosen type. It flushes the panel being
	 * left, then inserts the new entry at the current index (0 when none) in both Items and
	 * ThePrefs at the same position, and shows its panel. The action command stored under
	 * "TheType" is, for a menu item built from this action, its label: the name taken from
	 * FilterManager's list in initPopups.
	 */
	static class CustomAction extends AbstractAction
	{
	    private ConfigRuleset ruleset;
	    int Type;
	    public CustomAction(ConfigRuleset ruleset_, String label_, int type) {
		super(label_);
		ruleset = ruleset_;
		Type = type;
	    }
	    public void actionPerformed(ActionEvent e)
	    {
		ruleset.save(Type, ruleset.CurrentSelected[Type]);
		if (ruleset.CurrentSelected[Type] == -1)
		    ruleset.CurrentSelected[Type] = 0;
		Preferences p1 = new Preferences();
		p1.setValue("TheType", e.getActionCommand());
		Object z;
		if (Type == ruleset.RULES) {
		    FilterRule p2;
		    z = p2 = FilterManager.newFilterRule(e.getActionCommand());
		    p2.init(p1);
		} else {
		    FilterAction p2;
		    z = p2 = FilterManager.newFilterAction(e.getActionCommand());
		    p2.init(p1);
		}
		ruleset.Items[Type].insertElementAt(ruleset.new Item(z, p1), ruleset.CurrentSelected[Type]);
		ruleset.ThePrefs[Type].getSubPrefs().insertElementAt(p1, ruleset.CurrentSelected[Type]);
		ruleset.load(Type, ruleset.CurrentSelected[Type]);
		if (Type == ruleset.RULES)
		    ruleset.RulesModel.changed();
		else
		    ruleset.ActionsModel.changed();
		// CurrentSelected already holds this index, so the resulting selection event sees no
		// change and does not reload the panel.
		ruleset.Displays[Type].setSelectedIndex(ruleset.CurrentSelected[Type]);
	    }
	}
	
	/**
	 * Blank panel shown when nothing is selected; the fixed preferred size keeps the editor area
	 * from collapsing. It is not an InterfaceJPanel, so save never flushes it.
	 */
	static class EmptyPanel extends JPanel
	{
	    private ConfigRuleset ruleset;
	    public EmptyPanel(ConfigRuleset ruleset_) {
		super();
		ruleset = ruleset_;
		setPreferredSize(new Dimension(400, 150));
	    }
	}
	
	/**
	 * Used for stored entries whose TheType FilterManager cannot create, so a ruleset still loads
	 * and lists them. Its name shows the unrecognised type in quotes, and its panel is empty with
	 * a no-op flush. eval returns true and performAction returns null, while init leaves the
	 * entry's Preferences as stored.
	 */
	static class UnknownType implements FilterRule, FilterAction
	{
	    private ConfigRuleset ruleset;
	    String Name;
	    
	    static class EmptyPanel extends InterfaceJPanel
	    {
		private UnknownType type;
		public EmptyPanel(UnknownType type_) {
		    super();
		    type = type_;
		}
		public void flush() {
		}
	    }	
	    public UnknownType(ConfigRuleset ruleset_, String Name_) {
		super();
		ruleset = ruleset_;
		Name = Name_;
	    }
	    
	    public String getType()
	    {
		return null;
	    }
	    public String getName()
	    {
		return "Unknown Type: \"" + Name + "\"";
	    }
	    
	    public void init(Preferences p)
	    {
	    }
	    public InterfaceJPanel getConfigInterface()
	    {
		return new EmptyPanel(this);
	    }
	    
	    public boolean eval(EmailID ID)
	    {
		return true;
	    }
	    public EmailID performAction(EmailID ID)
	    {
		return null;
	    }
	}
	
	/**
	 * Pairs a rule or action object with the Preferences it was initialised from.
	 */
	class Item
	{
	    public Object TheItem;
	    public Preferences ThePrefs;
	    public Item(Object TheItem_, Preferences ThePrefs_)
	    {
		TheItem = TheItem_;
		ThePrefs = ThePrefs_;
	    }
	}
	/**
	 * The ruleset being edited, followed by its "Rules" and "Actions" sub-preferences and the
	 * per-kind item lists and selections.
	 */
	Preferences TheRuleset;
	Preferences[] ThePrefs;
	Vector[] Items;
	int [] CurrentSelected;
	
	/**
	 * Builds the Rules tab (name, AND/OR choice, rule list with new and delete buttons, and config
	 * area) and the Actions tab (action list with new, delete, up and down buttons, and config
	 * area). It then loads an empty ruleset, so TheRuleset and every array slot are set before the
	 * window uses them.
	 */
	public ConfigRuleset(FilterConfigWindow window_)
	{
	    super(new BorderLayout());
	    window = window_;
	    
	    ConfigPanels = new JPanel[2];
	    Displays = new JList[2];
	    NewButtons = new JButton[2];
	    DelButtons = new JButton[2];
	    Popups = new JPopupMenu[2];
	    ThePrefs = new Preferences[2];
	    Items = new Vector[2];
	    CurrentSelected = new int[2];
	    RulesPane = new JPanel(new GridBagLayout());
	    
	    JPanel p[] = new JPanel[2];
	    p[0] = new JPanel(new FlowLayout());
	    p[0].add(new JLabel("Ruleset Name:", JLabel.RIGHT));
	    p[0].add(RulesetName = new JTextField(12));
	    addComponent(p[0], RulesPane, 0, 0, 2, 1, GridBagConstraints.BOTH,
			 2, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
	    
	    p[0] = new JPanel(new FlowLayout());
	    p[0].add(ANDRules = new JRadioButton("Match all Rules", true));
	    // The radio action commands are the exact strings saved under "Logic".
	    ANDRules.setActionCommand("AND");
	    p[0].add(ORRules = new JRadioButton("Match any Rule"));
	    ORRules.setActionCommand("OR");
	    ANDORSelection = new ButtonGroup();
	    ANDORSelection.add(ANDRules);
	    ANDORSelection.add(ORRules);
	    addComponent(p[0], RulesPane, 0, 1, 2, 1, GridBagConstraints.HORIZONTAL,
			 0, 2, 0, 2, GridBagConstraints.CENTER, 1, 0);
	    
	    addComponent(new JScrollPane(Displays[RULES] = new JList(RulesModel = new CustomRulesListModel()),
					 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), RulesPane,
			 0, 2, 1, 2, GridBagConstraints.BOTH,
			 0, 5, 0, 2, GridBagConstraints.CENTER, 1, 0);
	    Displays[RULES].setPrototypeCellValue("Hello World");
	    // Four rows are visible; the prototype value sets the row size.
	    Displays[RULES].setVisibleRowCount(4);
	    Displays[RULES].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    Displays[RULES].addListSelectionListener(this);
	    addComponent(NewButtons[RULES] = new CustomButton(window, Garrira.getResourceImageIcon("NewRule.gif")), RulesPane,
			 1, 2, 1, 1, GridBagConstraints.NONE,
			 2, 2, 2, 2, GridBagConstraints.NORTH, 0, 0);
	    NewButtons[RULES].addActionListener(this);
	    addComponent(DelButtons[RULES] = new CustomButton(window, Garrira.getResourceImageIcon("DelRule.gif")), RulesPane,
			 1, 3, 1, 1, GridBagConstraints.NONE,
			 2, 2, 2, 2, GridBagConstraints.NORTH, 0, 0);
	    DelButtons[RULES].addActionListener(this);
	    addComponent(ConfigPanels[RULES] = new JPanel(new BorderLayout()), RulesPane,
			 0, 4, 2, 1, GridBagConstraints.BOTH,
			 2, 4, 2, 2, GridBagConstraints.CENTER, 1, 1);
	    ConfigPanels[RULES].add(new EmptyPanel(this), BorderLayout.CENTER);
	    
	    ActionsPane = new JPanel(new GridBagLayout());
	    addComponent(new JScrollPane(Displays[ACTIONS] = new JList(ActionsModel = new CustomActionsListModel()),
					 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), ActionsPane,
			 0, 0, 1, 2, GridBagConstraints.BOTH,
			 5, 5, 0, 2, GridBagConstraints.CENTER, 1, 0);
	    Displays[ACTIONS].setPrototypeCellValue("Hello World");
	    Displays[ACTIONS].setVisibleRowCount(4);
	    Displays[ACTIONS].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    Displays[ACTIONS].addListSelectionListener(this);
	    addComponent(NewButtons[ACTIONS] = new CustomButton(window, Garrira.getResourceImageIcon("NewRule.gif")), ActionsPane,
			 1, 0, 1, 1, GridBagConstraints.NONE,
			 2, 2, 2, 2, GridBagConstraints.NORTH, 0, 0);
	    NewButtons[ACTIONS].addActionListener(this);
	    addComponent(DelButtons[ACTIONS] = new CustomButton(window, Garrira.getResourceImageIcon("DelRule.gif")), ActionsPane,
			 1, 1, 1, 1, GridBagConstraints.NONE,
			 2, 2, 2, 2, GridBagConstraints.NORTH, 0, 0);
	    DelButtons[ACTIONS].addActionListener(this);
	    addComponent(ActionUp = new CustomButton(window, Garrira.getResourceImageIcon("Up.gif")), ActionsPane,
			 2, 0, 1, 1, GridBagConstraints.NONE,
			 2, 0, 2, 2, GridBagConstraints.NORTH, 0, 0);
	    ActionUp.addActionListener(this);
	    addComponent(ActionDown = new CustomButton(window, Garrira.getResourceImageIcon("Down.gif")), ActionsPane,
			 2, 1, 1, 1, GridBagConstraints.NONE,
			 2, 0, 2, 2, GridBagConstraints.NORTH, 0, 0);
	    ActionDown.addActionListener(this);
	    addComponent(ConfigPanels[ACTIONS] = new JPanel(new BorderLayout()), ActionsPane,
			 0, 2, 3, 1, GridBagConstraints.BOTH,
			 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 1);
	    ConfigPanels[ACTIONS].add(new EmptyPanel(this), BorderLayout.CENTER);
	    
	    Tabs = new JTabbedPane(SwingConstants.TOP);
	    Tabs.insertTab("Rules", null, RulesPane, null, RULES);
	    Tabs.insertTab("Actions", null, ActionsPane, null, ACTIONS);
	    add(Tabs, BorderLayout.CENTER);
	    initPopups();
	    loadRuleset(new Preferences(""));
	}
	
	/**
	 * Replaces all editor state with Ruleset without flushing the previous panels, so callers save
	 * first. Each stored entry gets a fresh object from FilterManager, or an UnknownType when its
	 * TheType is not recognised, and init receives that entry's Preferences.
	 */
	public void loadRuleset(Preferences Ruleset)
	{
	    TheRuleset = Ruleset;
	    RulesetName.setText(Ruleset.getValue("Name", "<No Name>"));
	    ANDRules.setSelected(Ruleset.getValue("Logic", "AND").equals("AND"));
	    ORRules.setSelected(!ANDRules.isSelected());
	    ANDORSelection.setSelected((Ruleset.getValue("Logic", "AND").equals("AND")) ?
				       ANDRules.getModel() : ORRules.getModel(), true);
	    ThePrefs[RULES] = Ruleset.getSubPref("Rules");
	    Items[RULES] = new Vector();
	    for (Enumeration e = ThePrefs[RULES].getSubPrefs().elements(); e.hasMoreElements(); ) {
		Preferences p1 = (Preferences)e.nextElement();
		FilterRule p2;
		if ((p2 = FilterManager.newFilterRule(p1.getValue("TheType", ""))) == null)
		    p2 = new UnknownType(this, p1.getValue("TheType", ""));
		Items[RULES].addElement(new Item(p2, p1));
		p2.init(p1);
	    }
	    ThePrefs[ACTIONS] = Ruleset.getSubPref("Actions");
	    Items[ACTIONS] = new Vector();
	    for (Enumeration e = ThePrefs[ACTIONS].getSubPrefs().elements(); e.hasMoreElements(); ) {
		Preferences p1 = (Preferences)e.nextElement();
		FilterAction p2;
		if ((p2 = FilterManager.newFilterAction(p1.getValue("TheType", ""))) == null)
		    p2 = new UnknownType(this, p1.getValue("TheType", ""));
		Items[ACTIONS].addElement(new Item(p2, p1));
		p2.init(p1);
	    }
	    // Resetting to -1 and showing empty panels makes the next valueChanged skip the flush,
	    // because save ignores -1, and then load item 0. setSelectedIndex fires no event when the
	    // index is already 0 or the list is empty. valueChanged is therefore also called directly,
	    // with a synthetic event whose source picks the list.
	    CurrentSelected[RULES] = CurrentSelected[ACTIONS] = -1;
	    load(RULES, -1);
	    Displays[RULES].setSelectedIndex(0);
	    valueChanged(new ListSelectionEvent(Displays[RULES], 0, Items[RULES].size(), false));
	    load(ACTIONS, -1);
	    Displays[ACTIONS].setSelectedIndex(0);
	    valueChanged(new ListSelectionEvent(Displays[ACTIONS], 0, Items[ACTIONS].size(), false));
	    RulesModel.changed();
	    ActionsModel.changed();
	}
	/**
	 * Writes the name and logic into TheRuleset and flushes both open config panels; the rule and
	 * action lists are edited in place and need no copying.
	 */
	public void saveRuleset()
	{
	    TheRuleset.setValue("Name", RulesetName.getText());
	    TheRuleset.setValue("Logic", ANDORSelection.getSelection().getActionCommand());
	    save(RULES, CurrentSelected[RULES]);
	    save(ACTIONS, CurrentSelected[ACTIONS]);
	}
	/**
	 * Flushes the shown config panel only when an item is selected and the panel is an
	 * InterfaceJPanel; load leaves exactly one child, so index 0 is that panel.
	 */
	void save(int which, int index)
	{
	    if (index != -1 && ConfigPanels[which].getComponent(0) instanceof InterfaceJPanel)
		((InterfaceJPanel)ConfigPanels[which].getComponent(0)).flush();
	}
	/**
	 * Replaces the single child of the config area with the empty panel for -1, or with the item's
	 * own config interface. revalidate and repaint are needed because the children change after
	 * the panel is on screen.
	 */
	void load(int which, int index)
	{
	    ConfigPanels[which].removeAll();
	    if (index == -1)
		ConfigPanels[which].add(new EmptyPanel(this), BorderLayout.CENTER);
	    else if (which == RULES)
		ConfigPanels[which].add(((FilterRule)((Item)Items[which].elementAt(index)).TheItem).getConfigInterface(),
					BorderLayout.CENTER);
	    else
		ConfigPanels[which].add(((FilterAction)((Item)Items[which].elementAt(index)).TheItem).getConfigInterface(),
					BorderLayout.CENTER);
	    ConfigPanels[which].revalidate();
	    ConfigPanels[which].repaint();
	}
	/**
	 * The event source picks the tab, and the synthetic events from loadRuleset rely on this.
	 * Out-of-range selections count as -1. The old panel is flushed before CurrentSelected
	 * changes, so its edits reach the item being left.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
	    int which = (e.getSource() == Displays[RULES]) ? RULES : ACTIONS;
	    int Which = Displays[which].getSelectedIndex();
	    if (!(Which >= 0 && Which < Items[which].size()))
		Which = -1;
	    if (Which != CurrentSelected[which]) {
		save(which, CurrentSelected[which]);
		CurrentSelected[which] = Which;
		load(which, CurrentSelected[which]);
	    }
	}
	public void actionPerformed(ActionEvent e)
	{
	    // Only the Rules tab's new and delete buttons map to RULES. Every other source maps to
	    // ACTIONS, and the up and down buttons are handled before this value is used.
	    int which = (e.getSource() == NewButtons[RULES] || e.getSource() == DelButtons[RULES]) ? RULES : ACTIONS;
	    // Moves the previous entry to just after the selected one, in both Items and ThePrefs so
	    // they stay aligned. Example: in [A,B,C] with B at 1, inserting A at 2 gives [A,B,A,C],
	    // and removing index 0 gives [B,A,C]. Decrementing first keeps valueChanged from
	    // reloading, so the open panel stays with the moved item.
	    if (e.getSource() == ActionUp) {
		if (CurrentSelected[ACTIONS] <= 0)
		    return;
		Items[ACTIONS].insertElementAt(Items[ACTIONS].elementAt(CurrentSelected[ACTIONS] - 1), CurrentSelected[ACTIONS] + 1);
		Items[ACTIONS].removeElementAt(CurrentSelected[ACTIONS] - 1);
		ThePrefs[ACTIONS].getSubPrefs().insertElementAt(ThePrefs[ACTIONS].getSubPrefs().elementAt(CurrentSelected[ACTIONS] - 1),
							    CurrentSelected[ACTIONS] + 1);
		ThePrefs[ACTIONS].getSubPrefs().removeElementAt(CurrentSelected[ACTIONS] - 1);
		CurrentSelected[ACTIONS]--;
		ActionsModel.changed();
		Displays[ACTIONS].setSelectedIndex(CurrentSelected[ACTIONS]);
		return;
	    }
	    // Inserts the selected entry two places further and removes the original in both vectors.
	    // Example: with A at 0, [A,B,C] becomes [A,B,A,C] and then [B,A,C]. The entry cannot move
	    // when nothing is selected or it is last.
	    if (e.getSource() == ActionDown) {
		if (CurrentSelected[ACTIONS] == -1 ||
		    CurrentSelected[ACTIONS] == Items[ACTIONS].size() - 1)
		    return;
		Items[ACTIONS].insertElementAt(Items[ACTIONS].elementAt(CurrentSelected[ACTIONS]), CurrentSelected[ACTIONS] + 2);
		Items[ACTIONS].removeElementAt(CurrentSelected[ACTIONS]);
		ThePrefs[ACTIONS].getSubPrefs().insertElementAt(ThePrefs[ACTIONS].getSubPrefs().elementAt(CurrentSelected[ACTIONS]),
							    CurrentSelected[ACTIONS] + 2);
		ThePrefs[ACTIONS].getSubPrefs().removeElementAt(CurrentSelected[ACTIONS]);
		CurrentSelected[ACTIONS]++;
		ActionsModel.changed();
		Displays[ACTIONS].setSelectedIndex(CurrentSelected[ACTIONS]);
		return;
	    }
	    // The type menu opens below the button with its right edge aligned to the button's right
	    // edge; the popup was packed in initPopups, so its width is known here.
	    if (e.getSource() == NewButtons[RULES] || e.getSource() == NewButtons[ACTIONS]) {
		Point l = NewButtons[which].getLocationOnScreen();
		Popups[which].setVisible(true);
		Popups[which].setLocation(l.x + NewButtons[which].getWidth() - Popups[which].getWidth(),
					  l.y + NewButtons[which].getHeight());
		return;
	    }
	    // The remaining case is a delete button, which does nothing without a selection. The
	    // removed item's panel is dropped without a flush.
	    if (CurrentSelected[which] == -1)
		return;
	    Items[which].removeElementAt(CurrentSelected[which]);
	    ThePrefs[which].getSubPrefs().removeElementAt(CurrentSelected[which]);
	    if (which == RULES)
		RulesModel.changed();
	    else
		ActionsModel.changed();
	    // When the last entry was removed, CurrentSelected becomes -1 and the empty panel is
	    // shown, so the following selection event loads the new last entry without flushing the
	    // deleted one. Example: deleting index 2 of 3 selects index 1. Otherwise the same index
	    // now holds the next entry and is loaded directly.
	    if (CurrentSelected[which] == Items[which].size()) {
		int Item = CurrentSelected[which];
		CurrentSelected[which] = -1;
		load(which, -1);
		Displays[which].setSelectedIndex(Item - 1);
	    } else
		load(which, CurrentSelected[which]);
	    return;
	}
	/**
	 * Builds one menu per kind from the type names FilterManager reports when this panel is built,
	 * with one CustomAction per name, or a disabled notice when there are none.
	 */
	void initPopups()
	{
	    JMenuItem Empty = new JMenuItem("<No Items Installed>");
	    Empty.setEnabled(false);
	    Popups[RULES] = new JPopupMenu();
	    Popups[RULES].setInvoker(this);
	    for (Enumeration e = FilterManager.getFilterRules().elements(); e.hasMoreElements(); )
		Popups[RULES].add(new CustomAction(this, (String)e.nextElement(), RULES));
	    if (FilterManager.getFilterRules().size() == 0)
		Popups[RULES].add(Empty);
	    Popups[RULES].pack();
	    Popups[ACTIONS] = new JPopupMenu();
	    Popups[ACTIONS].setInvoker(this);
	    for (Enumeration e = FilterManager.getFilterActions().elements(); e.hasMoreElements(); )
		Popups[ACTIONS].add(new CustomAction(this, (String)e.nextElement(), ACTIONS));
	    // a menu item has one parent, so the actions popup gets its own
	    if (FilterManager.getFilterActions().size() == 0)
		Popups[ACTIONS].add(Empty.getText()).setEnabled(false);
	    Popups[ACTIONS].pack();
	}
    }
    /**
     * Icon-only button with no painted border and a 2-pixel empty border; the pressed icon is the
     * same image, so the button keeps its look when pressed.
     */
    static class CustomButton extends JButton
    {
	private FilterConfigWindow window;

	public CustomButton(FilterConfigWindow window_, ImageIcon icon) {
	    super(icon);
	    window = window_;
	    setBorderPainted(false);
	    setPressedIcon(icon);
	    setBorder(new EmptyBorder(2,2,2,2));
	}
    }
}
