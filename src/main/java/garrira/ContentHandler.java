package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Views or saves one kind of attachment content. Loaded as a "ContentHandlers" component and
 * filed under its "type/subtype"; ContentManager launches a fresh object for each part.
 */
public abstract class ContentHandler implements ComponentType {
	// The part and its decoded content (a String or a byte array), set by launch
	protected Object Content;
	protected PartStruct Part;

	public abstract String getDescription();
	public abstract Icon getIcon();
	public abstract String[] getExtensions();
	/** The component that shows Content, or null when the content cannot be viewed. */
	public abstract Component getView();

	/** The part's "name" parameter, or null. */
	public String getFileName() {
		return (Part == null) ? null : Part.getParam("name");
	}

	/**
	 * Content as text: decoded with the part's charset, as the message text is; without one, bytes
	 * are decoded with the platform default and a String is taken as it is.
	 */
	String getText() {
		String charset = (Part == null) ? null : Part.getParam("charset");
		if (charset != null) return MsgView.decode(Content, charset);
		return (Content instanceof byte[]) ? new String((byte[])Content) : (String)Content;
	}

	public void launch(PartStruct part, Object content) {
		Part = part;
		Content = content;
		performLaunch();
	}

	/**
	 * Shows getView() in a window with a Save button. Closing the window calls cleanUp().
	 */
	public void performLaunch() {
		final JFrame window = new JFrame(getFileName());
		JPanel buttons = new JPanel(new FlowLayout());
		JButton save = new JButton("Save...");
		buttons.add(save);
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { showSaveDialog(); }
		});
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { window.dispose(); }
			public void windowClosed(WindowEvent e) { cleanUp(); }
		});
		window.getContentPane().add(getView(), BorderLayout.CENTER);
		window.getContentPane().add(buttons, BorderLayout.SOUTH);
		window.setSize(500, 400);
		Garrira.centerWindow(window);
		window.setVisible(true);
	}

	/** Asks for a file, proposing getFileName(), and writes Content into it. */
	public void showSaveDialog() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Save Attachment...");
		if (getFileName() != null) fc.setSelectedFile(new File(getFileName()));
		if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) return;

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fc.getSelectedFile());
			out.write((Content instanceof byte[]) ? (byte[])Content : String.valueOf(Content).getBytes("ISO-8859-1"));
		}
		catch (IOException e) {
			new MessageDialog("Save Attachment", "I/O error occured while saving the Attachment!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
		}
		finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}

	/** Frees what getView() took; called when the view's window closes. */
	void cleanUp() {
	}
}
