/*
 * Tests the POP3 folder against an in-process GreenMail POP3 server, plus one raw socket server
 * for a dropped connection. Before each test, setUp creates the mailbox user and a POP3Folder on
 * the test port, and opens it. deliver places messages in that user's server mailbox, and
 * serverCount reads how many remain there. The tests check mail through the panel button or
 * through checkEmail directly. They cover deletion from the server, duplicate handling, incoming
 * filters, I/O failure and a failed login.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class POP3Test {
	@RegisterExtension
	static GreenMailExtension Mail = new GreenMailExtension(ServerSetupTest.POP3);

	/**
	 * Static so the static deliver can reach it; it is reassigned by each setUp.
	 */
	static GreenMailUser User;
	POP3Folder Folder;

	@BeforeAll
	public static void setUpHome() throws Exception {
		TestHome.init(true);
	}

	@BeforeEach
	public void setUp() throws Exception {
		User = Mail.setUser("me@localhost", "me", "secret");
		Folder = (POP3Folder)TestHome.serverFolder("POP3", ServerSetupTest.POP3.getPort());
		FolderManager.open(Folder);
	}

	/**
	 * Returns the raw text delivered, built by the same TestHome.message the local tests use.
	 */
	static String deliver(String subject, String headers, String body) throws Exception {
		String raw = TestHome.message("sender@x.example", "me@localhost", subject, "Mon, 01 Jan 2024 10:00:00 +0000", headers, body);
		User.deliver(GreenMailUtil.newMimeMessage(raw));
		return raw;
	}

	int serverCount() throws Exception {
		// The count of messages still stored on the server for User.
		return Mail.getManagers().getImapHostManager().getInbox(User).getMessageCount();
	}

	@Test
	public void checkButtonFetchesAndDeletesFromServer() throws Exception {
		deliver("plain", "Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n", TestHome.EightBit + "\r\n");
		deliver("attached", "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"B\"\r\n",
			"--B\r\nContent-Type: text/plain\r\n\r\nsee file\r\n--B\r\nContent-Type: application/octet-stream; name=\"f.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n--B--\r\n");
		// With DeleteFromServer set, a check must leave the server mailbox empty.
		Folder.Config.setValue("DeleteFromServer", "Yes");
		final POP3FolderPanel panel = (POP3FolderPanel)Folder.getInterface();
		// a press while the check thread has not reached wait() yet is lost, as the panel drops requests then
		TestHome.waitFor(new TestHome.Condition() {
			// The check thread must be in WAITING before the press is sent.
			public boolean met() { return panel.CheckMail.getState() == Thread.State.WAITING; }
		});
		panel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CheckEmail"));
		TestHome.waitFor(new TestHome.Condition() {
			// The check counts as finished when both messages are in the folder and InProgress is
			// false.
			public boolean met() throws Exception { return Folder.getEmailCount() == 2 && !panel.CheckMail.InProgress; }
		});
		panel.flush();
		EmailID attached = TestHome.find(Folder, "attached");
		PartStruct file = (PartStruct)attached.getPartStruct().Parts.elementAt(1);
		// The base64 body "AAEC" decodes to the three bytes 0, 1, 2.
		assertArrayEquals(new byte[] {0, 1, 2}, (byte[])Folder.getPart(attached, file));
		assertEquals(0, serverCount());
		EmailID plain = TestHome.find(Folder, "plain");
		assertEquals("Gr\u00fc\u00dfe caf\u00e9\r\n", MsgView.getViewableText(plain, plain.getPartStruct()));
	}

	@Test
	public void duplicatesAreSkippedUnlessAllowed() throws Exception {
		deliver("once", "", "x\r\n");
		Folder.Config.setValue("AllowDuplicate", "false");
		Folder.checkEmail();
		// The message stays on the server, so the second check sees it again and skips it as a
		// duplicate.
		Folder.checkEmail();
		assertEquals(1, Folder.getEmailCount());
		assertEquals(1, serverCount());
		Folder.Config.setValue("AllowDuplicate", "true");
		// Once duplicates are allowed, the same server message is added a second time.
		Folder.checkEmail();
		assertEquals(2, Folder.getEmailCount());
	}

	@Test
	public void newMailGoesThroughTheIncomingFilter() throws Exception {
		// The filter, one rule and one Move/Copy action to Trash are set in preferences before
		// filtersChanged is called. The rule must match "your invoice" and not "hello".
		Preferences filter = Garrira.getUserPrefs().getSubPref("Filters").getSubPref("Bills");
		filter.setValue("Name", "Bills");
		Preferences rule = filter.getSubPref("Set1").getSubPref("Rules").getSubPref("R1");
		rule.setValue("TheType", "Regular Filter");
		rule.setValue("TargetProperty", "6");
		rule.setValue("PropertyVar", "4");
		rule.setValue("UserInput", "invoice");
		Preferences action = filter.getSubPref("Set1").getSubPref("Actions").getSubPref("A1");
		action.setValue("TheType", "Move/Copy");
		action.setValue("TargetFolder", "Trash");
		FilterManager.filtersChanged();
		Folder.Config.setValue("UseFilter", "true");
		Folder.Config.setValue("IncomingMailFilter", "Bills");
		deliver("your invoice", "", "pay\r\n");
		deliver("hello", "", "hi\r\n");
		Folder.checkEmail();
		assertEquals(1, Folder.getEmailCount());
		assertEquals("hello", ((EmailID)Folder.getAllEmails().nextElement()).getHeader("Subject"));
		assertEquals("your invoice", LocalMailTest.subjectIn(FolderManager.getTrashFolder(), "your invoice"));
	}

	@Test
	public void aConnectionClosedWhileFetchingIsAnIOError() throws Exception {
		// a server that drops the connection in the middle of the message
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					Writer out = new OutputStreamWriter(s.getOutputStream());
					out.write("+OK\r\n");
					out.flush();
					// Every command gets +OK, with STAT reporting one message of 100 bytes, until
					// RETR arrives. Then only a header line of the promised 100 bytes is sent
					// before try-with-resources closes the socket.
					for (String line; (line = in.readLine()) != null && !line.startsWith("RETR"); out.flush())
						out.write(line.startsWith("STAT") ? "+OK 1 100\r\n" : "+OK\r\n");
					out.write("+OK 100\r\nSubject: cut\r\n");
					out.flush();
				}
				catch (IOException e) {}
			}
		}.start();
		Folder.Config.setValue("Port", Integer.toString(server.getLocalPort()));
		assertThrows(IOException.class, () -> Folder.checkEmail());
		server.close();
	}

	@Test
	public void wrongPasswordFailsTheLogin() throws Exception {
		// The stored password is kept in encoded form, so the wrong one is encoded the same way.
		Folder.Config.setValue("Password", Garrira.encodePassword("wrong"));
		assertThrows(FolderLoginFailedException.class, () -> Folder.checkEmail());
	}
}
