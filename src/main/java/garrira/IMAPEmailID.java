package garrira;

/**
 * This class extends EmailID so that additional IMAP
 * stuff (UID, UIDValidity) can be stuck in...
 */
public class IMAPEmailID extends EmailID {
	public int UIValidity;
	public int UID;
	public IMAPEmailID(IMAPFolder folder, int uidValidity, int uid) {
		TargetFolder = folder;
		UIValidity = uidValidity;
		UID = uid;
	}
	public String toString() {
		return Integer.toString(UIValidity)+"_"+Integer.toString(UID);
	}
	/**
	 * Also requires UIValidity and UID to match. toString joins them, for example as "5_42".
	 */
	public boolean equals(Object e) {
		if ( super.equals(e)
				&& UIValidity == ((IMAPEmailID)e).UIValidity
				&& UID == ((IMAPEmailID)e).UID )
			return true;
		else
			return false;
	}
}
