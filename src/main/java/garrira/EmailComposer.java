/*
 * Pluggable component that creates new, reply and forward outgoing emails and supplies an editing
 * panel for one.
 */
package garrira;

import java.io.IOException;

public interface EmailComposer extends ComponentType {
    public void init(Preferences p);

    public EditingComponent getEditingComponent(OutgoingEmail m);
    public OutgoingEmail newOutgoingEmail();
    public OutgoingEmail reply(EmailID m, boolean replytoall) throws IOException, FolderException;
    public OutgoingEmail forward(EmailID m) throws IOException, FolderException;
}
