package garrira;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Sends OutgoingEmails to the SMTP server of user prefs SMTPServer and SMTPPort. Every reply but
 * a 2xx one (or 354 after DATA) throws SMTPErrorResponseException with the reply.
 */
public class SMTPConnection {
	Socket Server;
	BufferedReader ServerResponseStream;
	MonitoredOutputStream ServerOutputStream;
	CommStatusListener CommStatus;

	public SMTPConnection(CommStatusListener status) {
		CommStatus = status;
	}

	/** Connects, reads the greeting and says HELO; a refusal throws SMTPLoginFailedException. */
	public void connect() throws IOException, SMTPException {
		String server = Garrira.getUserPrefs().getValue("SMTPServer", "");
		if (CommStatus != null) CommStatus.updateStatus("Connecting to \"" + server + "\" ...");
		Server = new Socket(server, Integer.parseInt(Garrira.getUserPrefs().getValue("SMTPPort", "25")));
		ServerResponseStream = new BufferedReader(new InputStreamReader(Server.getInputStream(), "ISO-8859-1"));
		ServerOutputStream = new MonitoredOutputStream(Server.getOutputStream(), Integer.parseInt(Garrira.getUserPrefs().getValue("Folders.CommStatusGranulity", "4096")));
		try {
			sendCommand(null);
			sendCommand("HELO " + InetAddress.getLocalHost().getHostName());
		}
		catch (SMTPErrorResponseException e) {
			disconnect();
			throw new SMTPLoginFailedException("The SMTP server refused the connection: " + e.getMessage());
		}
	}

	/**
	 * Sends raw, the text of email, to every address of its To, Cc and Bcc lists, nested lists
	 * included.
	 */
	public void send(OutgoingEmail email, String raw) throws IOException, SMTPException {
		if (Server == null) throw new SMTPUnconnectedException("Not connected to the SMTP server !");
		sendCommand("MAIL FROM:<" + Garrira.getUserPrefs().getValue("EmailAddress", "anonymous@somewhere.example") + ">");
		Vector addresses = new Vector();
		for (int i = OutgoingEmail.RECIPIENT_TO; i <= OutgoingEmail.RECIPIENT_BCC; i++)
			collectAddresses(email.getRecipients(i), addresses);
		for (int i = 0; i < addresses.size(); i++)
			sendCommand("RCPT TO:<" + addresses.elementAt(i) + ">");
		sendCommand("DATA");

		// CRLF line ends, and a line starting with '.' gets another one
		StringBuffer data = new StringBuffer(raw.length() + 256);
		String[] lines = raw.split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i == lines.length - 1 && lines[i].length() == 0) break;
			data.append(lines[i].startsWith(".") ? "." : "").append(lines[i]).append("\r\n");
		}
		data.append(".\r\n");
		byte[] bytes = data.toString().getBytes("ISO-8859-1");
		ServerOutputStream.resetCounter();
		if (CommStatus != null) CommStatus.beginIO(ServerOutputStream, bytes.length, "Sending message: ");
		try {
			ServerOutputStream.write(bytes);
			ServerOutputStream.flush();
		}
		finally {
			if (CommStatus != null) CommStatus.done("Message sent.");
		}
		sendCommand(null);
	}

	/** Says QUIT and closes the connection; errors are ignored. */
	public void disconnect() {
		if (Server == null) return;
		try {
			sendCommand("QUIT");
		}
		catch (Exception e) {
		}
		try {
			Server.close();
		}
		catch (IOException e) {
		}
		Server = null;
		if (CommStatus != null) CommStatus.updateStatus("Disconnected.");
	}

	static void collectAddresses(AddressList list, Vector addresses) {
		for (int i = 0; i < list.getMembers().size(); i++) {
			Object o = list.getMembers().elementAt(i);
			if (o instanceof AddressList) collectAddresses((AddressList)o, addresses);
			else addresses.addElement(((Address)o).getEmailAddress());
		}
	}

	/** Sends command (none for null) and reads the whole reply. */
	String sendCommand(String command) throws IOException, SMTPException {
		if (Server == null) throw new SMTPUnconnectedException("Not connected to the SMTP server !");
		if (command != null) {
			Garrira.getActivityLog().append("Garrira: " + command);
			ServerOutputStream.write((command + "\r\n").getBytes("ISO-8859-1"));
			ServerOutputStream.flush();
		}
		String line, reply = "";
		// A '-' after the code means more lines follow
		do {
			if ((line = ServerResponseStream.readLine()) == null) throw new IOException("The SMTP server closed the connection");
			Garrira.getActivityLog().append("Server: " + line);
			reply += line + "\n";
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (line.length() < 3 || !(line.charAt(0) == '2' || "DATA".equals(command) && line.startsWith("354"))) throw new SMTPErrorResponseException(reply.trim());
		return reply;
	}
}
