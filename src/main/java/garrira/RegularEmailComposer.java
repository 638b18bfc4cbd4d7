package garrira;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The composer for plain messages with attachments (RegularOutgoingEmail). Its preferences hold
 * UseSigFile, SigFilename, EnableWrap and WrapColumn.
 */
public class RegularEmailComposer implements EmailComposer {
	static String TypeName = "Regular";
	static final String[] RecipientLabels = {"To:", "Cc:", "Bcc:"};

	Preferences Config;

	public String getType() {
		return TypeName;
	}

	public void init(Preferences p) {
		Config = p;
	}

	public Preferences getConfig() {
		return Config;
	}

	public OutgoingEmail newOutgoingEmail() {
		return new RegularOutgoingEmail(this);
	}

	/**
	 * To the original's Reply-To, else its From; for all, also its To and Cc less the user's own
	 * address. The original text is quoted with "> ".
	 */
	public OutgoingEmail reply(EmailID m, boolean replytoall) throws IOException, FolderException {
		RegularOutgoingEmail email = new RegularOutgoingEmail(this);
		String to = m.getHeader("Reply-To");
		parseRecipients(email.getRecipients(OutgoingEmail.RECIPIENT_TO), (to != null && to.trim().length() > 0) ? to : m.getHeader("From"), null);
		if (replytoall) {
			String me = Garrira.getUserPrefs().getValue("EmailAddress", "");
			parseRecipients(email.getRecipients(OutgoingEmail.RECIPIENT_TO), m.getHeader("To"), me);
			parseRecipients(email.getRecipients(OutgoingEmail.RECIPIENT_CC), m.getHeader("Cc"), me);
		}
		String subject = m.getHeader("Subject");
		if (subject == null) subject = "";
		email.setSubject(subject.regionMatches(true, 0, "Re:", 0, 3) ? subject : "Re: " + subject);
		String text = MsgView.getViewableText(m, m.getPartStruct());
		if (text != null) {
			String[] lines = text.split("\r?\n");
			StringBuffer body = new StringBuffer();
			for (int i = 0; i < lines.length; i++)
				body.append("> ").append(lines[i]).append("\n");
			email.setBody(body.toString());
		}
		return email;
	}

	/** "Fwd: " and the subject; the original is attached whole as message/rfc822. */
	public OutgoingEmail forward(EmailID m) throws IOException, FolderException {
		RegularOutgoingEmail email = new RegularOutgoingEmail(this);
		String subject = m.getHeader("Subject");
		email.setSubject("Fwd: " + ((subject == null) ? "" : subject));
		email.addAttachment(new AttachmentItem("message.eml", "message/rfc822", m.getRawMessage()));
		return email;
	}

	public EditingComponent getEditingComponent(OutgoingEmail m) {
		return new Editor(m);
	}

	/**
	 * Adds each comma separated recipient of text to list, leaving out the address 'exclude'. A
	 * name without an address is looked up in the address book: an entry gives its address, a
	 * list is added as a nested AddressList. An unknown name throws IllegalArgumentException.
	 */
	static void parseRecipients(AddressList list, String text, String exclude) {
		if (text == null) return;
		int start = 0, depth = 0;
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			char c = (i < text.length()) ? text.charAt(i) : ',';
			if (c == '"') quoted = !quoted;
			else if (c == '<') depth++;
			else if (c == '>') depth--;
			// the end of the text ends the last recipient, even inside a quote left open
			else if (c == ',' && (i == text.length() || !quoted && depth <= 0)) {
				String s = text.substring(start, i).trim();
				start = i + 1;
				if (s.length() == 0) continue;
				Address a = Address.parseRecipient(s);
				if (a.getEmailAddress().length() == 0 && a.getName().indexOf('@') != -1)
					a = new Address("", a.getName());
				if (a.getEmailAddress().length() > 0) {
					if (!a.getEmailAddress().equalsIgnoreCase(exclude)) list.addMember(a);
				}
				else list.addMember(lookup(a.getName()));
			}
		}
	}

	static Object lookup(String name) {
		try {
			Vector entries = DirectoryManager.getAddressBook().getEntries();
			for (int i = 0; entries != null && i < entries.size(); i++) {
				DirectoryEntry e = (DirectoryEntry)entries.elementAt(i);
				if (name.equalsIgnoreCase(e.getAttribute("cn")))
					return (e instanceof Directory) ? (Object)DirectoryManager.buildAddressList((Directory)e)
						: new Address(e.getAttribute("cn"), e.getAttribute("mail"));
			}
		}
		catch (DirectoryException e) {
			Garrira.getActivityLog().append(e);
		}
		throw new IllegalArgumentException("Unknown recipient: \"" + name + "\"");
	}

	/**
	 * Edits a RegularOutgoingEmail: recipients, subject, body and attachments. A name typed into a
	 * recipient field is completed from the address book.
	 */
	class Editor extends EditingComponent implements DocumentListener {
		RegularOutgoingEmail Target;
		JTextField[] Recipients = new JTextField[3];
		JTextField Subject;
		JTextArea Body;
		AttachmentsEditor Attachments;

		Editor(OutgoingEmail m) {
			super(new GridBagLayout());
			Target = (RegularOutgoingEmail)m;
			for (int i = 0; i < 3; i++) {
				Garrira.addComponent(new JLabel(RecipientLabels[i], JLabel.RIGHT), this, 0, i, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
				Garrira.addComponent(Recipients[i] = new JTextField(40), this, 1, i, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
				Recipients[i].getDocument().addDocumentListener(this);
			}
			Garrira.addComponent(new JLabel("Subject:", JLabel.RIGHT), this, 0, 3, 1, 1, GridBagConstraints.NONE, 2, 2, 2, 2, GridBagConstraints.EAST, 0, 0);
			Garrira.addComponent(Subject = new JTextField(40), this, 1, 3, 1, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			Garrira.addComponent(new JScrollPane(Body = new JTextArea(15, 60)), this, 0, 4, 2, 1, GridBagConstraints.BOTH, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 1);
			Garrira.addComponent(Attachments = new AttachmentsEditor(Target), this, 0, 5, 2, 1, GridBagConstraints.HORIZONTAL, 2, 2, 2, 2, GridBagConstraints.CENTER, 1, 0);
			setTarget(m);
		}

		public Object getTarget() {
			flush();
			return Target;
		}

		public void setTarget(Object obj) {
			Target = (RegularOutgoingEmail)obj;
			for (int i = 0; i < 3; i++) {
				Vector members = Target.getRecipients(i).getMembers();
				StringBuffer text = new StringBuffer();
				for (int j = 0; j < members.size(); j++) {
					Object o = members.elementAt(j);
					text.append((j > 0) ? ", " : "").append((o instanceof AddressList) ? ((AddressList)o).getName() : o.toString().trim());
				}
				Recipients[i].setText(text.toString());
			}
			Subject.setText(Target.getSubject());
			Body.setText(Target.getBody());
			Attachments.setEmail(Target);
		}

		/** Puts the fields into the message; an unknown recipient throws IllegalArgumentException. */
		public void flush() {
			for (int i = 0; i < 3; i++) {
				AddressList list = new AddressList();
				parseRecipients(list, Recipients[i].getText(), null);
				Target.setRecipients(i, list);
			}
			Target.setSubject(Subject.getText());
			Target.setBody(Body.getText());
		}

		public void insertUpdate(DocumentEvent e) {
			for (int i = 0; e.getLength() == 1 && i < 3; i++) {
				if (Recipients[i].getDocument() != e.getDocument()) continue;
				final JTextField field = Recipients[i];
				// The field cannot be changed while it tells of a change
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { complete(field); }
				});
			}
		}

		public void removeUpdate(DocumentEvent e) {
		}

		public void changedUpdate(DocumentEvent e) {
		}

		/**
		 * Completes the name after the last unquoted comma from the book, quoted as Address.toString
		 * quotes it, selecting the added part.
		 */
		void complete(JTextField field) {
			String text = field.getText();
			int start = 0;
			boolean quoted = false;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '"') quoted = !quoted;
				else if (text.charAt(i) == ',' && !quoted) start = i + 1;
			}
			// only leading spaces go, so the name is replaced from where it starts
			String segment = text.substring(start).stripLeading();
			// a name completed with quotes is typed on after its opening quote
			String typed = segment.startsWith("\"") ? segment.substring(1) : segment;
			DirectoryService book = DirectoryManager.getAddressBook();
			if (typed.length() == 0 || book == null || field.getCaretPosition() != text.length()) return;
			try {
				// a book that did not open has no entries to search
				if (book.getEntries() == null) return;
				Vector hits = book.search("cn", typed, 1, null);
				if (hits.size() == 0) return;
				String cn = ((DirectoryEntry)hits.elementAt(0)).getAttribute("cn");
				if (cn.length() > typed.length() && cn.regionMatches(true, 0, typed, 0, typed.length())) {
					String name = Address.quoteName(cn);
					int from = text.length() - segment.length();
					field.setText(text.substring(0, from) + name);
					field.select(from + name.indexOf(cn) + typed.length(), field.getText().length());
				}
			}
			catch (DirectoryException e) {
				Garrira.getActivityLog().append(e);
			}
		}
	}
}
