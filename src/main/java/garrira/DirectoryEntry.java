/*
 * An item with named string attributes, read or written singly or several at a time, that links
 * back to its DirectoryService.
 */
package garrira;

public interface DirectoryEntry {
    public String getAttribute(String field) throws DirectoryException;
    public String[] getAttributes(String[] fields) throws DirectoryException;
    public void setAttribute(String field, String value) throws DirectoryException;
    public void setAttributes(String[] fields, String[] values) throws DirectoryException;

    public DirectoryService getDirectory();
}
