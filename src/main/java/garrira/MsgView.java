package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Shows one message: its headers, its text and a list of its other parts. Double-clicking a part
 * opens it with its ContentHandler. Showing an unread message marks it Read.
 */
public class MsgView extends JPanel {
	static final String[] ShownHeaders = {"From", "To", "Cc", "Date", "Subject"};

	JTextArea Headers, Text;
	JList Attachments;
	EmailID Shown;
	Vector Parts = new Vector();

	public MsgView() {
		super(new BorderLayout());
		Headers = new JTextArea();
		Headers.setEditable(false);
		Headers.setBackground(getBackground());
		Text = new JTextArea();
		Text.setEditable(false);
		Attachments = new JList();
		Attachments.setVisibleRowCount(3);
		Attachments.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
				PartStruct part = (PartStruct)value;
				String name = part.getParam("name");
				JLabel label = (JLabel)super.getListCellRendererComponent(list, ((name == null) ? "" : name + " - ") + ContentManager.getDescription(part), index, isSelected, hasFocus);
				label.setIcon(ContentManager.getIcon(part));
				return label;
			}
		});
		Attachments.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int i = Attachments.locationToIndex(e.getPoint());
				if (e.getClickCount() == 2 && i != -1) launch((PartStruct)Parts.elementAt(i));
			}
		});
		add(Headers, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JScrollPane(Text), new JScrollPane(Attachments)), BorderLayout.CENTER);
		((JSplitPane)getComponent(1)).setResizeWeight(1);
	}

	/** Shows the message, or nothing for null. */
	public void show(EmailID msg) {
		Shown = msg;
		Parts.removeAllElements();
		Headers.setText("");
		Text.setText("");
		try {
			if (msg != null) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < ShownHeaders.length; i++) {
					String value = msg.getHeader(ShownHeaders[i]);
					if (value != null) buf.append(ShownHeaders[i]).append(": ").append(value).append(i < ShownHeaders.length - 1 ? "\n" : "");
				}
				Headers.setText(buf.toString());
				PartStruct struct = msg.getPartStruct();
				PartStruct textPart = findTextPart(struct);
				if (textPart != null) Text.setText(getPartText(msg, textPart));
				Text.setCaretPosition(0);
				collectParts(struct, textPart);
				if (msg.getStatus(FolderConstants.STATUS_READ) == 0) msg.setStatus(FolderConstants.STATUS_READ, 1);
			}
		}
		catch (Exception e) {
			new MessageDialog("Message View", "An error occured while reading the Message!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
		}
		Attachments.setListData(new Vector(Parts));
	}

	void launch(PartStruct part) {
		try {
			ContentManager.launchHandler(part, Shown.TargetFolder.getPart(Shown, part));
		}
		catch (Exception e) {
			new MessageDialog("Message View", "Unable to open the selected part!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
		}
	}

	// The leaf parts, depth first, less the one shown as the text
	void collectParts(PartStruct part, PartStruct textPart) {
		if (part.Parts == null) {
			if (part != textPart) Parts.addElement(part);
		}
		else for (int i = 0; i < part.Parts.size(); i++)
			collectParts((PartStruct)part.Parts.elementAt(i), textPart);
	}

	/** The message's text: the first text/plain part, depth first, else the first text/html, or null. */
	public static String getViewableText(EmailID msg, PartStruct struct) throws java.io.IOException, FolderException {
		PartStruct part = findTextPart(struct);
		return (part == null) ? null : getPartText(msg, part);
	}

	static PartStruct findTextPart(PartStruct struct) {
		PartStruct part = findPart(struct, "plain");
		return (part != null) ? part : findPart(struct, "html");
	}

	static PartStruct findPart(PartStruct part, String subType) {
		if (part.Parts == null)
			return (part.Type.equalsIgnoreCase("text") && part.SubType.equalsIgnoreCase(subType)) ? part : null;
		for (int i = 0; i < part.Parts.size(); i++) {
			PartStruct found = findPart((PartStruct)part.Parts.elementAt(i), subType);
			if (found != null) return found;
		}
		return null;
	}

	/** The part's bytes (a String holds one char per byte) decoded with its charset, else ISO-8859-1. */
	static String getPartText(EmailID msg, PartStruct part) throws java.io.IOException, FolderException {
		String charset = part.getParam("charset");
		return decode(msg.TargetFolder.getPart(msg, part), (charset == null) ? "ISO-8859-1" : charset);
	}

	/** Bytes, or a String of one char per byte, decoded with the charset; one Java does not know gives ISO-8859-1. */
	static String decode(Object content, String charset) {
		byte[] bytes = (content instanceof byte[]) ? (byte[])content : ((String)content).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		try {
			return new String(bytes, charset);
		}
		catch (java.io.UnsupportedEncodingException e) {
			return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}
}
