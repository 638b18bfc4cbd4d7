/*
 * Wraps an output stream and counts bytes written through it, splitting array writes so each chunk
 * ends on a granularity boundary and the counter advances in whole steps.
 */
package garrira;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MonitoredOutputStream extends FilterOutputStream
	implements MonitoredStream
{

	public MonitoredOutputStream(OutputStream out, int granulity) {
        super(out);
        Granulity = granulity;
        BytesWritten = 0;
    }

    public void resetCounter() {BytesWritten = 0;}

    public int getBytesDone() {return BytesWritten;}

    public void setGranulity(int g) {Granulity = g;}

    public void write(byte buf[]) throws IOException {
        // Goes through the three-argument write so the bytes are counted once.
        write(buf, 0, buf.length);
    }

    // Writes in chunks aligned to Granulity so that the byte counter advances in steps
    public void write(byte buf[], int off, int len) throws IOException {
        // With BytesWritten 100, Granulity 4096 and len 10000, this writes 3996, then one 4096
        // chunk, then a 1908-byte tail.
        if (len >= (Temp = Granulity - BytesWritten % Granulity)) {
            out.write(buf, off, Temp);
            off += Temp;
            len -= Temp;
            BytesWritten += Temp;
            while (len >= Granulity) {
                out.write(buf, off, Granulity);
                off	+= Granulity;
                len -= Granulity;
                BytesWritten += Granulity;
            }
        }
        // Writes the tail, or the whole buffer when it does not reach the next boundary.
        out.write(buf, off, len);
        BytesWritten += len;
    }

    public void write(int b) throws IOException {
        out.write(b);
        BytesWritten++;
    }

    int Temp, BytesWritten, Granulity;
}
