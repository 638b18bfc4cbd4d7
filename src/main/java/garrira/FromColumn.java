/*
 * Shows a message's From header cut down to its display name. If parsing throws, it shows the raw
 * header, or "" when there is none.
 */
package garrira;

import java.io.IOException;

public class FromColumn extends Column {
	public FromColumn(String n) {
		super(n);
	}

	public String getViewable(EmailID id) throws IOException, FolderException {
		String s = null, name;
		int n, i, b;

		try {
			name = s = id.getHeader("From");

			i = name.lastIndexOf('>');
			i = name.lastIndexOf('<', i-1);
			n = name.indexOf('"');
			b = 0;
			if ( n != -1 ) b = n+1;	// Beginning of substring to return
			n = i-1;				// End of substring to return
			i = name.lastIndexOf('"', n);
			if ( i != -1 && i != b-1 ) n = i-1;

			name = name.substring(b, n+1);
		}
		catch ( Throwable e ) {
			if ( s != null )
				name = s;
			else
				name = "";
		}
		return name;
	}
}
