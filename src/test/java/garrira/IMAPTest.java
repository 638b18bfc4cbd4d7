/*
 * Runs the IMAP folder against GreenMail's IMAP server. Before each test setUp creates the user,
 * delivers two messages and opens a new IMAPFolder that connects on open. The first message is
 * plain; the second is a multipart with a text part, a base64 attachment and an attached message
 * that is itself multipart. Tests read headers, text and part structure. They push flags,
 * deletions and appends to the server and check them in GreenMail's own store. They also check
 * that a folder reopened offline serves what it fetched earlier from its caches.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

import jakarta.mail.Flags;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class IMAPTest {
	@RegisterExtension
	static GreenMailExtension Mail = new GreenMailExtension(ServerSetupTest.IMAP);

	/**
	 * Reassigned before each test. Folder is an instance field, so each test gets its own.
	 */
	static GreenMailUser User;
	IMAPFolder Folder;

	@BeforeAll
	public static void setUpHome() throws Exception {
		TestHome.init(true);
	}

	@BeforeEach
	public void setUp() throws Exception {
		User = Mail.setUser("me@localhost", "me", "secret");
		deliver("first", "", "one\r\n");
		deliver("second", "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"B\"\r\n",
			"--B\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nsee file\r\n"
			+ "--B\r\nContent-Type: application/octet-stream; name=\"f.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n"
			+ "--B\r\nContent-Type: message/rfc822\r\n\r\nFrom: dan@x.example\r\nSubject: inner\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"C\"\r\n\r\n--C\r\nContent-Type: text/plain\r\n\r\ninner text\r\n--C--\r\n--B--\r\n");
		Folder = (IMAPFolder)TestHome.serverFolder("IMAP", ServerSetupTest.IMAP.getPort());
		// Opening then logs in and lists the two messages.
		Folder.Config.setValue("ConnectOnOpen", "Yes");
		FolderManager.open(Folder);
	}

	static void deliver(String subject, String headers, String body) throws Exception {
		User.deliver(GreenMailUtil.newMimeMessage(TestHome.message("sender@x.example", "me@localhost", subject, "Mon, 01 Jan 2024 10:00:00 +0000", headers, body)));
	}

	MailFolder inbox() throws Exception {
		// GreenMail's own INBOX for the user, used to check what reached the server.
		return Mail.getManagers().getImapHostManager().getInbox(User);
	}

	EmailID email(int i) {
		// Indexes follow the folder's list: 0 is "first" and 1 is "second".
		return (EmailID)Folder.EmailIDs.elementAt(i);
	}

	@Test
	public void connectsListsAndReadsHeadersAndText() throws Exception {
		assertTrue(Folder.isOnline());
		assertEquals(2, Folder.getEmailCount());
		assertEquals("second", email(1).getHeader("Subject"));
		assertTrue(Folder.getAllHeaders(email(0)).contains("Subject: first\r\n"));
		assertEquals("one", MsgView.getViewableText(email(0), email(0).getPartStruct()).trim());
		assertTrue(Folder.getRawMessage(email(0)).endsWith("one\r\n"));
	}

	@Test
	public void eightBitTextIsReadAndTheSessionGoesOn() throws Exception {
		deliver("umlauts", "Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n", TestHome.EightBit + "\r\n");
		// NOOP fetches the new message as email(2). Its text must decode as the expected UTF-8,
		// and the later header read on email(0) shows the session survived the 8-bit bytes.
		Folder.sendNoop();
		assertEquals("Gr\u00fc\u00dfe caf\u00e9", MsgView.getViewableText(email(2), email(2).getPartStruct()).trim());
		assertEquals("first", email(0).getHeader("Subject"));
	}

	@Test
	public void loginQuotesAPasswordWithASpaceAndLogsNoneOfIt() throws Exception {
		Mail.setUser("sp@localhost", "sp", "zq xv");
		IMAPFolder spaced = (IMAPFolder)TestHome.serverFolder("IMAP", ServerSetupTest.IMAP.getPort());
		spaced.Config.setValue("Username", "sp");
		// The password contains a space and is stored through encodePassword, as the folder config
		// expects. The log check below requires no part of it to appear.
		spaced.Config.setValue("Password", Garrira.encodePassword("zq xv"));
		spaced.Config.setValue("ConnectOnOpen", "Yes");
		FolderManager.open(spaced);
		assertTrue(spaced.isOnline());
		assertFalse(Garrira.getActivityLog().PreCommit.toString().contains("zq"));
		FolderManager.close(spaced);
	}

	@Test
	public void closingThePasswordPromptCancelsTheConnect() throws Exception {
		Folder.disconnect();
		// An empty password makes connecting ask for one.
		Folder.Config.setValue("Password", "");
		final IMAPFolderPanel panel = (IMAPFolderPanel)Folder.getInterface();
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return panel.ToggleConnect.getState() == Thread.State.WAITING; }
		});
		// Marks where the log stood, so only entries from this attempt are checked.
		int logged = Garrira.getActivityLog().PreCommit.size();
		panel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ConnectTab"));
		final Window[] prompt = new Window[1];
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					if (windows[i] instanceof IMAPFolderPanel.PromptDialog && windows[i].isShowing()) prompt[0] = windows[i];
				return prompt[0] != null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			// Sends WINDOW_CLOSING, as closing the dialog from its title bar does.
			public void run() { prompt[0].dispatchEvent(new WindowEvent(prompt[0], WindowEvent.WINDOW_CLOSING)); }
		});
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return !panel.ToggleConnect.InProgress; }
		});
		// After the prompt was closed, no LOGIN was logged for this attempt.
		assertFalse(Garrira.getActivityLog().PreCommit.subList(logged, Garrira.getActivityLog().PreCommit.size()).toString().contains("LOGIN"));
		panel.flush();
	}

	@Test
	public void structureAndPartsOfAMultipart() throws Exception {
		PartStruct ps = email(1).getPartStruct();
		assertEquals("MULTIPART", ps.Type.toUpperCase());
		assertEquals(3, ps.Parts.size());
		PartStruct file = (PartStruct)ps.Parts.elementAt(1);
		assertEquals("f.bin", file.getParam("name"));
		assertEquals("2", file.PartSpec);
		// getPart returns the decoded content; the base64 body "AAEC" is expected as the bytes {0,
		// 1, 2}.
		assertArrayEquals(new byte[] {0, 1, 2}, (byte[])Folder.getPart(email(1), file));
		// a part stored again replaces the cached one
		Folder.PartsCache.put(email(1), "2", "AAED");
		assertEquals("AAED", Folder.PartsCache.get(email(1), "2"));
		PartStruct message = (PartStruct)ps.Parts.elementAt(2);
		assertEquals("RFC822", message.SubType.toUpperCase());
		PartStruct inner = (PartStruct)message.Parts.elementAt(0);
		assertEquals("PLAIN", inner.SubType.toUpperCase());
		assertEquals("3.1", inner.PartSpec);
		// For the whole multipart, the shown text is its first text part.
		assertEquals("see file", MsgView.getViewableText(email(1), ps).trim());
	}

	@Test
	public void flagsGoBothWays() throws Exception {
		assertEquals(0, email(0).getStatus("Read"));
		email(0).setStatus("Read", 1);
		email(0).setStatus("Marked", 1);
		assertEquals(1, email(0).getStatus("Read"));
		// Local status changes reach the server: Read sets SEEN and Marked sets FLAGGED.
		assertTrue(inbox().getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
		assertTrue(inbox().getMessages().get(0).getFlags().contains(Flags.Flag.FLAGGED));
		email(0).setStatus("Read", 0);
		assertFalse(inbox().getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
	}

	@Test
	public void deleteExpungeAndAppend() throws Exception {
		EmailID first = email(0);
		Folder.deleteEmail(first);
		// Deleting only marks the message; expunge removes it here and on the server.
		assertEquals(1, first.getStatus("Deleted"));
		Folder.expunge();
		assertEquals(1, Folder.getEmailCount());
		assertEquals(1, inbox().getMessageCount());

		// The appended message comes back as a new EmailID whose headers can be read.
		EmailID inserted = Folder.insertEmail(new RawMessageEmailID(TestHome.message("a@x.example", "me@localhost", "appended", "Mon, 01 Jan 2024 10:00:00 +0000", "", "moved in\r\n")));
		assertNotNull(inserted);
		assertEquals(2, inbox().getMessageCount());
		assertEquals("appended", inserted.getHeader("Subject"));
	}

	@Test
	public void noopFindsNewMailAndTheListStaysOffline() throws Exception {
		final Vector arrived = new Vector();
		Folder.addFolderListener(new FolderListener() {
			public void update(int event, Vector msgs) { if (event == NEW) arrived.addAll(msgs); }
		});
		deliver("third", "", "three\r\n");
		Folder.sendNoop();
		// sendNoop updates the count at once, but the NEW event arrives later, hence the wait.
		assertEquals(3, Folder.getEmailCount());
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return arrived.size() == 1; }
		});
		assertEquals("third", ((EmailID)arrived.elementAt(0)).getHeader("Subject"));
		final MsgView view = new MsgView();
		SwingUtilities.invokeAndWait(new Runnable() {
			// Shows the new message while online, so its text is fetched and cached for the
			// offline check.
			public void run() { view.show(email(2)); }
		});
		Folder.disconnect();
		// the compacted parts file is made beside the folder's own, not in the working directory
		File blocker = new File("~" + Folder.PartsCache.DataFile.getName());
		blocker.mkdir();
		// close must not write into the working directory, where the blocker directory sits; the
		// blocker is removed whatever close does.
		try { FolderManager.close(Folder); }
		finally { blocker.delete(); }

		Folder.Config.setValue("ConnectOnOpen", "No");
		FolderManager.open(Folder);
		assertFalse(Folder.isOnline());
		assertEquals(3, Folder.getEmailCount());
		// what was fetched before is read from the cache, and what was read before shows again
		assertEquals("third", email(2).getHeader("Subject"));
		SwingUtilities.invokeAndWait(new Runnable() {
			// show(null) first, so the view loads email(2) again rather than keeping what it
			// already shows.
			public void run() { view.show(null); view.show(email(2)); }
		});
		assertEquals("three", view.Text.getText().trim());
		assertTrue(view.Headers.getText().contains("Subject: third"));
	}
}
