/*
 * Local folder that fills itself from a POP3 server. checkEmail connects, logs in with USER and
 * PASS, reads the message count from STAT, retrieves each message with RETR, stores it locally and
 * optionally passes it to a filter, then optionally deletes every message with DELE; the finally
 * block tries QUIT whether or not fetching succeeded. sendCommand writes one command line and
 * reads a single-line reply, throwing on "-ERR"; the socket and both streams are fields shared by
 * the two methods. Progress goes to an optional CommStatusListener through a MonitoredInputStream
 * that counts the socket's input bytes.
 */
package garrira;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.Icon;

public class POP3Folder extends LocalFolder {

	public POP3Folder() {
    }

	public InterfaceJPanel getInterface() {
        return new POP3FolderPanel(this, Config);
    }

	public String getType() {
        return TypeName;
    }

	public String getDescription() {
        return Description;
    }

	public Icon getIcon() {
        return FolderIcon;
    }

	public void setCommStatusListener(CommStatusListener l) {
        CommStatus = l;
    }

	public void checkEmail() throws IOException, FolderException {
        boolean fetching = false;
        // The filter is looked up only when UseFilter is "true"; otherwise it is null and no
        // filtering runs.
        Filter filter = Config.getValue("UseFilter", "false").equals("true") ? FilterManager.getFilter(Config.getValue("IncomingMailFilter", "")) : null;
        try {
            if (CommStatus != null)
                CommStatus.updateStatus("Connecting to \"" + Config.getValue("Server", "") + "\" ...");
            Server = new Socket(Config.getValue("Server", ""), Integer.parseInt(Config.getValue("Port", "110")));
            // The counter sits under the reader, so it counts raw socket bytes, which the
            // BufferedReader may read ahead of the lines consumed; ISO-8859-1 maps each byte to
            // one char.
            ServerResponseStream = new BufferedReader(new InputStreamReader(MonitoredInput = new MonitoredInputStream(Server.getInputStream(), Integer.parseInt(Garrira.getUserPrefs().getValue("Folders.CommStatusGranulity", "4096"))), "ISO-8859-1"));
            ServerOutputStream = new BufferedWriter(new OutputStreamWriter(Server.getOutputStream(), "ISO-8859-1"));
            if (CommStatus != null)
                CommStatus.updateStatus("Logging in...");
            try {
                // Discards the server greeting line.
                ServerResponseStream.readLine();
                sendCommand("USER " + Config.getValue("Username", "anonymous"));
                sendCommand("PASS " + Garrira.decodePassword(Config.getValue("Password", "")));
            }
            catch (ErrorResponseException e) {
                // An -ERR reply to USER or PASS becomes a login failure; other I/O errors pass
                // through unchanged.
                throw new FolderLoginFailedException("Login into POP3 server unsuccessful. Please check your Username and Password !");
            }
            if (CommStatus != null)
                CommStatus.updateStatus("Logged in.");
            // sendCommand has already consumed "+OK", so for "+OK 3 1200" the next token gives 3
            // messages.
            int n = Integer.parseInt((String)sendCommand("STAT").nextElement());
            for (int c = 1; c < n + 1; c++) {
                StringBuffer longMsgBuf = new StringBuffer();
                int size;
                try {
                    // For "+OK 512 octets" size is 512; a missing or non-numeric size becomes -1,
                    // and an empty reply also lands here because nextToken in sendCommand throws
                    // NoSuchElementException.
                    size = Integer.parseInt((String)sendCommand("RETR " + c).nextElement());
                }
                catch (NumberFormatException e) {
                    size = -1;
                }
                catch (NoSuchElementException e) {
                    size = -1;
                }
                // Reset per message so progress is reported for the current message only.
                MonitoredInput.resetCounter();
                if (CommStatus != null)
                    CommStatus.beginIO(MonitoredInput, size, "Fetching message " + Integer.toString(c) + "/" + Integer.toString(n) + ": ");
                // fetching marks the span in which a failure should be reported to the listener as
                // an abort.
                fetching = true;
                // Read the multi-line response up to the terminating "." line, undoing dot-stuffing
                do {
                    String s = ServerResponseStream.readLine();
                    if (s == null)
                        throw new EOFException("The POP3 server closed the connection");
                    // An empty line skips both checks and contributes only CRLF; a line starting
                    // with "." loses that dot, so "..x" becomes ".x".
                    if (s.length() > 0)
                        if (s.compareTo(".") == 0)
                            break;
                        else {
                            if (s.charAt(0) == '.')
                                s = s.substring(1);
                            longMsgBuf.append(s);
                        }
                    // readLine strips line endings, so CRLF is added back after every line.
                    longMsgBuf.append("\r\n");
                } while (true);
                fetching = false;
                if (CommStatus != null)
                    CommStatus.done("Fetched message " + Integer.toString(c) + "/" + Integer.toString(n) + ".");
                EmailID newEmailID = insertEmail(new RawMessageEmailID(longMsgBuf.toString()));
                // insertEmail may return null, in which case the filter is not run.
                if (filter != null && newEmailID != null)
                    filter.process(newEmailID);
            }

            // Deletion starts only after every message was fetched, using the same numbers 1 to n.
            if (Config.getValue("DeleteFromServer", "No").equalsIgnoreCase("Yes")) {
                for (int c = 1; c < n + 1; c++)
                    sendCommand("DELE " + c);

            }
        }
        finally {
            if (CommStatus != null && fetching)
                CommStatus.abort("Error occured !");
            if (Server != null) {
                try{
	                // QUIT and close errors are swallowed so they cannot replace the exception
	                // being propagated; Server is cleared so later commands get
	                // FolderOfflineException.
	                sendCommand("QUIT");
	                Server.close();
	                if (CommStatus != null)
	                    CommStatus.updateStatus("Disconnected.");
	            }
	            catch (Throwable e) {}
                Server = null;
            }
        }
    }

    Enumeration sendCommand(String command) throws IOException, FolderException {
        if (Server != null) {
            StringTokenizer toks = null;
            String result = null;
            // The password line is masked in the activity log.
            if (command.indexOf("PASS") == 0)
                Garrira.getActivityLog().append("Garrira: PASS xxxx");
            else
                Garrira.getActivityLog().append("Garrira: " + command);
            ServerOutputStream.write(command);
            ServerOutputStream.write("\r\n");
            ServerOutputStream.flush();
            if ((result = ServerResponseStream.readLine()) == null)
                throw new EOFException("The POP3 server closed the connection");
            toks = new StringTokenizer(result);
            Garrira.getActivityLog().append("Server: " + result);
            // Only the first token decides failure; any reply not starting with "-ERR" is
            // accepted.
            if (toks.nextToken().compareTo("-ERR") == 0)
                throw new ErrorResponseException("Unknown Error: " + result);
            // The returned tokenizer is positioned after the status token, so callers read the
            // reply's arguments directly.
            return toks;
        } else {
            throw new FolderOfflineException("Unable to continue, not connected to POP3 server");
        }
    }

	Socket Server;
    BufferedReader ServerResponseStream;
    BufferedWriter ServerOutputStream;
    CommStatusListener CommStatus;
    MonitoredInputStream MonitoredInput;
    static String Description = "This Type of Folder implements the POP3 protocol. All messages will be downloaded from the server (and deleted, for most cases) into your computer. After that, you do not need to be online to view your messages. You this if you usually access your Email from a single computer.";
    static Icon FolderIcon = Garrira.getResourceImageIcon("POP3Folder.gif");
    static String TypeName = "POP3";
}
