package garrira;

/**
 * An entry of a LocalDirectoryService: its attributes are the values of its own Preferences node,
 * which the service saves with the rest of its data file.
 */
public class LocalDirectoryEntry implements DirectoryEntry {
	LocalDirectoryService Service;
	Preferences Prefs;

	public LocalDirectoryEntry(LocalDirectoryService service) {
		this(service, new Preferences());
	}

	public LocalDirectoryEntry(LocalDirectoryService service, Preferences prefs) {
		Service = service;
		Prefs = prefs;
	}

	public Preferences getPrefs() {
		return Prefs;
	}

	public String getAttribute(String field) throws DirectoryException {
		return Prefs.getValue(field, null);
	}

	public String[] getAttributes(String[] fields) throws DirectoryException {
		String[] ret = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			ret[i] = getAttribute(fields[i]);
		return ret;
	}

	public void setAttribute(String field, String value) throws DirectoryException {
		Prefs.setValue(field, value);
		Service.fireChanged(this);
	}

	public void setAttributes(String[] fields, String[] values) throws DirectoryException {
		for (int i = 0; i < fields.length; i++)
			Prefs.setValue(fields[i], values[i]);
		Service.fireChanged(this);
	}

	public DirectoryService getDirectory() {
		return Service;
	}
}
