/*
 * Wraps an input stream and counts the bytes handed back to callers, so a progress display can
 * poll getBytesDone while a transfer runs. Bulk reads are split so each underlying read stops on a
 * multiple of the granularity, and the counter moves in whole steps. mark and reset save and
 * restore the counter together with the stream position.
 */
package garrira;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MonitoredInputStream extends FilterInputStream implements
		MonitoredStream {

	public MonitoredInputStream(InputStream in, int granulity) {
        super(in);
        Granulity = granulity;
        BytesRead = 0;
    }

    public void resetCounter() {BytesRead = 0;}

    public int getBytesDone() {return BytesRead;}

    public void setGranulity(int g) {Granulity = g;}

    public int read() throws IOException {
        if ((Temp = super.read()) != -1)
            BytesRead++;
        return Temp;
    }

    // Reads in chunks aligned to Granulity so that the byte counter advances in steps
    public int read(byte[] buf, int off, int len) throws IOException {
        // Temp is the distance to the next granularity boundary; with Granulity 4096 and BytesRead
        // 5000 it is 4096 - 904 = 3192, and Granulity must be non-zero or the remainder throws
        // ArithmeticException.
        Temp = Granulity - BytesRead % Granulity;
        if (len >= Temp) {
            if ((Temp2 = super.read(buf, off, Temp)) != -1) {
                BytesRead += Temp2;
            }
            // A short or end-of-stream first read is returned as-is, so the caller sees the
            // partial count or -1.
            if (Temp2 < Temp)
                return Temp2;
            len -= Temp2;
            off += Temp2;
            while (len >= Granulity) {
                // End of stream inside the loop returns the bytes gathered so far rather than -1.
                if ((Temp = super.read(buf, off, Granulity)) == -1)
                    return Temp2;
                BytesRead += Temp;
                len -= Temp;
                off	+= Temp;
                Temp2 += Temp;
                if (Temp < Granulity)
                    return Temp2;
            }
            // The tail is smaller than one granule, so it cannot cross another boundary.
            if ((Temp = super.read(buf, off, len)) != -1) {
                BytesRead += Temp;
                Temp2 += Temp;
            }
            return Temp2;
        }
        else {
            // A request shorter than the distance to the boundary is passed straight through.
            if ((Temp = super.read(buf, off, len)) != -1) {
                BytesRead += Temp;
            }
            return Temp;
        }
    }

    public synchronized void mark(int i) {
        super.mark(i);
        MarkedBytesRead = BytesRead;
    }

    public synchronized void reset() throws IOException {
        super.reset();
        BytesRead = MarkedBytesRead;
    }

    /**
     * Temp and Temp2 are scratch values reused by every read; MarkedBytesRead holds the count
     * saved by mark.
     */
    int Temp, Temp2, BytesRead, MarkedBytesRead, Granulity;
}
