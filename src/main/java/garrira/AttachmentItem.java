package garrira;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * One attachment of an outgoing message. Its content is either bytes, sent base64 encoded, or a
 * String, sent as text.
 */
public class AttachmentItem {
	String FileName, ContentType;
	Object Content;

	public AttachmentItem(String fileName, String contentType, Object content) {
		FileName = fileName;
		ContentType = contentType;
		Content = content;
	}

	public String getFileName() {
		return FileName;
	}

	public String getContentType() {
		return ContentType;
	}

	/** Appends the MIME headers and the body of this part. */
	public void generateRawBodyPart(StringBuffer buf) {
		buf.append("Content-Type: ").append(ContentType).append(";\r\n\tname=\"").append(FileName).append("\"\r\n");
		buf.append("Content-Disposition: attachment;\r\n\tfilename=\"").append(FileName).append("\"\r\n");
		if (Content instanceof byte[]) {
			buf.append("Content-Transfer-Encoding: base64\r\n\r\n");
			// 76-character lines joined by CRLF
			buf.append(Base64.getMimeEncoder().encodeToString((byte[])Content));
		} else {
			buf.append("Content-Transfer-Encoding: 7bit\r\n\r\n");
			buf.append(Content);
		}
	}

	/** Reads an attachment in the form saveAttachment writes. */
	public static AttachmentItem loadAttachment(DataInputStream in) throws IOException {
		String fileName = RegularOutgoingEmail.readString(in);
		String contentType = RegularOutgoingEmail.readString(in);
		if (in.readBoolean()) {
			byte[] content = new byte[in.readInt()];
			in.readFully(content);
			return new AttachmentItem(fileName, contentType, content);
		}
		return new AttachmentItem(fileName, contentType, RegularOutgoingEmail.readString(in));
	}

	/** Writes the name, the content type, whether the content is bytes, then the content. */
	public static void saveAttachment(DataOutputStream out, AttachmentItem item) throws IOException {
		RegularOutgoingEmail.writeString(out, item.FileName);
		RegularOutgoingEmail.writeString(out, item.ContentType);
		out.writeBoolean(item.Content instanceof byte[]);
		if (item.Content instanceof byte[]) {
			out.writeInt(((byte[])item.Content).length);
			out.write((byte[])item.Content);
		} else {
			RegularOutgoingEmail.writeString(out, (String)item.Content);
		}
	}
}
