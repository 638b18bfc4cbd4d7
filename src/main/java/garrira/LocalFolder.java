package garrira;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class LocalFolder implements Folder {
  static String Description = "This type of Folder is simply used to store messages on local storage.";
  static Icon FolderIcon = Garrira.getResourceImageIcon("LocalFolder.gif");
  static String TypeName = "Local";
  EventListenerList ListenerList = new EventListenerList();

  Cache HeaderCache, MessageCache, StatusCache;
  Vector EmailIDs;
  // The time suffix of the last ID made
  long LastTime;
  protected Preferences Config;

  public LocalFolder() {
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

  public boolean moveToTrash() {
    return true;
  }

  public void setCommStatusListener(CommStatusListener l) {
  }

  public void init(Preferences prefs) {
    Config = prefs;
    if (prefs.getValue("CachePrefix", null) == null) {
      // The prefix is generated only when none is stored, so later sessions reopen the same cache
      // files. Each folder with its own Preferences gets its own prefix and so its own files.
      prefs.setValue("CachePrefix", Integer.toHexString(new Random().nextInt()));
    }
  }

  public void addFolderListener(FolderListener l) {
    ListenerList.add(FolderListener.class, l);
  }

  public void removeFolderListener(FolderListener l) {
    ListenerList.remove(FolderListener.class, l);
  }

  void fireFolderEvent(int type, Vector target) {
    if (SwingUtilities.isEventDispatchThread()) {
      Object[] listeners = ListenerList.getListenerList();

      // EventListenerList stores class/listener pairs, so the loop steps by two from the end and
      // notifies the most recently added listener first.
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == FolderListener.class) {
          ((FolderListener)listeners[i+1]).update(type, target);
        }
      }
    } else {
      try {
        // Listeners always run on the event dispatch thread. If handing the event over fails, a
        // dialog is shown and no listener is called.
        Garrira.runInAWTThread(new FireEventThread(type, target), true);
      } catch (Exception e) {
        new MessageDialog("Critical Error", "Error occured while firing event!", Garrira.getResourceImageIcon("Exclaim.gif"), e);
        return;
      }
    }
  }

  public void open() throws IOException, FolderException {
    // Each cache uses an index file and a data file named by the prefix. With prefix "1a2b" the
    // names are "1a2bData.index" and "1a2bData.data".
    MessageCache = new Cache(Garrira.pathToUserData(Config.getValue("CachePrefix", "")+"Data.index"), Garrira.pathToUserData(Config.getValue("CachePrefix", "")+"Data.data"));
    HeaderCache = new Cache(Garrira.pathToUserData(Config.getValue("CachePrefix", "")+"Headers.index"), Garrira.pathToUserData(Config.getValue("CachePrefix", "")+"Headers.data"));
    StatusCache = new Cache(Garrira.pathToUserData(Config.getValue("CachePrefix", "")+"Status.index"), Garrira.pathToUserData(Config.getValue("CachePrefix", "")+"Status.data"));

    // fill Vector with Email IDs
    EmailIDs = new Vector();
    // EmailIDs is rebuilt from MessageCache keys alone. A message counts as present only if its
    // data entry exists.
    Enumeration list = MessageCache.getKeys();
    while (list.hasMoreElements()) {
      EmailIDs.addElement(new LocalEmailID(this, (String)list.nextElement()));
    }
  }

  public void close() throws IOException, FolderException {
    // deleteEmail only removes the ID from EmailIDs. Cache entries for deleted mail remain until
    // close keeps only the surviving IDs, and they are dropped here.
    MessageCache.keepOnlyThese(EmailIDs);
    MessageCache.compact();
    MessageCache.close();

    HeaderCache.keepOnlyThese(EmailIDs);
    HeaderCache.compact();
    HeaderCache.close();

    StatusCache.keepOnlyThese(EmailIDs);
    StatusCache.compact();
    StatusCache.close();
  }

  public void deleteEmail(EmailID id) throws IOException, FolderException {
    // delete Email here
    EmailIDs.removeElement(id);

    Vector whatChanged = new Vector();
    whatChanged.addElement(id);
    fireFolderEvent(FolderListener.DELETED, whatChanged);
  }

  public EmailID insertEmail(EmailID email) throws IOException, FolderException {
    String raw = email.getRawMessage();

    // find end of Headers
    int endOfHeaders = 0;
    if ((endOfHeaders = Garrira.search(0, raw.length(), raw, "\r\n\r\n")) == -1) {
      throw new MessageParseException("Cannot find Header body during Message parsing !");
    }
    // The header slice stored below ends just after the blank line, so it keeps the trailing
    // CRLFCRLF.
    int contentOffset = endOfHeaders + 4;

    // parse the headers to retrieve the Message-id

    String messageId = parseHeader(0, contentOffset, raw, "Message-id");

    // assemble Email ID string from parsed values
    // a time value is kept in case we're allowing duplicate emails
    String s = (null == messageId) ? "" : messageId;
    // The hex time suffix keeps IDs distinct when duplicates are allowed or no Message-id exists;
    // within one millisecond it counts on from the last one. At 255 ms the suffix is "ff".
    // Without the suffix, a repeated Message-id gives an equal ID, so nothing is stored and the
    // existing ID is returned.
    s += (null == messageId || Config.getValue("AllowDuplicate", "true").equals("true")) ? Long.toString(LastTime = Math.max(System.currentTimeMillis(), LastTime + 1), 16) : "";

    LocalEmailID id = new LocalEmailID(this, s);

    // if we're not allowed duplicates, check for duplicates here!
    if (!EmailIDs.contains(id)) {
      // store the email data
      MessageCache.put(id, raw);

      // store the headers
      HeaderCache.put(id, raw.substring(0, contentOffset));

      // store the status
      StatusCache.put(id, ((email.getStatus("Read") != 0) ? "R" : " ") + ((email.getStatus("Marked") != 0) ? "M" : " ") + ((email.getStatus("Replied") != 0) ? "A" : " "));

      // insert into vector of IDs so we can found it in the future
      EmailIDs.addElement(id);

      // report the change in status to the interface
      Vector whatChanged = new Vector();
      whatChanged.addElement(id);
      fireFolderEvent(FolderListener.NEW, whatChanged);
    }
    return id;
  }

  public String getRawMessage(EmailID id) throws IOException, FolderException {
    String data = MessageCache.get(id);

    if (data == null) {
      throw new InvalidMessageException("EmailID points to non-exisitent Message; cannot retrieve Raw Message !");
    }

    return data;
  }

  public String getHeader(EmailID id, String type) throws IOException, FolderException {
    String data = HeaderCache.get(id);

    if (data == null) {
      throw new InvalidMessageException("EmailID points to non-existent Message; cannot retrieve Header !");
    }

    return parseHeader(0, data.length(), data, type);
  }

  public String getAllHeaders(EmailID id) throws IOException, FolderException {
    String data = HeaderCache.get(id);

    if (data == null) {
      throw new InvalidMessageException("EmailID points to non-existent Message; cannot retrieve Header !");
    }

    return data;
  }

  public int getStatus(EmailID id, String type) throws IOException, FolderException {
    String data = StatusCache.get(id);

    if (data == null) {
      throw new InvalidMessageException("EmailID points to non-existent Message; cannot retrieve Status !");
    }

    // The status string holds three positions: 0 is Read ('R'), 1 is Marked ('M') and 2 is Replied
    // ('A'). A blank means the flag is not set. Unknown types report 0.
    if (type.equals("Read")) {
      return ((data.charAt(0) == 'R') ? 1 : 0);
    } else if (type.equals("Marked")) {
      return ((data.charAt(1) == 'M') ? 1 : 0);
    } else if (type.equals("Replied")) {
      return ((data.charAt(2) == 'A') ? 1 : 0);
    }

    return 0;
  }

  public void setStatus(EmailID id, String type, int mode) throws IOException, FolderException {
    String newStatus, data = StatusCache.get(id);

    newStatus = data;

    if (type.equals("Read")) {
      // Only the requested position is rebuilt and the other two flags are kept. An unknown type
      // leaves the string unchanged, so no event fires.
      newStatus = ((mode == 0) ? " " : "R") + newStatus.substring(1);
    } else if (type.equals("Marked")) {
      newStatus = newStatus.substring(0, 1) + ((mode == 0) ? " " : "M") + newStatus.substring(2);
    } else if (type.equals("Replied")) {
      newStatus = newStatus.substring(0, 2) + ((mode == 0) ? " " : "A");
    }

    if (!(newStatus.equals(data))) {
      StatusCache.put(id, newStatus);
      Vector whatChanged = new Vector();
      whatChanged.addElement(id);
      fireFolderEvent(FolderListener.FLAGS, whatChanged);
    }
  }

  public Object getPart(EmailID id, PartStruct what) throws IOException, FolderException {
    String parent = MessageCache.get(id);

    if (parent == null) {
      throw new InvalidMessageException("EmailID points to non-exisitent Message; cannot retrieve Part !");
    }

    return getPartData(parent, what);
  }

  public PartStruct getPartStruct(EmailID id) throws IOException, FolderException {
    String data = MessageCache.get(id);

    return buildPartStruct(data, 0, data.length());
  }

  public String getFolderName() {
    return Config.getValue("Name", "UNKNOWN NAME");
  }

  public int getEmailCount() {
    return EmailIDs.size();
  }

  public Enumeration getAllEmails() {
    return EmailIDs.elements();
  }

  // static methods used by this class

  static public Object getPartData(String data, PartStruct what) {
    // PartSpec is "start_end" offsets into the raw message, as built by buildPartStruct. For
    // example, "104_500" cuts data.substring(104, 500) before decoding. Any other transfer
    // encoding is returned as is.
    Object retval;

     // cut up the part data
    retval = data.substring(Integer.parseInt(what.PartSpec.substring(0, what.PartSpec.indexOf("_"))),
              Integer.parseInt(what.PartSpec.substring(what.PartSpec.indexOf("_") + 1)));

    // decode if necessary
    if (what.TransferEncoding != null) {
      if (what.TransferEncoding.equalsIgnoreCase("base64")) {
        retval = PartStruct.decodeBase64((String)retval);
      } else if (what.TransferEncoding.equalsIgnoreCase("quoted-printable")) {
        retval = PartStruct.decodeQuotedPrintable((String)retval);
      }
    }
    return retval;
  }

  static public String parseHeader(int offset, int max, String headers, String type) {

    int i, ptr;

    // Prefixing CRLF makes the name match only at the start of a line. The first header has no
    // preceding CRLF, so it matches only if it begins exactly at offset.
    if ((ptr = Garrira.searchIgnoreCase(offset, max, headers, "\r\n" + type)) == -1) {
      if (Garrira.searchIgnoreCase(offset, max, headers, type) == offset) {
        ptr = offset;
      }
    } else {
      ptr += 2;
    }

    // The name is skipped by its length plus one, which assumes the colon directly follows the
    // name.
    if (ptr != -1) {
      StringBuffer buf = new StringBuffer(64);

      // we want everything between here (point past type) and to Headers

      // all we need to do is skip past the header name
      ptr += 1 + type.length();

      // skip past any spaces after header name and colon
      while (headers.charAt(ptr) == ' ') ++ptr;

      // we're now at the first character that is not a space
      // all we need to do is skip past multilines now

      while (true) {
        // skip until we hit next header (which would be after a multiline)
        i = Garrira.search(ptr, max, headers, "\r\n");

        // perform the cut
        buf.append(headers.substring(ptr, i));


        // there is a multiline if next header is indented
        // otherwise we're at the end of the headers
        ptr = i + 3;
        // A following line that starts with a tab or space continues the value. ptr = i + 3 skips
        // the CRLF and one indent character, and the pieces are joined with no line break.
        if (!(headers.length() > (i + 2) && ((headers.charAt(i+2) == '\t') || (headers.charAt(i+2) == ' ')))) {
          break;
        }
      }

      return buf.toString();

    } else {
      return null;
    }
  }

  static public PartStruct buildPartStruct(String data, int offset, int end) throws MessageParseException {
    PartStruct ps = new PartStruct();
    int headerDelim;

    if ((headerDelim = Garrira.search(offset, end, data, "\r\n\r\n")) == -1) {
      throw new MessageParseException("Cannot find Header body during Message parsing !");
    }

    // The limit headerDelim + 2 keeps the last header's CRLF in range, so its value can be cut.
    String s = parseHeader(offset, headerDelim + 2, data, "Content-Type");
    // if no Content-Type Header, assume regular text with only US-ASCII
    if (s == null) {
      s = "text/plain; charset=us-ascii";
    }

    int semicolon = s.indexOf(';');

    ps.Type = s.substring(0, s.indexOf('/'));
    ps.SubType = s.substring(s.indexOf('/') + 1, (semicolon == -1) ? s.length() : semicolon).trim();
    // A ';' is appended, so every parameter, including the last, ends with one.
    ps.Params = (semicolon == -1) ? null : s.substring(semicolon + 1).trim() + ";";

    ps.TransferEncoding = parseHeader(offset, headerDelim + 2, data, "Content-Transfer-Encoding");
    ps.BodyID = parseHeader(offset, headerDelim + 2, data, "Content-ID");
    ps.BodyDescr = parseHeader(offset, headerDelim + 2, data, "Content-Description");

    // With headerDelim 100 and end 500, BodySize is 400 and PartSpec is "104_500".
    ps.BodySize = end - (headerDelim + 2) + 2;
    ps.PartSpec = Integer.toString((headerDelim + 4)) + "_" + Integer.toString(end);

    offset = headerDelim + 4;

    if (ps.Type.equalsIgnoreCase("multipart")) {

      // skip an offset of 2 to ignore the preceding 2 CR LFs and flood the whole thing into preamble
      String boundary = "--" + ps.getParam("boundary");
      int newEnd, boundaryLength = boundary.length();

      ps.PartSpec = null;
      ps.Parts = new Vector();

      newEnd = Garrira.search(offset, end, data, boundary);
      // The boundary must end before end, so reading the character after it stays in range.
      if (newEnd == -1 || newEnd + boundaryLength >= end) {
        throw new MessageParseException("Cannot find multipart boundary during Message parsing !");
      }
      // a boundary followed by '-' is the closing boundary
      while (data.charAt(newEnd + boundaryLength) != '-') {
        // The part starts after the boundary and its CRLF. The part's end, nextBoundary - 2, drops
        // the CRLF that precedes the next boundary.
        int partStart = newEnd + boundaryLength + 2;
        int nextBoundary = Garrira.search(partStart + 1, end, data, boundary);
        if (nextBoundary == -1 || nextBoundary - 2 <= partStart || nextBoundary + boundaryLength >= end) {
          throw new MessageParseException("Cannot find multipart boundary during Message parsing !");
        }

        ps.Parts.addElement(buildPartStruct(data, partStart, nextBoundary - 2));
        newEnd = nextBoundary;
      }
    } else if (ps.Type.equalsIgnoreCase("message") && ps.SubType.equalsIgnoreCase("rfc822")) {
      ps.Parts = new Vector();
      // A message/rfc822 body is parsed as a full nested message starting at the body offset.
      ps.Parts.addElement(buildPartStruct(data, offset, end));
    } else {
      ps.Parts = null;
    }

    return ps;
  }

  public InterfaceJPanel getInterface() {
    return new EmptyFolderInterface(this);
  }

  static class EmptyFolderInterface extends InterfaceJPanel {
    private LocalFolder Parent;

    public void flush() {
    }

    EmptyFolderInterface(LocalFolder s) {
      super();
      Parent = s;
    }
  }

  class FireEventThread implements Runnable {
    int Type;
    Vector Target;

    public FireEventThread(int type, Vector target) {
      Type = type;
      Target = target;
    }

    public void run() {
      Object[] listeners = ListenerList.getListenerList();

      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == FolderListener.class) {
          ((FolderListener)listeners[i+1]).update(Type, Target);
        }
      }
    }
  }

}
