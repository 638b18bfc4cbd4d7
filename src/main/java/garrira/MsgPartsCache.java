package garrira;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

// Each key points to a run of records [int length][part id][data], terminated by -1
public class MsgPartsCache extends Cache {
    public MsgPartsCache(File cacheFile, File cacheIndex) throws IOException {
        super(cacheFile, cacheIndex);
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
		int dataLen;
        int rafOffset = dataLen = (int)Data.length();
        Integer tempROfst;
        if ((tempROfst = (Integer)KeyValues.get(id.toString())) != null) {
            int startROfst = tempROfst.intValue();
            int dataLen1;
            Data.seek(startROfst);
            while ((dataLen1 = Data.readInt()) != -1) {
                String startPID = readString(Data);
                if (buf.length < dataLen1)
                    buf = new byte[dataLen1];
                Data.readFully(buf, 0, dataLen1);
                if (startPID.equals(partNo))
                    continue;
                int endROfst = (int)Data.getFilePointer();
                Data.seek(dataLen);
                Data.writeInt(dataLen1);
                write(Data, startPID);
                Data.write(buf, 0, dataLen1);
                dataLen = (int)Data.getFilePointer();
                Data.seek(endROfst);
            }
        }
        Data.seek(dataLen);
        Data.writeInt(part.length());
        write(Data, partNo);
        Data.writeBytes(part);
        Data.writeInt(-1);
        KeyValues.put(id.toString(), new Integer(rafOffset));
    }

    public synchronized void compact() throws IOException {
        File tempFile;
        RandomAccessFile DFaux = new RandomAccessFile(tempFile = new File(DataFile.getParentFile(), "~" + DataFile.getName()), "rw");
        byte buf[] = new byte[4096];
        for (Enumeration ids = KeyValues.keys(); ids.hasMoreElements();) {
            Integer rafOffset = new Integer((int)DFaux.getFilePointer());
            String id2Copy;
            Data.seek(((Integer)KeyValues.get(id2Copy = (String)ids.nextElement())).intValue());
            int dataLen1;
            while ((dataLen1 = Data.readInt()) != -1) {
                String startPID = readString(Data);
                if (buf.length < dataLen1)
                    buf = new byte[dataLen1];
                Data.readFully(buf, 0, dataLen1);
                DFaux.writeInt(dataLen1);
                write(DFaux, startPID);
                DFaux.write(buf, 0, dataLen1);
            }
            DFaux.writeInt(-1);
            KeyValues.put(id2Copy, rafOffset);
        }

        DFaux.close();
        Data.close();
        DataFile.delete();
        tempFile.renameTo(DataFile);
        Data = new RandomAccessFile(DataFile, "rw");
    }
}
