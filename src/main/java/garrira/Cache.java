package garrira;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Disk-backed string store. Values are appended to a data file as length-prefixed records, and an
 * index maps each key string to its record's int offset.
 */
public class Cache
{
	// File stuff
	protected File IndexFile;
	protected File DataFile;
	protected RandomAccessFile Data;

	// Storage stuff
	protected Hashtable KeyValues;

	public Cache (File aIndexFile, File aDataFile) throws IOException
	{
		IndexFile = aIndexFile;
		DataFile = aDataFile;
		init();
	}

	/**
	 * The index file holds an int count, then that many pairs of (length-prefixed key, int
	 * offset). If it is missing the cache starts empty. Other read errors are logged, and any keys
	 * read so far are kept.
	 */
	void init() throws IOException
	{
		KeyValues = new Hashtable();

		// Load up index file, creating key/value lookup table...
		try
		{
			Integer val;
			RandomAccessFile indx = new RandomAccessFile(IndexFile, "r");
			int num = indx.readInt();
			for (int i=0; i<num; i++)
			{
				String key = readString(indx);
				val = new Integer(indx.readInt());
				KeyValues.put(key, val);
			}
			indx.close();
		}
		catch (FileNotFoundException FNFe) {}
		catch (IOException IOe) { Garrira.getActivityLog().append(IOe); }

		// Open up data file
		Data = new RandomAccessFile(DataFile, "rw");
	}

	// Access Methods
	public Enumeration getKeys() { return KeyValues.keys(); }

	public synchronized byte[] getAsByteArray(Object key) throws IOException
	{
		// See if we can get the value
		Integer val = (Integer)KeyValues.get(key.toString());
		// Returns null for an unknown key.
		if (val == null) return null;

		// Use the value to get data from Data File
		Data.seek(val.intValue());
		return readByteArray(Data);
	}

	public synchronized String get(Object key) throws IOException
	{
		// See if we can get the value
		Integer val = (Integer)KeyValues.get(key.toString());
		if (val == null) return null;

		// Use the value to get data from Data File
		Data.seek(val.intValue());
		return readString(Data);
	}

	/**
	 * Always appends, even for an existing key. The older record stays in the file until compact()
	 * runs.
	 */
	public synchronized void put(Object key, Object value) throws IOException
	{
		// Make new entry at the end of Data File, and update index
		int loc = (int)Data.length();
		Data.seek(loc);
		write(Data, value);
		KeyValues.put(key.toString(), new Integer(loc));
	}

	/**
	 * Only forgets the key. Its data remains in the file until compact(), and the index on disk
	 * changes only at flush().
	 */
	public synchronized void remove(Object key) { KeyValues.remove(key.toString()); }

	/**
	 * Keys not already cached are ignored. Every other entry is dropped.
	 */
	public synchronized void keepOnlyThese(Vector keys)
	{
		Hashtable newKeys = new Hashtable();
		for (int i=0; i<keys.size(); i++)
		{
			Object val = KeyValues.get(keys.elementAt(i).toString());
			if (val != null) newKeys.put(keys.elementAt(i).toString(), val);
		}
		KeyValues = newKeys;
	}

	/**
	 * The new index is written under a "~"-prefixed name first and only then replaces the old
	 * file.
	 */
	public synchronized void flush() throws IOException
	{
		// Write out index file...
		File tmpFile = new File(IndexFile.getParentFile(), "~"+IndexFile.getName());
		RandomAccessFile indx = new RandomAccessFile(tmpFile, "rw");
		indx.writeInt(KeyValues.size());
		Enumeration keys = KeyValues.keys();
		String keyItem;
		while (keys.hasMoreElements()) { write(indx, keyItem = (String)keys.nextElement()); indx.writeInt(((Integer)KeyValues.get(keyItem)).intValue()); }
		indx.close();
		
		IndexFile.delete();
		tmpFile.renameTo(IndexFile);
	}

	/**
	 * Copies only records still indexed and updates their offsets in memory. The index on disk
	 * still holds the old offsets until flush() or close().
	 */
	public synchronized void compact() throws IOException
	{
		// Rebuild Data File, to drop deleted entries
		File tmpFile = new File(DataFile.getParentFile(), "~"+DataFile.getName());
		RandomAccessFile newData = new RandomAccessFile(tmpFile,"rw");

		// Iterate through current entries, copying data
		Enumeration keys = KeyValues.keys();
		String keyItem;
		while (keys.hasMoreElements())
		{
			int newLoc = (int)newData.getFilePointer();
			// String records can be copied as byte arrays because both kinds use the same
			// int-length-plus-bytes layout.
			write(newData, getAsByteArray(keyItem = (String)keys.nextElement()));
			KeyValues.put(keyItem, new Integer(newLoc));
		}
		newData.close();
		Data.close();

		// Move "tmp" file to real name
		DataFile.delete();
		tmpFile.renameTo(DataFile);
		Data = new RandomAccessFile(DataFile, "rw");
	}

	public synchronized void close() throws IOException
	{
		flush();
		Data.close();
	}

	// Convenience routines for reading a String/ByteArray from a RandomAccessFile
	byte[] readByteArray(RandomAccessFile ins) throws IOException
	{
		int len = ins.readInt();
		byte data[] = new byte[len];
		ins.readFully(data);
		return data;
	}
	String readString(RandomAccessFile ins) throws IOException
	{
		int len = ins.readInt();
		byte data[] = new byte[len];
		ins.readFully(data);
		// One char per byte, as write() stores it.
		return new String(data, "ISO-8859-1");
	}
	void write(RandomAccessFile ins, Object data) throws IOException
	{
		// writeBytes writes one byte per char, so the char count written as the prefix equals the
		// number of bytes that follow.
		if (data instanceof String) { ins.writeInt(((String)data).length()); ins.writeBytes((String)data); }
		else if (data instanceof byte[]) { ins.writeInt(((byte[])data).length); ins.write((byte[])data); }
	}
}
