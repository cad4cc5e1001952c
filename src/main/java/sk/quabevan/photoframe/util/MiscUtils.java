package sk.quabevan.photoframe.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MiscUtils {
    private MiscUtils() {
        throw new AssertionError();
    }

    /**
     * Makes daemon threads named after the given name plus a running number, so an executor never
     * keeps the process alive.
     */
    public static ThreadFactory daemonFactory(final String name) {
        final AtomicInteger counter = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    public static boolean isBlank(CharSequence s) {
        return sk.quabevan.aedict.util.MiscUtils.isBlank(s);
    }
}
