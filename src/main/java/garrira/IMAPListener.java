/*
 * Callback contract for folder connection changes, with two status codes.
 */
package garrira;

import java.util.EventListener;

public interface IMAPListener extends EventListener
{
	int CONNECTED=0;
	int DISCONNECTED=1;

	void status(int status);
}
