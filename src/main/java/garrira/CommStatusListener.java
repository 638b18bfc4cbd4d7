/*
 * Callbacks for communication progress, I/O start, abort and completion.
 */
package garrira;

public interface CommStatusListener
{
	public void updateStatus(String msg);
	public void beginIO(MonitoredStream IOStream, int type, String side);
	
	public void abort(String why);
	public void done(String result);
}
