package garrira;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// Implement Nested Aliases
public class AddressList implements Saveable {
	// Name of this List --> To display in a Folder Tree
	// Make it a mailing list...
	String Name;
	// Members of an AddressList can be an Address or an AddressList...
	Vector Members;

	public AddressList() { this(""); }
	
	public AddressList(String name) {
		this.Name = name;
		this.Members = new Vector();
	}
	
	public String getName() { return this.Name; }
	
	/**
	 * This returns the list's own Vector, so changes made by callers change this list.
	 */
	public Vector getMembers() { return this.Members; }
	
	public void addMember(Object o) {
		this.Members.addElement(o);
	}
	
	public String toString() { return this.Name + " <Mailing List>"; }
	
	public void load(InputStream in) throws IOException {
		// Create a DataInputStream wrapper if necessary...
		DataInputStream dis = (in instanceof DataInputStream? (DataInputStream)in: new DataInputStream(in));
		// Read name
		byte[] temp = new byte[dis.readInt()];
		dis.readFully(temp);
		this.Name = new String(temp, "UTF-8");
		// Read in members
		this.Members = new Vector();
		int len = dis.readInt();
		for (int i = 0; i < len; i++) {
			// Read in type identifier (address = 0, addresslist = 1)
			int type = dis.readInt();
			// Any type other than 0 is read as a nested AddressList.
			if (type == 0) {
				Address a = new Address();
				a.load(dis);
				this.Members.addElement(a);
			} else {
				AddressList a = new AddressList();
				// Recursive, so nested lists are read depth first in the same order save wrote
				// them.
				a.load(dis);
				this.Members.addElement(a);
			}
		}
	}
	
	public void save(OutputStream out) throws IOException {
		// Create a DataOutputStream wrapper if necessary...
		DataOutputStream dos = (out instanceof DataOutputStream? (DataOutputStream)out: new DataOutputStream(out));
		// Write the name to the stream, in UTF-8, which holds every char...
		byte[] temp = this.Name.getBytes("UTF-8");
		dos.writeInt(temp.length);
		dos.write(temp);
		// Write in number of members
		dos.writeInt(this.Members.size());
		// Write in each member
		for (int i = 0; i < Members.size(); i++) {
			// Write in type identifier (address = 0, addresslist = 1)
			if(this.Members.elementAt(i) instanceof Address) {
				// Is an Address
				dos.writeInt(0);
				((Address) this.Members.elementAt(i)).save(dos);
			} else {
				// Is an AddressList
				dos.writeInt(1);
				((AddressList) this.Members.elementAt(i)).save(dos);
			}
		}
	}
}
