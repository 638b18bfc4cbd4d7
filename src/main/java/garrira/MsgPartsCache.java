/*
 * Stores message parts per key in one data file, with KeyValues mapping each key's string form to
 * the offset of its record run. get scans a run for a part number. put writes a fresh run at the
 * end of the file and repoints the key, leaving the old run as dead space until compact rewrites
 * only live runs into a temporary file and swaps it in. All three are synchronized because they
 * share Data's file pointer.
 */
package garrira;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

// Each key points to a run of records [int length][part id][data], terminated by -1
public class MsgPartsCache extends Cache {
    public MsgPartsCache(File indexFile, File dataFile) throws IOException {
        super(indexFile, dataFile);
    }

    public synchronized String get(Object id, String partNo)
        throws IOException {
        Integer rafOffset;
        if ((rafOffset = (Integer)KeyValues.get(id.toString())) == null) {
            return null;
        }
        Data.seek(rafOffset.intValue());
        int dataLen;
        while ((dataLen = Data.readInt()) != -1) {
            String partID = readString(Data);
            if (partID.equals(partNo)) {
                // Decoding as ISO-8859-1 gives one char per byte, matching how put stores parts.
                byte buf[] = new byte[dataLen];
                Data.read(buf);
                return new String(buf, "ISO-8859-1");
            }
            Data.skipBytes(dataLen);
        }
        return null;
    }

    // Existing parts of the key, but one of the same part number, are copied to the end of the file
    // before the new part is appended
    public synchronized void put(Object id, String partNo, String part) throws IOException {
        byte buf[] = new byte[4096];
		int writeOffset;
        // The new run always starts at the current end of the file; rafOffset is what the key will
        // point to.
        int rafOffset = writeOffset = (int)Data.length();
        Integer tempROfst;
        if ((tempROfst = (Integer)KeyValues.get(id.toString())) != null) {
            int startROfst = tempROfst.intValue();
            int partLen;
            Data.seek(startROfst);
            while ((partLen = Data.readInt()) != -1) {
                String startPID = readString(Data);
                if (buf.length < partLen)
                    buf = new byte[partLen];
                Data.readFully(buf, 0, partLen);
                // The old copy of the same part is skipped so the new value replaces it; its bytes
                // were already read, so the read position is past it.
                if (startPID.equals(partNo))
                    continue;
                // Saves the read position, appends the record at writeOffset, then returns to
                // continue reading the old run.
                int endROfst = (int)Data.getFilePointer();
                Data.seek(writeOffset);
                Data.writeInt(partLen);
                write(Data, startPID);
                Data.write(buf, 0, partLen);
                writeOffset = (int)Data.getFilePointer();
                Data.seek(endROfst);
            }
        }
        Data.seek(writeOffset);
        // writeBytes writes one byte per char, dropping the high byte, so part.length() equals the
        // stored byte count.
        Data.writeInt(part.length());
        write(Data, partNo);
        Data.writeBytes(part);
        Data.writeInt(-1);
        // For an old run at 100 and a file of 500 bytes, kept parts go from 500, the new part
        // follows, and the key now points to 500.
        KeyValues.put(id.toString(), new Integer(rafOffset));
    }

    public synchronized void compact() throws IOException {
        File tempFile;
        // The temporary file sits beside the data file, named with a "~" prefix.
        RandomAccessFile DFaux = new RandomAccessFile(tempFile = new File(DataFile.getParentFile(), "~" + DataFile.getName()), "rw");
        byte buf[] = new byte[4096];
        for (Enumeration ids = KeyValues.keys(); ids.hasMoreElements();) {
            // Offset of this key's run in the new file, recorded before its records are copied.
            Integer rafOffset = new Integer((int)DFaux.getFilePointer());
            String id2Copy;
            Data.seek(((Integer)KeyValues.get(id2Copy = (String)ids.nextElement())).intValue());
            int partLen;
            while ((partLen = Data.readInt()) != -1) {
                String startPID = readString(Data);
                if (buf.length < partLen)
                    buf = new byte[partLen];
                Data.readFully(buf, 0, partLen);
                DFaux.writeInt(partLen);
                write(DFaux, startPID);
                DFaux.write(buf, 0, partLen);
            }
            DFaux.writeInt(-1);
            KeyValues.put(id2Copy, rafOffset);
        }

        DFaux.close();
        Data.close();
        // Data is closed and reopened because the file it wrapped is replaced by the renamed
        // temporary file.
        DataFile.delete();
        tempFile.renameTo(DataFile);
        Data = new RandomAccessFile(DataFile, "rw");
    }
}
