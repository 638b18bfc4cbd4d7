package garrira;

import java.io.IOException;

/**
 * Names one message in its Folder. Every call is passed on to TargetFolder. Two EmailIDs are equal
 * when they are of the same class, in the same Folder and give the same toString, which is also
 * the key the caches file the message under.
 */
public class EmailID {
	public Folder TargetFolder;

	public String getHeader(String type) throws IOException, FolderException {
		return TargetFolder.getHeader(this, type);
	}

	public String getRawMessage() throws IOException, FolderException {
		return TargetFolder.getRawMessage(this);
	}

	public int getStatus(String type) throws IOException, FolderException {
		return TargetFolder.getStatus(this, type);
	}

	public void setStatus(String type, int mode) throws IOException, FolderException {
		TargetFolder.setStatus(this, type, mode);
	}

	public PartStruct getPartStruct() throws IOException, FolderException {
		return TargetFolder.getPartStruct(this);
	}

	public void delete() throws IOException, FolderException {
		TargetFolder.deleteEmail(this);
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((EmailID)o).TargetFolder == TargetFolder
			&& String.valueOf(o).equals(toString());
	}

	public int hashCode() {
		return String.valueOf(toString()).hashCode();
	}
}
