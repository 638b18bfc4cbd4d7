/*
 * Builds and shows a modal about dialog with four tabs: an image label, then three read-only HTML
 * panes filled from the static strings, plus a Close button below them. The constructor does all
 * the work, including showing the window, so creating an instance is enough to display it. The
 * dialog is its own button listener, and closing it disposes of it.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;

// Class AboutGarrira
// Dialog showing information about Garrira
public class AboutGarrira extends JDialog implements ActionListener {
	// Features -> entries in Features Tab
	static String FeaturesText = "<html><body bgcolor=\"#E1BD8A\"><b><center><font size=+2>Garrira Features</font><br><br><i>"
		+ "- Supports the POP3 and IMAP4 Mail Protocols -<br>"
		+ "- View/Save attachments from within Garrira -<br>"
		+ "- Attractive, Original and Friendly Graphical Interface -<br>"
		+ "- Able to Search LDAP Directories -<br>"
		+ "- Powerful Filters for Managing Email -<br>"
		+ "- Powerful Presentation Filters for Visually Organizing Email -<br>"
		+ "- Addressing Integration with AutoComplete in Composer -<br>"
		+ "- Import Utility for converting to Garrira -<br><br>"
		+ "... And Much More!" + "</body></html>";
	// Information about Author -> entries in Author Tab
	static String AuthorText = "<html><body bgcolor=\"#E1BD8A\"><b>Hi, I'm 19 years old, and am currently a Computer Science Freshman at Carnegie Mellon University!<br><br>"
		+ "I have experience with Python, Java, C/C++, Pascal, CGI Programing, Assembly language and HTML, though I've been doing primarily Java Programming lately! "
		+ "Of course, with enough time and resources, I'm always game to pick up new skills... =) "
		+ "<br><br>Anyway, I would probably be hunting for an internship for Summer 2000. And of course, "
		+ "feel free to email me at <u>sam@mail.example</u> if you have any sugguestions / bug reports / opinions / opportunities / advice / anything(!) "
		+ "to share with me! ;)" + "<center><i>My Resume/CV is available at:<br>"
		+ "<u>http://homepage.example/cv.html</u></i></center>"
		+ "<p align=right>Have Fun!&nbsp;&nbsp;&nbsp;<br>"
		+ "Sam Taylor&nbsp;&nbsp;&nbsp;</p></body></html>";
	// Acknowledgements -> entries in Acknowledgements tab
	static String AckText = "<html><body bgcolor=\"#E1BD8A\"><b>Special Thanks to (in no particular order):<br><br><i>"
		+ "Alan Reed, Beth Carter, Carl Dunn, Dana Ellis, Evan Ford, Fiona Grant, G. Hale"
		+ "<br><br>... and the numerous other people who have given me their invaluable encouragement and support." + "</body></html>";

	// Show the dialog standalone...
	public static void main(String argv[]) {
		// The constructor shows the modal dialog itself, so this call blocks until the dialog is
		// closed.
		new AboutGarrira();
	}

	// Construct and Show About Dialog
	public AboutGarrira() {
		// Make Label
		JComponent mpl = new JLabel(Garrira.getResourceImageIcon("About.gif"));
		// RGB 225,189,138 is hex E1BD8A, the same colour as the HTML bodies, so all tabs share one
		// background.
		mpl.setBackground(new Color(225, 189, 138));
		// A JLabel is not opaque by default, so without this the background colour set above would
		// never be painted.
		mpl.setOpaque(true);
		mpl.setBorder(LineBorder.createBlackLineBorder());
		// Make Features Tab...
		JEditorPane fpanel = new JEditorPane();
		// The content type must be set before setText so that the string is parsed as HTML instead
		// of shown as raw tags.
		fpanel.setContentType("text/html");
		fpanel.setText(FeaturesText);
		// This is display only, so editing is off and the user cannot change the text.
		fpanel.setEditable(false);
		fpanel.setMargin(new Insets(0, 0, 0, 0));
		// Make Author Tab...
		JEditorPane apanel = new JEditorPane();
		apanel.setContentType("text/html");
		apanel.setText(AuthorText);
		apanel.setEditable(false);
		apanel.setMargin(new Insets(0, 0, 0, 0));
		// Make Acknowledgements Tab
		JEditorPane ackpanel = new JEditorPane();
		ackpanel.setContentType("text/html");
		ackpanel.setText(AckText);
		ackpanel.setEditable(false);
		ackpanel.setMargin(new Insets(0, 0, 0, 0));
		// Make tabbed pane
		JTabbedPane atp = new JTabbedPane(JTabbedPane.TOP);
		atp.add("Garrira", mpl);
		atp.add("Features",
			new JScrollPane(fpanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		atp.add("Author",
			new JScrollPane(apanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		atp.add("Acknowledgements", new JScrollPane(ackpanel,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		JPanel btnpanel = new JPanel(new FlowLayout());
		JButton btn = new JButton("Close");
		btnpanel.add(btn);
		// The action command defaults to the button text "Close", which actionPerformed checks
		// below.
		btn.addActionListener(this);
		// Add to container...
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(atp, BorderLayout.CENTER);
		getContentPane().add(btnpanel, BorderLayout.SOUTH);
		// Modality is set before setVisible, so the setVisible(true) call at the end blocks the
		// caller until the dialog is disposed.
		setModal(true);
		setTitle("About...");
		setResizable(false);
		// Pack first lays out the components. The fixed 500 by 400 size set next then replaces the
		// packed size.
		pack();
		// Some preferred sizes...
		setSize(new Dimension(500, 400));
		Garrira.centerWindow(this);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		// This matches the button label, so renaming the button without changing this string would
		// stop Close from working.
		if (e.getActionCommand().equals("Close")) {
			setVisible(false);
			// Disposing frees the window's native resources once it is hidden, and the blocked
			// modal call then returns.
			dispose();
		}
	}
}
