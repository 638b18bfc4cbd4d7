package garrira;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Address class
// Currently basic representation of an email address (possibly more?)...
public class Address implements Saveable {
	String Name;
	String EmailAddress;

	public Address() {
	}

	public Address(String name, String emailAddress) {
		this.Name = name;
		this.EmailAddress = emailAddress;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getName() {
		return this.Name;
	}

	public void setEmailAddress(String emailAddress) {
		this.EmailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return this.EmailAddress;
	}

	public String toString() {
		return quoteName(this.Name) + " <" + this.EmailAddress + ">";
	}

	/** The name, quoted when it holds a character special in headers, such as a comma. */
	static String quoteName(String name) {
		boolean quote = name != null && name.matches(".*[(),:;<>@\\[\\]].*");
		return quote ? "\"" + name + "\"" : name;
	}

	public boolean equals(Object o) {
		// Equality compares EmailAddress only, so entries with different names but the same
		// address are equal.
		if (o instanceof Address && ((Address) o).EmailAddress.equals(this.EmailAddress)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Format: int length, then the name bytes, then int length, then the email bytes, which is the
	 * same order save writes.
	 */
	public void load(InputStream in) throws IOException {
		// Create a DataInputStream wrapper if necessary...
		DataInputStream dis = (in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in));
		// Read name
		byte[] temp = new byte[dis.readInt()];
		dis.readFully(temp);
		this.Name = new String(temp, "UTF-8");
		// Read emailadd
		temp = new byte[dis.readInt()];
		dis.readFully(temp);
		this.EmailAddress = new String(temp, "UTF-8");
	}

	public void save(OutputStream out) throws IOException {
		// Create a DataOutputStream wrapper if necessary...
		DataOutputStream dos = (out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out));
		// Write the name to the stream, in UTF-8, which holds every char...
		byte[] temp = this.Name.getBytes("UTF-8");
		dos.writeInt(temp.length);
		dos.write(temp);
		temp = this.EmailAddress.getBytes("UTF-8");
		dos.writeInt(temp.length);
		dos.write(temp);
	}

	public static Address parseRecipient(String s) {
		// Format:
		// Name <EmailAddress>
		// If there is no name, it has to be
		// <EmailAddress>
		// If there is no email address, it has to be only a name
		// (such as a Netscape Address Book entry)...
		if (s == null)
			return null;
		Address a = new Address();
		try {
			// Find EmailAddress (if any)...
			int end = s.lastIndexOf('>', s.length() - 1);
			int start = (end != -1 ? s.lastIndexOf('<', end) : -1);
			if (end != -1 && start != -1) {
				a.EmailAddress = s.substring(start + 1, end);
			} else {
				// With no brackets the whole string becomes the name and the email is empty.
				start = s.length();
				a.EmailAddress = "";
			}
			// The string up until the email address (or all of it) is
			// the name...
			// But we want to strip off whitespace at the end (just before '<' )
			end = start - 1;
			while (end > 0 && s.charAt(end) == ' ') {
				end--;
			}
			// If it ends in a double quote, then skip...
			if (s.charAt(end) == '"') {
				end--;
			}
			// Strip leading whitespace...
			start = 0;
			while (start < end && s.charAt(start) == ' ') {
				start++;
			}
			// If it starts in a double quote, then skip...
			if (s.charAt(start) == '"') {
				start++;
			}
			// Empty name if nothing is left between start and end...
			if(start <= end)
				a.Name = s.substring(start, end + 1);
			else
				a.Name = "";
		} catch (Exception ex) {
			// Only fields still unset are filled, so an address found before the failure is kept.
			if (a.Name == null) {
				a.Name = "";
			}
			if (a.EmailAddress == null) {
				a.EmailAddress = "";
			}
		}
		return a;
	}
}
