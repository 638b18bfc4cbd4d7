package garrira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Use this interface to signal a class being "saveable" (i.e. capable of storing its data) */
public interface Saveable
{
	/** Loads the objects data from a stream */
	public void load(InputStream is) throws IOException;
	/** Stores the objects data to a stream */
	public void save(OutputStream os) throws IOException;
};
