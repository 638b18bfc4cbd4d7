/*
 * Shows a fixed-size frame of labelled text fields and a checkbox filled from the preferences, and
 * on Save copies the edited values back to the same paths before closing. Six values live in the
 * user preferences, while the logging flag lives in the root preferences as the string "true" or
 * "false". Each field is read with getValue and a default, so opening the window already stores
 * any missing default in the preferences. Cancel and closing the frame discard only the edits.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/** The preferences window -- a frame for editing the user's mail settings. */

public class PreferencesWindow extends JFrame implements ActionListener {
	/**
	 * Each field is read at construction and written back on Save under the same path; SentFolder
	 * and TrashFolder use paths under the "General" node, which getSubPref creates if it is
	 * missing.
	 */
	JTextField SMTPServer;
	JTextField EmailAddress;
	JTextField ReplyToAddress;
	JTextField Name;
	JTextField SentFolder;
	JTextField TrashFolder;
	JCheckBox EnableLog;
	
	/**
	 * Both buttons register this frame as their listener, so actionPerformed tells them apart by
	 * comparing the event source by identity.
	 */
	JButton Save;
	JButton Cancel;
	
//******************************************************************************************************************
/** Initialize and display the preferences window. */

	public PreferencesWindow() {
		super("Set Preferences...");
		GridBagLayout theLayout = new GridBagLayout();
		GridBagConstraints theConstraints = new GridBagConstraints();
		JPanel thePanel = new JPanel(theLayout);
		JPanel bPanel = new JPanel(new FlowLayout());
		
		JPanel mPanel = new JPanel(new BorderLayout());
		
		this.setIconImage(Garrira.getResourceImageIcon("PrefIcon.gif").getImage());

		// These settings stay on the one shared constraints object, so every cell added below
		// inherits them until fill is changed just before the checkbox.
		theConstraints.fill = GridBagConstraints.BOTH;
		theConstraints.insets = new Insets(2, 2, 2, 2);

		// Create the fields

		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 0, 0, 0, 1, 1, new JLabel("SMTP Server:",
			SwingConstants.RIGHT));
		// The field column gets weightx 1 and the label column 0, so any extra width goes to the
		// text fields only.
		addComponentToGridBag(thePanel, theLayout, theConstraints, 1, 0, 1, 0, 1, 1, SMTPServer =
			new JTextField(Garrira.getUserPrefs().getValue("SMTPServer", "")));
		
		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 1, 0, 0, 1, 1, new JLabel("Email Address:",
			SwingConstants.RIGHT));
		addComponentToGridBag(thePanel, theLayout, theConstraints, 1, 1, 1, 0, 1, 1, EmailAddress =
			new JTextField(Garrira.getUserPrefs().getValue("EmailAddress", "")));
		
		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 2, 0, 0, 1, 1, new JLabel("Reply-To Address:",
			SwingConstants.RIGHT));
		addComponentToGridBag(thePanel, theLayout, theConstraints, 1, 2, 1, 0, 1, 1, ReplyToAddress =
			new JTextField(Garrira.getUserPrefs().getValue("ReplyTo", "")));
		
		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 3, 0, 0, 1, 1, new JLabel("Your Name:",
			SwingConstants.RIGHT));
		addComponentToGridBag(thePanel, theLayout, theConstraints, 1, 3, 1, 0, 1, 1, Name =
			new JTextField(Garrira.getUserPrefs().getValue("Name", "")));

		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 4, 0, 0, 1, 1, new JLabel("Sent Folder:",
			SwingConstants.RIGHT));
		addComponentToGridBag(thePanel, theLayout, theConstraints, 1, 4, 1, 0, 1, 1, SentFolder =
			new JTextField(Garrira.getUserPrefs().getValue("General.SentFolder", "Sent")));

		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 5, 0, 0, 1, 1, new JLabel("Trash Folder:",
			SwingConstants.RIGHT));
		addComponentToGridBag(thePanel, theLayout, theConstraints, 1, 5, 1, 0, 1, 1, TrashFolder =
			new JTextField(Garrira.getUserPrefs().getValue("General.TrashFolder", "Trash")));

		theConstraints.fill = GridBagConstraints.NONE;
		// With fill set to NONE the checkbox keeps its own size; gridwidth 2 makes it span both
		// columns of row 6.
		addComponentToGridBag(thePanel, theLayout, theConstraints, 0, 6, 1, 0, 2, 1, EnableLog =
			new JCheckBox("Enable logging (garrira.log)", Garrira.getRootPrefs().getValue("EnableLog",
			"false").equals("true")));
		EnableLog.setHorizontalTextPosition(SwingConstants.RIGHT);

		bPanel.add(Save = new JButton("Save"));
		bPanel.add(Cancel = new JButton("Cancel"));

		Save.addActionListener(this);
		Cancel.addActionListener(this);
		// Closing the frame does the same as Cancel, so nothing is written back.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { setVisible(false); dispose(); }
		});

		mPanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new EmptyBorder(1, 1, 1, 1)));
		mPanel.add(thePanel, BorderLayout.CENTER);
		mPanel.add(bPanel, BorderLayout.SOUTH);
		// The 300-pixel strut in the north slot keeps the packed frame at least that wide even
		// when every field's text is short.
		Box tmpBox = new Box(BoxLayout.X_AXIS);
		tmpBox.add(Box.createHorizontalStrut(300));
		mPanel.add(tmpBox, BorderLayout.NORTH);

		getContentPane().add(mPanel, BorderLayout.CENTER);
		// Packing comes after all components are added so the size covers them, and resizing is
		// turned off afterwards to keep that size.
		pack();
		setResizable(false);
		Garrira.centerWindow(this);
		setVisible(true);
	}
	
//-------------------------------------------------------------------------------------------------------------
/** "Useful" routine to add a component to a grid bag layout manager. */

	void addComponentToGridBag(Container pane, GridBagLayout layout, GridBagConstraints constraints, int x, int y,
			int wx, int wy, int width, int height, Component component) {
		// The caller's constraints object is changed in place and applied after the component is
		// added, so any fill or insets set earlier carry into each later call.
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.weightx = wx;
		constraints.weighty = wy;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		
		pane.add(component);
		layout.setConstraints(component, constraints);
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Process the "Save" and "Cancel" button selection. */

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == Cancel) {
			setVisible(false); 
			dispose();
		} else if(e.getSource() == Save) {
			// setValue replaces any earlier value at each path; the paths match those read in the
			// constructor, so reopening the window shows what was saved.
			Garrira.getUserPrefs().setValue("SMTPServer", SMTPServer.getText());		
			Garrira.getUserPrefs().setValue("EmailAddress", EmailAddress.getText());		
			Garrira.getUserPrefs().setValue("ReplyTo", ReplyToAddress.getText());		
			Garrira.getUserPrefs().setValue("Name", Name.getText());
			Garrira.getUserPrefs().setValue("General.SentFolder", SentFolder.getText());		
			Garrira.getUserPrefs().setValue("General.TrashFolder", TrashFolder.getText());		
			// The checkbox state is stored as "true" or "false", the same text the constructor
			// compares with equals.
			Garrira.getRootPrefs().setValue("EnableLog", EnableLog.getModel().isSelected() ? "true" : "false");
			
			setVisible(false); 
			dispose();
		}
	}
}
