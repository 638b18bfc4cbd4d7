/*
 * Runs the program end to end on a new empty data folder and checks what it shows and what it
 * saves. The first test starts the main window and checks the three default folders and an empty
 * folder view. It then opens an address book and a composer, adds an entry, shuts down, and reads
 * back the address book file and the preferences file. The second test writes a small preferences
 * tree to a string and loads it back.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class StartTest {
	@Test
	public void startShowsFoldersAndExitSavesPreferences() throws Exception {
		// Components are not loaded here because Garrira.main loads them itself.
		TestHome.init(false);
		Garrira.main(new String[0]);
		Garrira frame = null;
		// main does not return its window, so the showing Garrira frame is picked out from all
		// open frames.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i] instanceof Garrira && frames[i].isShowing()) frame = (Garrira)frames[i];
		assertNotNull(frame);

		final FoldersTreeEditor tree = frame.FoldersTree;
		Object root = tree.getRoot();
		assertEquals(3, tree.getChildCount(root));
		assertEquals("Inbox", ((FolderNode)tree.getChild(root, 0)).ThisFolder.getFolderName());
		assertEquals("Sent", ((FolderNode)tree.getChild(root, 1)).ThisFolder.getFolderName());
		assertEquals("Trash", ((FolderNode)tree.getChild(root, 2)).ThisFolder.getFolderName());

		// The selection is changed on the event thread, and the view fills its model later.
		// waitFor polls until the model is ready and then lets queued event work finish.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { tree.TreeView.setSelectionRow(1); }
		});
		final FolderView view = frame.View.Top;
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return view.getModel() != null && view.getModel().isReady(); }
		});
		assertEquals(0, view.Table.getRowCount());
		assertEquals("Date", view.Table.getColumnName(3));

		// an open Address Book window keeps its edits at exit, also while a composer holds the book open
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new AddressBookWindow();
				try { new ComposerWindow(Garrira.getComposer(), Garrira.getComposer().newOutgoingEmail(), null); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		// The entry is added while both windows hold the book open, so shutdown has to save edits
		// made under them.
		DirectoryManager.getAddressBook().createEntry().setAttributes(new String[] {"cn", "mail"}, new String[] {"Kept", "kept@x.example"});

		// shutdown writes the AddressBook.txt and garrira.prefs files that are read below.
		frame.shutdown();
		assertTrue(new String(java.nio.file.Files.readAllBytes(Garrira.pathToUserData("AddressBook.txt").toPath())).contains("kept@x.example"));
		BufferedReader r = new BufferedReader(new FileReader(Garrira.pathToUserData("garrira.prefs")));
		Preferences saved = Preferences.loadPreferences(r);
		r.close();
		Vector folders = saved.getSubPref("User.Folders").getSubPrefs();
		assertEquals(3, folders.size());
		assertEquals("Trash", ((Preferences)folders.elementAt(2)).getValue("Name", null));
		// each folder has cache files of its own
		String inbox = saved.getValue("User.Folders.Inbox.CachePrefix", null);
		assertNotEquals(inbox, saved.getValue("User.Folders.Sent.CachePrefix", null));
		assertNotEquals(inbox, saved.getValue("User.Folders.Trash.CachePrefix", null));
		// the cache files stay the folder's own across starts
		assertEquals(Garrira.getUserPrefs().getValue("Folders.Inbox.CachePrefix", "x"), saved.getValue("User.Folders.Inbox.CachePrefix", "y"));
	}

	@Test
	public void preferencesRoundTripKeepsEscapesAndNesting() throws Exception {
		Preferences p = new Preferences("Root");
		// The value holds a tab, a newline and a backslash, and the dotted key nests two levels
		// deep.
		p.setValue("A.B.text", "tab\there\nline \\ back");
		p.setValue("top", "plain");
		StringWriter out = new StringWriter();
		Preferences.savePreferences(new BufferedWriter(out), p);
		Preferences back = Preferences.loadPreferences(new BufferedReader(new StringReader(out.toString())));
		assertEquals("tab\there\nline \\ back", back.getValue("A.B.text", null));
		assertEquals("plain", back.getValue("top", null));
	}
}
