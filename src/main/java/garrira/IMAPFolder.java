/*
 * Presents an IMAP mailbox as a Folder by talking to the server over a socket, and keeps disk
 * caches of each message's headers, flags, body structure and parts so that data already fetched
 * can be read while offline. open builds the caches from a per-folder name prefix and may connect;
 * connect logs in and selects the mailbox, which fills EmailIDs with UIDs; close saves those UIDs
 * and compacts the caches. Every command goes through sendCommandAndHandle, which reads response
 * lines until the tagged result, stores untagged FETCH data in the caches, applies EXISTS and
 * EXPUNGE to EmailIDs, and then fires folder events. The getters look in a cache first, send a
 * FETCH only on a miss, and read the answer back from the cache the handler filled. The parsing
 * helpers share one ParsePosition cursor that moves through a response string.
 */
package garrira;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class IMAPFolder implements Folder {
    static String Type = "IMAP";
    static String Description = "This Type of Folder implements the IMAP " +
	"protocol for accessing messages on the Server. Use this if you wish " +
	"to access your Email from multiple computers. e.g. when you travel " +
	"often. Also, you will usually need to be online to access your " +
	"messages, if you use this type of Folder.";
    static Icon FolderIcon = Garrira.getResourceImageIcon("IMAPFolder.gif");
    /**
     * Literals longer than this many characters get a progress display; it is also the chunk size
     * used when reading a literal.
     */
    static int ShowStatusThreshold = 4096;

    Socket Server;
    DataInputStream ServerInputStream;
    DataOutputStream ServerOutputStream;
    /**
     * Incremented before each command is sent, so tags run t1, t2, and so on; the leading 't' is
     * how the response loops recognise the tagged line that ends a command.
     */
    int CommandCount;
    /**
     * Set from the server's UIDVALIDITY response code or from the info file; 0 means unknown, and
     * while it is 0 sendCommandAndHandle does not fetch UIDs for newly reported messages.
     */
    int UIValidity;
    /**
     * Entry i is the message with sequence number i+1, because FETCH and EXPUNGE responses are
     * looked up with number-1, so the order must follow the server's order; insertEmail also uses
     * this vector as a monitor for its timed waits.
     */
    Vector EmailIDs;
    Cache HeadersCache;
    Cache FlagsCache;
    Cache StructCache;
    MsgPartsCache PartsCache;
    File IMAPInfoFile;
    EventListenerList ListenerList = new EventListenerList();
    Preferences Config;

    CommStatusListener CommStatus;

    /**
     * The innermost stream under the buffered reader; getResponse resets its counter before each
     * literal, so progress is counted for that literal only.
     */
    MonitoredInputStream MonitoredInput;

    String RawEmailMessage; // buffer for getRawMessage
    /**
     * Set by addMsgSeqNumbers to the last ID it appends; insertEmail clears it and then watches
     * for a new value.
     */
    IMAPEmailID NewestMsg; // buffer to "remember" latest member added

    public IMAPFolder() {
    }

    public String getType() {
	return Type;
    }

    public String getDescription() {
	return Description;
    }

    public Icon getIcon() {
	return FolderIcon;
    }

    public boolean moveToTrash() {
	return false; // IMAPFolders cannot be moved to the Trash
    }

    public void init(Preferences p) {
	Config = p;
	// give each folder its own random cache file prefix
	if (p.getValue("CachePrefix", null) == null) {
	    Random r = new Random(); // seeded anew each time, so folders made together differ
	    // The prefix is written back into the preferences, so later opens of this folder derive
	    // the same cache file names.
	    p.setValue("CachePrefix", Integer.toHexString(r.nextInt()));
	}
    }

    public void setCommStatusListener(CommStatusListener csl) {
	CommStatus = csl;
    }

    public void addFolderListener(FolderListener fl) {
	ListenerList.add(FolderListener.class, fl);
    }

    public void removeFolderListener(FolderListener fl) {
	ListenerList.remove(FolderListener.class, fl);
    }

    /**
     * On the event dispatch thread the listeners are called directly; from any other thread the
     * same walk is handed to runInAWTThread through a FireEventThread, and any failure there is
     * shown in a dialog instead of being thrown.
     */
    void fireFolderEvent(final int type, final Vector affectedEmails) {
	if (SwingUtilities.isEventDispatchThread()) {
	    Object lstnr[] = ListenerList.getListenerList();
	    // The listener array holds pairs, a class at each even index and its listener at the next
	    // index, so the walk steps by two from the last pair and notifies the most recently added
	    // listener first.
	    for (int i = lstnr.length-2; i >= 0; i-=2) {
		if (lstnr[i] == FolderListener.class) {
		    ((FolderListener)lstnr[i+1]).update(type, affectedEmails);
		}
	    }
	} else {
	    try {
		Garrira.runInAWTThread(new FireEventThread(type, affectedEmails), true);
	    } catch (Exception e) {
		new MessageDialog("Critical Error", "Error occured while firing event!",
				  Garrira.getResourceImageIcon("Exclaim.gif"), e);
	    }
	}
    }

    public void addIMAPListener(IMAPListener il) {
	ListenerList.add(IMAPListener.class, il);
    }

    public void removeIMAPListener(IMAPListener il) {
	ListenerList.remove(IMAPListener.class, il);
    }

    void fireIMAPEvent(final int type) {
	if (SwingUtilities.isEventDispatchThread()) {
	    Object lstnr[] = ListenerList.getListenerList();
	    for (int i = lstnr.length-2; i >= 0; i-=2) {
		if (lstnr[i] == IMAPListener.class) {
		    ((IMAPListener)lstnr[i+1]).status(type);
		}
	    }
	} else {
	    try {
		Garrira.runInAWTThread(new FireEventThread(type), false);
	    } catch (Exception e) {
		new MessageDialog("Critical Error", "Error occured while firing event!",
				  Garrira.getResourceImageIcon("Exclaim.gif"), e);
	    }
	}
    }

    public void open() throws IOException, FolderException {
	// The four caches each use an index file and a data file named from the prefix; they must
	// exist before connecting, because selectMailbox prunes them against the server's list.
	HeadersCache = new Cache(Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Headers.index"), Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Headers.data"));
	PartsCache = new MsgPartsCache(Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Parts.index"), Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Parts.data"));
	FlagsCache = new Cache(Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Flags.index"), Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Flags.data"));
	StructCache = new Cache(Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Struct.index"), Garrira.pathToUserData(Config.getValue("CachePrefix","")+"Struct.data"));
	IMAPInfoFile = Garrira.pathToUserData(Config.getValue("CachePrefix","")+"_info");
	try {
	    // Connecting is optional here; without it, only data that is already cached is available.
	    if (Config.getValue("ConnectOnOpen","No").equals("Yes")) {
		connect(false);
	    }
	} catch (Exception e) {
	    // we may need offline access to this IMAP Folder !
	    if (CommStatus != null) {
		CommStatus.updateStatus("Failed to connect !");
	    }
	    // The streams are cleared and LOGOUT is skipped, because the connection may be half open;
	    // disconnect(true) still closes the socket and sets Server to null, so the finally block
	    // sees the folder as offline.
	    ServerInputStream = null;
	    ServerOutputStream = null;
	    disconnect(true);
	    new MessageDialog("IMAP Folder", "Unable to connect to IMAP server.\nPlease ensure " +
			      "that you are online/the IMAP configuration is correct.",
			      Garrira.getResourceImageIcon("Exclaim.gif"), e);
	    // swallow the exception (it contains the reason):
	} finally {
	    // When the connection succeeded, selectMailbox has already built EmailIDs from the server.
	    if (Server == null) { // if not connected then read the UIDs from cache
		readUIDs(); // read UIDs from info file
	    }
	}
    }

    // ensure EmailIDs are saved and streams are closed.
    public void close() throws IOException, FolderException {
	// The UIDs are saved first, so the next offline open sees the latest list; each cache is
	// compacted before being closed, and disconnect runs last so that LOGOUT goes out only if a
	// connection is still open.
	saveUIDs();
	HeadersCache.compact();
	HeadersCache.close();
	PartsCache.compact();
	PartsCache.close();
	FlagsCache.compact();
	FlagsCache.close();
	StructCache.compact();
	StructCache.close();
	disconnect();
    }

    public void connect() throws IOException, FolderException {
	connect(true);
    }

    /**
     * Does nothing when a socket already exists, so repeated calls are harmless; open passes
     * false, so no RESET event is fired while the folder is being opened.
     */
    void connect(boolean fireevent) throws IOException, FolderException {
	if (Server == null) {
	    if (CommStatus != null) {
		CommStatus.updateStatus("Connecting to \""+Config.getValue("Server","")+"\" ...");
	    }
	    // The port defaults to 143; a port setting that is not numeric makes parseInt throw
	    // NumberFormatException before any socket is made.
	    Server = new Socket(Config.getValue("Server",""), Integer.parseInt(Config.getValue("Port","143")));
	    // Reads pass from the socket through the progress-counting stream (granularity from the
	    // user preferences, default 4096), then through a buffer into the DataInputStream used by
	    // readLine and the literal reads.
	    ServerInputStream = new DataInputStream(new BufferedInputStream(MonitoredInput = new MonitoredInputStream(Server.getInputStream(), Integer.parseInt(Garrira.getUserPrefs().getValue("Folders.CommStatusGranulity", "4096")))));
	    ServerOutputStream = new DataOutputStream(new BufferedOutputStream(Server.getOutputStream()));
	    // The greeting must be consumed before the first command, or its line would be taken as
	    // part of the LOGIN response.
	    getResponse(); // read the server's welcome
	    selectMailbox(); // log in, select the mailbox and read its UIDs
	    fireIMAPEvent(IMAPListener.CONNECTED);
	    if (fireevent) {
		fireFolderEvent(FolderListener.RESET, null); // connected
	    }
	}
    }

    public void disconnect() {
	disconnect(false);
    }

    /**
     * skiplogout is true when the link is already known to be broken, so no command is written to
     * it; any error from LOGOUT or close is ignored and Server always ends up null, and
     * DISCONNECTED is fired even when no connection existed.
     */
    void disconnect(boolean skiplogout) {
	if (Server != null) {
	    if (CommStatus != null) {
		CommStatus.updateStatus("Disconnected.");
	    }
	    try {
		if (!skiplogout) {
		    sendCommandAndHandle("LOGOUT");
		}
		Server.close();
	    } catch (Throwable t) {
		// errors are ignored, the connection is dropped anyway
	    }
	    Server = null;
	}
	fireIMAPEvent(IMAPListener.DISCONNECTED);
    }

    public Enumeration getAllEmails() {
	return EmailIDs.elements();
    }

    public void deleteEmail(EmailID em) throws IOException, FolderException {
	if (CommStatus != null) {
	    CommStatus.updateStatus("Deleting message...");
	}
	// Only sets the \Deleted flag; the message stays in EmailIDs until an EXPUNGE response removes
	// it.
	sendCommandAndHandle("UID STORE "+Integer.toString(((IMAPEmailID)em).UID)+" +FLAGS (\\Deleted)");
	if (CommStatus != null) {
	    CommStatus.updateStatus("Message deleted.");
	}
    }

    public void expunge() throws IOException, FolderException {
	if (CommStatus != null) {
	    CommStatus.updateStatus("Expunging deleted messages...");
	}
	// The server's untagged EXPUNGE replies are what remove the entries from EmailIDs and raise
	// the DELETED event inside sendCommandAndHandle.
	sendCommandAndHandle("EXPUNGE");
	if (CommStatus != null) {
	    CommStatus.updateStatus("Expunge done.");
	}
    }

    public void sendNoop() throws IOException, FolderException {
	if (CommStatus != null) {
	    CommStatus.updateStatus("SNOOPing (Send NOOP)");
	}
	sendCommandAndHandle("NOOP");
	if (CommStatus != null) {
	    CommStatus.updateStatus("SNOOPing done.");
	}
    }

    public EmailID insertEmail(EmailID em) throws IOException, FolderException {
	String source = em.getRawMessage();
	if (CommStatus != null) {
	    CommStatus.updateStatus("Inserting message...");
	}
	// For example, a message that is Read and Marked gives "\Seen \Flagged ", which trim turns
	// into "\Seen \Flagged" inside the parentheses.
	String flags = ((em.getStatus("Read") != 0)?"\\Seen ":"")+
		((em.getStatus("Deleted") != 0)?"\\Deleted ":"")+
		((em.getStatus("Marked") != 0)?"\\Flagged ":"")+
		((em.getStatus("Replied") != 0)?"\\Answered ":"");
	// The {n} literal makes the server answer with a '+' continuation, which ends
	// sendCommandAndHandle so that the message body can be written; writeBytes writes one byte per
	// char, so n matches the bytes sent.
	sendCommandAndHandle("APPEND "+Config.getValue("Mailbox", "INBOX")+" ("+(flags.trim())+") {"+source.length()+"}");
	Garrira.getActivityLog().append("Garrira: [SENDING "+source.length()+" BYTES...]");
	ServerOutputStream.writeBytes(source);
	ServerOutputStream.writeBytes("\r\n");
	ServerOutputStream.flush();
	// Cleared here, so a non-null value afterwards can only come from UIDs fetched for new
	// messages.
	NewestMsg = null;
	// A null command sends nothing and only reads the responses until the tagged result of the
	// APPEND.
	sendCommandAndHandle(null); // get response from APPEND command when its done
	// APPEND does not tell the UID of the new message; it is picked up
	// (into NewestMsg) when the server reports the new message count.
	// so wait and send a NOOP, repeating till NewestMsg is found or
	// tries are exhausted.
	for (int i = 0; i < 3 && NewestMsg == null; i++) {
	    try {
		synchronized (EmailIDs) {
		    // A timed pause of APPENDWaitForServer milliseconds (default 300) before each NOOP;
		    // after three rounds without a new message, null is returned.
		    EmailIDs.wait(Integer.parseInt(
			Config.getValue("APPENDWaitForServer", "300"))); // wait some time before trying
		}
	    } catch (InterruptedException e) {
		Garrira.getActivityLog().append(e);
	    }
	    sendNoop();
	}
	if (CommStatus != null) {
	    CommStatus.updateStatus("Message inserted.");
	}
	return NewestMsg;
    }

    public String getRawMessage(EmailID em) throws IOException, FolderException {
	// Reset first, so null is returned when the response carries no BODY[] item.
	RawEmailMessage = null;
	if (CommStatus != null) {
	    CommStatus.updateStatus("Downloading entire message...");
	}
	// The handler stores the item named BODY[], where ']' sits at index 5, into RawEmailMessage.
	sendCommandAndHandle("UID FETCH "+Integer.toString(((IMAPEmailID)em).UID)+" (BODY.PEEK[])");
	if (CommStatus != null) {
	    CommStatus.updateStatus("Message downloaded.");
	}
	return RawEmailMessage;
    }

    public String getHeader(EmailID em, String hdr) throws IOException, FolderException {
	String s = null;
	String srch = HeadersCache.get(em);
	// offline, a header that is not cached is absent
	if ((srch == null ||
	    (s = LocalFolder.parseHeader(0, srch.length(), srch, hdr)) == null) && isOnline()) {
	    // The fetched field lines are appended to whatever is already cached for this message, so
	    // the cache entry grows one field at a time and is parsed again below.
	    sendCommandAndHandle("UID FETCH "+Integer.toString(((IMAPEmailID)em).UID)+" (BODY.PEEK[HEADER.FIELDS ("+hdr+")])");
	    srch = HeadersCache.get(em);
	    if (srch != null) {
		s = LocalFolder.parseHeader(0, srch.length(), srch, hdr);
	    }
	}
	return s;
    }

    public String getAllHeaders(EmailID em) throws IOException, FolderException {
	String s;
	// A complete header block ends with a blank line; entries built from single-field fetches have
	// their final CRLF removed by the handler, so a missing "\r\n\r\n" means the whole header has
	// not been fetched yet.
	if ((s = HeadersCache.get(em)) == null || s.indexOf("\r\n\r\n") == -1) {
	    // A BODY[HEADER] answer replaces the cache entry instead of extending it.
	    sendCommandAndHandle("UID FETCH "+Integer.toString(((IMAPEmailID)em).UID)+" (BODY.PEEK[HEADER])");
	    s = HeadersCache.get(em);
	}
	return s;
    }

    public int getStatus(EmailID em, String dataID) throws IOException, FolderException {
	String s;
	// The cached text is the content of the FLAGS list, such as "\Seen \Answered", and the checks
	// below are plain substring searches in it; offline with no cached entry, sendCommand throws
	// FolderOfflineException.
	if ((s = FlagsCache.get(em)) == null) {
	    sendCommandAndHandle("UID FETCH "+Integer.toString(((IMAPEmailID)em).UID)+" (FLAGS)");
	    s = FlagsCache.get(em);
	}
	if (dataID.equals("Read")) return (s.indexOf("\\Seen") == -1)?0:1;
	else if (dataID.equals("Deleted")) return (s.indexOf("\\Deleted") == -1)?0:1;
	else if (dataID.equals("Marked")) return (s.indexOf("\\Flagged") == -1)?0:1;
	else if (dataID.equals("Replied")) return (s.indexOf("\\Answered") == -1)?0:1;
	else return 0; // unknown flag, return 0 !
    }

    public void setStatus(EmailID em, String dataID, int data) throws IOException, FolderException {
	if (CommStatus != null) {
	    CommStatus.updateStatus("Setting message flags...");
	}
	// A data of 0 removes the flag and any other value adds it; an unknown dataID sends no
	// command. The cache is not changed here; an untagged FETCH FLAGS reply from the server
	// updates it.
	if (dataID.equals("Read")) {
	    sendCommandAndHandle("UID STORE "+Integer.toString(((IMAPEmailID)em).UID)+" "+((data==0)?"-":"+")+"FLAGS (\\Seen)");
	} else if (dataID.equals("Deleted")) {
	    sendCommandAndHandle("UID STORE "+Integer.toString(((IMAPEmailID)em).UID)+" "+((data==0)?"-":"+")+"FLAGS (\\Deleted)");
	} else if (dataID.equals("Marked")) {
	    sendCommandAndHandle("UID STORE "+Integer.toString(((IMAPEmailID)em).UID)+" "+((data==0)?"-":"+")+"FLAGS (\\Flagged)");
	} else if (dataID.equals("Replied")) {
	    sendCommandAndHandle("UID STORE "+Integer.toString(((IMAPEmailID)em).UID)+" "+((data==0)?"-":"+")+"FLAGS (\\Answered)");
	}
	if (CommStatus != null) {
	    CommStatus.updateStatus("Flags set.");
	}
    }

    public Object getPart(EmailID em, PartStruct part) throws IOException, FolderException {
	Object p = null;
	// Parts are cached under the section text, such as "1.2"; the handler derives it from the
	// "BODY[1.2]" item name in the reply, although the request uses BODY.PEEK so that the \Seen
	// flag is not set.
	p = PartsCache.get(em, part.PartSpec);
	if (p == null) {
	    if (CommStatus != null) {
		CommStatus.updateStatus("Fetching message part...");
	    }
	    sendCommandAndHandle("UID FETCH "+Integer.toString(((IMAPEmailID)em).UID)+" (BODY.PEEK["+part.PartSpec+"])");
	    if (CommStatus != null) {
		CommStatus.updateStatus("Message part fetched.");
	    }
	    p = PartsCache.get(em, part.PartSpec);
	}
	// Base64 and quoted-printable content is decoded on each call, since the cache keeps the
	// encoded text; any other encoding is returned as cached.
	if (part.TransferEncoding != null) {
	    if (part.TransferEncoding.equalsIgnoreCase("base64")) {
		p = PartStruct.decodeBase64((String)p);
	    } else if (part.TransferEncoding.equalsIgnoreCase("quoted-printable")) {
		p = PartStruct.decodeQuotedPrintable((String)p);
	    }
	}
	return p;
    }

    public PartStruct getPartStruct(EmailID em) throws IOException, FolderException {
	PartStruct part;
	String inputString;
	// The handler caches the whole BODYSTRUCTURE list including its outer parentheses, so parsing
	// starts at index 0.
	if ((inputString = StructCache.get(em)) == null) {
	    if (CommStatus != null) {
		CommStatus.updateStatus("Fetching message structure...");
	    }
	    sendCommandAndHandle("UID FETCH "+Integer.toString(((IMAPEmailID)em).UID)+" (BODYSTRUCTURE)");
	    if (CommStatus != null) {
		CommStatus.updateStatus("Message structure fetched.");
	    }
	    inputString = StructCache.get(em);
	}
	part = recursiveParse(new ParsePosition(0), inputString, "");
	// A top-level multipart keeps the empty spec, so its children are "1", "2" and so on; a
	// single-part message is fetched as section "1".
	if (part.Type.equalsIgnoreCase("MULTIPART") || part.Type.equalsIgnoreCase("MESSAGE")) {
	    // leave it alone
	} else {
	    part.PartSpec = "1"; // first part for non-multipart Message
	}
	return part;
    }

    public boolean isOnline() {
	if (Server == null) {
	    return false;
	} else {
	    return true;
	}
    }

    public String getFolderName() {
	return Config.getValue("Name","UNKNOWN NAME");
    }

    public int getEmailCount() {
	return EmailIDs.size();
    }

    /**
     * Parses one body list starting at the cursor and leaves the cursor just past its closing ')'.
     * For example, ("TEXT" "PLAIN" ("CHARSET" "US-ASCII") NIL NIL "7BIT" 1152 23) gives Type TEXT,
     * SubType PLAIN, Params "CHARSET=US-ASCII;", encoding 7BIT and size 1152, and the line count
     * is skipped at the end.
     */
    PartStruct recursiveParse(ParsePosition pos, String inputString, String parentspec) {
	PartStruct part;
	String sendThis;
	StringBuffer reader = new StringBuffer();
	int i = pos.getIndex();
	while (inputString.charAt(i) == ' ') {
	    i++;
	}
	pos.setIndex(i+1); // move pointer to after the '(' at the start of a part
	part = new PartStruct();

	// In IMAP, the parts of a multipart follow one another with no space between them, so each
	// part starts with '(' at the cursor where the previous recursive call left off.
	if (inputString.charAt(i+1) == '(') { // MULTIPART message
	    part.Type = "MULTIPART"; // set Type to MULTIPART
	    part.Parts = new Vector();
	    int partcount = 1;
	    while (inputString.charAt(pos.getIndex()) == '(') { // another sub-part follows
		// Sub-part specs are numbered from 1 under the parent, giving "1" and "2" at the top level
		// and "2.1" under part "2".
		String newspec = parentspec + (parentspec.length() > 0?".":"") + Integer.toString(partcount);
		part.Parts.addElement(recursiveParse(pos, inputString, newspec));
		partcount++;
	    }
	} else { // single part
	    part.Type = readString(pos, inputString);
	    part.Parts = null; // fields like Parts are not valid/applicable
	}
	part.SubType = readString(pos, inputString);
	part.PartSpec = parentspec;
	if (!part.Type.equalsIgnoreCase("MULTIPART")) { // not multipart
	    // The parameter list is either NIL or a list one space after the subtype; adding 2 skips
	    // that space and the '('.
	    if (inputString.indexOf("NIL",pos.getIndex()+1) != pos.getIndex()+1) {
		// parameter list: stored as name=value; pairs
		pos.setIndex(pos.getIndex()+2);
		while (inputString.charAt(pos.getIndex()) != ')') {
		    reader.append(readString(pos, inputString)); // append a param's name
		    reader.append('=');
		    reader.append(readString(pos, inputString)); // append a param's value
		    reader.append(';');
		}
		part.Params = reader.toString();
		pos.setIndex(pos.getIndex()+1); // skip ')'
	    } else {
		part.Params = "";
		pos.setIndex(pos.getIndex()+4); // skip ' NIL'
	    }
	    part.BodyID = readString(pos, inputString);
	    part.BodyDescr = readString(pos, inputString);
	    part.TransferEncoding = readString(pos, inputString);
	    part.BodySize = readNumber(pos, inputString);
	}
	// The subtype must be exactly "RFC822", while the type is matched ignoring case.
	if (part.Type.equalsIgnoreCase("MESSAGE") && part.SubType.equals("RFC822")) { // an encapsulation
	    // the encapsulated message's body structure follows its envelope;
	    // its parts become the sub-parts of this MESSAGE part.
	    skipList(pos, inputString); // skip the envelope
	    // A message part at the top level has an empty spec, so "1" is used as the base for its
	    // inner parts.
	    sendThis = (parentspec.length()>0?parentspec:"1");
	    PartStruct tmppart = recursiveParse(pos, inputString, sendThis);
	    // check what is this tmppart of:
	    if (tmppart.Type.equalsIgnoreCase("MULTIPART")) {
		part.Parts = tmppart.Parts;
	    } else if (tmppart.Type.equalsIgnoreCase("MESSAGE") && tmppart.SubType.equals("RFC822")) {
		// adjust PartSpec of the inner MESSAGE
		int pp = (sendThis.length());
		// For example, with sendThis "2" the inner message's own spec "2" becomes "2.1", and its
		// child "2.1" becomes "2.1.1".
		recursiveAdjustPartSpec(pp, tmppart);
		// now set it as a subpart
		part.Parts = new Vector();
		part.Parts.addElement(tmppart);
	    } else {
		// a Single Part sub-part in MESSAGE. fix with parent part
		tmppart.PartSpec = sendThis+".1";
		part.Parts = new Vector();
		part.Parts.addElement(tmppart);
	    }
	}
	// Skips the fields that are not read, such as the line count and any extension data, up to the
	// ')' that closes this part.
	skipToEndOfList(pos, inputString);
	return part;
    }

    /**
     * Inserts ".1" after the first fromthis characters of every spec in the subtree, so every spec
     * must be at least that long.
     */
    void recursiveAdjustPartSpec(int fromthis, PartStruct what) {
	what.PartSpec = what.PartSpec.substring(0, fromthis)+".1"+what.PartSpec.substring(fromthis);
	if (what.Parts != null) {
	    for (int i = 0; i < what.Parts.size(); i++) {
		recursiveAdjustPartSpec(fromthis, (PartStruct)(what.Parts.elementAt(i)));
	    }
	}
    }

    /**
     * The info file holds the UIDVALIDITY, a count and then that many UIDs, all as big-endian
     * ints; when the file is missing, the list is empty and UIDVALIDITY is 0.
     */
    void readUIDs() throws IOException {
	EmailIDs = new Vector();
	int count;
	FileInputStream fis;
	DataInputStream dis;
	try {
	    dis = new DataInputStream(fis = new FileInputStream(IMAPInfoFile));
	} catch (FileNotFoundException e) {
	    UIValidity = 0;
	    return;
	}
	UIValidity = dis.readInt();
	count = dis.readInt();
	for (int i = 0; i < count; i++) {
	    EmailIDs.addElement(new IMAPEmailID(this, UIValidity, dis.readInt()));
	}
	fis.close();
    }

    /**
     * Writes the format that readUIDs expects; a null list is only logged, and the existing file
     * is left as it is.
     */
    void saveUIDs() throws IOException {
	// first check if null
	if (EmailIDs == null) {
	    Garrira.getActivityLog().append("EmailIDs is null !!!");
	} else {
	    FileOutputStream fos;
	    DataOutputStream dos;
	    dos = new DataOutputStream(fos = new FileOutputStream(IMAPInfoFile));
	    dos.writeInt(UIValidity);
	    dos.writeInt(EmailIDs.size());
	    for (int i = 0; i < EmailIDs.size(); i++) {
		dos.writeInt(((IMAPEmailID)EmailIDs.elementAt(i)).UID);
	    }
	    fos.close();
	}
    }

    void selectMailbox() throws IOException, FolderException {
	if (CommStatus != null) {
	    CommStatus.updateStatus("Logging in...");
	}
	// The decoded password goes to the server but not to the log, because sendCommand masks
	// everything after the user name of a LOGIN; a NO gives 1 and a BAD gives 2 as the result.
	int result = sendCommandAndHandle("LOGIN "+quote(Config.getValue("Username","anonymous"))+" "+quote(Garrira.decodePassword(Config.getValue("Password",""))));
	if (result != 0) {
	    disconnect(true);
	    throw new FolderLoginFailedException("Unable to login to IMAP Server, please check your Username and/or Password for \""+Config.getValue("Name","UNKNOWN NAME")+"\"");
	}
	if (CommStatus != null) {
	    CommStatus.updateStatus("Selecting Mailbox: \""+Config.getValue("Mailbox","INBOX")+"\"");
	}
	// While EmailIDs is null, sendCommandAndHandle does not try to fetch UIDs for the EXISTS count
	// that SELECT reports, but it still records UIDVALIDITY.
	EmailIDs = null; // freeup
	sendCommandAndHandle("SELECT "+Config.getValue("Mailbox","INBOX"));
	EmailIDs = new Vector();
	// The UIDs are read in sequence order, which keeps EmailIDs aligned with the message numbers.
	addMsgSeqNumbers("1:*"); // fill EmailIDs up with UIDs
	// clear the caches of any deleted messages
	HeadersCache.keepOnlyThese(EmailIDs);
	PartsCache.keepOnlyThese(EmailIDs);
	FlagsCache.keepOnlyThese(EmailIDs);
	StructCache.keepOnlyThese(EmailIDs);
	if (CommStatus != null) {
	    CommStatus.updateStatus("Logged in.");
	}
    }

    // an IMAP quoted string, so that spaces and quotes reach the server as they are
    static String quote(String s) {
	// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
	// again; a"b\c becomes "a\"b\\c".
	return "\""+s.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
    }

    void addMsgSeqNumbers(String seqno) throws IOException, FolderException {
	// Reads the replies itself instead of through sendCommandAndHandle, so untagged lines without
	// a UID are skipped rather than handled.
	sendCommand("FETCH "+seqno+" UID");
	String inputString;
	while (((inputString = getResponse()).charAt(0) != 't')) {
	    // "* "+num+" FETCH (UID "+num+")"; other untagged lines, such as EXISTS, carry no UID
	    int a = indexIgnoreCase(inputString, "UID ", 0);
	    if (a == -1) continue;
	    // For "* 3 FETCH (UID 1042)", a points at "UID " and the digits up to ')' give 1042; IDs
	    // are appended in the order the lines arrive.
	    EmailIDs.addElement(NewestMsg = new IMAPEmailID(this, UIValidity, Integer.parseInt(inputString.substring(a+4, inputString.indexOf(')', a+4)))));
	}
    }

    int sendCommandAndHandle(String command) throws IOException, FolderException {
	String inputString;
	int number;
	int result = 0;
	// Counts are compared against the size before this command, so that only messages reported
	// beyond it count as new.
	int prevsize = (EmailIDs != null) ? EmailIDs.size() : 0;
	int newsize = -1;
	ParsePosition pos = new ParsePosition(0);
	Vector rx = null;
	Vector ex = null;
	Vector fl = null;
	// Holding the lock keeps the request and its responses from interleaving with another thread's
	// command; the events are fired after the lock is released.
	synchronized (this) {
	    if (command != null) {
		sendCommand(command);
	    }
	    while (true) {
		pos.setIndex(0);
		inputString = getResponse();
		if (inputString.charAt(0) == '*') { // untagged response
		    pos.setIndex(2);
		    if (Character.isDigit(inputString.charAt(2))) { // numbered untagged response
			number = readNumber(pos, inputString);
			String itemname = readItemName(pos, inputString);
			if (itemname.equalsIgnoreCase("EXISTS")) {
			    // EXISTS reports the whole new message count, not an increment.
			    newsize = number; // the new count of emails
			} else if (itemname.equalsIgnoreCase("RECENT")) {
			} else if (itemname.equalsIgnoreCase("FETCH")) {
			    // read the data items of the FETCH response
			    EmailID msg = (EmailID)EmailIDs.elementAt(number-1);
			    // FETCH data items are read one by one until the ')' that closes the item list.
			    pos.setIndex(inputString.indexOf('(', pos.getIndex())+1); // progression to opening parenthesis
			    while (inputString.charAt(pos.getIndex()) != ')') {
				String nm = readItemName(pos, inputString); // read data item name
				if (nm.equalsIgnoreCase("FLAGS")) {
				    // flags
				    FlagsCache.put(msg, inputString.substring(
					inputString.indexOf('(',pos.getIndex())+1, inputString.indexOf(')',pos.getIndex())));
				    if (fl == null) fl = new Vector();
				    fl.addElement(msg);
				    skipList(pos, inputString);
				} else if (nm.equalsIgnoreCase("BODYSTRUCTURE")) {
				    // start points at the '(' after the item name, so the cached text keeps the
				    // list's parentheses, which recursiveParse expects.
				    int start = pos.getIndex()+1;
				    skipList(pos, inputString);
				    StructCache.put(msg, inputString.substring(start, pos.getIndex()));
				} else if (nm.equalsIgnoreCase("UID")) {
				    // check that the server answered for the expected message
				    int uid = readNumber(pos, inputString);
				    if (uid != ((IMAPEmailID)msg).UID) {
					Garrira.getActivityLog().append("UID does not tally !");
				    }
				} else {
				    if ((indexIgnoreCase(nm, "BODY[HEADER.FIELDS", 0)) == 0) {
					// append headers to cache
					String cached = HeadersCache.get(msg);
					String fields = readString(pos,inputString);
					// Field fetches end with a blank line; one CRLF is cut off, so appended fields
					// run on and getAllHeaders can still tell a partial entry from a full header.
					HeadersCache.put(msg, ((cached==null)?"":cached)+(fields.endsWith("\r\n\r\n")?fields.substring(0,fields.length()-2):fields));
				    } else if ((indexIgnoreCase(nm, "BODY[HEADER]", 0)) == 0) {
					HeadersCache.put(msg, readString(pos, inputString));
				    } else if ((indexIgnoreCase(nm, "BODY[",0)) == 0) {
					if (nm.indexOf(']', 0) == 5) { // raw message read
					    RawEmailMessage = readString(pos, inputString);
					} else {
					    PartsCache.put(msg.toString(), nm.substring(5, nm.indexOf(']', 0)), readString(pos, inputString));
					}
				    }
				}
			    }
			} else if (itemname.equalsIgnoreCase("EXPUNGE")) {
			    // eg: * 7 EXPUNGE
			    if (ex == null) ex = new Vector();
			    // Removing the entry shifts every later message down by one, as the server
			    // renumbers them too.
			    ex.addElement(EmailIDs.elementAt(number-1));
			    EmailIDs.removeElementAt(number-1);
			    if (newsize != -1) { // if new size manually given
				newsize--; // account for that msg that was EXPUNGEd.
			    }
			    // Keeps the sizes comparable: for example, with prevsize 10, EXPUNGE 7 makes it 9,
			    // so a later EXISTS 10 means that one new message, number 10, is fetched.
			    prevsize--; // account for that msg that was EXPUNGEd.
			}
		    } else {
			String itemname = readItemName(pos, inputString);
			if (itemname.equalsIgnoreCase("OK")) {
			    // The check at index 5 and the UIDVALIDITY value at index 18 assume the form "* OK
			    // [UIDVALIDITY n]" with single spaces, where "* OK [UIDVALIDITY " is 18 characters
			    // long.
			    if (inputString.charAt(5) == '[') { // [ included in sub-response
				String responseCode = inputString.substring(6, inputString.indexOf(' ', 6));
				if (responseCode.equalsIgnoreCase("UIDVALIDITY")) { // UIDVALIDITY sub-response
				    UIValidity = Integer.parseInt(inputString.substring(18, inputString.indexOf(']')));
				} else if (responseCode.equalsIgnoreCase("ALERT")) { // ALERT sub-response: ignored
				}
			    }
			} else if (itemname.equalsIgnoreCase("NO")) { // no
			} else if (itemname.equalsIgnoreCase("BAD")) { // invalid command syntax
			}
		    }
		    continue;
		} else if (inputString.charAt(0) == 't') { // tagged response, hence the last of a command
		    readItemName(pos, inputString); // ignore garrira's tag
		    // Any result code other than OK, NO or BAD leaves the result at 0.
		    inputString = readItemName(pos, inputString); // read result code
		    if (inputString.equalsIgnoreCase("OK")) {
			result = 0;
		    } else if (inputString.equalsIgnoreCase("NO")) {
			result = 1;
		    } else if (inputString.equalsIgnoreCase("BAD")) {
			result = 2;
		    }
		} else if (inputString.charAt(0) != '+') {
		    continue; // other lines are ignored
		}
		// a '+' continuation request also ends handling, so the caller
		// can send the literal data
		if (EmailIDs == null || newsize <= prevsize || UIValidity == 0) {
		    // no new emails
		} else {
		    // For example, prevsize 5 and EXISTS 7 send FETCH 6:7 UID, which appends two IDs; the
		    // entries from index prevsize on are then reported as new.
		    addMsgSeqNumbers(Integer.toString(prevsize+1)+":"+Integer.toString(newsize));
		    if (EmailIDs.size() > prevsize) {
			// collect the added emails for the arrive event
			if (rx == null) rx = new Vector();
			for (int i = prevsize; i < EmailIDs.size(); i++) {
			    rx.addElement(EmailIDs.elementAt(i));
			}
		    }
		}
		break;
	    }
	}
	if (ex != null) {
	    fireFolderEvent(FolderListener.DELETED, ex);
	}
	if (rx != null) {
	    fireFolderEvent(FolderListener.NEW, rx);
	}
	if (fl != null) {
	    fireFolderEvent(FolderListener.FLAGS, fl);
	}
	Filter filter;
	// Incoming-mail filtering runs only on messages newly added by this call, and only when
	// UseFilter is "true" and the named filter is found.
	if (rx != null && Config.getValue("UseFilter","false").equals("true") &&
	    (filter = FilterManager.getFilter(Config.getValue("IncomingMailFilter",""))) != null) {
	    for (int i = 0; i < rx.size(); i++) {
		filter.process((EmailID)rx.elementAt(i));
	    }
	}
	return result;
    }

    /**
     * Throws FolderOfflineException before writing anything when there is no connection; on a
     * write failure the link is dropped without LOGOUT and the exception is thrown again.
     */
    synchronized void sendCommand(String command) throws IOException, FolderException {
	if (!isOnline()) {
	    throw new FolderOfflineException("Please connect to the IMAP server to perform this operation !");
	}
	try {
	    ServerOutputStream.write('t');
	    ServerOutputStream.writeBytes(Integer.toString(++CommandCount));
	    ServerOutputStream.write(' ');
	    ServerOutputStream.writeBytes(command);
	    ServerOutputStream.writeBytes("\r\n");
	    ServerOutputStream.flush();
	} catch (IOException e) {
	    disconnect(true); // cannot logout if IOException
	    throw e;
	}
	// the password of a LOGIN command is not logged: the quoted user name ends at the first
	// quote that another one follows after a space, as quote() escapes every quote in it
	if (command.indexOf("LOGIN") == 0) {
	    // For example, LOGIN "bob" "pw" is logged as t3 LOGIN "bob" xxxx, since the +1 keeps the
	    // quote that closes the user name.
	    Garrira.getActivityLog().append("Garrira: t"+Integer.toString(CommandCount)+" "+command.substring(0,command.indexOf("\" \"")+1)+" xxxx");
	} else {
	    Garrira.getActivityLog().append("Garrira: t"+Integer.toString(CommandCount)+" "+command);
	}
    }

    /**
     * Returns one logical response: when a line ends with a {n} literal announcement, exactly n
     * bytes are read and placed directly after the '}', and then the next line is appended,
     * repeating for as many literals as the response has.
     */
    String getResponse() throws IOException {
	try {
	    String s = readLine();
	    // if the line ends with a literal announcement '{n}' then the literal
	    // and the following line are read, until a line does not end with '}'
	    if (s.charAt(s.length()-1) == '}') {
		int srcpos = 0, num = 0, len = 0;
		StringBuffer instr = new StringBuffer(s);
		while (instr.charAt(instr.length()-1) == '}') {
		    srcpos = instr.length()-2;
		    num = 0;
		    while (srcpos >= 0 && instr.charAt(srcpos) >= '0' && instr.charAt(srcpos) <= '9') {
			srcpos--;
		    }
		    // A '}' without a '{' and digits before it cannot be parsed, so the response is
		    // rejected; "{}" with no digits gives a literal of length 0.
		    if (srcpos < 0 || instr.charAt(srcpos) != '{') {
			throw new IOException("Invalid literal in server response");
		    }
		    if (srcpos < instr.length()-2) {
			try {
			    num = Integer.parseInt(instr.substring(srcpos+1, instr.length()-1));
			} catch (NumberFormatException e) {
			    throw new IOException("Invalid literal size in server response");
			}
		    }
		    MonitoredInput.resetCounter();
		    if (CommStatus != null && num > ShowStatusThreshold) { // only show progress for large reads
			CommStatus.beginIO(MonitoredInput, num, "Downloading: ");
		    }
		    // the literal is read in chunks, so memory is only taken up
		    // by data that has actually arrived
		    ByteArrayOutputStream literal = new ByteArrayOutputStream(Math.min(num, ShowStatusThreshold));
		    byte chunk[] = new byte[ShowStatusThreshold];
		    try {
			for (int left = num; left > 0; left -= len) {
			    len = Math.min(left, chunk.length);
			    ServerInputStream.readFully(chunk, 0, len);
			    literal.write(chunk, 0, len);
			}
		    } finally {
			if (CommStatus != null && num > ShowStatusThreshold) {
			    CommStatus.done("Download Complete");
			}
		    }
		    // ISO-8859-1 maps each byte to exactly one char, so the literal keeps its length of n,
		    // which readString relies on when it cuts n characters after the '}'.
		    instr.append(new String(literal.toByteArray(), "ISO-8859-1"));
		    instr.append(readLine());
		}
		s = instr.toString();
	    }
	    // Responses longer than 1024 characters are logged as their size only.
	    Garrira.getActivityLog().append("IMAP Server: "+((s.length()>1024)?("["+s.length()+" BYTES RESPONSE]"):s));
	    return s;
	} catch (IOException e) {
	    disconnect(true);
	    throw e;
	}
    }

    /**
     * Reads bytes until CR LF and returns the line without them; a CR that is not followed by LF
     * is kept, because it is only appended once the next byte shows that it does not end the line.
     * End of stream gives EOFException from readByte.
     */
    String readLine() throws IOException {
	StringBuffer inputString = new StringBuffer(64);
	byte has,had = 0;
	while (true) { // loop through the line
	    has = had;
	    had = ServerInputStream.readByte(); // read a character
	    if (((char)had == '\n') && ((char)has == '\r')) {
		break;
	    } else if (((char)has) == '\r') {
		inputString.append('\r');
	    }
	    if ((char)had != '\r') {
		inputString.append((char)had);
	    }
	}
	return inputString.toString();
    }

    // skips a parenthesized constituent (eg: a list)
    void skipList(ParsePosition pos, String inputString) {
	int i = pos.getIndex(); // get start position
	int depth = 0; // nesting depth
	boolean inQuote = false;
	while (inputString.charAt(i) != '(') {
	    // bring upto start of list
	    i++;
	}
	depth = 0;
	// stops after the ')' that matches the opening '('
	for (i++;depth != -1;i++) {
	    if (inputString.charAt(i) == '"') {
		inQuote = !inQuote;
	    }
	    if (!inQuote) {
		if (inputString.charAt(i) == '(') {
		    depth++;
		} else if (inputString.charAt(i) == ')') {
		    depth--;
		}
	    }
	}
	pos.setIndex(i);
    }

    // like skipList, but starts inside the list and moves to right after
    // the ')' that closes it
    void skipToEndOfList(ParsePosition pos, String inputString) {
	int i = pos.getIndex(); // get start position
	int depth = 0; // the number of nested lists ahead
	boolean inQuote = false;
	for (;depth != -1;i++) {
	    if (inputString.charAt(i) == '"') {
		inQuote = !inQuote;
	    }
	    if (!inQuote) {
		if (inputString.charAt(i) == '(') {
		    depth++;
		} else if (inputString.charAt(i) == ')') {
		    depth--;
		}
	    }
	}
	pos.setIndex(i);
    }

    // returns a null if the "string" is not a valid string (incl. if 'NIL' is read)
    // reads both literals and quoted strings
    String readString(ParsePosition pos, String inputString) {
	int i = pos.getIndex(), n;
	String ret = null;
	while (inputString.charAt(i) == ' ') i++;
	if (inputString.charAt(i) == '{') {
	    // literal string
	    int end;
	    n = Integer.parseInt(inputString.substring(i+1, (end=inputString.indexOf('}', i))));
	    ret = inputString.substring(end+1, end+1+n);
	    pos.setIndex(end+1+n);
	} else if (inputString.charAt(i) == '"') {
	    // quoted-string string
	    StringBuffer b = new StringBuffer(32);
	    n = i + 1;
	    while (inputString.charAt(n) != '"') {
		if (inputString.charAt(n) == '\\') {
		    ret = b.append(inputString.charAt(++n)).toString();
		} else {
		    ret = b.append(inputString.charAt(n)).toString();
		}
		n++;
	    }
	    ret = b.toString();
	    pos.setIndex(n+1);
	} else if (inputString.indexOf("NIL",i) == i) {
	    ret = null;
	    pos.setIndex(i+3);
	}
	return ret;
    }

    /**
     * Skips spaces and parses the run of digits at the cursor; with no digit there, parseInt("")
     * throws NumberFormatException.
     */
    int readNumber(ParsePosition pos, String inputString) {
	int i = pos.getIndex();
	String nums = "0123456789"; // facilitate the parsing :P
	while (inputString.charAt(i) == ' ') i++;
	int start, ret = 0;
	start = i;
	while (nums.indexOf(inputString.charAt(i)) != -1) {
	    i++;
	}
	ret = Integer.parseInt(inputString.substring(start,i));
	pos.setIndex(i);
	return ret;
    }

    /**
     * A token runs to the next space, except that a BODY[ item runs to its ']', so
     * "BODY[HEADER.FIELDS (SUBJECT FROM)]" is read as one name; the cursor is left on the
     * character after it.
     */
    String readItemName(ParsePosition pos, String inputString) {
	int i = pos.getIndex();
	while (inputString.charAt(i) == ' ') i++;
	int end;
	String ret;
	if (indexIgnoreCase(inputString, "BODY[", i) == i) {
	    ret = inputString.substring(i,end=inputString.indexOf(']',i)+1);
	} else {
	    ret = inputString.substring(i,((end=inputString.indexOf(' ',i)) == -1)?inputString.length():end);
	}
	pos.setIndex(end);
	return ret;
    }

    /**
     * Returns the first index at or after st where fnd matches ignoring case, or -1; rin is one
     * past the last start where fnd still fits. For example, "UID " in "* 1 fetch (uid 5)" is
     * found at 11.
     */
    static int indexIgnoreCase(String str, String fnd, int st) {
	int rin = str.length()-fnd.length()+1;
	int nfd = fnd.length();
	int lpos = st, tpos;
	while (lpos < rin) {
	    // do a for 0 to nfd
	    for (tpos = 0; tpos < nfd &&
		    Character.toUpperCase(fnd.charAt(tpos))==Character.toUpperCase(str.charAt(lpos+tpos)); tpos++);
	    if (tpos == nfd) { // all characters matched
		return lpos;
	    }
	    lpos++;
	}
	return -1;
    }

    public InterfaceJPanel getInterface() {
	// A new panel is built on every call.
	return new IMAPFolderPanel(this, Config);
    }

    /**
     * Carries one event to the event dispatch thread; the constructor with only a type marks it as
     * an IMAP status event, whose Target stays null.
     */
    class FireEventThread implements Runnable {
	boolean IsIMAPEvent = false;
	int Type;
	Vector Target;

	public FireEventThread(int type, Vector target) {
	    Type = type;
	    Target = target;
	}

	public FireEventThread(int type) {
	    IsIMAPEvent = true;
	    Type = type;
	}

	public void run() {
	    // Walks the listener pairs from the end, as the direct calls in fireFolderEvent and
	    // fireIMAPEvent do, so both paths notify listeners in the same order.
	    Object lstnr[] = ListenerList.getListenerList();
	    if (IsIMAPEvent) {
		for (int i = lstnr.length-2; i >= 0; i-=2) {
		    if (lstnr[i] == IMAPListener.class) {
			((IMAPListener)lstnr[i+1]).status(Type);
		    }
		}
	    } else {
		for (int i = lstnr.length-2; i >= 0; i-=2) {
		    if (lstnr[i] == FolderListener.class) {
			((FolderListener)lstnr[i+1]).update(Type, Target);
		    }
		}
	    }
	}
    }
}
