package garrira;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user something. The dialog is shown later on the event thread, so a worker thread that
 * creates one goes on at once. An error's stack trace goes to the activity log.
 */
public class MessageDialog implements Runnable {
	String Title, Text;
	Icon TheIcon;

	public MessageDialog(String title, String text, Icon icon) {
		this(title, text, icon, null);
	}

	public MessageDialog(String title, String text, Icon icon, Throwable error) {
		Title = title;
		Text = text;
		TheIcon = icon;
		if (error != null) {
			// FolderExceptions keep their text in toString, not in getMessage
			Text = text + "\n\n" + error.toString();
			Garrira.getActivityLog().append(error);
		}
		SwingUtilities.invokeLater(this);
	}

	public void run() {
		JOptionPane.showMessageDialog(null, Text, Title, JOptionPane.PLAIN_MESSAGE, TheIcon);
	}
}
