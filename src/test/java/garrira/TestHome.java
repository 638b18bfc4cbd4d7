package garrira;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/**
 * Test helper: a fresh data folder for the test class's JVM, the program's components, waiting,
 * and raw messages.
 */
class TestHome {
	static File Home;
	/** UTF-8 text as the folders hold mail: one char per byte. */
	static final String EightBit = new String("Gr\u00fc\u00dfe caf\u00e9".getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1);

	interface Condition {
		boolean met() throws Exception;
	}

	/** A new empty garrira.home; with components, as Garrira.main loads them. */
	static void init(boolean components) throws Exception {
		Home = Files.createTempDirectory("garrira").toFile();
		System.setProperty("garrira.home", Home.getPath());
		if (components) Garrira.loadComponents();
	}

	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.met()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
		// let the event thread finish what it was given
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
	}

	static String message(String from, String to, String subject, String date, String headers, String body) {
		return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: " + date
			+ "\r\nMessage-ID: <" + subject.hashCode() + "." + System.nanoTime() + "@test>\r\n" + headers + "\r\n" + body;
	}

	/** A new folder of the type, for user "me", password "secret", on a loopback port. */
	static Folder serverFolder(String type, int port) {
		FolderNode node = FolderManager.createFolder(FolderManager.getRootFolderNode(), type + System.nanoTime(), type);
		node.ThisPref.setValue("Server", "127.0.0.1");
		node.ThisPref.setValue("Port", Integer.toString(port));
		node.ThisPref.setValue("Username", "me");
		node.ThisPref.setValue("Password", Garrira.encodePassword("secret"));
		return node.ThisFolder;
	}

	/** The folder's first message with this subject, or null. */
	static EmailID find(Folder folder, String subject) throws Exception {
		for (java.util.Enumeration e = folder.getAllEmails(); e.hasMoreElements();) {
			EmailID id = (EmailID)e.nextElement();
			if (subject.equals(id.getHeader("Subject"))) return id;
		}
		return null;
	}

	static EmailID insert(Folder folder, String raw) throws Exception {
		return folder.insertEmail(new RawMessageEmailID(raw));
	}
}
