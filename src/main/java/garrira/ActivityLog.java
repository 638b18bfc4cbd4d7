package garrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// Implement an Activity Log for making log files...
// The log persists across sessions in a log file...
public class ActivityLog {
	// Garrira can set a short name for this log...
	String Name;
	// Maximum number of bytes for this log file...
	int MaxSize;
	// File which this log belongs to...
	File LogFile;
	// Entries which haven't been written to the file...
	Vector PreCommit;
	// Window for viewing the log file...
	LogWindow LogViewer;

	// Make a log file with default properties (Name, Max Size)...
	public ActivityLog(File logfile) {
		LogFile = logfile;
		try {
			if (logfile.exists()) {
				// Read in the name and max size from the log (if available)...
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logfile)));
				try {
					readHeader(br);
				} finally {
					br.close();
				}
			} else {
				// Init to reasonable values (file is about 16k)...
				initDefaults();
			}
		} catch (Throwable t) {
			// Any failure while reading the header, such as a size line that is not a number,
			// falls back to the defaults.
			t.printStackTrace();
			initDefaults();
		}
		// Created outside the try so it exists whichever path was taken above.
		PreCommit = new Vector();
	}
	
	// Change the name of the log file (saved internally in Log file)...
	public void setName(String name) {
		Name = name;
	}
	
	// Change the maximum size of the log file...
	public void setMaxSize(int maxsize) {
		MaxSize = maxsize;
	}
	
	// Display the Log Window (if not yet shown)...
	public JFrame showLogWindow() {
		if (LogViewer == null) {
			// The LogWindow constructor stores itself in LogViewer, so later calls return that
			// window instead of opening another.
			return new LogWindow(this,"Log: " + Name);
		}
		return LogViewer;
	}
	
	// Add a log entry
	public void append(String s) {
		// Null is stored as "(null)" so that commit's length arithmetic never meets a null entry.
		if (s == null) {
			s = "(null)";
		}
		PreCommit.addElement(s);
		if (LogViewer != null) {
			LogViewer.append(s);
		}
	}
	
	// Add a log during an exception
	// Can pass null, in which case its ignored...
	public void append(Throwable t) {
		if (t == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		this.append(sw.toString());
	}
	
	// Write to Disk...
	public void commit() {
		BufferedWriter bw = null;
		// Write out all pending entries...
		// If max size is reached, the oldest entries (current logs first, then
		// those in 'PreCommit') are dropped until the rest fits...
		try {
			// Read the current logs before the file is overwritten...
			Vector current = readCurrentLogs();
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(LogFile)));
			// Write out meta info to header...
			bw.write(Name);
			bw.newLine();
			bw.write(Integer.toString(MaxSize));
			bw.newLine();
			// Count approximate number of bytes that have to be written...
			int eventual = 0;
			for (int i = 0; i < PreCommit.size(); i++) {
				eventual += ((String) PreCommit.elementAt(i)).length() + 2;
			}
			eventual += Name.length() + 2 + Integer.toString(MaxSize).length() + 2;
			// Only write as much of the current logs as possible...
			int remain = MaxSize - eventual;
			int i = current.size();
			int total = 0;
			while (i > 0 && remain - total - ((String) current.elementAt(i - 1)).length() - 2 > 0) {
				total += ((String) current.elementAt(--i)).length() + 2;
			}
			for (; i < current.size(); i++) {
				bw.write(encode((String) current.elementAt(i)));
				bw.newLine();
			}
			// Only write out those logs which can fit...
			i = 0;
			// If the pending entries alone exceed MaxSize, the oldest are skipped until the total
			// fits; in that case remain above was negative, so no old entries were kept.
			remain = eventual;
			while (remain > MaxSize) {
				remain -= ((String) PreCommit.elementAt(i++)).length() + 2;
			}
			for (; i < PreCommit.size(); i++) {
				bw.write(encode((String) PreCommit.elementAt(i)));
				bw.newLine();
			}
			// Commit was completed...
			PreCommit.removeAllElements();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	// Initialise some default log settings...
	void initDefaults() {
		// Defaults are used for a new file, an unreadable header, or a file holding only comment
		// lines.
		Name = "Activity Log";
		// 16 * 1024 = 16384, the size budget in characters.
		MaxSize = 16 * 1024;
	}
	
	// Read and parse the current entries in the activity log file...
	Vector readCurrentLogs() throws IOException {
		Vector current = new Vector();
		String line = null;
		if (LogFile.exists()) {
			// Open the current log file...
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(LogFile)));
			// Skip header info; a name and size set since the log was read stay
			String name = Name;
			int maxsize = MaxSize;
			readHeader(br);
			Name = name;
			MaxSize = maxsize;
			// Read in all of the current log entries...
			line = br.readLine();
			while (line != null) {
				// Entries are kept decoded, and commit encodes them again when it rewrites the
				// file.
				current.addElement(parseEncoded(line));
				line = br.readLine();
			}
			br.close();
			return current;
		} else {
			return current;
		}
	}
	
	// Encoding routine:  replaces '\\', '\r', '\n', '\t' characters with
	// the literals "\\","\r","\n","\t" strings...
	String encode(String s) {
		// The buffer is made only when a character needs escaping, so an unchanged string is
		// returned as is.
		StringBuffer sb = null;
		int start = 0;
		for(int i = 0; i < s.length(); i++) {
			String repl;
			switch(s.charAt(i)) {
				case '\\':
					repl = "\\\\";
					break;
				case '\r':
					repl = "\\r";
					break;
				case '\n':
					repl = "\\n";
					break;
				case '\t':
					repl = "\\t";
					break;
				default:
					repl = null;
					break;
			}
			// Escaping \r and \n keeps each entry on a single line, so readLine gives back exactly
			// one entry. For example, a tab becomes backslash followed by t.
			if (repl != null) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				sb.append(s.substring(start,i));
				sb.append(repl);
				start = i + 1;
			}
		}
		if (sb != null) {
			sb.append(s.substring(start,s.length()));
		}
		return (sb == null ? s : sb.toString());
	}
	
	// Parsing routine:  replaces the literals "\\","\r","\n","\t" strings by their
	// corresponding '\\','\r','\n','\t' characters...
	String parseEncoded(String s) {
		StringBuffer sb = null;
		int newStart = 0;
		int index = s.indexOf('\\',0);
		while (index < s.length() && index != -1) {
			if (sb == null) {
				sb = new StringBuffer();
			}
			sb.append(s.substring(newStart,index));
			// A backslash must be followed by one of the four letters that encode writes; any
			// other letter is dropped together with the backslash.
			switch(s.charAt(index+1)) {
				case '\\':
					sb.append('\\');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
			}
			newStart = index + 2;
			index = s.indexOf('\\',newStart);
		}
		if (sb != null) {
			sb.append(s.substring(newStart,s.length()));
		}
		return (sb == null ? s : sb.toString());
	}
	
	// Read information that is written at start of a log (meta-data)...
	void readHeader(BufferedReader br) throws IOException {
		// Read in name of this activity log...
		String line = null;
		// Read past comment block...
		line = br.readLine();
		// Lines starting with '#' are skipped; an empty line stops the skip and is read as the
		// name.
		while (line != null && line.length() > 0 && line.indexOf('#') == 0) {
			line = br.readLine();
		}
		if (line == null) {
			initDefaults();
			return;
		}
		Name = line;
		// The line after the name must be an integer, or parseInt throws.
		MaxSize = Integer.parseInt(br.readLine());
	}

	static class LogWindow extends JFrame implements ActionListener {
		// Log shown by this window...
		private ActivityLog Owner;
		JTextArea LogView;
		JButton Clear;

		public LogWindow(ActivityLog log, String title) {
			super(title);
			Owner = log;
			LogView = new JTextArea();
			LogView.setEditable(false);
			LogView.setForeground(new Color(90, 90, 250));
			LogView.setBackground(new Color(255, 255, 230));
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(
				new JScrollPane(LogView, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS),
				BorderLayout.CENTER);
			JPanel jp = new JPanel(new FlowLayout());
			jp.add(Clear = new JButton("Clear"));
			Clear.addActionListener(this);
			getContentPane().add(jp, BorderLayout.SOUTH);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					// The adapter only forwards to this window's own methods.
					LogWindow.this.windowClosing(we);
				}

				public void windowClosed(WindowEvent we) {
					LogWindow.this.windowClosed(we);
				}
			});
			try {
				Vector current = log.readCurrentLogs();
				for (int i = 0; i < current.size(); i++) {
					LogView.append((String) current.elementAt(i) + "\r\n");
				}
			} catch (IOException io) {
				LogView.append("Error Reading Log File... \r\n");
			}
			for (int i = 0; i < log.PreCommit.size(); i++) {
				LogView.append((String) log.PreCommit.elementAt(i) + "\r\n");
			}
			// Once registered, append() on the log also shows new entries here.
			log.LogViewer = this;
			pack();
			Garrira.centerWindow(this);
			setVisible(true);
		}

		public void windowClosing(WindowEvent event) {
			setVisible(false);
			dispose();
		}

		public void windowClosed(WindowEvent e) {
			// Clearing the reference lets showLogWindow build a fresh window the next time it is
			// called.
			Owner.LogViewer = null;
		}

		public void append(String s) {
			LogView.append(s + "\r\n");
		}

		public void actionPerformed(ActionEvent ae) {
			if (ae.getActionCommand().equals("Clear")) {
				// Only the view is emptied; the file and the pending entries are left as they are.
				LogView.setText("");
			}
		}
	}
}
