package garrira;

import java.awt.Color;
import java.awt.Font;

/** A class which contains the relevant information for displaying a mailbox entry: fore color, back color,
	and font. */

public class Presentation
{
	/**
	 * Instances returned by PresentationFilterManager are cached and shared, so changing a field
	 * alters every email mapped to it.
	 */
	public Color ForeColor;
	public Color BackColor;
	public Font UseFont;
	
//******************************************************************************************************************
/** Initialize a presentation structure. */

	public Presentation(Color foreColor, Color backColor, Font useFont)
	{
		ForeColor = foreColor;
		BackColor = backColor;
		UseFont = useFont;
	}
}
