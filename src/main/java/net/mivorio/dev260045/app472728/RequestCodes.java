package net.mivorio.dev260045.app472728;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique in the process, so a new PendingIntent never takes the place, and
 * the extras, of an earlier one.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
