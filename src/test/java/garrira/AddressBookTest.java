/*
 * Checks the address book end to end through the shared static Book and the user prefs of the test
 * home. Setup fills the book with four entries and two lists, one naming the other, and waits
 * until a window shows them. It then closes that window so the data file is written, and reopens
 * the book from it. The tests read that state back, resolve lists into nested AddressLists, search
 * it and complete names in the composer. They also send to a GreenMail SMTP server. Tests that
 * change the file or a list put it back before they end.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

public class AddressBookTest {
	@RegisterExtension
	static GreenMailExtension Mail = new GreenMailExtension(ServerSetupTest.SMTP);

	static DirectoryService Book;

	@BeforeAll
	public static void setUp() throws Exception {
		TestHome.init(true);
		Garrira.getUserPrefs().setValue("SMTPServer", "127.0.0.1");
		Garrira.getUserPrefs().setValue("SMTPPort", Integer.toString(ServerSetupTest.SMTP.getPort()));
		Book = DirectoryManager.getAddressBook();
		// the window keeps the book open and saves it when it closes
		final AddressBookWindow[] window = new AddressBookWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { window[0] = new AddressBookWindow(); }
		});
		entry("Annabel", "annabel@x.example");
		entry("Joanna", "joanna@x.example");
		entry("Anna", "anna@x.example");
		// This name holds a comma, so completion must quote it, as the composer test checks key by
		// key.
		entry("Doe, John", "john@x.example");
		DirectoryEntry team = Book.createSub();
		// Team mixes the name of a book entry with a typed "Name <address>"; setAttributes only
		// writes the Preferences node, so init is needed to re-read Members from "membersarray".
		team.setAttributes(new String[] {"cn", "membersarray"}, new String[] {"Team", Preferences.convertArrayToString(new String[] {"Anna", "Zed <zed@z.example>"})});
		((LocalDirectory)team).init();
		DirectoryEntry all = Book.createSub();
		// All names the list Team and a name no entry has, giving a nested AddressList and an
		// address with no mail.
		all.setAttributes(new String[] {"cn", "membersarray"}, new String[] {"All", Preferences.convertArrayToString(new String[] {"Team", "Nobody Known"})});
		((LocalDirectory)all).init();
		// Six rows: the four entries and the two lists.
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return window[0].Entries.getModel().getSize() == 6; }
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { window[0].dispose(); }
		});
		// The file appears once the closed window has saved the book; only then is it reopened
		// from disk.
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return Garrira.pathToUserData("AddressBook.txt").exists(); }
		});
		DirectoryManager.open(Book);
	}

	static void entry(String cn, String mail) throws Exception {
		Book.createEntry().setAttributes(new String[] {"cn", "mail"}, new String[] {cn, mail});
	}

	/**
	 * The first entry whose cn equals the text exactly, or null.
	 */
	static DirectoryEntry find(String cn) throws Exception {
		Vector v = Book.getEntries();
		for (int i = 0; i < v.size(); i++)
			if (cn.equals(((DirectoryEntry)v.elementAt(i)).getAttribute("cn"))) return (DirectoryEntry)v.elementAt(i);
		return null;
	}

	@Test
	public void entriesAndListsLoadBack() throws Exception {
		assertEquals(6, Book.getEntryCount());
		assertEquals("anna@x.example", find("Anna").getAttribute("mail"));
		Directory team = (Directory)find("Team");
		Vector members = team.getEntries();
		// A member that names an entry resolves to that same entry object, while Zed, having none,
		// is parsed into a standalone entry.
		assertSame(find("Anna"), members.elementAt(0));
		assertEquals("zed@z.example", ((DirectoryEntry)members.elementAt(1)).getAttribute("mail"));
	}

	@Test
	public void aBookThatCannotBeReadFailsToOpen() throws Exception {
		// the data file is looked for in the data folder, not in the working directory
		Preferences config = new Preferences("Unreadable");
		config.setValue("DataFile", "Unreadable.txt");
		// A folder at the data file's path makes reading it fail.
		Garrira.pathToUserData("Unreadable.txt").mkdir();
		final LocalDirectoryService book = new LocalDirectoryService();
		book.init(config);
		assertThrows(DirectoryException.class, () -> book.open());
	}

	@Test
	public void aBookThatFailedToOpenIsNotOverwritten() throws Exception {
		java.nio.file.Path file = Garrira.pathToUserData("AddressBook.txt").toPath();
		DirectoryManager.close(Book);
		byte[] saved = java.nio.file.Files.readAllBytes(file);
		// The book is closed before the file is replaced with text that cannot be loaded, so the
		// open attempt below meets the bad file.
		java.nio.file.Files.write(file, "->Directory\nnot a book\n".getBytes());
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					new AddressBookWindow().dispose();
					try {
						ComposerWindow composer = new ComposerWindow(Garrira.getComposer(), Garrira.getComposer().newOutgoingEmail(), null);
						// completion leaves a book that did not open alone
						JTextField to = ((RegularEmailComposer.Editor)composer.Editor).Recipients[0];
						to.setText("Jo");
						((RegularEmailComposer.Editor)composer.Editor).complete(to);
						composer.dispose();
					}
					catch (Exception e) { throw new RuntimeException(e); }
				}
			});
			// Running an empty task waits for work queued on the event thread before the file is
			// compared.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
			assertEquals("->Directory\nnot a book\n", new String(java.nio.file.Files.readAllBytes(file)));
		}
		finally {
			java.nio.file.Files.write(file, saved);
			DirectoryManager.open(Book);
		}
	}

	@Test
	public void newEntryCancelledLeavesTheBookAsItWas() throws Exception {
		final AddressBookWindow[] window = new AddressBookWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { window[0] = new AddressBookWindow(); }
		});
		final int count = Book.getEntryCount();
		// The click is queued rather than waited on, so this thread stays free to look for the
		// editor dialog it opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { window[0].NewList.doClick(); }
		});
		final java.awt.Window[] editor = new java.awt.Window[1];
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() {
				java.awt.Window[] all = java.awt.Window.getWindows();
				for (int i = 0; i < all.length; i++)
					if (all[i] instanceof javax.swing.JDialog && "Edit".equals(((javax.swing.JDialog)all[i]).getTitle()) && all[i].isShowing()) editor[0] = all[i];
				return editor[0] != null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { editor[0].dispose(); }
		});
		// Closing the editor without saving must leave the count as it was before the click.
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return Book.getEntryCount() == count; }
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { window[0].dispose(); }
		});
	}

	@Test
	public void listsBuildNestedAddressLists() throws Exception {
		AddressList all = DirectoryManager.buildAddressList((Directory)find("All"));
		AddressList team = (AddressList)all.getMembers().elementAt(0);
		assertEquals("Team", team.getName());
		assertEquals("anna@x.example", ((Address)team.getMembers().elementAt(0)).getEmailAddress());
		Address unknown = (Address)all.getMembers().elementAt(1);
		assertEquals("Nobody Known", unknown.getName());
		assertEquals("", unknown.getEmailAddress());
	}

	@Test
	public void searchPutsPrefixHitsFirstWithinTheLimit() throws Exception {
		// For "ann" with a limit of 3, Annabel and Anna start with the text and come first, and
		// Joanna only contains it and comes last.
		Vector hits = Book.search("cn", "ann", 3, null);
		assertEquals(3, hits.size());
		assertTrue(((DirectoryEntry)hits.elementAt(0)).getAttribute("cn").startsWith("Ann"));
		assertTrue(((DirectoryEntry)hits.elementAt(1)).getAttribute("cn").startsWith("Ann"));
		assertEquals("Joanna", ((DirectoryEntry)hits.elementAt(2)).getAttribute("cn"));
		assertEquals(1, Book.search("cn", "ann", 1, null).size());
		// Empty search text finds nothing.
		assertEquals(0, Book.search("cn", "", 3, null).size());
		// leaving the list editor's blank row empty adds no member; an empty member loads back
		LocalDirectoryService.ListConfig team = (LocalDirectoryService.ListConfig)Book.getEntryConfigInterface(find("Team"));
		int members = team.Members.size();
		// Row index members is the blank row after the last member.
		team.Model.setValueAt("", members, 0);
		assertEquals(members, team.Members.size());
		// An empty member put straight into Members and flushed is kept and loads back as "".
		team.Members.insertElementAt("", 0);
		team.flush();
		assertEquals("", ((LocalDirectory)find("Team")).Members[0]);
		assertEquals(members + 1, ((LocalDirectory)find("Team")).Members.length);
		// Removing it again restores Team for the other tests.
		team.Members.removeElementAt(0);
		team.flush();
	}

	@Test
	public void composerResolvesAndCompletesNames() throws Exception {
		final RegularEmailComposer composer = (RegularEmailComposer)Garrira.getComposer();
		final RegularOutgoingEmail email = (RegularOutgoingEmail)composer.newOutgoingEmail();
		final RegularEmailComposer.Editor editor = (RegularEmailComposer.Editor)composer.getEditingComponent(email);
		final JTextField to = editor.Recipients[0];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				to.setText("Team, ");
				// Inserting one character makes insertUpdate see a length of 1 and queue complete.
				// After "Team, " the segment is "J", the first hit is Joanna, and the text becomes
				// "Team, Joanna" with "oanna" selected.
				try { to.getDocument().insertString(to.getText().length(), "J", null); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return to.getText().equals("Team, Joanna"); }
		});
		assertEquals("oanna", to.getSelectedText());

		// getTarget flushes the fields: lookup turns "Team" into a nested AddressList and "Joanna"
		// into her address.
		editor.getTarget();
		AddressList sendTo = email.getRecipients(0);
		assertEquals("Team", ((AddressList)sendTo.getMembers().elementAt(0)).getName());
		assertEquals("joanna@x.example", ((Address)sendTo.getMembers().elementAt(1)).getEmailAddress());
		String raw = email.getRawMessage();
		// The To header lists the members of the nested list, followed by Joanna.
		assertTrue(raw.contains("To: Anna <anna@x.example>, Zed <zed@z.example>, Joanna <joanna@x.example>\r\n"));

		SMTPConnection smtp = new SMTPConnection(null);
		smtp.connect();
		smtp.send(email, raw);
		smtp.disconnect();
		// collectAddresses flattens To into three addresses, Anna, Zed and Joanna, so three RCPT
		// commands are sent and three messages are awaited.
		assertTrue(Mail.waitForIncomingEmail(5000, 3));
		MimeMessage[] got = Mail.getReceivedMessages();
		assertEquals(3, got.length);

		// a name with a comma completes quoted; typed on key by key, each key over the selection, it reaches that entry
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { to.setText(""); }
		});
		String keys = "Doe, John";
		for (int i = 0; i < keys.length(); i++) {
			final String key = keys.substring(i, i + 1);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { to.replaceSelection(key); }
			});
			// the completion runs after the key, so it is done once an empty task has run
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { }
			});
			// After "D", the text becomes "\"Doe, John\"" with everything after the D selected.
			// Each later key replaces that selection and the text is completed again. After "Doe",
			// the selection starts at index 4 and is ", John\"".
			if (i == 2) {
				assertEquals("\"Doe, John\"", to.getText());
				assertEquals(", John\"", to.getSelectedText());
			}
		}
		// The comma typed next lies inside the quote, so the whole quoted text stays one name and
		// resolves to John's address.
		editor.getTarget();
		assertEquals("john@x.example", ((Address)email.getRecipients(0).getMembers().elementAt(0)).getEmailAddress());

		// a quote left open ends at the end of the text, so an unknown name there is told
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { to.setText("bob@localhost, \"Doex"); }
		});
		// The open quote runs to the end of the text, so "Doex" is taken as a name, and lookup
		// throws for it since no entry matches.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> editor.getTarget());
		assertTrue(e.getMessage().contains("\"Doex\""));
	}
}
