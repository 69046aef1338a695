package com.norridor.kumpulanlagureligiramadhan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
