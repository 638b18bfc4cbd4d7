package garrira;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window around a composer's EditingComponent: Send, Save Draft and Cancel. A sent message is
 * copied into the Sent folder, and the message replied to is marked Replied. The address book is
 * open while the window is.
 */
public class ComposerWindow extends JFrame implements ActionListener {
	EditingComponent Editor;
	EmailID Original;
	StatusPanel Status;
	JButton Send, SaveDraft, Cancel;
	DirectoryService Book;

	/** original: the message replied to, or null. */
	public ComposerWindow(EmailComposer composer, OutgoingEmail email, EmailID original) {
		super("Compose Message");
		Original = original;
		Book = DirectoryManager.getAddressBook();
		try {
			if (Book != null) DirectoryManager.open(Book);
		}
		catch (DirectoryException e) {
			new MessageDialog("Composer", "Unable to open the Address Book!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
			// what did not open is not closed
			Book = null;
		}
		Editor = composer.getEditingComponent(email);
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(Send = new JButton("Send"));
		buttons.add(SaveDraft = new JButton("Save Draft"));
		buttons.add(Cancel = new JButton("Cancel"));
		Send.addActionListener(this);
		SaveDraft.addActionListener(this);
		Cancel.addActionListener(this);
		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(Status = new StatusPanel(), BorderLayout.SOUTH);
		getContentPane().add(Editor, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { dispose(); }
			public void windowClosed(WindowEvent e) { closeBook(); }
		});
		pack();
		Garrira.centerWindow(this);
		setVisible(true);
	}

	/** Lets go of the book once: when the window closes or the program exits. */
	void closeBook() {
		try { if (Book != null) DirectoryManager.close(Book); }
		catch (DirectoryException ex) { Garrira.getActivityLog().append(ex); }
		Book = null;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == Cancel) {
			dispose();
			return;
		}
		final OutgoingEmail email;
		try {
			email = (OutgoingEmail)Editor.getTarget();
		}
		catch (IllegalArgumentException ex) {
			new MessageDialog("Composer", ex.getMessage(), Garrira.getResourceImageIcon("Exclaim.gif"));
			return;
		}
		if (e.getSource() == SaveDraft) saveDraft(email);
		else if (e.getSource() == Send) {
			Send.setEnabled(false);
			new Thread() {
				public void run() { send(email); }
			}.start();
		}
	}

	/** Sends the message off the event thread; the window closes when it is sent. */
	void send(OutgoingEmail email) {
		// The text is taken once, so the copy in Sent is what was sent
		String raw = email.getRawMessage();
		SMTPConnection smtp = new SMTPConnection(Status);
		try {
			smtp.connect();
			smtp.send(email, raw);
		}
		catch (Exception e) {
			new MessageDialog("Send Message", "Unable to send the Message!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
			Send.setEnabled(true);
			return;
		}
		finally {
			smtp.disconnect();
		}
		try {
			Folder sent = FolderManager.getSentFolder();
			if (sent != null) {
				FolderManager.open(sent);
				try { sent.insertEmail(new RawMessageEmailID(raw)); }
				finally { FolderManager.close(sent); }
			}
			if (Original != null) {
				FolderManager.open(Original.TargetFolder);
				try { Original.setStatus(FolderConstants.STATUS_REPLIED, 1); }
				finally { FolderManager.close(Original.TargetFolder); }
			}
		}
		catch (Exception e) {
			new MessageDialog("Send Message", "The Message was sent, but the Folders could not be updated!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
		}
		dispose();
	}

	void saveDraft(OutgoingEmail email) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Save Draft...");
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) return;
		try {
			FileOutputStream out = new FileOutputStream(fc.getSelectedFile());
			try { email.saveToStream(out); }
			finally { out.close(); }
		}
		catch (Exception e) {
			new MessageDialog("Save Draft", "Unable to save the Draft!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
		}
	}
}
