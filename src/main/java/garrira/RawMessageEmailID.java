package garrira;

/**
 * A message that is in no Folder yet, such as one just fetched or sent, held as its raw text so
 * that a Folder can insert it. It has no status flags set.
 */
public class RawMessageEmailID extends EmailID {
	String Raw;

	public RawMessageEmailID(String raw) {
		Raw = raw;
	}

	public String getRawMessage() {
		return Raw;
	}

	public int getStatus(String type) {
		return 0;
	}
}
