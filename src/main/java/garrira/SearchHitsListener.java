package garrira;

/** Like an ActionListener, but for objects that must gather several responses in order to be able to "fire" */
public interface SearchHitsListener
{
	/** Notifies the Listener that the passed entry matches its query */
	public void hit(DirectoryEntry hit);
};
