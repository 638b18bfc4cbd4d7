package garrira;

/**
 * EmailID of a message stored in a LocalFolder; the id is its key in the folder's caches.
 */
public class LocalEmailID extends EmailID {
	String ID;

	public LocalEmailID(LocalFolder folder, String id) {
		TargetFolder = folder;
		ID = id;
	}

	public String toString() {
		return ID;
	}
}
