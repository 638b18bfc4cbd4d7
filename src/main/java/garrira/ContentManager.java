/*
 * Chooses a content handler for a message part by its lower-cased type/subtype, falling back to
 * the "default" prototype, and maps file extensions to handlers. Launching never uses the shared
 * prototype: it builds a fresh instance of the chosen handler's class. The variant that takes an
 * extension first rewrites the part's Type and SubType from the matched handler's type string. The
 * extension map is built once when the class loads.
 */
package garrira;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

public class ContentManager
{
	public static ImageIcon getIcon(PartStruct part) { return (ImageIcon)searchHandler(part).getIcon(); }
	/**
	 * Falls back to "type/subtype" when the handler gives no description.
	 */
	public static String getDescription(PartStruct part) { String retVal = searchHandler(part).getDescription(); return retVal==null ? part.Type + "/" + part.SubType : retVal; }
	public static void launchHandler(PartStruct part, String ext, Object newContent) throws IllegalAccessException, InstantiationException
	{
		// The extension is lower-cased, but map keys are stored exactly as handlers list them.
		ContentHandler ch = (ContentHandler)Instance.ExtensionsMap.get(ext.toLowerCase());
		// For example "image/gif" becomes Type "image" and SubType "gif".
		if (ch != null) { String typeStr = ch.getType(); part.Type = typeStr.substring(0, typeStr.indexOf('/')); part.SubType = typeStr.substring(typeStr.indexOf('/')+1);	}
		launchHandler(part, newContent);
	}
	public static void launchHandler(PartStruct part, Object newContent) throws IllegalAccessException, InstantiationException
	{
		((ContentHandler)searchHandler(part).getClass().newInstance()).launch(part, newContent);
	}
	static ContentHandler searchHandler(PartStruct part)
	{
		ContentHandler retVal;
		if ((retVal = (ContentHandler)ComponentManager.getPrototype("ContentHandlers", (part.Type + "/" + part.SubType).toLowerCase())) == null)
		{
			retVal = (ContentHandler)ComponentManager.getPrototype("ContentHandlers", "default");
		}
		return retVal;
	}
	
	// Singleton...
	private ContentManager() { Instance = this; buildExtensionsMap(); }
	static ContentManager Instance = new ContentManager();
	Hashtable ExtensionsMap;
	
	void buildExtensionsMap()
	{
		Vector availComp = ComponentManager.getAllPrototypes("ContentHandlers");
		ExtensionsMap = new Hashtable();
		ContentHandler ch;
		for (int i=0; i<availComp.size(); i++)
		{
			ch = (ContentHandler)availComp.elementAt(i);
			String[] exts = ch.getExtensions();
			// A later handler listing the same extension replaces an earlier one.
			if (exts != null) { for (int j=0;j<exts.length;j++) { ExtensionsMap.put(exts[j], ch); } }
	}}
}
