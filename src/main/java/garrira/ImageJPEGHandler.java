/*
 * JPEG variant of the GIF handler, which reuses its scrolling image view while supplying its own
 * type, extensions and icon.
 */
package garrira;

import javax.swing.Icon;

public class ImageJPEGHandler extends ImageGIFHandler
{
	/**
	 * These static fields hide the GIF handler's, so each overriding getter returns its own.
	 */
	static Icon ContentIcon=Garrira.getResourceImageIcon("JPEGType.gif");
	static String[] Extensions={"jpg", "jpeg"};

	public String getType()
	{
		return "image/jpeg";
	}
	
	public String getDescription()
	{
		return "JPEG Image";
	}

	public String[] getExtensions()
	{
		return Extensions;
	}

	public Icon getIcon()
	{
		return ContentIcon;
	}

	public String getFileName()
	{
		// The part's own name: the GIF handler would give its own default
		String file_name=(Part==null)?null:Part.getParam("name");
		if(file_name==null)
		{
			file_name="Untitled.jpg";
		}
		return file_name;
	}
}
