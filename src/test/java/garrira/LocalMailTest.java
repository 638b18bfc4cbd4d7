/*
 * Tests local folders against a test home: sorting in the folder view, reading and MIME decoding,
 * charsets, attachment viewers, background delete, move and status jobs, adding and removing
 * folders, and mailbox import. setUp runs once and builds the GIF and Zip payloads used by
 * multipart(). It also opens the shared Inbox, which stays open for all tests. Most other tests
 * create their own folder and open it before inserting. They close it at the end so that its state
 * is written and can be checked again after reopening. Because the view, worker and import threads
 * run asynchronously, the tests poll with TestHome.waitFor rather than asserting at once.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LocalMailTest {
	/**
	 * Opened once in setUp and never closed, so every test that inserts into it adds to the same
	 * folder.
	 */
	static Folder Inbox;
	/**
	 * Filled in setUp with (byte)i, which gives 0 to 127 and then wraps to negative values, so a
	 * base64 round trip can be checked byte for byte.
	 */
	static byte[] Gif = new byte[300];
	/**
	 * A Zip archive with the single entry readme.txt; the Zip viewer's first row must show that
	 * name.
	 */
	static byte[] Zip;

	@BeforeAll
	public static void setUp() throws Exception {
		TestHome.init(true);
		for (int i = 0; i < Gif.length; i++) Gif[i] = (byte)i;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("readme.txt"));
		zip.write("zipped text".getBytes());
		// Closing finishes the entry and writes the archive's central directory; toByteArray
		// before this would give an incomplete Zip.
		zip.close();
		Zip = bytes.toByteArray();
		Inbox = FolderManager.getFolderByName("Inbox");
		FolderManager.open(Inbox);
	}

	/**
	 * Builds a multipart/mixed message whose boundary parameter is folded onto a tab-indented
	 * line. It has a preamble and four parts: a multipart/alternative (quoted-printable plain text
	 * plus HTML), a base64 GIF, a base64 Zip, and a message/rfc822. The plain text decodes as
	 * follows: =3D becomes '=' and the soft break "=\r\n" joins the lines, giving "See = attached
	 * files".
	 */
	static String multipart() {
		return TestHome.message("Carol <carol@c.example>", "me@localhost", "Parts", "Tue, 02 Jan 2024 10:00:00 +0000",
			"MIME-Version: 1.0\r\nContent-Type: multipart/mixed;\r\n\tboundary=\"BOUND\"\r\n",
			"preamble\r\n--BOUND\r\nContent-Type: multipart/alternative; boundary=\"ALT\"\r\n\r\n"
			+ "--ALT\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nSee =3D attached=\r\n files\r\n"
			+ "--ALT\r\nContent-Type: text/html\r\n\r\n<b>See</b>\r\n--ALT--\r\n"
			+ "--BOUND\r\nContent-Type: image/gif; name=\"pic.gif\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ Base64.getMimeEncoder().encodeToString(Gif) + "\r\n"
			+ "--BOUND\r\nContent-Type: application/x-zip-compressed; name=\"files.zip\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ Base64.getMimeEncoder().encodeToString(Zip) + "\r\n"
			+ "--BOUND\r\nContent-Type: message/rfc822\r\n\r\nFrom: dan@d.example\r\nSubject: inner\r\n\r\ninner text\r\n"
			+ "--BOUND--\r\n");
	}

	@Test
	public void listSortsByClickedHeader() throws Exception {
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Sorting", "Local").ThisFolder;
		FolderManager.open(folder);
		// Dates and senders are chosen so each column gives a different order: "one" is Jan 1,
		// "three" is Jan 2 and "two" is Jan 3.
		TestHome.insert(folder, TestHome.message("Bob <bob@b.example>", "me@localhost", "one", "Mon, 01 Jan 2024 10:00:00 +0000", "", "1\r\n"));
		TestHome.insert(folder, TestHome.message("Alice <alice@a.example>", "me@localhost", "two", "Wed, 03 Jan 2024 10:00:00 +0000", "", "2\r\n"));
		TestHome.insert(folder, TestHome.message("Zed <zed@z.example>", "me@localhost", "three", "Tue, 02 Jan 2024 10:00:00 +0000", "", "3\r\n"));
		final FolderView view = new FolderView(new StatusPanel());
		JFrame frame = new JFrame();
		frame.getContentPane().add(view);
		frame.setSize(600, 300);
		frame.setVisible(true);
		view.setFolder(folder);
		// Loading is asynchronous, so the table is checked only once the model is ready and holds
		// all three rows.
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return view.getModel().isReady() && view.Table.getRowCount() == 3; }
		});
		assertEquals("From", view.Table.getColumnName(1));

		// Column 3 holds the date; the first click puts the newest first, giving two, three, one.
		clickHeader(view, 3);
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return "two".equals(view.Table.getValueAt(0, 2)); }
		});
		assertEquals("three", view.Table.getValueAt(1, 2));
		assertEquals("one", view.Table.getValueAt(2, 2));
		// Column 1 (From) sorts ascending on its first click, so Alice leads and Zed is last;
		// cells are compared after trim().
		clickHeader(view, 1);
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return "Zed".equals(view.Table.getValueAt(2, 1).toString().trim()); }
		});
		assertEquals("Alice", view.Table.getValueAt(0, 1).toString().trim());
		// the same header again flips the order
		clickHeader(view, 1);
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return "Zed".equals(view.Table.getValueAt(0, 1).toString().trim()); }
		});
		// The view is detached from the folder before the frame is disposed and the folder closed.
		view.setFolder(null);
		frame.dispose();
		FolderManager.close(folder);
	}

	@Test
	public void sortingManyRowsOfOneValueOrInOrderStaysShallow() throws Exception {
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Many", "Local").ThisFolder;
		FolderManager.open(folder);
		// 3000 messages share one subject, and their dates rise one second apart. For example, i =
		// 125 gives 00:02:05, and the last, i = 2999, gives 00:49:59.
		for (int i = 0; i < 3000; i++)
			TestHome.insert(folder, "Subject: same\r\nMessage-ID: <" + i + "@many>\r\nDate: Mon, 01 Jan 2024 "
				+ String.format("%02d:%02d:%02d", i / 3600, i / 60 % 60, i % 60) + " +0000\r\n\r\n" + i + "\r\n");
		final FolderView view = new FolderView(new StatusPanel());
		view.setFolder(folder);
		TestHome.waitFor(new TestHome.Condition() {
			// Waits until the model is loaded and its own initial sort has finished, so the two
			// sorts below do not overlap it.
			public boolean met() { return view.getModel().isReady() && !view.getModel().DoSort; }
		});
		// sorted on a thread with a small stack, by a column of one value and by one already in order
		final Throwable[] failed = new Throwable[1];
		// The 128 KiB stack makes a sort whose recursion grows with the row count overflow. Column
		// 2 holds one value throughout and column 3 is already in date order. Any Throwable,
		// including StackOverflowError, is kept in failed[0] for the test thread to assert on.
		Thread sorter = new Thread(null, new Runnable() {
			public void run() {
				try {
					view.getModel().KeyColumn = 2;
					view.getModel().sort();
					view.getModel().KeyColumn = 3;
					view.getModel().sort();
				}
				catch (Throwable t) { failed[0] = t; }
			}
		}, "sorter", 128 * 1024);
		sorter.start();
		// join makes the assertion see what the sorter thread wrote into failed[0].
		sorter.join();
		assertNull(failed[0]);
		view.setFolder(null);
		FolderManager.close(folder);
	}

	/**
	 * Sends a synthetic single click 5 pixels inside the header cell of the given column, on the
	 * event thread. Sorting then happens later, so callers poll for the new order.
	 */
	static void clickHeader(final FolderView view, final int column) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTableHeader header = view.Table.getTableHeader();
				java.awt.Rectangle r = header.getHeaderRect(column);
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false));
			}
		});
	}

	@Test
	public void readingShowsTextAndPartsAndMarksRead() throws Exception {
		final EmailID id = TestHome.insert(Inbox, multipart());
		// A freshly inserted message starts unread.
		assertEquals(0, id.getStatus("Read"));
		final MsgView view = new MsgView();
		// show runs on the event thread and, as the last assertion checks, marks the message read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { view.show(id); }
		});
		assertTrue(view.Headers.getText().contains("Subject: Parts"));
		assertEquals("See = attached files", view.Text.getText());
		// the html alternative, the GIF, the Zip and the inner message's text
		assertEquals(4, view.Parts.size());
		assertEquals("pic.gif", ((PartStruct)view.Parts.elementAt(1)).getParam("NAME"));
		assertEquals(1, id.getStatus("Read"));
	}

	@Test
	public void partStructureAndDecoding() throws Exception {
		EmailID id = TestHome.insert(Inbox, multipart());
		// The preamble produces no part, so the top level has exactly the four parts between
		// boundaries.
		PartStruct ps = id.getPartStruct();
		assertEquals("multipart", ps.Type);
		assertEquals(4, ps.Parts.size());
		PartStruct alt = (PartStruct)ps.Parts.elementAt(0);
		assertEquals("alternative", alt.SubType);
		assertEquals(2, alt.Parts.size());
		PartStruct rfc822 = (PartStruct)ps.Parts.elementAt(3);
		assertEquals("rfc822", rfc822.SubType);
		// For a message/rfc822 part only the inner body is returned. The CRLF before the closing
		// boundary belongs to the boundary, which leaves "inner text".
		assertEquals("inner text", MsgView.getViewableText(id, rfc822));
		EmailID plain = TestHome.insert(Inbox, TestHome.message("a@a", "b@b", "plain", "Mon, 01 Jan 2024 10:00:00 +0000", "", "plain body\r\n"));
		// A single-part body has no boundary after it, so its trailing CRLF stays in the text.
		assertEquals("plain body\r\n", MsgView.getViewableText(plain, plain.getPartStruct()));
		EmailID encoded = TestHome.insert(Inbox, TestHome.message("a@a", "b@b", "b64", "Mon, 01 Jan 2024 10:00:00 +0000",
			"Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n", Base64.getEncoder().encodeToString("decoded text".getBytes()) + "\r\n"));
		assertEquals("decoded text", MsgView.getViewableText(encoded, encoded.getPartStruct()));
		PartStruct params = new PartStruct();
		// Parameter rules shown by these asserts: names match regardless of case, quotes are
		// stripped, a ';' or '=' inside quotes does not split, spaces after ';' are skipped, and
		// an absent name gives null.
		params.Params = "charset=us-ascii;Name=\"a;b=c.txt\"; x=1;";
		assertEquals("a;b=c.txt", params.getParam("name"));
		assertEquals("1", params.getParam("X"));
		assertNull(params.getParam("missing"));
	}

	@Test
	public void textIsShownInItsCharset() throws Exception {
		String[][] parts = {
			{"charset=utf-8\r\nContent-Transfer-Encoding: 8bit", TestHome.EightBit},
			{"charset=\"iso-8859-1\"\r\nContent-Transfer-Encoding: quoted-printable", "Gr=FC=DFe caf=E9"},
			// a charset that is not known is read as ISO-8859-1
			{"charset=x-unknown\r\nContent-Transfer-Encoding: 8bit", "Gr\u00fc\u00dfe caf\u00e9"}};
		// Every variant must decode to the same string. The 8-bit UTF-8 body, the quoted-printable
		// ISO-8859-1 body and the unknown-charset body each test one branch of charset handling.
		for (int i = 0; i < parts.length; i++) {
			EmailID id = TestHome.insert(Inbox, TestHome.message("a@a", "b@b", "charset" + i, "Mon, 01 Jan 2024 10:00:00 +0000",
				"Content-Type: text/plain; " + parts[i][0] + "\r\n", parts[i][1] + "\r\n"));
			assertEquals("Gr\u00fc\u00dfe caf\u00e9\r\n", MsgView.getViewableText(id, id.getPartStruct()));
		}
	}

	@Test
	public void attachmentsOpenWithTheirContent() throws Exception {
		EmailID id = TestHome.insert(Inbox, multipart());
		PartStruct ps = id.getPartStruct();
		// getPart returns the base64-decoded bytes of a part, so the GIF must come back equal to
		// Gif.
		assertArrayEquals(Gif, (byte[])Inbox.getPart(id, (PartStruct)ps.Parts.elementAt(1)));
		PartStruct zipPart = (PartStruct)ps.Parts.elementAt(2);
		JFrame viewer = launch(zipPart, Inbox.getPart(id, zipPart));
		assertNotNull(viewer);
		// The Zip viewer puts its ZipFileView as the first component of the frame's content pane.
		ZipHandler.ZipFileView zipView = (ZipHandler.ZipFileView)viewer.getContentPane().getComponent(0);
		assertEquals("readme.txt", zipView.TableView.getValueAt(0, 0));
		viewer.dispose();
		// HTML given as bytes, as a Zip entry or a base64 part gives it
		PartStruct html = new PartStruct();
		html.Type = "text";
		html.SubType = "html";
		html.Params = "name=\"page.html\";";
		// launch returns the frame found by the part's name, so dispose here also requires that a
		// window titled page.html was shown.
		launch(html, "<b>bold</b>".getBytes()).dispose();
		PartStruct jpeg = new PartStruct();
		jpeg.Type = "image";
		jpeg.SubType = "jpeg";
		// With no name parameter, the handler's file name falls back to Untitled plus the
		// extension for the subtype.
		assertEquals("Untitled.jpg", ContentManager.searchHandler(jpeg).getFileName());
	}

	/** Opens the part as MsgView does; the viewer window, titled by the part's name, or null. */
	static JFrame launch(final PartStruct part, final Object content) throws Exception {
		// invokeAndWait makes the viewer exist before the frames are scanned. A checked exception
		// is wrapped because Runnable.run cannot throw it, and invokeAndWait then reports the
		// failure to the caller.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try { ContentManager.launchHandler(part, content); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (part.getParam("name").equals(frames[i].getTitle()) && frames[i].isShowing()) return (JFrame)frames[i];
		return null;
	}

	@Test
	public void textAttachmentsShowInTheirCharset() throws Exception {
		EmailID id = TestHome.insert(Inbox, TestHome.message("a@a", "b@b", "text parts", "Mon, 01 Jan 2024 10:00:00 +0000",
			"MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"B\"\r\n",
			"--B\r\nContent-Type: text/plain\r\n\r\nbody\r\n"
			+ "--B\r\nContent-Type: text/html; charset=utf-8; name=\"page.html\"\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n<p>Gr=C3=BC=C3=9Fe caf=C3=A9</p>\r\n"
			+ "--B\r\nContent-Type: text/plain; charset=utf-8; name=\"notes.txt\"\r\nContent-Transfer-Encoding: 8bit\r\n\r\n" + TestHome.EightBit + "\r\n"
			+ "--B\r\nContent-Type: text/html; charset=iso-8859-1; name=\"old.html\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ Base64.getMimeEncoder().encodeToString("Gr\u00fc\u00dfe caf\u00e9".getBytes("ISO-8859-1")) + "\r\n--B--\r\n"));
		PartStruct ps = id.getPartStruct();
		// Part 0 is the unnamed body, so only the three named attachments are opened. They are
		// UTF-8 quoted-printable HTML, UTF-8 8-bit text and ISO-8859-1 base64 HTML.
		for (int i = 1; i < 4; i++) {
			PartStruct part = (PartStruct)ps.Parts.elementAt(i);
			JFrame viewer = launch(part, Inbox.getPart(id, part));
			// Text viewers wrap a text component in a JScrollPane as the content pane's first
			// component; the part's name labels any failure.
			JTextComponent text = (JTextComponent)((JScrollPane)viewer.getContentPane().getComponent(0)).getViewport().getView();
			assertTrue(text.getDocument().getText(0, text.getDocument().getLength()).contains("Gr\u00fc\u00dfe caf\u00e9"), part.getParam("name"));
			viewer.dispose();
		}
	}

	@Test
	public void deleteMoveAndStatusLast() throws Exception {
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Work", "Local").ThisFolder;
		FolderManager.open(folder);
		final EmailID a = TestHome.insert(folder, TestHome.message("a@a", "b@b", "to trash", "Mon, 01 Jan 2024 10:00:00 +0000", "", "x\r\n"));
		final EmailID b = TestHome.insert(folder, TestHome.message("a@a", "b@b", "to sent", "Mon, 01 Jan 2024 10:00:00 +0000", "", "y\r\n"));
		final EmailID c = TestHome.insert(folder, TestHome.message("a@a", "b@b", "to read", "Mon, 01 Jan 2024 10:00:00 +0000", "", "z\r\n"));
		final FolderView view = new FolderView(new StatusPanel());
		view.setFolder(folder);
		final FolderDataModel model = view.getModel();
		// a job handed in before the worker first waits is lost
		TestHome.waitFor(new TestHome.Condition() {
			// The worker thread being in WAITING is the sign that it is ready to take the first
			// job.
			public boolean met() throws Exception { return model.isReady() && model.Worker.getState() == Thread.State.WAITING; }
		});
		model.deleteEmail(new EmailID[] {a});
		TestHome.waitFor(new TestHome.Condition() {
			// Each job is handed in only after the worker's Mode is back to MODE_NULL, so no job
			// arrives while another is running.
			public boolean met() throws Exception { return model.getEmailCount() == 2 && model.Worker.Mode == model.Worker.MODE_NULL; }
		});
		model.moveEmail(new EmailID[] {b}, FolderManager.getSentFolder());
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return model.getEmailCount() == 1 && model.Worker.Mode == model.Worker.MODE_NULL; }
		});
		model.statusEmail(new EmailID[] {c}, "Read", 1);
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return c.getStatus("Read") == 1 && model.Worker.Mode == model.Worker.MODE_NULL; }
		});
		model.statusEmail(new EmailID[] {c}, "Marked", 1);
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() throws Exception { return c.getStatus("Marked") == 1; }
		});
		view.setFolder(null);
		// the compacted cache files are made beside the folder's own, not in the working directory
		File[] blockers = {new File("~" + ((LocalFolder)folder).MessageCache.DataFile.getName()), new File("~" + ((LocalFolder)folder).MessageCache.IndexFile.getName())};
		for (int i = 0; i < blockers.length; i++) blockers[i].mkdir();
		try { FolderManager.close(folder); }
		finally { for (int i = 0; i < blockers.length; i++) blockers[i].delete(); }

		// all of it is still so after the folders were closed and opened again
		FolderManager.open(folder);
		assertEquals(1, folder.getEmailCount());
		EmailID left = (EmailID)folder.getAllEmails().nextElement();
		assertEquals("to read", left.getHeader("Subject"));
		assertEquals(1, left.getStatus("Read"));
		assertEquals(1, left.getStatus("Marked"));
		FolderManager.close(folder);
		// The deleted message must be in Trash and the moved one in Sent, each found by subject.
		assertEquals("to trash", subjectIn(FolderManager.getTrashFolder(), "to trash"));
		assertEquals("to sent", subjectIn(FolderManager.getSentFolder(), "to sent"));
	}

	/**
	 * Opens the folder, returns the subject if a message with it is found and null otherwise, and
	 * closes the folder in finally even if the search throws.
	 */
	static String subjectIn(Folder folder, String subject) throws Exception {
		FolderManager.open(folder);
		try {
			EmailID id = TestHome.find(folder, subject);
			return (id == null) ? null : subject;
		}
		finally { FolderManager.close(folder); }
	}

	@Test
	public void foldersAreAddedAndRemovedOnlyWhenClosed() throws Exception {
		FolderNode root = FolderManager.getRootFolderNode();
		Folder folder = FolderManager.createFolder(root, "Bills", "Local").ThisFolder;
		// The new folder's node is appended as the last child of the root.
		FolderNode node = (FolderNode)root.SubFolders.lastElement();
		assertSame(folder, FolderManager.getFolderByName("Bills"));
		FolderManager.open(folder);
		// An open folder cannot be removed; once it is closed, the same call succeeds and the name
		// no longer resolves.
		assertThrows(FolderInUseException.class, () -> FolderManager.removeFolder(root, node));
		FolderManager.close(folder);
		FolderManager.removeFolder(root, node);
		assertNull(FolderManager.getFolderByName("Bills"));
		// the root "Folders" is not removed
		final FoldersTreeEditor tree = new FoldersTreeEditor();
		int count = root.SubFolders.size();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Row 0 of the tree is the root node, so the click tries to remove the root
				// itself.
				tree.TreeView.setSelectionRow(0);
				tree.RemoveFolder.doClick();
			}
		});
		assertEquals(count, root.SubFolders.size());
	}

	@Test
	public void importReadsMailboxAndSkipsMessagesOverTheLimit() throws Exception {
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Imported", "Local").ThisFolder;
		StringBuffer mbox = new StringBuffer();
		// new char[3000] is all '\0', so the replace yields 3000 'x' characters, which is over the
		// 1000-byte limit importMailbox sets.
		String big = new String(new char[3000]).replace('\0', 'x');
		String[] bodies = {"first\r\n", big + "\r\n", "third\r\n", "fourth\r\n"};
		// Each message follows an mbox "From " separator line. Of the four, m1 is skipped for
		// size, leaving three.
		for (int i = 0; i < bodies.length; i++)
			mbox.append("From sender@x.example Mon Jan  1 10:00:00 2024\r\n").append(TestHome.message("a@a", "b@b", "m" + i, "Mon, 01 Jan 2024 10:00:00 +0000", "", bodies[i]));
		importMailbox(mbox.toString(), "Imported");
		FolderManager.open(folder);
		assertEquals(3, folder.getEmailCount());
		assertNull(TestHome.find(folder, "m1"));
		// The last message in the file must be kept whole, up to and including its body's final
		// CRLF.
		assertTrue(TestHome.find(folder, "m3").getRawMessage().endsWith("\r\n\r\nfourth\r\n"));
		FolderManager.close(folder);
	}

	@Test
	public void importFindsAMessageStartAtAChunkEdge() throws Exception {
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Edge", "Local").ThisFolder;
		String from = "From sender@x.example Mon Jan  1 10:00:00 2024\r\n";
		String start = from + TestHome.message("a@a", "b@b", "e0", "Mon, 01 Jan 2024 10:00:00 +0000", "", "");
		// the first message takes all of the first 1000-byte chunk but its last 4 bytes
		final String first = start + new String(new char[996 - 2 - start.length()]).replace('\0', 'x') + "\r\n";
		importMailbox(first + from + TestHome.message("a@a", "b@b", "e1", "Mon, 01 Jan 2024 10:00:00 +0000", "", "second\r\n")
			+ from + TestHome.message("a@a", "b@b", "e2", "Mon, 01 Jan 2024 10:00:00 +0000", "", "third\r\n"), "Edge");
		FolderManager.open(folder);
		// Both later messages must be found; a separator missed at the edge would merge e1 into
		// the first message.
		assertNotNull(TestHome.find(folder, "e1"));
		assertNotNull(TestHome.find(folder, "e2"));
		FolderManager.close(folder);

		// a folder that cannot be opened: once its error is told, the progress dialog closes
		FolderManager.createFolder(FolderManager.getRootFolderNode(), "Blocked", "Local").ThisPref.setValue("CachePrefix", "missing/");
		// The import runs on its own thread, so the test thread stays free to find the error
		// dialog and close it.
		Thread importer = new Thread() {
			public void run() {
				try { importMailbox(first, "Blocked"); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
		};
		importer.start();
		final Window[] error = new Window[1];
		// Polls every window for a showing JDialog titled "Import", which is the error message.
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					if (windows[i] instanceof JDialog && "Import".equals(((JDialog)windows[i]).getTitle()) && windows[i].isShowing()) error[0] = windows[i];
				return error[0] != null;
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { error[0].dispose(); }
		});
		// If the thread is still alive after 15 seconds, the progress dialog did not close after
		// the error.
		importer.join(15000);
		assertFalse(importer.isAlive());
	}

	/** File > Import... of the mailbox (one char per byte) into the folder, with messages of up to 1000 bytes. */
	static void importMailbox(String mbox, final String folder) throws Exception {
		final File file = new File(TestHome.Home, "mbox");
		FileOutputStream out = new FileOutputStream(file);
		// Messages here are ASCII apart from test bytes, and ISO-8859-1 writes each char below 256
		// as exactly one byte.
		out.write(mbox.getBytes("ISO-8859-1"));
		out.close();

		final ImportNetscapeMail[] tool = new ImportNetscapeMail[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The tool is built, filled and started on the event thread, and disposed only
				// after invokeAndWait returns.
				tool[0] = new ImportNetscapeMail();
				tool[0].Filename.setText(file.getPath());
				tool[0].DestFolder.setText(folder);
				tool[0].MaxSize.setText("1000");
				tool[0].DoImport.doClick();
			}
		});
		tool[0].dispose();
	}

	@Test
	public void importTakesAUnixMailboxWith8BitText() throws Exception {
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Unix", "Local").ThisFolder;
		String mbox = "From a@a Mon Jan  1 10:00:00 2024\r\n" + TestHome.message("a@a", "b@b", "u0", "Mon, 01 Jan 2024 10:00:00 +0000", "", "first\r\n")
			+ "From a@a Mon Jan  1 10:00:00 2024\r\n" + TestHome.message("a@a", "b@b", "u1", "Mon, 01 Jan 2024 10:00:00 +0000",
				"Content-Type: text/plain; charset=utf-8\r\n", TestHome.EightBit + "\r\n");
		// Converting every CRLF to LF produces a Unix mailbox; the UTF-8 body must still decode
		// with CRLF line ends.
		importMailbox(mbox.replace("\r\n", "\n"), "Unix");
		FolderManager.open(folder);
		assertEquals(2, folder.getEmailCount());
		EmailID id = TestHome.find(folder, "u1");
		assertEquals("Gr\u00fc\u00dfe caf\u00e9\r\n", MsgView.getViewableText(id, id.getPartStruct()));
		FolderManager.close(folder);
	}

	@Test
	public void messageWithoutHeaderEndIsRefusedAndEachWithoutIdIsKept() throws Exception {
		// A message with no blank line ending its header is rejected with MessageParseException.
		assertThrows(MessageParseException.class, () -> TestHome.insert(Inbox, "Subject: no end\r\nbody"));
		// messages without a Message-ID inserted within one millisecond
		Folder folder = FolderManager.createFolder(FolderManager.getRootFolderNode(), "NoIds", "Local").ThisFolder;
		FolderManager.open(folder);
		// Twenty fast inserts without a Message-ID must each be kept as a separate message.
		for (int i = 0; i < 20; i++) TestHome.insert(folder, "Subject: no id " + i + "\r\n\r\nbody\r\n");
		assertEquals(20, folder.getEmailCount());
		FolderManager.close(folder);
	}
}
