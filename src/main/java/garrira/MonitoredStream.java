/*
 * Counter operations shared by the monitored input and output streams.
 */
package garrira;

public interface MonitoredStream {
    public abstract void resetCounter();

    public abstract int getBytesDone();

    public abstract void setGranulity(int granulity);
}
