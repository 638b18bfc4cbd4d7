package garrira;

import java.io.IOException;

/**
 * A filter rule is created by type name through FilterManager and configured with init before eval
 * is called.
 */
public interface FilterRule extends ComponentType {
    /** This method returns the name of the filter rule + all the parameters */
    public String getName();
    /** Initialize a filter rule with the given config */
    public void init(Preferences Config);
    /** This method always returns a component which can perform flush() on touch down */
    public InterfaceJPanel getConfigInterface();
    /** Evaluate the logical value of the rule on the given email
     * @param ID the email
     * @return true, false
     */
    public boolean eval(EmailID ID) throws FolderException, IOException;
}
