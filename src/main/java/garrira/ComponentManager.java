/*
 * A static registry that loads components by class name into named categories, making one
 * prototype object per class. Each prototype is filed under the type string it reports through
 * ComponentType. Lookups return the category's shared lists or a single prototype, or null for an
 * unknown category. newInstance builds a fresh object of the prototype's class with its no-arg
 * constructor. Load failures are written to the activity log and skipped.
 */
package garrira;

import java.util.Hashtable;
import java.util.Vector;

public class ComponentManager
{
	public static void loadComponents(String category, String[] list)
	{
		if (list == null) return;
		
		Object typeObj = null;
		Category cat = new Category();
		// Loading the same category again replaces its earlier entry.
		Instance.Categories.put(category, cat);
		
		for (int i=0; i<list.length; i++)
		{
			// Reset before each attempt so a failed load does not re-register the previous class.
			try { typeObj = null; typeObj = Class.forName(list[i]).newInstance(); }
			catch (Throwable e) { Garrira.getActivityLog().append(e); }
			
			if (typeObj != null)
			{
				// A duplicate type name overwrites the map entry but is still appended to both
				// lists.
				cat.Prototypes.put(((ComponentType)typeObj).getType(), typeObj);
				cat.TypeNamesList.addElement(((ComponentType)typeObj).getType());
				cat.PrototypesList.addElement(typeObj);
		}}
	}
	
	public static Vector getAllTypeNames(String category)
	{
		Category cat = (Category)Instance.Categories.get(category);
		if (cat == null) return null;
		
		// The live vector is returned, not a copy.
		return cat.TypeNamesList;
	}

	public static Vector getAllPrototypes(String category)
	{
		Category cat = (Category)Instance.Categories.get(category);
		if (cat == null) return null;
		
		return cat.PrototypesList;
	}

	public static Object getPrototype(String category, String type)
	{
		Category cat = (Category)Instance.Categories.get(category);
		if (cat == null) return null;
		
		return cat.Prototypes.get(type);
	}

	public static Object newInstance(String category, String type)
	{
		Object prot = getPrototype(category, type);
		if (prot == null) return null;
		
		Object retVal = null;
		try { retVal = prot.getClass().newInstance(); }
		catch (Throwable e) { Garrira.getActivityLog().append(e); }
		// Null when the class cannot be instantiated.
		return retVal;
	}

	// Singleton...
	static ComponentManager Instance = new ComponentManager();
	
	// Provided...
	Hashtable Categories = new Hashtable();
	
	static class Category
	{
		public Vector TypeNamesList = new Vector();
		public Vector PrototypesList = new Vector();
		public Hashtable Prototypes = new Hashtable();
	}
}
