/*
 * Callback interface whose selectedMsg receives an EmailID.
 */
package garrira;

import java.util.EventListener;

public interface MsgSelectedListener extends EventListener {
    public abstract void selectedMsg(EmailID emailid);
}
