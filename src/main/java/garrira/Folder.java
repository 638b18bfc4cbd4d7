package garrira;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.Icon;

/**
 * A store of messages, loaded as a "Folders" component and opened and closed through
 * FolderManager. Messages are addressed by the EmailIDs the Folder hands out.
 */
public interface Folder extends ComponentType {
	public String getDescription();
	public Icon getIcon();

	/** True when messages deleted here should first be copied into the Trash folder. */
	public boolean moveToTrash();

	public void setCommStatusListener(CommStatusListener l);
	public void init(Preferences prefs);

	public void addFolderListener(FolderListener l);
	public void removeFolderListener(FolderListener l);

	public void open() throws IOException, FolderException;
	public void close() throws IOException, FolderException;

	public void deleteEmail(EmailID id) throws IOException, FolderException;
	/** Stores a copy of the message and returns the EmailID it has in this Folder. */
	public EmailID insertEmail(EmailID id) throws IOException, FolderException;

	public String getRawMessage(EmailID id) throws IOException, FolderException;
	public String getHeader(EmailID id, String type) throws IOException, FolderException;
	public String getAllHeaders(EmailID id) throws IOException, FolderException;
	public int getStatus(EmailID id, String type) throws IOException, FolderException;
	public void setStatus(EmailID id, String type, int mode) throws IOException, FolderException;
	public Object getPart(EmailID id, PartStruct what) throws IOException, FolderException;
	public PartStruct getPartStruct(EmailID id) throws IOException, FolderException;

	public String getFolderName();
	public int getEmailCount();
	public Enumeration getAllEmails();

	/** The panel shown above the message list while this Folder is selected. */
	public InterfaceJPanel getInterface();
}
