// Stand-in of the host platform: long ids that grow with time (millisecond << 12, plus a counter).
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;

public class ID {
    private static final int SHIFT = 12;
    private static long last;

    public static synchronized long genLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() << SHIFT);
        return last;
    }

    /** The ids made on the (local) day of the given date. */
    public static IDRange getIDRangeOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(Calendar.DATE, 1);
        return new IDRange(start << SHIFT, (c.getTimeInMillis() << SHIFT) - 1);
    }
}
