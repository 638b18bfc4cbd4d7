/*
 * Sends mail through the composer to an in-process GreenMail SMTP/POP3 server and checks what
 * arrives. setUp points the user preferences at the local SMTP port and opens the Inbox once for
 * every test. send() builds a ComposerWindow on the Swing thread, presses Send and waits for the
 * send to end. received() waits until GreenMail holds a given total of messages. The tests share
 * the static Composer, Inbox and server, so tests that send read the received count first and
 * expect that count plus their own messages. Preferences a test changes are put back in finally
 * blocks so later tests still reach the SMTP server.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.SwingUtilities;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

public class ComposeTest {
	/**
	 * Starts SMTP and POP3 on the ServerSetupTest ports, and the SMTPPort preference set below
	 * must name that same SMTP port.
	 */
	@RegisterExtension
	static GreenMailExtension Mail = new GreenMailExtension(ServerSetupTest.SMTP_POP3);

	/**
	 * Set once in setUp, and every test casts the emails this composer makes to
	 * RegularOutgoingEmail.
	 */
	static RegularEmailComposer Composer;
	static Folder Inbox;

	@BeforeAll
	public static void setUp() throws Exception {
		// Prepares the shared test home once for the class, so all tests use its preferences and
		// folders.
		TestHome.init(true);
		Garrira.getUserPrefs().setValue("SMTPServer", "127.0.0.1");
		// sendFailuresAreReported points this at other ports for a while and restores this value
		// afterwards.
		Garrira.getUserPrefs().setValue("SMTPPort", Integer.toString(ServerSetupTest.SMTP.getPort()));
		// The reply tests expect this address to be left out of reply-all recipients, and the
		// first send test expects it as Reply-To when ReplyTo is empty.
		Garrira.getUserPrefs().setValue("EmailAddress", "me@localhost");
		Garrira.getUserPrefs().setValue("Name", "Me");
		Composer = (RegularEmailComposer)Garrira.getComposer();
		Inbox = FolderManager.getFolderByName("Inbox");
		FolderManager.open(Inbox);
	}

	/** Opens a ComposerWindow, fills its fields, presses Send and waits until it is done. */
	static ComposerWindow send(final OutgoingEmail email, final EmailID original, final String[] fields) throws Exception {
		// A one-element array lets the anonymous Runnable hand the window back, because it can
		// only capture final locals.
		final ComposerWindow[] window = new ComposerWindow[1];
		// invokeAndWait builds the window and clicks Send on the event thread and returns after
		// the click, but the send goes on afterwards, so the wait below is needed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new ComposerWindow(Composer, email, original);
				RegularEmailComposer.Editor editor = (RegularEmailComposer.Editor)window[0].Editor;
				// A null fields array keeps the recipients the email already carries, as a reply
				// does; otherwise exactly three strings fill the three editor fields in order.
				for (int i = 0; fields != null && i < 3; i++) editor.Recipients[i].setText(fields[i]);
				window[0].Send.doClick();
			}
		});
		TestHome.waitFor(new TestHome.Condition() {
			// Sending counts as over when the window is no longer displayable, as after a
			// successful send, or when Send is enabled again, as after a failure that leaves the
			// window open.
			public boolean met() throws Exception { return !window[0].isDisplayable() || window[0].Send.isEnabled(); }
		});
		return window[0];
	}

	/**
	 * Waits up to 5000 ms for count messages in total, asserts the server holds exactly that many
	 * and returns the last one; for example, four recipients give received(4), which returns the
	 * fourth copy.
	 */
	static MimeMessage received(int count) throws Exception {
		assertTrue(Mail.waitForIncomingEmail(5000, count));
		MimeMessage[] all = Mail.getReceivedMessages();
		assertEquals(count, all.length);
		return all[count - 1];
	}

	@Test
	public void sendsToEveryRecipientWithAttachmentsAndKeepsACopy() throws Exception {
		byte[] binary = new byte[1000];
		// Because 7 and 256 share no factor, the first 256 entries already cover every byte value
		// (i = 37 gives 259, stored as 3), so the round trip must keep zeros and high bytes.
		for (int i = 0; i < binary.length; i++) binary[i] = (byte)(i * 7);
		RegularOutgoingEmail email = (RegularOutgoingEmail)Composer.newOutgoingEmail();
		email.setSubject("Report");
		// as the preferences window stores an empty Reply-To field
		Garrira.getUserPrefs().setValue("ReplyTo", "");
		// The assertion on the received text expects CRLF line ends and the line beginning with a
		// dot kept whole.
		email.setBody("Hello all\n.dot line\n");
		email.addAttachment(new AttachmentItem("notes.txt", "text/plain", "line one\nline two"));
		email.addAttachment(new AttachmentItem("data.bin", "application/octet-stream", binary));
		// Four addresses over three fields: the quoted name holds a comma but must stay one
		// address, and the count of four is why received(4) follows.
		ComposerWindow w = send(email, null, new String[] {"Ann <ann@x.example>, bob@x.example", "\"Cy, Jr\" <cy@x.example>", "dee@x.example"});
		assertFalse(w.isDisplayable());

		MimeMessage m = received(4);
		// The third field's recipient received a copy, yet no Bcc header travels with the message.
		assertNull(m.getHeader("Bcc"));
		assertEquals("me@localhost", m.getHeader("Reply-To")[0]);
		assertTrue(m.getHeader("To")[0].contains("ann@x.example"));
		assertEquals(4, Mail.getReceivedMessagesForDomain("x.example").length);
		Multipart parts = (Multipart)m.getContent();
		// One body part plus the two attachments.
		assertEquals(3, parts.getCount());
		assertEquals("Hello all\r\n.dot line\r\n", parts.getBodyPart(0).getContent());
		assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
		InputStream in = parts.getBodyPart(2).getInputStream();
		assertArrayEquals(binary, in.readAllBytes());

		Folder sent = FolderManager.getSentFolder();
		FolderManager.open(sent);
		boolean found = false;
		// The |= scans the whole Sent folder and matches on Message-Id, so the sent copy is found
		// wherever it sits.
		for (Enumeration e = sent.getAllEmails(); e.hasMoreElements();)
			found |= m.getHeader("Message-Id")[0].equals(((EmailID)e.nextElement()).getHeader("Message-Id"));
		assertTrue(found);
		FolderManager.close(sent);
	}

	@Test
	public void replyAddressesAndQuotesAndMarksReplied() throws Exception {
		EmailID original = TestHome.insert(Inbox, TestHome.message("Bob <bob@x.example>", "me@localhost, Other <other@x.example>",
			"Plans", "Mon, 01 Jan 2024 10:00:00 +0000", "Cc: cc@x.example\r\n", "line one\r\nline two\r\n"));
		RegularOutgoingEmail reply = (RegularOutgoingEmail)Composer.reply(original, false);
		// A plain reply goes to the sender only.
		assertEquals(1, reply.getRecipients(0).getMembers().size());
		assertEquals("bob@x.example", ((Address)reply.getRecipients(0).getMembers().elementAt(0)).getEmailAddress());
		assertEquals("Re: Plans", reply.getSubject());
		// Each CRLF line of the original becomes a "> "-prefixed line ending in LF.
		assertEquals("> line one\n> line two\n", reply.getBody());

		RegularOutgoingEmail all = (RegularOutgoingEmail)Composer.reply(original, true);
		// Reply-all keeps the sender and Other but drops me@localhost from the To list, and the Cc
		// address goes to the second field.
		assertEquals(2, all.getRecipients(0).getMembers().size());
		assertEquals("other@x.example", ((Address)all.getRecipients(0).getMembers().elementAt(1)).getEmailAddress());
		assertEquals("cc@x.example", ((Address)all.getRecipients(1).getMembers().elementAt(0)).getEmailAddress());
		// a name with a comma stays one recipient, in the fields and in the header
		EmailID comma = TestHome.insert(Inbox, TestHome.message("\"Doe, John\" <john@x.example>", "me@localhost", "Comma", "Mon, 01 Jan 2024 10:00:00 +0000", "", "x\r\n"));
		RegularOutgoingEmail toComma = (RegularOutgoingEmail)Composer.reply(comma, false);
		((RegularEmailComposer.Editor)Composer.getEditingComponent(toComma)).getTarget();
		assertEquals(1, toComma.getRecipients(0).getMembers().size());
		// The header keeps the quotes, so the comma inside the name does not split the address.
		assertTrue(toComma.getRawMessage().contains("To: \"Doe, John\" <john@x.example>\r\n"));
		EmailID answered = TestHome.insert(Inbox, TestHome.message("a@x.example", "me@localhost", "RE: Plans", "Mon, 01 Jan 2024 10:00:00 +0000", "", "x\r\n"));
		// A subject that already starts with "RE: " gets no second prefix and keeps its case.
		assertEquals("RE: Plans", ((RegularOutgoingEmail)Composer.reply(answered, false)).getSubject());

		int before = Mail.getReceivedMessages().length;
		// Null fields send to the reply-all recipients already in the email: bob, other and cc,
		// hence before + 3. Passing original is what lets the window mark it Replied.
		send(all, original, null);
		received(before + 3);
		assertEquals(1, original.getStatus("Replied"));
	}

	@Test
	public void forwardAttachesTheOriginal() throws Exception {
		EmailID original = TestHome.insert(Inbox, TestHome.message("bob@x.example", "me@localhost", "News", "Mon, 01 Jan 2024 10:00:00 +0000", "", "the news\r\n"));
		RegularOutgoingEmail fwd = (RegularOutgoingEmail)Composer.forward(original);
		assertEquals("Fwd: News", fwd.getSubject());
		int before = Mail.getReceivedMessages().length;
		send(fwd, null, new String[] {"fred@x.example", "", ""});
		MimeMessage m = received(before + 1);
		// Part 1 carries the original as message/rfc822, and its subject can still be read after
		// parsing.
		Part attached = ((Multipart)m.getContent()).getBodyPart(1);
		assertTrue(attached.isMimeType("message/rfc822"));
		assertEquals("News", ((MimeMessage)attached.getContent()).getSubject());
	}

	@Test
	public void draftsLoadBackWhole() throws Exception {
		RegularOutgoingEmail email = (RegularOutgoingEmail)Composer.newOutgoingEmail();
		// Non-ASCII text goes into a display name, a list name, the subject and the body. The
		// binary attachment holds a zero byte and -1.
		email.addRecipient(0, new Address("J\u00f6rg \u0141ukasz", "ann@x.example"));
		AddressList team = new AddressList("\u00c9quipe \u20ac");
		team.addMember(new Address("Bob", "bob@x.example"));
		email.addRecipient(1, team);
		email.setSubject("Draft \u20ac");
		email.setBody("unfinished caf\u00e9 \u2013\n");
		email.addAttachment(new AttachmentItem("a.txt", "text/plain", "text"));
		email.addAttachment(new AttachmentItem("b.bin", "application/octet-stream", new byte[] {0, -1, 5}));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		email.saveToStream(out);

		// A new email from the composer reads the saved bytes back.
		RegularOutgoingEmail back = (RegularOutgoingEmail)Composer.newOutgoingEmail();
		back.loadFromStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("J\u00f6rg \u0141ukasz <ann@x.example>", back.getRecipients(0).getMembers().elementAt(0).toString());
		// The list comes back as an AddressList with its name, not as loose addresses.
		assertEquals("\u00c9quipe \u20ac", ((AddressList)back.getRecipients(1).getMembers().elementAt(0)).getName());
		assertEquals("Draft \u20ac", back.getSubject());
		assertEquals("unfinished caf\u00e9 \u2013\n", back.getBody());
		assertEquals("text", ((AttachmentItem)back.getAttachments().elementAt(0)).Content);
		// The binary attachment comes back as byte[], and the text one as a String.
		assertArrayEquals(new byte[] {0, -1, 5}, (byte[])((AttachmentItem)back.getAttachments().elementAt(1)).Content);
	}

	@Test
	public void sendFailuresAreReported() throws Exception {
		RegularOutgoingEmail email = (RegularOutgoingEmail)Composer.newOutgoingEmail();
		// Sending on a connection that was never connected throws before any data is written.
		assertThrows(SMTPUnconnectedException.class, () -> new SMTPConnection(null).send(email, "x"));
		// no recipient: the server refuses DATA
		SMTPConnection smtp = new SMTPConnection(null);
		smtp.connect();
		// Connected, but the email has no recipient, so the error the server returns surfaces as
		// SMTPErrorResponseException.
		assertThrows(SMTPErrorResponseException.class, () -> smtp.send(email, email.getRawMessage()));
		smtp.disconnect();
		// no server: the window stays, ready to send again
		Garrira.getUserPrefs().setValue("SMTPPort", "1");
		try {
			// a server that does not speak SMTP
			Garrira.getUserPrefs().setValue("SMTPPort", Integer.toString(ServerSetupTest.POP3.getPort()));
			// A connection opens on the POP3 port, but its greeting is not SMTP, so connect
			// reports a login failure.
			assertThrows(SMTPLoginFailedException.class, () -> new SMTPConnection(null).connect());
			Garrira.getUserPrefs().setValue("SMTPPort", "1");
			ComposerWindow w = send(email, null, new String[] {"ann@x.example", "", ""});
			// The failed send leaves the window open, and the test disposes it itself.
			assertTrue(w.isDisplayable());
			w.dispose();
		}
		finally {
			// Runs even when an assertion failed, so the other tests reach GreenMail again.
			Garrira.getUserPrefs().setValue("SMTPPort", Integer.toString(ServerSetupTest.SMTP.getPort()));
		}
	}

	@Test
	public void bodyWrapsAtTheColumnButNotQuotesAndTakesTheSignature() throws Exception {
		Composer.getConfig().setValue("EnableWrap", "true");
		Composer.getConfig().setValue("WrapColumn", "10");
		try {
			RegularOutgoingEmail email = (RegularOutgoingEmail)Composer.newOutgoingEmail();
			email.setBody("aaaa bbbb cccc\n> quoted line stays whole\nxxxxxxxxxxxxyy");
			StringBuffer out = new StringBuffer();
			email.appendBodyWithWrap(out);
			// With the wrap column at 10, "aaaa bbbb" is 9 characters and adding " cccc" would
			// pass 10, so cccc moves down. The quoted line is longer but stays whole. The 14 x/y
			// characters have no space, so they break hard after 10. A final newline is added.
			assertEquals("aaaa bbbb\ncccc\n> quoted line stays whole\nxxxxxxxxxx\nxxyy\n", out.toString());
			// the signature file of the data folder goes after the body
			java.nio.file.Files.write(Garrira.pathToUserData("sig.txt").toPath(), "-- \nMe".getBytes());
			Composer.getConfig().setValue("UseSigFile", "true");
			Composer.getConfig().setValue("SigFilename", "sig.txt");
			// The signature file's text is appended straight after the wrapped body.
			assertTrue(email.getRawMessage().endsWith("xxyy\n-- \nMe"));
		}
		finally {
			Composer.getConfig().setValue("EnableWrap", "false");
			Composer.getConfig().setValue("UseSigFile", "false");
		}
	}
}
