/*
 * Button showing only an icon, with no border or focus painting, that swaps to a second icon while
 * the pointer is over it and carries an action command and tooltip.
 */
package garrira;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class RollOverButton extends JButton {
    public RollOverButton(Icon normal, Icon rollover, String actioncommand, String tooltip) {
	super();
	setActionCommand(actioncommand);
	setBorder(new EmptyBorder(0, 0, 0, 0));
	setBorderPainted(false);
	setEnabled(true);
	setFocusPainted(false);
	setRolloverEnabled(true);
	setIcon(normal);
	setRolloverIcon(rollover);
	setToolTipText(tooltip);
    }
}
