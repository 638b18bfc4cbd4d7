/*
 * Keeps an address book in a local text file and supplies Swing panels to edit it. init fills in
 * any missing name and data-file settings. open reads the file into a Preferences tree and wraps
 * each sub-tree as a list or a single entry. close writes the tree back and drops the in-memory
 * state. Between open and close, addEntry and removeEntry change the Preferences tree and
 * AllEntries together, and each change is passed to DirectoryListeners through
 * Garrira.runInAWTThread. search does a case-insensitive substring scan over one attribute. The
 * two editor panels write their fields back to the target entry only when flush is called.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

public class LocalDirectoryService implements DirectoryService {

	static String TypeName = "LocalDirectory";
	
	/**
	 * Event codes that FireThread uses to pick which DirectoryListener method to call.
	 */
	static final int FIRE_ADDED=0, FIRE_CHANGED=1, FIRE_DELETED=2;
	/**
	 * Listeners are stored under the DirectoryListener.class key, which is the only key FireThread
	 * acts on.
	 */
	EventListenerList ListenerList = new EventListenerList();
	
	/**
	 * Config holds the service settings given to init. Contents is the tree read from the data
	 * file and is null before open and after close.
	 */
	protected Preferences Config, Contents;
	/**
	 * One wrapper per sub-preference of Contents, in the same order. It is null outside
	 * open/close, so getEntries, getEntryCount, search and addEntry need a prior open.
	 */
	protected Vector AllEntries;
	String Name = "Address Book";
	
	public String getType() { return TypeName; }
	public String getName() { return Name; }
	
	/**
	 * Communication status is not tracked here, so the listener is not stored.
	 */
	public void setCommStatusListener(CommStatusListener l) { }
	
	/**
	 * Both trees start null, so init must run before open or close, since both read the DataFile
	 * key from Config.
	 */
	public LocalDirectoryService() {
		Contents = Config = null;
	}
	
	/**
	 * Only missing keys are filled in, and existing settings are kept. The default file name is
	 * the current time in milliseconds in hex; for example, 255 ms would give "DirData_ff.txt".
	 */
	public void init(Preferences config) {
		Config=config;
		if (config.getValue("Name", null)==null)
			config.setValue("Name", "New Local Directory");
		if (config.getValue("DataFile", null)==null)
			config.setValue("DataFile", "DirData_" + Long.toHexString(System.currentTimeMillis()) + ".txt");
	}
	
	public void open() throws DirectoryException {
		// Read in the data for this thing
		try {
			// If Config has no DataFile key, "AddressBook.txt" in the user data folder is used.
			BufferedReader loader=new BufferedReader(new InputStreamReader(new FileInputStream(Garrira.pathToUserData(Config.getValue("DataFile","AddressBook.txt")))));
			// The finally clause closes the reader even if parsing fails. On an IOException, a
			// file that does not exist yields a new empty "Directory" tree, but a file that exists
			// and can't be read is reported as a DirectoryException rather than replaced by an
			// empty tree.
			try { Contents=Preferences.loadPreferences(loader); }
			finally { loader.close(); }
		} catch (IOException e) {
			// Check that the file exists
			if (!Garrira.pathToUserData(Config.getValue("DataFile","AddressBook.txt")).exists())
				Contents=new Preferences("Directory");
			else
				throw new DirectoryException(e.getMessage());
		} catch (Exception e) {
			// Any other failure, such as one from Preferences.loadPreferences, is wrapped with
			// only its message kept.
			throw new DirectoryException(e.getMessage());
		}
		// Update internal list
		AllEntries=new Vector();
		// A sub-preference whose "_EntryType_" is "List" becomes a LocalDirectory. Anything else,
		// including a missing key (which defaults to "Entity"), becomes a LocalDirectoryEntry.
		Vector v=Contents.getSubPrefs();
		for (int i=0; i<v.size(); i++)
			if (((Preferences)v.elementAt(i)).getValue("_EntryType_","Entity").equals("List"))
				AllEntries.addElement(new LocalDirectory(this,(Preferences)v.elementAt(i)));
			else
				AllEntries.addElement(new LocalDirectoryEntry(this,(Preferences)v.elementAt(i)));
	}
	
	public void close() throws DirectoryException {
		try {
			// Opening the FileOutputStream replaces the whole data file with the current tree each
			// time close runs.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Garrira.pathToUserData(Config.getValue("DataFile","AddressBook.txt")))));
			try {
				Preferences.savePreferences(writer, Contents);
				// The flush pushes buffered text out before the finally clause closes the writer.
				writer.flush();
			}
			finally { writer.close(); }
		} catch (Exception e) {
			throw new DirectoryException(e.getMessage());
		} finally {
			// Both fields are cleared even when saving fails, so the service must be opened again
			// before further use.
			AllEntries = null;
			Contents = null;
		}
	}
	
	/**
	 * Returns the live vector held by the service rather than a copy.
	 */
	public Vector getEntries() throws DirectoryException { return AllEntries; }
	public int getEntryCount() throws DirectoryException { return getEntries().size(); }
	/**
	 * The cast holds because addEntry returns the object it was given.
	 */
	public Directory createSub() throws DirectoryException { return (Directory)addEntry(new LocalDirectory(this)); }
	public DirectoryEntry createEntry() throws DirectoryException { return addEntry(new LocalDirectoryEntry(this)); }
	/**
	 * e must be a LocalDirectoryEntry or the cast throws. Its prefs go into Contents so that close
	 * saves it, then into AllEntries, and then listeners are told.
	 */
	public DirectoryEntry addEntry(DirectoryEntry e) throws DirectoryException {
		Contents.getSubPrefs().addElement(((LocalDirectoryEntry)e).getPrefs());
		AllEntries.addElement(e);
		fireAdded(e);
		return e;
	}
	public void removeEntry(DirectoryEntry e) throws DirectoryException {
		// An entry not in the list is ignored and fires no event.
		int index = AllEntries.indexOf(e);
		if (index == -1) return;

		AllEntries.removeElementAt(index);
		// The prefs are removed from Contents as well, so close no longer writes this entry.
		Contents.getSubPrefs().removeElement(((LocalDirectoryEntry)e).getPrefs());
		fireDeleted(e);
	}
	/**
	 * Search one attribute of every entry for keyword, ignoring case. Entries where the match
	 * starts at index 0 go to the front of the result. The scan stops once max such prefix hits
	 * are found, and the result is then cut to max entries.
	 */
	public Vector search(String topic, String keyword, int max, SearchHitsListener l) throws DirectoryException {
		// s is the skip table and ct counts prefix hits only. j is used only to start the window.
		int i, j, s[]=new int[256], ct=0;
		Vector res = new Vector();
		// The keyword is upper-cased once and text characters one at a time, which makes the match
		// case-insensitive. keyword must not be null.
		String k = keyword.toUpperCase();
		String str;
		
		// Bad-character skip table, indexed by the low byte of each character
		for (i = 0; i<256; i++)
			s[i] = k.length();
		// The last occurrence wins, so each slot holds the distance from a character's last
		// occurrence to the keyword's end. For "ANN": s['N']=0, s['A']=2, and every other slot is
		// 3.
		for (i = 0; i<k.length(); i++)
			s[k.charAt(i)&0xFF] = k.length()-1-i;
		
		// An empty keyword finds nothing
		for (i = 0; k.length()>0 && i<AllEntries.size(); i++) {
			// Entries with no value for topic are skipped and never counted.
			if ((str=((DirectoryEntry)AllEntries.elementAt(i)).getAttribute(topic))!=null) {
				// Go through str looking for k
				j=k.length()-1;
				// pos walks the text and vpos walks the keyword, both starting at the keyword's
				// last character and comparing right to left.
				int vpos=j, pos=j, sl=str.length();
				for (; pos<sl; ) {
					char cc=Character.toUpperCase(str.charAt(pos));
					// Trace of "ANN" in "JOANNA": at pos 2, 'A' fails against 'N'. The window
					// moves to pos 4, where 'N', 'N' and 'A' match back to pos 1. Since pos is not
					// -1, the entry is appended.
					if (cc==k.charAt(vpos)) {
						pos--;
						vpos--;
						// If it matches so far
						if (vpos==-1) {
							// Got a whole match
							if (pos==-1) {
								// Found it at the start, shove in the front
								res.insertElementAt(AllEntries.elementAt(i),0);
								ct++;
							} else
								// Put it on the end
								res.addElement(AllEntries.elementAt(i));
							// One hit per entry is enough, so the scan of this entry stops.
							break;
						}
					} else {
						// The skip-table jump is taken from the mismatch position. Indexing by the
						// low byte means characters that share that byte share a slot.
						int esc=pos+s[cc&0xFF];
						// Moves one past the right end of the current window, undoing the steps
						// already matched.
						pos+=(k.length()-1-vpos)+1;
						vpos=k.length()-1;
						// The larger of the two advances is taken. In the trace above, esc=2+2=4
						// beats 3.
						pos=(pos>esc?pos:esc);
					}
				}
				// Only prefix hits end the scan early. Other hits just collect until the trim
				// below.
				if (ct>=max) break;
			}
		}
		while (res.size()>max) res.removeElementAt(res.size()-1);
		// Tell people about hits
		if (l != null)
			for (i=0; i<res.size(); i++)
				l.hit((DirectoryEntry)res.elementAt(i));
		// Listeners hear only the hits that survive the trim, in result order.
		return res;
	}
	/**
	 * Lists get the member-list editor. Anything else is cast to LocalDirectoryEntry and gets the
	 * field editor.
	 */
	public InterfaceJPanel getEntryConfigInterface(DirectoryEntry e) { return (e instanceof LocalDirectory)?(InterfaceJPanel)(new ListConfig(this,(LocalDirectory)e)):(InterfaceJPanel)(new EntryConfig(this,(LocalDirectoryEntry)e)); }
	
	/**
	 * The service itself has no settings to edit, so its panel is empty.
	 */
	public InterfaceJPanel getInterface() { return new EmptyInterface(this); }
	
	/**
	 * The service has no attributes of its own. Getters return null and setters do nothing.
	 */
	public String getAttribute(String name) throws DirectoryException { return null; }
	public String[] getAttributes(String[] names) throws DirectoryException { return null; }
	public void setAttribute(String name, String value) throws DirectoryException { }
	public void setAttributes(String[] names, String[] value) throws DirectoryException { }

	public DirectoryService getDirectory() { return null; }
	
	public void addDirectoryListener(DirectoryListener l) { ListenerList.add(DirectoryListener.class,l); }
	public void removeDirectoryListener(DirectoryListener l) { ListenerList.remove(DirectoryListener.class,l); }
	/**
	 * Each event is wrapped in a FireThread and passed to Garrira.runInAWTThread with true. A
	 * failure there is logged, not thrown, so the change that caused the event is kept.
	 */
	public void fireChanged(DirectoryEntry e) { try { Garrira.runInAWTThread(new FireThread(this,FIRE_CHANGED,e),true); } catch (Exception ex) { Garrira.getActivityLog().append(ex); } }
	public void fireAdded(DirectoryEntry e) { try { Garrira.runInAWTThread(new FireThread(this,FIRE_ADDED,e),true); } catch (Exception ex) { Garrira.getActivityLog().append(ex); } }
	public void fireDeleted(DirectoryEntry e) { try { Garrira.runInAWTThread(new FireThread(this,FIRE_DELETED,e),true); } catch (Exception ex) { Garrira.getActivityLog().append(ex); } }

	/**
	 * Nothing is edited, so flush has nothing to write.
	 */
	static class EmptyInterface extends InterfaceJPanel {
		private LocalDirectoryService service;
		@Override public void flush() {  }
		EmptyInterface(LocalDirectoryService service) { this.service = service; }
	}
	
	public static class EntryConfig extends InterfaceJPanel {
		private LocalDirectoryService service;
		/**
		 * Attribute keys that flush pairs one-to-one, by position, with its values array. Both
		 * hold 18 items, and reordering either one would store fields under the wrong key.
		 */
		String[] Names;
		LocalDirectoryEntry Target;

		JTabbedPane Tabs;
		JTextField Name, Nickname, Homepage, Email, Title, Department, Organization, HomeTel, OfficeTel, Fax, City, State, Zip, Country, Handphone, Pager;
		JTextArea Notes, Address;

		public EntryConfig(LocalDirectoryService service, LocalDirectoryEntry target) {
			this.service = service;
			Names = new String[]{"cn","alias","mail","homepage","title","dept","o","hometelephone","officetelephone","fax","mobile","pager","notes","postaladdress","city","state","zip","c"};
			Target = target;
			setLayout(new BorderLayout());
			// The heading appears only when the name is not blank after trimming.
			if (getAttr("cn").trim().length()>0)
				add(new JLabel("Editing Entry \""+getAttr("cn")+"\"",SwingConstants.CENTER),BorderLayout.NORTH);
			Tabs = new JTabbedPane(SwingConstants.TOP);
			JPanel p = new JPanel(new GridBagLayout());
			// Name
			Garrira.addComponent(new JLabel("Name:"),p,0,0,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Name=new JTextField(getAttr("cn")),p,1,0,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Nickname
			Garrira.addComponent(new JLabel("Nickname:"),p,0,1,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Nickname=new JTextField(getAttr("alias")),p,1,1,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Email
			Garrira.addComponent(new JLabel("Email:"),p,0,2,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Email=new JTextField(getAttr("mail")),p,1,2,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Homepage
			Garrira.addComponent(new JLabel("Homepage:"),p,0,3,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Homepage=new JTextField(getAttr("homepage")),p,1,3,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);

			
			JComponent subp = new JPanel(new GridBagLayout());
			subp.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),"Profession",TitledBorder.LEFT,TitledBorder.TOP));

			// Title
			Garrira.addComponent(new JLabel("Title:"),subp,0,0,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Title=new JTextField(getAttr("title")),subp,1,0,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Department
			Garrira.addComponent(new JLabel("Department:"),subp,0,1,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Department=new JTextField(getAttr("dept")),subp,1,1,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Organization
			Garrira.addComponent(new JLabel("Organization:"),subp,0,2,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Organization=new JTextField(getAttr("o")),subp,1,2,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);

			// Add it
			Garrira.addComponent(subp,p,0,4,2,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			Tabs.addTab("Details",p);
			p = new JPanel(new GridBagLayout());
			// Home Tel
			Garrira.addComponent(new JLabel("Home Tel:"),p,0,0,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.SOUTH,0,0);
			Garrira.addComponent(HomeTel=new JTextField(getAttr("hometelephone")),p,1,0,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// Office Tel
			Garrira.addComponent(new JLabel("Office Tel:"),p,0,1,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(OfficeTel=new JTextField(getAttr("officetelephone")),p,1,1,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// Fax
			Garrira.addComponent(new JLabel("Fax:"),p,0,2,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Fax=new JTextField(getAttr("fax")),p,1,2,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// Mobile
			Garrira.addComponent(new JLabel("Mobile:"),p,0,3,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Handphone=new JTextField(getAttr("mobile")),p,1,3,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// Pager
			Garrira.addComponent(new JLabel("Pager:"),p,0,4,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Pager=new JTextField(getAttr("pager")),p,1,4,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			Tabs.addTab("Contact",p);
			p = new JPanel(new GridBagLayout());
			// Address
			Garrira.addComponent(new JLabel("Address:"),p,0,0,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.NORTH,0,0);
			JPanel suba = new JPanel(new BorderLayout());
			// The address box is 5 rows by 20 columns and wraps at word breaks, with no horizontal
			// scrolling.
			suba.add(new JScrollPane(Address=new JTextArea(getAttr("postaladdress"),5,20),JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),BorderLayout.CENTER);
			Address.setWrapStyleWord(true); Address.setLineWrap(true);
			Garrira.addComponent(suba,p,1,0,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// City
			Garrira.addComponent(new JLabel("City:"),p,0,1,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(City=new JTextField(getAttr("city")),p,1,1,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// State
			Garrira.addComponent(new JLabel("State:"),p,0,2,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(State=new JTextField(getAttr("state")),p,1,2,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// Zip
			Garrira.addComponent(new JLabel("Zip:"),p,0,3,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Zip=new JTextField(getAttr("zip")),p,1,3,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			// Country
			Garrira.addComponent(new JLabel("Country:"),p,0,4,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Country=new JTextField(getAttr("c")),p,1,4,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.NORTH,1,0);
			Tabs.addTab("Address",p);
			// Notes
			p = new JPanel(new BorderLayout());
			p.add(new JScrollPane(Notes=new JTextArea(getAttr("notes")),JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),BorderLayout.CENTER);
			Notes.setLineWrap(true); Notes.setWrapStyleWord(true);
			Tabs.addTab("Notes",p);
			add(Tabs,BorderLayout.CENTER);
		}

		/**
		 * A missing attribute or a failed lookup becomes "", so no field is built from null.
		 */
		String getAttr(String s) { String s2; try { s2=Target.getAttribute(s); } catch (DirectoryException e) { s2=null; } return (s2==null)?"":s2; }
		public void flush() {
			// Every field is written, including unchanged and empty ones, which are stored as "".
			String[] vals = new String[]{Name.getText(),Nickname.getText(),Email.getText(),Homepage.getText(),Title.getText(),Department.getText(),Organization.getText(),HomeTel.getText(),OfficeTel.getText(),Fax.getText(),Handphone.getText(),
					Pager.getText(),Notes.getText(),Address.getText(),City.getText(),State.getText(),Zip.getText(),Country.getText()};
			try { Target.setAttributes(Names,vals); } catch (DirectoryException e) { Garrira.getActivityLog().append(e); }
		}
	}
	
	/**
	 * Edits a mailing list's name, description and member names. Members are shown in a one-column
	 * table that always ends in a blank row for adding a new name.
	 */
	static class ListConfig extends InterfaceJPanel {
		private LocalDirectoryService service;
		/**
		 * Key order matches the values array built in flush.
		 */
		String[] SaveAttrs;
		LocalDirectory Target;

		JTextField ListName, Description;
		JTable ListMembers;
		Vector Members;
		CustomModel Model;
		JScrollPane TheScrollPane;
		
		static class CustomModel extends AbstractTableModel {
			private ListConfig config;
			CustomModel(ListConfig config) {
				this.config = config;
			}
			/**
			 * The extra row is the blank one used to add a member.
			 */
			public int getRowCount() { return config.Members.size()+1; }
			public int getColumnCount() { return 1; }
			public String getColumnName(int col) { return "Mailing List Members"; }
			public Object getValueAt(int row, int col) { return (row<config.Members.size())?config.Members.elementAt(row):""; }
			public boolean isCellEditable(int row, int col) { return true; }
			public void changed() { fireTableDataChanged(); }
			/**
			 * Typed text is looked up with search on "cn" with max 1. If there is a hit, that
			 * entry's full cn replaces the text. Because prefix hits go first, typing "ann" with
			 * entries "Joanna" then "Annabel" stores "Annabel".
			 */
			public void setValueAt(Object o, int row, int col) {
				// The blank row left empty adds no member
				if (row==config.Members.size() && o.toString().length()==0) return;
				try {
					Vector v = config.service.search("cn",o.toString(),1,null);
					o = (v==null||v.size()<=0)?o:((LocalDirectoryEntry)v.elementAt(0)).getAttribute("cn");
				} catch (DirectoryException e) { Garrira.getActivityLog().append(e); }
				boolean rescroll = false;
				// Writing into the blank row appends a member, so a new blank row appears. Any
				// other row is replaced in place.
				if (row==config.Members.size()) { config.Members.addElement((String)o); rescroll=true; }
				else config.Members.setElementAt(o,row);
				changed();
				if (rescroll) {
					// Reselect and rescroll
					config.ListMembers.setRowSelectionInterval(config.Members.size(),config.Members.size());
					config.TheScrollPane.getVerticalScrollBar().setValue(config.TheScrollPane.getVerticalScrollBar().getMaximum());
					config.ListMembers.paintImmediately(0,0,config.ListMembers.getWidth(),config.ListMembers.getHeight());
				}
			}
		}
		/**
		 * Text-field cell editor for member names. Losing focus commits the edit through
		 * stopCellEditing, so typed text reaches setValueAt when the user clicks away. Each insert
		 * or removal asks for focus for the field.
		 */
		static class CustomNameEditor extends DefaultCellEditor implements FocusListener, DocumentListener {
			private ListConfig config;
			JTextField TheTextField;
			public CustomNameEditor(ListConfig config) { 
				super(new JTextField());
				this.config = config;
				TheTextField = (JTextField)getComponent();
				TheTextField.addFocusListener(this);
				TheTextField.getDocument().addDocumentListener(this);
			}
			public void focusGained(FocusEvent e) {  }
			public void focusLost(FocusEvent e) { stopCellEditing(); }
			public void changedUpdate(DocumentEvent e) {  }
			public void insertUpdate(DocumentEvent e) { TheTextField.requestFocus(); }
			public void removeUpdate(DocumentEvent e) { TheTextField.requestFocus(); }
		}
		
		public ListConfig(LocalDirectoryService service, LocalDirectory target) {
			this.service = service;
			SaveAttrs = new String[]{"cn","desc","membersarray"};
			Target = target;
			setLayout(new GridBagLayout());
			// Determine membership
			String mem[] = (String[])Preferences.convertStringToArray(getAttr("membersarray"));
			Members = new Vector();
			if (mem!=null)
				for (int i=0; i<mem.length; i++)
					Members.addElement(mem[i]);
			// Name
			Garrira.addComponent(new JLabel("Name:"),this,0,0,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(ListName=new JTextField(getAttr("cn")),this,1,0,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Description
			Garrira.addComponent(new JLabel("Description:"),this,0,1,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
			Garrira.addComponent(Description=new JTextField(getAttr("desc")),this,1,1,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
			// Scrollpane-ized table of members
			ListMembers=new JTable(Model=new CustomModel(this));
			ListMembers.getColumnModel().getColumn(0).setCellEditor(new CustomNameEditor(this));
			// The Delete key removes the selected member.
			ListMembers.addKeyListener(new KeyAdapter() { public void keyPressed(KeyEvent e) { if (e.getKeyCode()==KeyEvent.VK_DELETE) delete(); } });
			Garrira.addComponent(TheScrollPane=new JScrollPane(ListMembers,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),this,0,2,2,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,1,1);
			setPreferredSize(new Dimension(300,300));
		}
		
		String getAttr(String s) { String s2; try { s2=Target.getAttribute(s); } catch (DirectoryException e) { s2=null; } return (s2==null)?"":s2; }
		public void flush() {
			String[] vals = new String[]{ListName.getText(),Description.getText(),generateList()};
			// Target.init runs only if setAttributes succeeds, because both share one try block.
			try { Target.setAttributes(SaveAttrs,vals); Target.init(); } catch (DirectoryException e) { Garrira.getActivityLog().append(e); }
		}
		void delete() {
			int a;
			// Nothing happens when no row is selected or when the selection is the blank trailing
			// row.
			if ((a=ListMembers.getSelectedRow()) == -1 || a>=Members.size())
				return;
			Members.removeElementAt(a);
			((CustomModel)ListMembers.getModel()).changed();
		}
		/**
		 * Copies the members in table order into an array and encodes it as one string for the
		 * membersarray attribute.
		 */
		String generateList() {
			String r[]=new String[Members.size()];
			for (int i=0; i<r.length; i++)
				r[i] = (String)Members.elementAt(i);
			return Preferences.convertArrayToString(r);
		}
	}
	
	/**
	 * Carries one event (its type and entry) and delivers it to every registered DirectoryListener
	 * when run.
	 */
	static class FireThread extends Thread {
		private LocalDirectoryService service;
		int Type;
		DirectoryEntry Target;
		
		public FireThread(LocalDirectoryService service, int type, DirectoryEntry target) {
			this.service = service; Type=type; Target=target; }
		
		public void run() {
			Object[] o=service.ListenerList.getListenerList();
			// getListenerList alternates key and listener, so stepping back by 2 from the end
			// visits the most recently added listener first. A Type outside the three codes
			// notifies no one.
			for (int i=o.length-2; i>=0; i-=2) {
				if (o[i]==(DirectoryListener.class)) {
					if (Type==FIRE_ADDED) ((DirectoryListener)o[i+1]).added(Target);
					else if (Type==FIRE_CHANGED) ((DirectoryListener)o[i+1]).changed(Target);
					else if (Type==FIRE_DELETED) ((DirectoryListener)o[i+1]).deleted(Target);
				}
			}
		}
	}
}
