/* Stand-in for the Kingdee Cosmic platform (kd.bos): unique ids. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId() {
        return String.valueOf(LAST.incrementAndGet());
    }
}
