/*
 * Checked exception with a message, thrown by directory operations.
 */
package garrira;

public class DirectoryException extends Exception {
    public DirectoryException(String m) { super(m); }
}
