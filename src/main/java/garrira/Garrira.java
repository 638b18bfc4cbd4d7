/*
 * Starts the mail program and holds its shared static services, the lazily loaded preferences and
 * activity log, along with the main window. main loads the preferences, then every component
 * category, then builds the window on the event thread while the splash screen stays up. In the
 * window, folder selections from the tree reach selectedFolder, which swaps the message view and
 * the folder's own panel. Toolbar and menu actions all arrive at actionPerformed, keyed by their
 * command strings. Exiting goes through shutdown, which lets go of the shown folder, closes the
 * address books held by open windows, closes all folders, and saves the preferences and, when
 * enabled, the log.
 */
package garrira;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Base64;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The program: its shared services (preferences, activity log, images, helpers) and the main
 * window with the folders tree, the message list and view, the toolbar and the menus.
 */
public class Garrira extends JFrame implements ActionListener, FolderSelectedListener {
	// The component categories listed under root "Components"
	static final String[] ComponentCategories = {"Folders", "Composers", "ContentHandlers", "FilterRules", "FilterActions", "Directories"};
	/**
	 * The first string of each pair is the tool's name, which also appears as a Message menu item.
	 * Its image files are the name with spaces removed, for example "Reply All" gives
	 * "ReplyAll-0.JPG" and "ReplyAll-1.JPG".
	 */
	static final String[][] Tools = {{"Compose", "Compose a new Message"}, {"Reply", "Reply to the Sender"},
		{"Reply All", "Reply to all Recipients"}, {"Forward", "Forward the Message"}, {"Delete", "Delete the selected Message(s)"}};
	/**
	 * The first string of each row is the menu title and the rest are item labels. A JMenuItem's
	 * action command defaults to its text, so renaming an item here also means changing the string
	 * actionPerformed compares.
	 */
	static final String[][] Menus = {{"File", "Import...", "Open Draft...", "Exit"},
		{"Message", "Compose", "Reply", "Reply All", "Forward", "Delete", "Move to Folder...", "Mark Read", "Mark Unread", "Mark", "Unmark", "Apply Filter..."},
		{"Tools", "Preferences...", "Filters...", "Presentation Filters...", "Address Book...", "Activity Log...", "Preferences Tree..."},
		{"Help", "About..."}};

	/**
	 * Loaded once by getRootPrefs and written back to garrira.prefs by shutdown.
	 */
	static Preferences RootPrefs;
	static ActivityLog Log;

	FoldersTreeEditor FoldersTree;
	DualFolderMsgView View;
	StatusPanel Status;
	Toolbar TheToolbar;
	JPanel FolderPanel;
	/**
	 * The shown folder's own panel, held in FolderPanel's NORTH slot; it is flushed and removed
	 * before another takes its place.
	 */
	InterfaceJPanel FolderInterface;

	public static void main(String[] args) throws Exception {
		SplashScreen splash = new SplashScreen();
		splash.setProgressText("Loading Preferences...");
		getRootPrefs();
		splash.setProgressText("Loading Components...");
		loadComponents();
		splash.setProgressText("Opening Folders...");
		// Waiting keeps the splash screen up until the main window is visible.
		runInAWTThread(new Runnable() {
			public void run() { new Garrira().setVisible(true); }
		}, true);
		splash.close();
	}

	/** Loads every category of root "Components"; the managers need them before first use. */
	public static void loadComponents() {
		// Each category is read from the key "Components.<category>", for example
		// "Components.Folders", and its value is converted to the array of components to load.
		for (int i = 0; i < ComponentCategories.length; i++)
			ComponentManager.loadComponents(ComponentCategories[i], (String[])Preferences.convertStringToArray(
				getRootPrefs().getValue("Components." + ComponentCategories[i], null)));
	}

	public Garrira() {
		super("Garrira");
		Status = new StatusPanel();
		View = new DualFolderMsgView(null, Status);
		FoldersTree = new FoldersTreeEditor();
		FoldersTree.addFolderSelectedListener(this);
		FolderPanel = new JPanel(new BorderLayout());
		FolderPanel.add(View, BorderLayout.CENTER);

		TheToolbar = new Toolbar();
		for (int i = 0; i < Tools.length; i++) {
			String name = Tools[i][0].replace(" ", "");
			TheToolbar.addTool(Tools[i][0], Tools[i][1], getResourceImageIcon(name + "-0.JPG"), getResourceImageIcon(name + "-1.JPG"), null, null);
		}
		TheToolbar.addActionsListener(this);

		JMenuBar bar = new JMenuBar();
		for (int i = 0; i < Menus.length; i++) {
			JMenu menu = new JMenu(Menus[i][0]);
			for (int j = 1; j < Menus[i].length; j++)
				menu.add(new JMenuItem(Menus[i][j])).addActionListener(this);
			bar.add(menu);
		}
		setJMenuBar(bar);

		getContentPane().add(TheToolbar, BorderLayout.WEST);
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, FoldersTree, FolderPanel), BorderLayout.CENTER);
		getContentPane().add(Status, BorderLayout.SOUTH);
		// Leaves closing to the listener below, so the window's close box also runs exit and its
		// saving.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { exit(); }
		});
		setSize(900, 650);
		centerWindow(this);
	}

	/**
	 * Shows the selected folder: its list and its own panel above it. The root or no selection
	 * gives an empty view.
	 */
	public void selectedFolder(Folder folder) {
		if (FolderInterface != null) {
			// Flushed before it is removed, so edits made in the folder's panel are kept.
			FolderInterface.flush();
			FolderPanel.remove(FolderInterface);
			FolderInterface = null;
		}
		View.setFolder(folder);
		// Clears the message view so that no message of the previous folder stays shown.
		View.selectedMsg(null);
		if (folder != null) FolderPanel.add(FolderInterface = folder.getInterface(), BorderLayout.NORTH);
		FolderPanel.revalidate();
		FolderPanel.repaint();
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Read before dispatch for every command; the commands tested before the length check
		// ignore it.
		EmailID[] selected = View.Top.getSelectedEmails();
		FolderDataModel model = View.Top.getModel();
		try {
			if (cmd.equals("Import...")) ImportTool.showDialog();
			else if (cmd.equals("Open Draft...")) openDraft();
			else if (cmd.equals("Exit")) exit();
			else if (cmd.equals("Compose")) new ComposerWindow(getComposer(), getComposer().newOutgoingEmail(), null);
			else if (cmd.equals("Preferences...")) new PreferencesWindow();
			else if (cmd.equals("Filters...")) FilterConfigWindow.showDialog();
			else if (cmd.equals("Presentation Filters...")) PresentationFilterConfigWindow.showDialog();
			else if (cmd.equals("Address Book...")) new AddressBookWindow();
			else if (cmd.equals("Activity Log...")) getActivityLog().showLogWindow();
			else if (cmd.equals("Preferences Tree...")) new ViewPrefsTreeWindow();
			else if (cmd.equals("About...")) new AboutGarrira();
			// The message actions need a selection
			else if (selected.length == 0) return;
			else if (cmd.equals("Reply") || cmd.equals("Reply All")) new ComposerWindow(getComposer(), getComposer().reply(selected[0], cmd.equals("Reply All")), selected[0]);
			else if (cmd.equals("Forward")) new ComposerWindow(getComposer(), getComposer().forward(selected[0]), null);
			else if (cmd.equals("Delete")) model.deleteEmail(selected);
			else if (cmd.equals("Mark Read")) model.statusEmail(selected, FolderConstants.STATUS_READ, 1);
			else if (cmd.equals("Mark Unread")) model.statusEmail(selected, FolderConstants.STATUS_READ, 0);
			else if (cmd.equals("Mark")) model.statusEmail(selected, FolderConstants.STATUS_MARKED, 1);
			else if (cmd.equals("Unmark")) model.statusEmail(selected, FolderConstants.STATUS_MARKED, 0);
			else if (cmd.equals("Move to Folder...")) {
				Vector names = new Vector();
				listFolderNames(FolderManager.getRootFolderNode(), names);
				// With a choices array the dialog offers a pick list of all folder names; it
				// returns null on Cancel, which leaves the messages where they are.
				Object name = JOptionPane.showInputDialog(this, "Move the selected Message(s) to:", "Move to Folder", JOptionPane.PLAIN_MESSAGE, null, names.toArray(), null);
				if (name != null) model.moveEmail(selected, FolderManager.getFolderByName((String)name));
			}
			else if (cmd.equals("Apply Filter...")) {
				Object name = JOptionPane.showInputDialog(this, "Apply which Filter:", "Apply Filter", JOptionPane.PLAIN_MESSAGE, null, FilterManager.getFilters(), null);
				if (name != null) model.filterEmail(selected, FilterManager.getFilter((String)name));
			}
		}
		catch (Exception ex) {
			new MessageDialog("Garrira", "An error occured: " + cmd, getResourceImageIcon("Exclaim.gif"), ex);
		}
	}

	static EmailComposer getComposer() {
		// Uses whichever composer ComposerManager lists first for compose, reply, forward and
		// drafts.
		return (EmailComposer)ComposerManager.getAllComposers().elementAt(0);
	}

	static void listFolderNames(FolderNode node, Vector names) {
		// Walks the tree depth-first in pre-order. A node without a ThisFolder adds no name, but
		// its subfolders are still listed.
		if (node.ThisFolder != null) names.addElement(node.ThisFolder.getFolderName());
		for (int i = 0; node.SubFolders != null && i < node.SubFolders.size(); i++)
			listFolderNames((FolderNode)node.SubFolders.elementAt(i), names);
	}

	void openDraft() throws Exception {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Open Draft...");
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) return;
		OutgoingEmail email = getComposer().newOutgoingEmail();
		FileInputStream in = new FileInputStream(fc.getSelectedFile());
		try { email.loadFromStream(in); }
		finally { in.close(); }
		new ComposerWindow(getComposer(), email, null);
	}

	/** Lets go of the shown folder, closes all folders, saves the preferences and the log. */
	public void shutdown() throws Exception {
		// Flushes and drops the shown folder's panel and view before the folders themselves are
		// closed.
		selectedFolder(null);
		// an open Address Book window keeps its edits, as closing it does; open composers let go of the book
		Window[] windows = Window.getWindows();
		// closeBook sets each window's Book to null, so those windows' own windowClosed handlers
		// have nothing left to close afterwards.
		for (int i = 0; i < windows.length; i++)
			if (windows[i] instanceof AddressBookWindow) ((AddressBookWindow)windows[i]).closeBook();
			else if (windows[i] instanceof ComposerWindow) ((ComposerWindow)windows[i]).closeBook();
		FolderManager.closeAllFolders();
		// Written with the platform's default charset, the same one getRootPrefs reads it with.
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathToUserData("garrira.prefs"))));
		Preferences.savePreferences(w, getRootPrefs());
		w.close();
		// The log is committed only when the EnableLog preference is exactly "true".
		if (getRootPrefs().getValue("EnableLog", "false").equals("true")) getActivityLog().commit();
	}

	void exit() {
		// A failed shutdown is printed, but the program still exits.
		try { shutdown(); }
		catch (Exception e) { e.printStackTrace(); }
		System.exit(0);
	}

	//
	// Shared services
	//

	public static ActivityLog getActivityLog() {
		if (Log == null) Log = new ActivityLog(pathToUserData("garrira.log"));
		return Log;
	}

	public static ImageIcon getResourceImageIcon(String name) {
		// The name is resolved relative to this class's package, so "Exclaim.gif" is looked up as
		// garrira/images/Exclaim.gif.
		return new ImageIcon(Garrira.class.getResource("images/" + name));
	}

	/**
	 * All preferences, root node "Root": loaded once from garrira.prefs in the data folder, or
	 * from the shipped defaults on the first run.
	 */
	public static synchronized Preferences getRootPrefs() {
		// Synchronized so that only one thread loads the file. Any failure, including a missing
		// default.prefs, surfaces as an IllegalStateException carrying the cause's text.
		if (RootPrefs == null) {
			try {
				File file = pathToUserData("garrira.prefs");
				BufferedReader r = new BufferedReader(file.exists() ? new InputStreamReader(new FileInputStream(file))
					: new InputStreamReader(Garrira.class.getResourceAsStream("default.prefs")));
				RootPrefs = Preferences.loadPreferences(r);
				r.close();
			}
			catch (Exception e) {
				throw new IllegalStateException("Unable to load the preferences: " + e);
			}
		}
		return RootPrefs;
	}

	public static Preferences getUserPrefs() {
		return getRootPrefs().getSubPref("User");
	}

	/** A file in the data folder: system property garrira.home, else the working directory. */
	public static File pathToUserData(String name) {
		// Creates the data folder, if it is missing, on every call, so a returned file can be
		// written at once.
		File dir = new File(System.getProperty("garrira.home", System.getProperty("user.dir")));
		dir.mkdirs();
		return new File(dir, name);
	}

	/** Runs r on the event thread: at once when already there, else waiting for it or not. */
	public static void runInAWTThread(Runnable r, boolean wait) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else if (wait) SwingUtilities.invokeAndWait(r);
		else SwingUtilities.invokeLater(r);
	}

	public static void centerWindow(Window w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The window must already be sized. On a 1920x1080 screen a 900x650 window lands at (510,
		// 215).
		w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
	}

	/** Stored passwords are kept base64 encoded, so that they are not stored as plain text. */
	public static String encodePassword(String s) {
		// Uses the platform's default charset on both sides, so encodePassword and decodePassword
		// round-trip on the same platform.
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	public static String decodePassword(String s) {
		return new String(Base64.getDecoder().decode(s));
	}

	/** Index of the first 'what' lying wholly inside [from, to) of s, else -1. */
	public static int search(int from, int to, String s, String what) {
		int i = s.indexOf(what, from);
		// Checking only the first match is enough, because any later match starts later and so
		// also ends past to. For example, with s="abcabc", what="bc", from=0 and to=2, the match
		// at 1 ends at 3, which is past 2, so the result is -1.
		return (i != -1 && i + what.length() <= to) ? i : -1;
	}

	public static int searchIgnoreCase(int from, int to, String s, String what) {
		// Tries each start position in turn; when what is longer than the range, the loop never
		// runs and the result is -1.
		for (int i = from; i + what.length() <= to; i++)
			if (s.regionMatches(true, i, what, 0, what.length())) return i;
		return -1;
	}

	public static void addComponent(Component c, Container cont, int x, int y, int w, int h, int fill,
			int top, int left, int bottom, int right, int anchor, int weightx, int weighty) {
		FilterConfigWindow.addComponent(c, cont, x, y, w, h, fill, top, left, bottom, right, anchor, weightx, weighty);
	}
}
