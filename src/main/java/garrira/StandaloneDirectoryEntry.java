package garrira;

import java.util.Hashtable;

/** DirectoryEntry that belongs to no directory service.
Simply extends a Hashtable and puts the attributes into it. */
public class StandaloneDirectoryEntry
	extends Hashtable
	implements DirectoryEntry
{
	public String getAttribute(String name) throws DirectoryException
	{
		return (String)get(name);
	}

	public String[] getAttributes(String[] names) throws DirectoryException
	{
		String[] retval = new String[names.length];
		// Names that were never set give null.
		for (int i = 0; i < names.length; i++)
			retval[i] = (String)get(names[i]);
		return retval;
	}

	public void setAttribute(String name, String value) throws DirectoryException
	{
		// Hashtable rejects a null name or value with a NullPointerException.
		put(name, value);
	}

	public void setAttributes(String[] names, String[] values) throws DirectoryException
	{
		// values must be at least as long as names.
		for (int i = 0; i < names.length; i++)
			put(names[i], values[i]);
	}

	public DirectoryService getDirectory()
	{
		// There is no owning directory service.
		return null;
	}
};
