/*
 * Tests message filters on two messages that setUp stores once in the Inbox: Invoice, from Bob
 * with a Cc and "magic" in its body, and Hello, from Carol, marked Read. Helpers build filter
 * preferences as the preferences tree holds them: filter() adds a named filter under Filters,
 * ruleset() adds a set with AND or OR logic, and add() appends a rule or action row.
 * FilterManager.filtersChanged() must run before getFilter sees such changes. Further tests cover
 * the save and execute rules and actions, presentation filters colouring folder rows, their config
 * window and the activity log file.
 */
package garrira;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class FilterTest {
	static Folder Inbox;
	static EmailID Invoice, Hello;

	@BeforeAll
	public static void setUp() throws Exception {
		TestHome.init(true);
		Inbox = FolderManager.getFolderByName("Inbox");
		FolderManager.open(Inbox);
		Invoice = TestHome.insert(Inbox, TestHome.message("Bob <bob@x.example>", "me@localhost, ann@x.example", "Your invoice",
			"Mon, 01 Jan 2024 10:00:00 +0000", "Cc: boss@x.example\r\n", "Please pay the magic amount\r\n"));
		Hello = TestHome.insert(Inbox, TestHome.message("Carol <carol@x.example>", "me@localhost", "Hello",
			"Wed, 03 Jan 2024 10:00:00 +0000", "", "Just saying hi\r\n"));
		// Only Hello gets Read status 1, so status rules can tell the two messages apart.
		Hello.setStatus("Read", 1);
	}

	/** A new filter in the user prefs; each ruleset is {logic, rule or action rows...}. */
	static Preferences filter(String name) {
		Preferences f = new Preferences();
		f.setValue("Name", name);
		// Appended to the Filters list of the user preferences, where it stays for the tests that
		// follow.
		Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs().addElement(f);
		return f;
	}

	static Preferences ruleset(Preferences filter, String logic) {
		Preferences set = new Preferences();
		set.setValue("Logic", logic);
		filter.getSubPrefs().addElement(set);
		return set;
	}

	static Preferences add(Preferences set, String list, String type, String[] values) {
		Preferences p = new Preferences();
		p.setValue("TheType", type);
		// values holds name/value pairs; for example, {"Action", "Copy", "TargetFolder",
		// "AndCopies"} sets two keys. An odd length would throw on values[i + 1].
		for (int i = 0; i < values.length; i += 2) p.setValue(values[i], values[i + 1]);
		// list names the child of the set, "Rules" or "Actions", that receives the row.
		set.getSubPref(list).getSubPrefs().addElement(p);
		return p;
	}

	/**
	 * Builds one RegularFilterRule from the three settings, passed as strings as stored
	 * preferences hold them, and evaluates it against a single message.
	 */
	static boolean eval(int property, int var, String input, EmailID id) throws Exception {
		Preferences p = new Preferences();
		p.setValue("TargetProperty", Integer.toString(property));
		p.setValue("PropertyVar", Integer.toString(var));
		p.setValue("UserInput", input);
		RegularFilterRule rule = new RegularFilterRule();
		rule.init(p);
		return rule.eval(id);
	}

	@Test
	public void regularRulesTestEachProperty() throws Exception {
		assertTrue(eval(0, 0, "01/01/2024", Invoice));
		// The same input and variant accept Invoice, dated 1 January, and reject Hello, dated 3
		// January.
		assertTrue(eval(0, 2, "02/01/2024", Invoice));
		assertFalse(eval(0, 2, "02/01/2024", Hello));
		assertTrue(eval(1, 2, "30", Invoice));
		assertTrue(eval(2, 0, "ANN@x", Invoice));
		assertTrue(eval(3, 0, "boss", Invoice));
		assertTrue(eval(3, 1, "boss", Hello));
		assertTrue(eval(5, 0, "bob", Invoice));
		assertTrue(eval(6, 2, "your", Invoice));
		assertTrue(eval(6, 3, "INVOICE", Invoice));
		// Variants 2 and 3 accept "your" and "INVOICE" against "Your invoice", while variant 0
		// rejects "Your" although the subject begins with it.
		assertFalse(eval(6, 0, "Your", Invoice));
		assertTrue(eval(10, 4, "magic", Invoice));
		assertTrue(eval(10, 5, "magic", Hello));
		assertTrue(eval(8, 0, "", Hello));
		assertTrue(eval(8, 1, "", Invoice));
		assertFalse(eval(7, 0, "", Invoice));
	}

	@Test
	public void rulesetsCombineWithAndOrAndMoveOrCopy() throws Exception {
		// Two local folders that serve only as copy targets, so their counts show which sets
		// fired.
		Folder and = FolderManager.createFolder(FolderManager.getRootFolderNode(), "AndCopies", "Local").ThisFolder;
		Folder or = FolderManager.createFolder(FolderManager.getRootFolderNode(), "OrCopies", "Local").ThisFolder;
		Preferences f = filter("Sorter");
		Preferences set = ruleset(f, "AND");
		// Under AND both rules must hold. Invoice is from bob but its subject lacks hello, and
		// Hello is the reverse, so AndCopies stays empty.
		add(set, "Rules", "Regular Filter", new String[] {"TargetProperty", "5", "PropertyVar", "0", "UserInput", "bob"});
		add(set, "Rules", "Regular Filter", new String[] {"TargetProperty", "6", "PropertyVar", "4", "UserInput", "hello"});
		add(set, "Actions", "Move/Copy", new String[] {"Action", "Copy", "TargetFolder", "AndCopies"});
		set = ruleset(f, "OR");
		add(set, "Rules", "Regular Filter", new String[] {"TargetProperty", "5", "PropertyVar", "0", "UserInput", "bob"});
		add(set, "Rules", "Regular Filter", new String[] {"TargetProperty", "6", "PropertyVar", "4", "UserInput", "hello"});
		// Under OR either rule is enough, so both messages are copied. Copying leaves the Inbox at
		// two.
		add(set, "Actions", "Move/Copy", new String[] {"Action", "Copy", "TargetFolder", "OrCopies"});
		FilterManager.filtersChanged();
		Filter filter = FilterManager.getFilter("Sorter");
		// Processing each message runs every ruleset of the filter on it.
		filter.process(Invoice);
		filter.process(Hello);
		FolderManager.open(and);
		FolderManager.open(or);
		assertEquals(0, and.getEmailCount());
		assertEquals(2, or.getEmailCount());
		assertEquals(2, Inbox.getEmailCount());

		// Move, applied to the selected messages as Message > Apply Filter does
		Preferences mover = filter("Mover");
		set = ruleset(mover, "AND");
		add(set, "Rules", "Regular Filter", new String[] {"TargetProperty", "6", "PropertyVar", "4", "UserInput", "invoice"});
		add(set, "Actions", "Move/Copy", new String[] {"Action", "Move", "TargetFolder", "AndCopies"});
		FilterManager.filtersChanged();
		Folder work = FolderManager.createFolder(FolderManager.getRootFolderNode(), "Work", "Local").ThisFolder;
		FolderManager.open(work);
		// Copies of the raw messages go into Work, so the Move below does not take the shared
		// Inbox messages.
		final EmailID a = TestHome.insert(work, Inbox.getRawMessage(Invoice));
		final EmailID b = TestHome.insert(work, Inbox.getRawMessage(Hello));
		final FolderView view = new FolderView(new StatusPanel());
		view.setFolder(work);
		TestHome.waitFor(new TestHome.Condition() {
			// Waits until the model has loaded and its worker thread sits idle, so the filter
			// request lands on a ready worker.
			public boolean met() { return view.getModel().isReady() && view.getModel().Worker.getState() == Thread.State.WAITING; }
		});
		// Mover matches only a subject containing "invoice", so of a and b only a moves to
		// AndCopies.
		view.getModel().filterEmail(new EmailID[] {a, b}, FilterManager.getFilter("Mover"));
		final Folder target = and;
		TestHome.waitFor(new TestHome.Condition() {
			// The move runs on the worker, so the target folder and the view's model are polled
			// until each shows one message.
			public boolean met() { return target.getEmailCount() == 1 && view.getModel().getEmailCount() == 1; }
		});
		assertEquals("Hello", ((EmailID)work.getAllEmails().nextElement()).getHeader("Subject"));
		// Detaches the view from the folder.
		view.setFolder(null);
	}

	@Test
	public void saveMessageAppendsOrWritesNumberedFiles() throws Exception {
		File dir = Files.createTempDirectory("saved").toFile();
		Preferences p = new Preferences();
		p.setValue("Mode", "Append");
		p.setValue("AppendTarget", new File(dir, "all.txt").getPath());
		SaveMsgAction append = new SaveMsgAction();
		append.init(p);
		append.performAction(Invoice);
		append.performAction(Hello);
		String all = new String(Files.readAllBytes(new File(dir, "all.txt").toPath()));
		// In Append mode each raw message is written and then followed by Separator, in call
		// order, into the one file.
		assertEquals(Inbox.getRawMessage(Invoice) + append.Separator + Inbox.getRawMessage(Hello) + append.Separator, all);

		p = new Preferences();
		p.setValue("Mode", "Multi");
		p.setValue("SaveTarget", dir.getPath() + File.separator);
		p.setValue("MsgPrefix", "m");
		SaveMsgAction multi = new SaveMsgAction();
		multi.init(p);
		// An empty m0.msg is made first, so the numbering has to step past it.
		new FileWriter(new File(dir, "m0.msg")).close();
		multi.performAction(Invoice);
		// m0.msg exists, so the counter goes on to m1.msg
		assertEquals(Inbox.getRawMessage(Invoice), new String(Files.readAllBytes(new File(dir, "m1.msg").toPath())));
		// Changes to p after init take effect, so the action reads its settings from this
		// Preferences object on each call.
		p.setValue("Overwrite", "true");
		p.setValue("Counter", "0");
		multi.performAction(Hello);
		assertEquals(Inbox.getRawMessage(Hello), new String(Files.readAllBytes(new File(dir, "m0.msg").toPath())));
		// Overwrite with Counter 0 writes over m0.msg, and the counter, advanced to 1, is written
		// back into p.
		assertEquals("1", p.getValue("Counter", null));
	}

	@Test
	public void executeAppAndExecResultRunCommandsAndClasses() throws Exception {
		File dir = Files.createTempDirectory("exec").toFile();
		File marker = new File(dir, "ran");
		File source = new File(dir, "Hook.java");
		FileWriter w = new FileWriter(source);
		w.write("public class Hook { public static boolean getResult(String m) { return m != null && m.contains(\"magic\"); }\n"
			+ " public static void main(String[] a) throws Exception { java.nio.file.Files.write(java.nio.file.Paths.get(\""
			+ new File(dir, "main").getPath() + "\"), a[0].getBytes()); } }\n");
		w.close();
		// Compiles Hook with the system compiler, which needs a JDK. getResult returns whether the
		// message contains "magic", and main writes its first argument to the file named main.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		String hook = new File(dir, "Hook.class").getPath();

		ExecAppRule rule = new ExecAppRule();
		Preferences p = new Preferences();
		p.setValue("IsJavaClass", "true");
		p.setValue("PassMsg", "true");
		p.setValue("TheApp", hook);
		rule.init(p);
		// With PassMsg the class gets the message: Invoice contains "magic" and Hello does not.
		assertTrue(rule.eval(Invoice));
		assertFalse(rule.eval(Hello));
		// A new Preferences object drops IsJavaClass and PassMsg, so TheApp runs as a command.
		p = new Preferences();
		p.setValue("TheApp", "false");
		rule.init(p);
		assertTrue(rule.eval(Hello));
		// more output than a pipe holds
		p.setValue("TheApp", "head -c 300000 /dev/zero");
		rule.init(p);
		// The preemptive timeout turns a rule that blocks on the command's output into a test
		// failure instead of a hang.
		assertFalse(assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> rule.eval(Hello)));

		ExecAppAction action = new ExecAppAction();
		p = new Preferences();
		p.setValue("TheApp", "touch " + marker.getPath());
		action.init(p);
		action.performAction(Hello);
		// The marker file shows the command ran.
		assertTrue(marker.exists());
		p.setValue("TheApp", "head -c 300000 /dev/zero");
		action.init(p);
		// Even with the flooding command, performAction returns the same message instance.
		assertSame(Hello, assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> action.performAction(Hello)));
		p.setValue("IsJavaClass", "true");
		p.setValue("PassMsg", "true");
		p.setValue("TheApp", hook);
		action.init(p);
		action.performAction(Hello);
		// With PassMsg the raw message is the first argument of main, which writes it to the file.
		assertEquals(Inbox.getRawMessage(Hello), new String(Files.readAllBytes(new File(dir, "main").toPath())));
	}

	@Test
	public void presentationFiltersColourMatchingRowsLaterSetsWin() throws Exception {
		final FolderView view = new FolderView(new StatusPanel());
		view.setFolder(Inbox);
		TestHome.waitFor(new TestHome.Condition() {
			// Waits until the rows are loaded and no sort is pending, so row indexes stay stable
			// below.
			public boolean met() { return view.getModel().isReady() && !view.getModel().DoSort; }
		});
		Preferences pfilters = Garrira.getUserPrefs().getSubPref("PFilters");
		Preferences first = new Preferences();
		first.setValue("UseForeColor", "true");
		first.setValue("ForeColor", "FF0000");
		// The first set colours red and bolds messages matching its rule. The second colours blue
		// subjects containing "invoice" and sets no font.
		first.setValue("BoldAction", "1");
		Preferences rule = first.getSubPref("R");
		rule.setValue("TargetProperty", "5");
		rule.setValue("UserInput", "bob");
		pfilters.getSubPrefs().addElement(first);
		Preferences second = new Preferences();
		second.setValue("UseForeColor", "true");
		second.setValue("ForeColor", "0000FF");
		rule = second.getSubPref("R");
		rule.setValue("TargetProperty", "6");
		rule.setValue("PropertyVar", "4");
		rule.setValue("UserInput", "invoice");
		pfilters.getSubPrefs().addElement(second);
		PresentationFilterManager.fireFiltersChanged();

		Presentation bob = null, other = null;
		for (int row = 0; row < view.getModel().getRowCount(); row++) {
			if (view.getModel().getEmailAtIndex(row).equals(Invoice)) bob = view.getModel().getPresentation(row);
			if (view.getModel().getEmailAtIndex(row).equals(Hello)) other = view.getModel().getPresentation(row);
		}
		// Invoice matches both sets: the later set's blue wins, and the bold from the first set
		// stays because the second sets no style.
		assertEquals(Color.blue, bob.ForeColor);
		assertEquals(Font.BOLD, bob.UseFont.getStyle());
		// Hello matches neither set and gets the shared default presentation, black and plain.
		assertSame(PresentationFilterManager.getPresentationForEmail(Hello), other);
		assertEquals(Color.black, other.ForeColor);
		assertEquals(Font.PLAIN, other.UseFont.getStyle());
		// a reload keeps one presentation slot per row
		final FolderDataModel model = view.getModel();
		// Ready is cleared first so the wait below sees the RESET reload finish rather than the
		// earlier load.
		model.Ready = false;
		model.update(FolderListener.RESET, null);
		TestHome.waitFor(new TestHome.Condition() {
			public boolean met() { return model.isReady(); }
		});
		// Every email has exactly one presentation slot after the reload.
		assertEquals(model.getEmailCount(), model.Presentations.size());
		view.setFolder(null);
	}

	@Test
	public void presentationFilterWindowLetsGoOfTheLastSetAndRuleDeleted() throws Exception {
		// Clears PFilters so the window opens with no sets.
		Garrira.getUserPrefs().getSubPref("PFilters").getSubPrefs().removeAllElements();
		SwingUtilities.invokeAndWait(new Runnable() {
			// All clicks run in one invokeAndWait, so the dialog's state is read on the event
			// thread right after each click.
			public void run() {
				PresentationFilterConfigWindow.showDialog();
				PresentationFilterConfigWindow window = PresentationFilterConfigWindow.Instance;
				PresentationFilterConfigWindow.RulesConfig rules = window.TheRulesConfigPanel;
				window.NewRuleSet.doClick();
				rules.NewRuleButton.doClick();
				rules.DeleteButton.doClick();
				assertTrue(rules.FilterPanel.getComponent(0) instanceof PresentationFilterConfigWindow.RulesConfig.EmptyPanel);
				Preferences deleted = rules.TheRuleSetPrefs;
				window.DelRuleSet.doClick();
				// After the last set is deleted, the rules panel no longer holds that set's
				// preferences.
				assertNotSame(deleted, rules.TheRuleSetPrefs);
				window.Done.doClick();
			}
		});
	}

	@Test
	public void activityLogKeepsTheNewestEntriesWithinItsSize() throws Exception {
		File file = new File(TestHome.Home, "test.log");
		ActivityLog log = new ActivityLog(file);
		// Ten entries of about 14 characters each, plus a header, pass 100 bytes. The commit must
		// drop the oldest, keeping the newest and the tab inside an entry.
		log.setMaxSize(100);
		for (int i = 0; i < 10; i++) log.append("entry number " + i);
		log.commit();
		log.append("line\twith tab");
		log.commit();
		java.util.Vector kept = new ActivityLog(file).readCurrentLogs();
		assertEquals("line\twith tab", kept.lastElement());
		assertEquals("entry number 9", kept.elementAt(kept.size() - 2));
		assertTrue(file.length() <= 100);
		assertFalse(kept.contains("entry number 0"));
		// a new name and size replace those in the header of the file
		log = new ActivityLog(file);
		log.setName("Renamed");
		log.setMaxSize(200);
		log.commit();
		// Name and size live in the file's header, so a new ActivityLog on the same file reads the
		// replaced values.
		assertEquals("Renamed", new ActivityLog(file).Name);
		assertEquals(200, new ActivityLog(file).MaxSize);
	}
}
