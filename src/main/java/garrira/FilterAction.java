package garrira;

import java.io.IOException;

/**
 * A filter action is created by type name through FilterManager and configured with init before
 * performAction is called.
 */
public interface FilterAction extends ComponentType {
    /** This method returns the name of the filter action + all the parameters */
    public String getName();
    /** Initialize a filter action with the given config */
    public void init(Preferences Config);
    /** This method always returns a component which can perform flush() on touch down */
    public InterfaceJPanel getConfigInterface();
    /** Do the specific filter action on the email
     * @param ID the email
     * @return The resulting email
     */
    public EmailID performAction(EmailID ID) throws FolderException, IOException;
}
