/*
 * Decides whether an email matches one rule: a message property, a comparison on it, and a
 * user-typed value, all read from a Preferences object. init parses that value once into text, a
 * number and a date, and eval compares one message against whichever of these the chosen property
 * needs. The nested panel edits the same three settings and, on flush, writes them back and calls
 * init again. The date format and both calendars are static, so every rule instance shares them.
 */
package garrira;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegularFilterRule implements FilterRule {
    static final String RuleType = "Regular Filter";
    /**
     * Property labels. A property's index here is the TargetProperty setting and selects the
     * branch taken in eval.
     */
    static final String[] MsgProperties = {"Date (DD/MM/YYYY)", "Age (days)", "TO Recipients", "CC Recipients",
								    "BCC Recipients", "Sender", "Subject", "Marked Status", "Read Status", "Deleted Status", "Body"
								  };
    /**
     * Comparison labels for each property, in the same order as MsgProperties; an inner index is
     * the PropertyVar setting and must match the case numbers in eval.
     */
    static final String[][] MsgPropertyVars = {{"is", "is not", "is before", "is after"},
						       {"is", "is not", "is more than", "is less than"},
						       {"contains", "doesn't contain"},{"contains", "doesn't contain"},
						       {"contains", "doesn't contain"},{"contains", "doesn't contain"},
						       {"is", "is not", "begins with", "ends with", "contains", "doesn't contain"},
						       {"is true", "is false"}, {"is true", "is false"}, {"is true", "is false"},
						       {"is", "is not", "begins with", "ends with", "contains", "doesn't contain"}
    };

    static SimpleDateFormat UseFormat = new SimpleDateFormat("dd'/'MM'/'yyyy");

    /**
     * Scratch calendars reused on every date comparison, so eval keeps no per-call calendar.
     */
    static Calendar msgCal = Calendar.getInstance(), targetCal = Calendar.getInstance();

    Preferences Config;
    /**
     * TheProperty and ThePropertyVar index the two tables above; TheNumber is the input read as an
     * integer.
     */
    int TheProperty, ThePropertyVar, TheNumber;
    String TheUserInput;
    Date TheDate;

    public String getType() {
	return(RuleType);
    }

    /**
     * Joins the three labels into readable text, e.g. property 5, comparison 0 and input "invoice"
     * give "Sender contains invoice".
     */
    public String getName() {
	return(MsgProperties[TheProperty] + " " + MsgPropertyVars[TheProperty][ThePropertyVar] + " " + TheUserInput);
    }

    /**
     * Parses the input as both a number and a date, whatever the property is, so eval can use
     * either one. An input of "30" gives TheNumber 30, and since it is not a date, TheDate falls
     * back to the epoch.
     */
    public void init(Preferences newconfig) {
	Config = newconfig;
	TheProperty = Integer.parseInt(newconfig.getValue("TargetProperty", "0"));
	ThePropertyVar = Integer.parseInt(newconfig.getValue("PropertyVar", "0"));
	TheUserInput = newconfig.getValue("UserInput", "");
	try {
	    TheNumber = Integer.parseInt(TheUserInput);
	} catch (Exception e) {
	    TheNumber = 0;
	}
	try {
	    TheDate = UseFormat.parse(TheUserInput);
	} catch (Exception e) {
	    TheDate = new Date(0);
	}
    }

    public InterfaceJPanel getConfigInterface() {
	return(new FilterConfigInterface(this));
    }

    /**
     * Comparisons that do not apply fall through to return false, and so does a property index
     * outside 0 to 10.
     */
    public boolean eval(EmailID msg) throws FolderException, IOException {
	String s = null;
	int diff;

	switch (TheProperty) {
	case 0: //Date
	    msgCal.setTime(DateColumn.convertStringToDate(msg.getHeader("Date")));
	    targetCal.setTime(TheDate);
	    switch (ThePropertyVar) {
	    case 0:
		// "is" and "is not" compare only year and day of year, so the time of day is ignored.
		if (msgCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR) &&
		    msgCal.get(Calendar.DAY_OF_YEAR) == targetCal.get(Calendar.DAY_OF_YEAR))
		    return(true);
		break;
	    case 1:
		if (msgCal.get(Calendar.YEAR) != targetCal.get(Calendar.YEAR) ||
		    msgCal.get(Calendar.DAY_OF_YEAR) != targetCal.get(Calendar.DAY_OF_YEAR))
		    return(true);
		break;
	    // The parsed date is midnight at the start of its day, so "is after" also matches a
	    // message sent later on that same day.
	    case 2:
		if (msgCal.getTime().before(TheDate))
		    return(true);
		break;
	    case 3:
		if (msgCal.getTime().after(TheDate))
		    return(true);
		break;
	    }
	    return(false);
	case 1: //Age
	    // The day count comes from DateColumn and is compared with the whole-number input; an
	    // input that is not a number compares against 0.
	    diff = DateColumn.getLocalDaysDiff(DateColumn.convertStringToDate(msg.getHeader("Date")).getTime());
	    switch (ThePropertyVar) {
	    case 0:
		if (diff == TheNumber)
		    return(true);
		break;
	    case 1:
		if (diff != TheNumber)
		    return(true);
		break;
	    case 2:
		if (diff > TheNumber)
		    return(true);
		break;
	    case 3:
		if (diff < TheNumber)
		    return(true);
		break;
	    }
	    return(false);
	// Cases 2 to 4 fall through on purpose: s is still null only in the case entered first, so
	// that case's header is the one tested, and a missing header becomes an empty string.
	case 2: //TO
	    if (s == null) {
		s = msg.getHeader("To");
		if (s == null) s = "";
	    }
	case 3: //CC
	    if (s == null) {
		s = msg.getHeader("Cc");
		if (s == null) s = "";
	    }
	case 4: //BCC
	    if (s == null) {
		s = msg.getHeader("Bcc");
		if (s == null) s = "";
	    }
	    // Only "contains" (0) and "doesn't contain" (1) are defined for address headers, with case
	    // ignored.
	    switch (ThePropertyVar) {
	    case 0:
		if (Garrira.searchIgnoreCase(0, s.length(), s, TheUserInput) > -1)
		    return(true);
		break;
	    case 1:
		if (Garrira.searchIgnoreCase(0, s.length(), s, TheUserInput) == -1)
		    return(true);
		break;
	    }
	    return(false);
	case 5: //Sender
	    if (s == null) {
		s = msg.getHeader("From");
		if (s == null) s = "";
	    }
	    switch (ThePropertyVar) {
	    case 0:
		if (Garrira.searchIgnoreCase(0, s.length(), s, TheUserInput) > -1)
		    return(true);
		break;
	    case 1:
		if (Garrira.searchIgnoreCase(0, s.length(), s, TheUserInput) == -1)
		    return(true);
		break;
	    }
	    return(false);
	// Subject falls into the Body case below, which is skipped because s is already set, so both
	// share the six text comparisons.
	case 6: //Subject
	    if (s == null) {
		s = msg.getHeader("Subject");
		if (s == null) s = "";
	    }
	case 10: //Body
	    if (s == null) {
		s = MsgView.getViewableText(msg, msg.getPartStruct());
		if (s == null) s = "";
	    }
	    switch (ThePropertyVar) {
	    case 0:
		if (s.equalsIgnoreCase(TheUserInput))
		    return(true);
		break;
	    case 1:
		if (!s.equalsIgnoreCase(TheUserInput))
		    return(true);
		break;
	    // A match found at index 0 means the text begins with the input.
	    case 2:
		if (Garrira.searchIgnoreCase(0, s.length(),
						 s, TheUserInput) == 0)
		    return(true);
		break;
	    // The length check keeps the substring start from going negative; for "Report" and "port"
	    // it takes substring(2), which is "port", a match.
	    case 3:
		if (s.length() >= TheUserInput.length() &&
		    s.substring(s.length() -
				TheUserInput.length()).equalsIgnoreCase(TheUserInput))
		    return(true);
		break;
	    case 4:
		if (Garrira.searchIgnoreCase(0, s.length(),
						 s, TheUserInput) != -1)
		    return(true);
		break;
	    case 5:
		if (Garrira.searchIgnoreCase(0, s.length(),
						 s, TheUserInput) == -1)
		    return(true);
		break;
	    }
	    return(false);
	// The XOR flips the flag test: comparison 0 ("is true") returns the flag as it is, and
	// comparison 1 returns its opposite.
	case 7: //Marked Status
	    return((msg.getStatus("Marked") != 0) ^(ThePropertyVar != 0));
	case 8: //Read Status
	    return((msg.getStatus("Read") != 0) ^(ThePropertyVar != 0));
	case 9: //Deleted Status
	    return((msg.getStatus("Deleted") != 0) ^(ThePropertyVar != 0));
	}
	return(false);
    }


    /**
     * Editor panel for one rule. It reads the current settings from the parent's Preferences and
     * writes them back only when flush is called.
     */
    static class FilterConfigInterface extends InterfaceJPanel implements ActionListener {
	JComboBox SelectProperty, PropertyVars;
	JTextField Input;
	RegularFilterRule Parent;

	public FilterConfigInterface(RegularFilterRule inparent) {
	    super(new FlowLayout());

	    // The GridBag layout replaces the FlowLayout handed to super, so the two rows are placed
	    // by addComponent.
	    setLayout(new GridBagLayout());
	    Parent = inparent;

	    Container subpanel;

	    subpanel = new JPanel(new FlowLayout());
	    subpanel.add(new JLabel("If the "));
	    subpanel.add(SelectProperty = new JComboBox(MsgProperties));
	    // The stored indexes must be valid for both combo boxes; the second list is built from the
	    // stored property's own comparison row.
	    SelectProperty.setSelectedIndex(Integer.parseInt(
	          inparent.Config.getValue("TargetProperty", "0")));
	    SelectProperty.addActionListener(this);
	    Garrira.addComponent(subpanel, this, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
	                             2, 2,
	                             2, 2,
				     GridBagConstraints.SOUTH, 1, 0);

	    subpanel = new JPanel(new FlowLayout());
	    subpanel.add(new JLabel("of the message "));
	    subpanel.add(PropertyVars = new JComboBox(MsgPropertyVars[Integer.parseInt(inparent.Config.getValue("TargetProperty", "0"))]));
	    PropertyVars.setSelectedIndex(Integer.parseInt(inparent.Config.getValue("PropertyVar", "0")));
	    PropertyVars.addActionListener(this);
	    subpanel.add(Input = new JTextField(10));
	    Input.setText(inparent.Config.getValue("UserInput", ""));
	    Garrira.addComponent(subpanel, this, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
	                             2, 2,
	                             2, 2,
				     GridBagConstraints.NORTH, 1, 0);
	}

	/**
	 * When the property changes, the comparison list is refilled with that property's row, because
	 * the old indexes have no meaning for the new property.
	 */
	public void actionPerformed(ActionEvent event) {
	    if (event.getSource() == SelectProperty) {
		int newprop = SelectProperty.getSelectedIndex();
		if (newprop != -1) {
		    PropertyVars.removeAllItems();
		    for (int i = 0; i < MsgPropertyVars[newprop].length; i++)
			PropertyVars.addItem(MsgPropertyVars[newprop][i]);
		}
	    }
	}

	/**
	 * Writes the selections and the text back, then calls init again so the number and date parsed
	 * from the input follow the new text.
	 */
	public void flush() {
	    Parent.Config.setValue("TargetProperty", Integer.toString(SelectProperty.getSelectedIndex()));
	    Parent.Config.setValue("PropertyVar", Integer.toString(PropertyVars.getSelectedIndex()));
	    Parent.Config.setValue("UserInput", Input.getText());
	    Parent.init(Parent.Config);
	}

    }
}
