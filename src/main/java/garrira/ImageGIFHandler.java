/*
 * Handles GIF content: it reports type, description, extension and icon, and shows the raw content
 * bytes as an image inside a scroll pane.
 */
package garrira;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ImageGIFHandler extends ContentHandler
{
	static Icon ContentIcon=Garrira.getResourceImageIcon("GIFType.gif");
	static String[] Extensions={"gif"};

	public String getType()
	{
		return "image/gif";
	}

	public String getDescription()
	{
		return "GIF Image";
	}

	public String[] getExtensions()
	{
		return Extensions;
	}

	public Component getView()
	{
		// Content must already hold the image bytes, which ImageIcon decodes.
		return new JScrollPane(new JLabel(new ImageIcon((byte[])Content)));
	}

	public Icon getIcon()
	{
		return ContentIcon;
	}

	public String getFileName()
	{
		String file_name=super.getFileName();
		// Falls back to Untitled.gif when the base class gives no name.
		if(file_name==null)
		{
			file_name="Untitled.gif";
		}
		return file_name;
	}
}
