package garrira;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Vector;

/**
 * The MIME structure of a message or of one of its parts. Params holds the Content-Type
 * parameters as "name=value;" pairs. PartSpec tells the Folder where the part's body lies;
 * multiparts and encapsulated messages keep their sub-parts in Parts, leaves have none.
 */
public class PartStruct {
	public String Type, SubType, Params, TransferEncoding, BodyID, BodyDescr, PartSpec;
	public int BodySize;
	public Vector Parts;

	/**
	 * The value of the named parameter, matched without regard to case and with quotes removed,
	 * or null when there is none.
	 */
	public String getParam(String name) {
		if (Params == null) return null;
		int i = 0, eq, end, len = Params.length();
		String value;
		while ((eq = Params.indexOf('=', i)) != -1) {
			int v = eq + 1;
			while (v < len && Params.charAt(v) == ' ') v++;
			if (v < len && Params.charAt(v) == '"') {
				// A quoted value may hold ';' and '=', so it ends only at the closing quote.
				if ((end = Params.indexOf('"', v + 1)) == -1) end = len;
				value = Params.substring(v + 1, end);
				end = Params.indexOf(';', end);
			} else {
				end = Params.indexOf(';', v);
				value = Params.substring(v, (end == -1) ? len : end).trim();
			}
			if (Params.substring(i, eq).trim().equalsIgnoreCase(name)) return value;
			if (end == -1) break;
			i = end + 1;
		}
		return null;
	}

	/** Decodes base64 text; line breaks and other characters outside the alphabet are skipped. */
	public static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * Decodes quoted-printable text: "=XX" gives that byte, and "=" at a line end joins lines. The
	 * result holds one char per byte, as the folders give mail text.
	 */
	public static String decodeQuotedPrintable(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=' && i + 1 < s.length() && (s.charAt(i + 1) == '\r' || s.charAt(i + 1) == '\n')) {
				i += (s.startsWith("\r\n", i + 1)) ? 2 : 1;
			} else if (c == '=' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) != -1
					&& Character.digit(s.charAt(i + 2), 16) != -1) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
