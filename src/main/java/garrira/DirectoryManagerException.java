/*
 * Checked exception with a message, thrown when removeDirectory is asked to delete a directory
 * that is still open.
 */
package garrira;

public class DirectoryManagerException extends Exception {
    public DirectoryManagerException(String m) { super(m); }
}
