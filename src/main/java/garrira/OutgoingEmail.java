/*
 * Operations on an outgoing email: composer access, raw text, header lookup, recipients by kind
 * and loading from or saving to streams. The RECIPIENT_ constants choose which list getRecipients
 * returns.
 */
package garrira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface OutgoingEmail
{
    static final int RECIPIENT_TO   = 0;
    static final int RECIPIENT_CC   = 1;
    static final int RECIPIENT_BCC  = 2;

    EmailComposer getEmailComposer();
    String getRawMessage();
    String getHeader(String name);
    AddressList getRecipients(int type);
    void loadFromStream(InputStream in) throws IOException;

    void saveToStream(OutputStream out) throws IOException;
}
