/*
 * Holds an outgoing message being composed (subject, body, To/Cc/Bcc address lists and
 * attachments) and turns it into raw MIME text. getRawMessage builds the headers from user
 * preferences, walks nested address lists through expandAddressList and printRecipient, and adds
 * an optional signature file and optional line wrapping to the body. The Count field is state
 * shared by those two helpers and is reset before each header. saveToStream and loadFromStream
 * write and read the same fields in the same fixed order.
 */
package garrira;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class RegularOutgoingEmail implements OutgoingEmail {
    /**
     * Number of addresses written per header line before the list continues on a new, tab-indented
     * line.
     */
    final static int AddressesPerLine = 3;
    final static SimpleDateFormat DateHeaderFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
									  new DateFormatSymbols(Locale.US)),
	    MsgIDDateFormat = new SimpleDateFormat("SSSssmmHHyyyy",
						   new DateFormatSymbols(Locale.US));


    String Subject, Body;
    /**
     * Three lists, indexed by the RECIPIENT_ constants, each created empty in the constructor.
     */
    AddressList[] Recipients;
    Vector Attachments;
    RegularEmailComposer Parent;
    /**
     * Running count of the addresses already printed in the current To or Cc header.
     */
    int Count;

    public RegularOutgoingEmail(RegularEmailComposer inparent) {
	Parent = inparent;
	Subject = "";
	Body = "";
	Attachments = new Vector();
	Recipients = new AddressList[3];
	for (int i = 0; i < Recipients.length; i++)
	    Recipients[i] = new AddressList();
    }

    public EmailComposer getEmailComposer() {
	return(Parent);
    }
	
    public void setSubject(String newval) {
	Subject = newval;
    }

    public String getSubject() {
	return(Subject);
    }
	
    public void setBody(String newval) {
	Body = newval;
    }

    public String getBody() {
	return(Body);
    }

    /**
     * Only Reply-To and Subject are answered here; every other name gives null.
     */
    public String getHeader(String name) {
	if (name.equalsIgnoreCase("Reply-To")) return(getReplyTo());
	if (name.equalsIgnoreCase("Subject")) return(Subject);
	return(null);
    }

    public AddressList getRecipients(int arraynum) {
	return(Recipients[arraynum]);
    }

    public void setRecipients(int arraynum, AddressList newlist) {
	Recipients[arraynum] = newlist;
    }

    public void addRecipient(int arraynum, Address newguy) {
	Recipients[arraynum].addMember(newguy);
    }

    public void addRecipient(int arraynum, AddressList newguy) {
	Recipients[arraynum].addMember(newguy);
    }

    public void addAttachment(AttachmentItem newattach) {
	Attachments.addElement(newattach);
    }
	
    public void removeAttachment(AttachmentItem oldattach) {
	Attachments.removeElement(oldattach);
    }

    public Vector getAttachments() {
	return(Attachments);
    }

    public String getRawMessage() {
	StringBuffer returnbuf = new StringBuffer();
	Date currentdate = new Date();
	String sigstring = null;

	returnbuf.append("From: \"" + Garrira.getUserPrefs().getValue("Name", "Garrira User") + "\" <" + Garrira.getUserPrefs().getValue("EmailAddress", "anonymous@somewhere.example") + ">\r\n");

	returnbuf.append("Reply-To: " + getReplyTo() + "\r\n");

	returnbuf.append("X-Mailer: Garrira\r\n");
	returnbuf.append("MIME-Version: 1.0\r\n");

	// A header is written only when its list is not empty, and Count goes back to 0 so the commas
	// and line breaks restart for each header.
	if (Recipients[RECIPIENT_TO].getMembers().size() > 0) {
	    returnbuf.append("To: ");
	    Count = 0;
	    expandAddressList(returnbuf, Recipients[RECIPIENT_TO]);
	    returnbuf.append("\r\n");
	}

	if (Recipients[RECIPIENT_CC].getMembers().size() > 0) {
	    returnbuf.append("Cc: ");
	    Count = 0;
	    expandAddressList(returnbuf, Recipients[RECIPIENT_CC]);
	    returnbuf.append("\r\n");
	}

	//BCC is not included in headers.

	returnbuf.append("Date: " + DateHeaderFormat.format(currentdate) + "\r\n");

	returnbuf.append("Subject: " + Subject + "\r\n");

	//Message ID uses Date, Milliseconds since epoch, part of local hashcode, reply address, and a fixed suffix.
	returnbuf.append("Message-Id: <" + MsgIDDateFormat.format(currentdate) + "." + System.currentTimeMillis() + "." + Math.abs(hashCode()) + "." + getReplyTo() + ".GarriraAlexDoe>\r\n");

	// The signature is read whole into a buffer the size of the file; any read error leaves
	// sigstring null, and the message goes out without it.
	if (Parent.getConfig().getValue("UseSigFile", "false").equals("true")) {
	    File sigfile = Garrira.pathToUserData(Parent.getConfig().getValue("SigFilename", "signature"));
	    DataInputStream sigstream = null;
	    try {
		sigstream = new DataInputStream(new FileInputStream(sigfile));
		byte[] sigbuf = new byte[(int) sigfile.length()];
		sigstream.readFully(sigbuf);
		sigstring = new String(sigbuf);
	    } catch (Exception e) {
	    } //ignore errors
	    finally {
		try {
		    if (sigstream != null) sigstream.close();
		} catch (Exception e) {
		}
	    }
	}

	// With attachments the body and signature form the first text part, each attachment adds its
	// own part after a boundary line, and the closing boundary ends in "--".
	if (Attachments.size() != 0) {
	    String boundary = generateBoundary();
	    returnbuf.append("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary + "\"\r\n\r\n");

	    returnbuf.append("This is a multi-part message in MIME format.\r\n");
	    returnbuf.append("\r\n--" + boundary + "\r\n");
	    returnbuf.append("Content-Type: text/plain; charset=us-ascii\r\n\r\n");
	    appendBodyWithWrap(returnbuf);
	    if (sigstring != null) returnbuf.append(sigstring);
	
	    for (int i = 0; i < Attachments.size(); i++) {
		returnbuf.append("\r\n--" + boundary + "\r\n");
		((AttachmentItem) Attachments.elementAt(i)).generateRawBodyPart(returnbuf);
	    }
	    returnbuf.append("\r\n--" + boundary + "--\r\n");
	} else {
	    returnbuf.append("Content-Type: text/plain; charset=us-ascii\r\n\r\n");
	    appendBodyWithWrap(returnbuf);
	    if (sigstring != null) returnbuf.append(sigstring);
	}

	return(returnbuf.toString());
    }

    /**
     * The own-address default also applies when no ReplyTo setting exists at all.
     */
    String getReplyTo() {
	// An empty ReplyTo, as the preferences window stores it, means the own address too
	String replyto = Garrira.getUserPrefs().getValue("ReplyTo", "");
	return((replyto.length() > 0) ? replyto : Garrira.getUserPrefs().getValue("EmailAddress", "me@mail.example"));
    }

    /**
     * When wrapping is on, the body is cut at each newline and every line is appended with "\n".
     * Empty lines and lines starting with '>' are copied unwrapped; longer lines break at the last
     * space or tab within WrapColumn characters.
     */
    void appendBodyWithWrap(StringBuffer body) {
	if (Parent.getConfig().getValue("EnableWrap", "false").equals("true")) {
	    Vector linebreaks = new Vector();
	    int col, col2, breakcol, currline = 0, wrapcol;

	    wrapcol = Integer.parseInt(Parent.getConfig().getValue("WrapColumn", "72"));

	    // Records the index of every '\n'; after each find, col++ starts the next search just past
	    // it.
	    for (col = 0; col < Body.length(); col++) {
		col = Body.indexOf('\n', col);
		if (col != -1)
		    linebreaks.addElement(new Integer(col));
		else
		    break;
	    }

	    //Fake newline at end of text
	    linebreaks.addElement(new Integer(Body.length()));

	    // currline marks the start of the current line in Body and col2 the newline that ends it.
	    for (col = 0; col < linebreaks.size(); col++) {
		col2 = ((Integer) linebreaks.elementAt(col)).intValue();
		if (currline == col2) { //No text before newline.
		    body.append("\n");
		    currline++;
		} else if (Body.charAt(currline) == '>') {
		    //Quoted text, newlines are hard breaks
		    body.append(Body.substring(currline, col2));
		    currline = col2 + 1; //Move past newline
		    body.append("\n"); //Insert hard break
		} else {
		    while (currline < col2) {
			// With wrapcol 10 and "hello wonderful world", the scan back from index 10 finds the
			// space at 5 and appends "hello". From 16 it finds the space at 15 and appends
			// "wonderful", and the last 5 characters then fit as they are.
			if (col2 - currline > wrapcol) { //Overflow
			    //Find space to break at.
			    for (breakcol = currline + wrapcol;
				    breakcol > currline && Body.charAt(breakcol) != ' ' &&
				    Body.charAt(breakcol) != '\t';
				    breakcol--);
			    // breakcol reaching currline means the first wrapcol+1 characters hold no space or
			    // tab, so the line is cut at exactly wrapcol characters.
			    if (breakcol > currline) {
				//Space Found, break there
				body.append(Body.substring(currline, breakcol));
				currline = breakcol+1; //Move past space
			    } else {
				//No space, make hard break
				body.append(Body.substring(currline,
							   currline + wrapcol));
				currline += wrapcol;
			    }
			} else { //No overflow
			    body.append(Body.substring(currline, col2));
			    currline = col2 + 1; //Move past newline
			}
			body.append("\n"); //Insert hard break
		    }
		}
	    }
	} else {
	    //No wrapping, append body as is
	    body.append(Body);
	}
    }

    /**
     * Adding 128 maps each signed byte from -128..127 onto 0..255 before the modulo picks a
     * character, so no index is negative.
     */
    String generateBoundary() {
	final String boundarychars =
	    "ABCDEFGHIJK/()+_ ,-.:=?LM/()+_   ,-.:=?NOPQRSTUVWXYZabc/()+_ ,-.:=?defghijklmnopqrstuvwxyz0123456789/()+_ ,-.:=?";
	StringBuffer retval = new StringBuffer("--=_");

	byte[] randbytes = new byte[55];
	// The seed mixes the clock with this object's hash code.
	new Random(System.currentTimeMillis() ^ hashCode()).nextBytes(randbytes);
	for (int i = 0; i < randbytes.length; i++)
	    retval.append(boundarychars.charAt((128 + randbytes[i]) %
			  boundarychars.length()));
	retval.append("_");
	return(retval.toString());
    }

    /**
     * Nested lists are flattened depth first, so every address in the tree shares one Count
     * sequence.
     */
    void expandAddressList(StringBuffer strbuf, AddressList addrlist) {
	Enumeration toiter = addrlist.getMembers().elements();
	Object element;

	while (toiter.hasMoreElements()) {
	    if ((element = toiter.nextElement()) instanceof AddressList) {
		//Nested AddressList
		expandAddressList(strbuf, (AddressList) element);
	    } else {
		//Basic Address
		printRecipient(strbuf, element.toString());
	    }
	}
    }

    /**
     * The first address has no comma. Later ones get ", ", and with 3 per line, addresses 4, 7, 10
     * and so on also start a new tab-indented line.
     */
    void printRecipient(StringBuffer strbuf, String recip) {
	Count++;
	if (Count > 1)
	    strbuf.append(", ");
	if (Count != 1 && Count % AddressesPerLine == 1)
	    strbuf.append("\r\n\t");
	strbuf.append(recip);
    }

    /**
     * Reads in exactly the order saveToStream writes. Subject and body are replaced, but
     * attachments are added to any already held.
     */
    public void loadFromStream(InputStream mystream) throws IOException {
	DataInputStream datastream = new DataInputStream(mystream);
	int numofatch;

	Recipients[RECIPIENT_TO].load(mystream);
	Recipients[RECIPIENT_CC].load(mystream);
	Recipients[RECIPIENT_BCC].load(mystream);
	setSubject(readString(datastream));
	setBody(readString(datastream));
	numofatch = datastream.readInt();
	for (int i = 0; i < numofatch; i++)
	    addAttachment(AttachmentItem.loadAttachment(datastream));
    }

    /**
     * Address lists write straight to the underlying stream while strings and counts go through
     * the DataOutputStream; the final flush pushes out what that wrapper wrote.
     */
    public void saveToStream(OutputStream mystream) throws IOException {
	int i;
	DataOutputStream datastream = new DataOutputStream(mystream);

	Recipients[RECIPIENT_TO].save(mystream);
	Recipients[RECIPIENT_CC].save(mystream);
	Recipients[RECIPIENT_BCC].save(mystream);
	writeString(datastream, Subject);
	writeString(datastream, Body);
	datastream.writeInt(Attachments.size());
	for (i = 0; i < Attachments.size(); i++) {
	    AttachmentItem.saveAttachment(datastream,
					  (AttachmentItem) Attachments.elementAt(i));
	}
	datastream.flush();
    }

    /**
     * The length is the byte count of the string in UTF-8, which holds every char.
     */
    static void writeString(DataOutputStream datastream, String val) throws
	    IOException {
	byte buffer[] = val.getBytes("UTF-8");
	datastream.writeInt(buffer.length);
	datastream.write(buffer);
    }

    /**
     * Reads a length prefix and then exactly that many bytes, as writeString writes them; a stream
     * that ends early makes readFully throw EOFException.
     */
    static String readString(DataInputStream datastream) throws IOException {
	byte buffer[] = new byte[datastream.readInt()];
	datastream.readFully(buffer);
	return(new String(buffer, "UTF-8"));
    }
}
