package garrira;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** User preferences in a multi-level hierachical structure, loadable and saveable. */
public class Preferences {
	/** Human-readable name of this node. */
	String Name;

	/** Sub-preferences under this node. */
	Vector SubPrefs;

	/** The preferences at this node -- sequences of tag/value pairs. */
	Hashtable ThePrefs;
	
//******************************************************************************************************************
/** Initialize preferences with a name derived from the current time. */

	public Preferences() { this(Long.toHexString(System.currentTimeMillis())); }

//-------------------------------------------------------------------------------------------------------------
/** Initialize preferences with the given name. */

	public Preferences(String name) {
		SubPrefs = new Vector();
		ThePrefs = new Hashtable();
		Name = name;
	}

//-------------------------------------------------------------------------------------------------------------
/** Retrieve the preference node name. */

	public String getPrefName() { return Name; }
	
//-------------------------------------------------------------------------------------------------------------
/** Retrieve the preference value associated with the path of the form "Network.My LAN.Options.LogLevel". */

	public String getValue(String pathname, String defaultValue) {
		// Reads and writes both use this split: the text after the last '.' is the key, and the
		// part before it is the node path.
		int index = pathname.lastIndexOf('.');
		String name = (index == -1) ? pathname : pathname.substring(index + 1);
		// Even a read creates any missing nodes along the path. For example, "A.B.x" adds nodes A
		// and A.B.
		Preferences pref = (index == -1) ? this : getSubPref(pathname.substring(0, index));

		// A missing value is stored as the default, so the default gets written out on the next
		// save. With a null default, a missing value stays absent and null is returned.
		if(pref.ThePrefs.get(name) == null && defaultValue != null)
			pref.ThePrefs.put(name, defaultValue);
		return (String) pref.ThePrefs.get(name);
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Set the preference value associated with the given path. */

	public String setValue(String pathname, String value) {
		int index = pathname.lastIndexOf('.');
		String name = (index == -1) ? pathname : pathname.substring(index + 1);
		Preferences pref = (index == -1) ? this : getSubPref(pathname.substring(0, index));

		// A null value is stored as "". Returns the previous value, or null if there was none.
		return (String) pref.ThePrefs.put(name, (value == null) ? "" : value);
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Remove the preference value associated with the given path. */

	public String removeValue(String pathname) {
		int index = pathname.lastIndexOf('.');
		String name = (index == -1) ? pathname : pathname.substring(index + 1);
		// Missing path nodes are created here too, even when there is nothing to remove.
		Preferences pref = (index == -1) ? this : getSubPref(pathname.substring(0, index));

		return (String) pref.ThePrefs.remove(name);
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Retrieve all tag/value pairs as a hashtable. */

	public Hashtable getValues() { return ThePrefs; }

//-------------------------------------------------------------------------------------------------------------
/** Returns a vector of sub-preferences under this node. */

	public Vector getSubPrefs() { return SubPrefs; }	
	
//-------------------------------------------------------------------------------------------------------------
/** Returns sub-preferences of this object given the path given by pathname ("Network.My LAN.Options" would
	return the preferences object for the "Options" node under the "My LAN" node). Missing nodes along the
	path are created. */

	public Preferences getSubPref(String pathname) {
		// Only the first segment is matched here. "a.b.c" finds or makes "a", then recurses with
		// "b.c". If two children share a name, the first one wins.
		int index = pathname.indexOf('.');
		String name = (index == -1) ? pathname : pathname.substring(0, index);
		Preferences pref;
		for(Enumeration e = SubPrefs.elements(); e.hasMoreElements();)
			if(name.equals((pref = (Preferences) e.nextElement()).Name))
				return (index == -1) ? pref : pref.getSubPref(pathname.substring(index + 1));

		// A new node goes after the existing children, so save order follows creation order.
		SubPrefs.addElement(pref = new Preferences(name));
		return (index == -1) ? pref : pref.getSubPref(pathname.substring(index + 1));
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Loads the preferences from a <code>BufferedReader</code>. */

	public static Preferences loadPreferences(BufferedReader r) throws IOException, ParsePreferencesException {
		Vector curPref = new Vector();
		Preferences prefs = new Preferences("Root");
		// lineCount starts at 2 because the loop's first line is line 2 of the file. level indexes
		// curPref, the chain from the root to the node that takes lines at indent level + 1.
		int level = 0, lineCount = 2, sp, indent;

		curPref.addElement(prefs);
		// This is the root's own "->Name" line, written by internalSave at indent 0. The saved
		// root name is ignored; the root is always "Root".
		r.readLine();										// Skip first line
		for(String line; (line = r.readLine()) != null; lineCount++) {
			indent = countIndent(line);
			line = line.substring(indent);				// Skip the tab stops
			
			// A line at indent n belongs to the node at level n - 1, so pop until level equals n -
			// 1. Indent may drop any number of levels but rise by at most one.
			if(indent <= level) {
				for(; indent <= level; level--)
					curPref.removeElementAt(level);		// Coming back up the ranks
			} else if(indent > level + 1)
				throw new ParsePreferencesException("Error in parsing line " + lineCount +
					" of Preferences file!");

			if(line.indexOf("->") == 0) {				// It's a group
				// The no-arg constructor gives a time-based name, which is replaced below by the
				// text after "->".
				curPref.addElement(new Preferences());	// Create one below
				((Preferences) curPref.elementAt(level)).getSubPrefs().addElement(
					curPref.lastElement());
				level++;								// and chain down to it
				((Preferences) curPref.elementAt(level)).Name = line.substring(2).trim();		
			} else {
				// Every non-group line must contain '='. The key is trimmed, but the value after
				// '=' is kept as is, apart from unescaping.
				sp = line.indexOf('=');					// It's a value
				((Preferences) curPref.elementAt(level)).ThePrefs.put(line.substring(0, sp).trim(),
					parseEncoded(line.substring(sp + 1)));
			}
		}
		
		return prefs;
	}

//-------------------------------------------------------------------------------------------------------------
/** Store - add each of the items in the <code>Preferences</code> object (prefs) onto the <code>BufferedWriter</code>. */

	public static void savePreferences(BufferedWriter w, Preferences prefs) throws IOException {
		prefs.internalSave(w, 0);
		w.flush();
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Recursive descender for writing preferences to disk. */

	void internalSave(BufferedWriter w, int level) throws IOException {
		// Node names and keys are not escaped, and both are trimmed on load. A name or key with
		// surrounding spaces, a line break, or (for keys) an '=' will not load back unchanged.
		write(w, level, "->" + Name);
		Enumeration e;
		String key;
		
		// Hashtable key order is unspecified, so the order of value lines can differ between
		// saves.
		for(e = ThePrefs.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			write(w, level + 1, key + '=' + encode((String) ThePrefs.get(key)));
		}
		
		// Values come before child groups, and children are written in Vector order.
		for(int i = 0; i < SubPrefs.size(); i++)
			((Preferences) SubPrefs.elementAt(i)).internalSave(w, level + 1);
	}

//-------------------------------------------------------------------------------------------------------------
/** Write a simple string with tabs at the beginning of it. */

	static void write(BufferedWriter w, int level, String line) throws IOException {
		for(; level > 0; level--)
			w.write('	');
		w.write(line);
		w.newLine();
	}

//-------------------------------------------------------------------------------------------------------------
/** Convert a string to something suitable for saving in the preferences file. */

	static String encode(String s) {
		int i = 0;
		StringBuffer r = null;
		
		// Only tab, newline, CR and backslash are escaped. For example, 'a', TAB, 'b' becomes the
		// four characters a \ t b. When nothing needs escaping, the input string itself is
		// returned and no buffer is made.
		for(int k = 0; k < s.length(); k++) {
			String rep = null;
			switch(s.charAt(k)) {
				case '	': rep = "\\t"; break;
				case '\n': rep = "\\n"; break;
				case '\r': rep = "\\r"; break;
				case '\\': rep = "\\\\"; break;
			}
			
			if(rep != null) {
				if(r == null) r = new StringBuffer();
				r.append(s.substring(i, k));
				r.append(rep);
				i = k + 1;
			}
		}
		if(r != null) r.append(s.substring(i, s.length()));
		return (r == null) ? s : r.toString();
	}

//-------------------------------------------------------------------------------------------------------------
/** Parse the string and convert encoded escape sequences to regular characters. */

	static String parseEncoded(String s) {
		StringBuffer sb = null;
		
		int last = 0;
		// Each step consumes the backslash and the character after it (last = k + 2). Any escape
		// other than \\, \n, \r or \t adds nothing, so both characters are dropped.
		for(int k = s.indexOf('\\', 0); k < s.length() && k != -1; last = k + 2, k = s.indexOf('\\', last)) {
			if(sb == null) sb = new StringBuffer();
			sb.append(s.substring(last, k));
			switch(s.charAt(k + 1)) {
				case '\\': sb.append('\\'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('	'); break;
			}
		}
		if(sb != null) sb.append(s.substring(last, s.length()));
		return (sb == null) ? s : sb.toString();
	}

//-------------------------------------------------------------------------------------------------------------
/** Count the number of tabs at the beginning of the arbitrarily-long <code>String</code> "line". */

	static int countIndent(String line) {
		int indent = 0;
		
		// The line must contain a non-tab character, because the scan has no length check.
		for(; line.charAt(indent) == '	'; indent++);
		return indent;
	}

//-------------------------------------------------------------------------------------------------------------
/** Convert an arbitrary object that is an array into a formatted string. */
	
	public static String convertArrayToString(Object[] obj) {
		StringBuffer stringV = new StringBuffer(128);
		StringBuffer dim = new StringBuffer(32);
		int dim_level = 0;
		Object arr = obj;
		boolean first = true;

		dim.append("{");

		// Output is the depth, then the lengths, then each leaf followed by ';'. A 2x3 array of
		// "a".."f" gives "2{2,3}a;b;c;d;e;f;". Lengths come from the first element at each depth,
		// so all rows are assumed to share them.
		while(arr instanceof Object[]) 
		{
			if(!first)
				dim.append(",");
			else
				first = false;
			
			dim.append(((Object[]) arr).length);
			// An empty array ends the descent, so new String[0] gives "1{0}".
			arr = ((Object[]) arr).length > 0 ? ((Object[]) arr)[0] : null;
			dim_level++;
		}

		dim.append("}");

		navigateWriteArray(stringV, obj);

		return Integer.toString(dim_level) + dim.toString() + stringV.toString();
	}

//-------------------------------------------------------------------------------------------------------------
/** Appends each leaf of the (possibly nested) array, with ';' removed, followed by a ';' separator. */

	static void navigateWriteArray(StringBuffer sb, Object arr) {
		if(arr instanceof Object[]) 
		{
			for(int i = 0; i < ((Object[]) arr).length; i++)
				navigateWriteArray(sb, ((Object[]) arr)[i]);
		}
		else
		{
			String s = arr.toString();
			
			for(int i = 0; i < s.length(); i++)
				if(s.charAt(i) != ';')
					sb.append(s.charAt(i));
				
			sb.append(";");
		}
	}

//-------------------------------------------------------------------------------------------------------------
/** Convert a formatted string into an arbitrarily-large Object array (given its a valid string). */

	public static Object convertStringToArray(String s) {
		if(s == null || s.trim().length() == 0)
			return null;
		
		StringTokenizer st = new StringTokenizer(s, "{},", false);
		int dim = Integer.parseInt(st.nextToken());
		int d[] = new int[dim];
		
		for(int i = 0; i < dim; i++)
			d[i] = Integer.parseInt(st.nextToken());

		Object o = null;

		// Array.newInstance builds every level, leaving only the String leaves null.
		// navigateLoadArray relies on this to tell sub-arrays from leaves. Any failure here, such
		// as a zero depth or a negative length, is logged and yields null.
		try { o = Array.newInstance(String.class, d); }
		catch(Throwable t) 
		{ 
			Garrira.getActivityLog().append(t.toString()); 
			return null; 
		}
		
		// Leaves start after the first '}', and there must be at least one token per leaf slot. The
		// ';' separators come back as tokens too, so an empty leaf is read as one.
		st = new StringTokenizer(s.substring(s.indexOf('}') + 1), ";", true);
		navigateLoadArray(o, st);

		return o;
	}

//-------------------------------------------------------------------------------------------------------------
/** Fills the leaf slots of the (possibly nested) array with successive tokens. */

	static void navigateLoadArray(Object o, StringTokenizer st) {
		for(int i = 0; i < ((Object[]) o).length; i++)
			if(((Object[]) o)[i] != null) 
				navigateLoadArray(((Object[]) o)[i], st);
			else
			{
				String t = st.nextToken();
				((Object[]) o)[i] = t.equals(";") ? "" : t;
				// Skip the separator after a leaf that is not empty
				if (!t.equals(";") && st.hasMoreTokens()) st.nextToken();
			}
	}
}
