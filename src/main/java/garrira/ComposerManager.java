/*
 * Gives access to the composer prototypes in the Composers category. When the class loads, it
 * gives each prototype its preference node under Composers.<type>, creating and attaching an empty
 * node when none exists. The Composers category must be loaded first, because a missing category
 * yields null here.
 */
package garrira;

import java.util.Vector;

public class ComposerManager
{	
	public static Vector getAllComposers() { return ComponentManager.getAllPrototypes("Composers"); }
	public static EmailComposer getComposer(String type) { return (EmailComposer)ComponentManager.getPrototype("Composers", type); }
	
	// Singleton...
	private ComposerManager()
	{
		Vector availComp = ComponentManager.getAllPrototypes("Composers");
		
		Instance = this;
		EmailComposer ec;
		Preferences prefs;
		for (int i=0; i<availComp.size(); i++)
		{
			ec = (EmailComposer)availComp.elementAt(i);
			if ((prefs = Garrira.getUserPrefs().getSubPref("Composers." + ec.getType())) == null)
			{
				prefs = new Preferences(ec.getType());
				Garrira.getUserPrefs().getSubPref("Composers").getSubPrefs().addElement(prefs);
			}
			ec.init(prefs);
	}}
	static ComposerManager Instance = new ComposerManager();
}
