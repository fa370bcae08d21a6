package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on every call, used as PendingIntent request code so that an earlier
 * PendingIntent with an equal intent is not reused with its old extras.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return LAST.incrementAndGet();
    }
}
