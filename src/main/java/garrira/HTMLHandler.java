package garrira;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HTMLHandler extends ContentHandler {
	static Icon HTMLIcon = Garrira.getResourceImageIcon("PText.gif");
	static String Extensions[] = {
		"html",
		"htm"
	};
	public String getType() {
		return "text/html";
	}
	public String getDescription() {
		return "HTML File";
	}
	public Icon getIcon() {
		return HTMLIcon;
	}
	public String[] getExtensions() {
		return Extensions;
	}
	public Component getView() {
		JEditorPane view = new JEditorPane();
		view.setContentType("text/html");
		// The content is decoded as ContentHandler.getText tells, and it is rendered as HTML.
		view.setText(getText());
		view.setEditable(false);
		
		return new JScrollPane(view,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}
	/**
	 * Falls back to "Untitled.html" when no name is available, so saving always has a name ending
	 * in .html.
	 */
	public String getFileName() {
		String s = super.getFileName();	// First try the default straight
										// forward way...

		if ( s != null )
			return s;
		else
			return "Untitled.html";
	}
}
