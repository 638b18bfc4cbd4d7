/*
 * Keeps a column of message dates. Each added message's Date header is parsed once into a Date in
 * Dates, at the same index as the item the parent Column stores, so addItem, removeItemAt and
 * reset must change both lists together. compare sorts on these parsed dates, while getViewable
 * parses the header again to show it relative to the local day.
 */
package garrira;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class DateColumn extends Column {
    static final long  OneDay = 24 * 60 * 60 * 1000;
    static final TimeZone  LocalTimeZone = TimeZone.getDefault();

    /**
     * Tried in this order by convertStringToDate, and the first that parses wins.
     */
    static final SimpleDateFormat[] DateHeaderFormats = { new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new DateFormatSymbols(Locale.US)),
                                                          new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",   new DateFormatSymbols(Locale.US)),
                                                          new SimpleDateFormat("dd MMM yyyy HH:mm:ss z",      new DateFormatSymbols(Locale.US)),
                                                          new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy",    new DateFormatSymbols(Locale.US)) };

    /**
     * Index 0 is the full date, 1 is used for today, and 2 gives the weekday name for the six days
     * before.
     */
    static final SimpleDateFormat[] DateFormatPatterns = { new SimpleDateFormat("EEE, d MMM yyyy hh:mm aa",   new DateFormatSymbols(Locale.US)),
                                                           new SimpleDateFormat("'Today at' hh:mm aa",        new DateFormatSymbols(Locale.US)),
                                                           new SimpleDateFormat("EEEE hh:mm aa",              new DateFormatSymbols(Locale.US)) };

    public DateColumn(String label) {
        super(label);
    }

    Vector Dates = new Vector();

    public String getViewable(EmailID msg) throws IOException, FolderException {
        return niceDateString(msg.getHeader("Date"));
    }

    public void addItem(EmailID msg) throws IOException, FolderException {
        Dates.addElement(convertStringToDate(msg.getHeader("Date")));
        super.addItem(msg);
    }

    String niceDateString(String s) throws IOException, FolderException {
        Date msgday = convertStringToDate(s);
        int daydiff = getLocalDaysDiff(msgday.getTime());

        if (msgday.getTime() == 0) return "Unknown date";

        // A daydiff of 0 shows "Today at", 1 to 6 shows the weekday, and anything else shows the
        // full date.
        if (daydiff == 0) {
            return DateFormatPatterns[1].format(msgday);
        } else if (daydiff > 0 && daydiff < 7) {
            return DateFormatPatterns[2].format(msgday);
        }

        return DateFormatPatterns[0].format(msgday);
    }

    public static int getLocalDaysDiff(long time) {
        // Shifts the message time by the raw zone offset and floors it to the start of its local
        // day, then counts whole days from there to now. For example, a message from 23:00
        // yesterday read at 01:00 is 25 hours past its day's start, which gives 1.
        return (int) ((System.currentTimeMillis() + LocalTimeZone.getRawOffset() - (((time + LocalTimeZone.getRawOffset()) / OneDay) * OneDay)) / OneDay);
    }

    public static Date convertStringToDate(String s) throws IOException, FolderException {
        Date ret = null;
        int i = 0;

        if (s != null)
            while (i < DateHeaderFormats.length) {
                try {
                    // parse throws ParseException when the text does not begin with a match, and
                    // the loop then moves on to the next format.
                    ret = DateHeaderFormats[i].parse(s);
                    break;
                } catch (Throwable uncannyabilitytododatesperfectly) {
                    i = i + 1;
                }
            }

        if (ret == null) {
            // A null or unreadable header becomes the epoch, which niceDateString shows as
            // "Unknown date", and the raw text is logged.
            ret = new Date(0);
            Garrira.getActivityLog().append(s);
        }

        return ret;
    }

    public void reset() {
        super.reset();
        Dates.removeAllElements();
    }

    public void removeItemAt(int index) { super.removeItemAt(index); Dates.removeElementAt(index); }

    public int compare(int p1, int p2) {
        // A later date returns -1, so an ascending sort puts the newest messages first.
        if (((Date) Dates.elementAt(p1)).equals(Dates.elementAt(p2))) {
            return 0;
        } else if (((Date) Dates.elementAt(p1)).after((Date) Dates.elementAt(p2))) {
            return -1;
        } else return 1;
    }
}
