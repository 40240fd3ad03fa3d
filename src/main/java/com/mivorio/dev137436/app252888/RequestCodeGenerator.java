/*
 * Hands out request codes from one counter shared by the whole process.
 */
package com.mivorio.dev137436.app252888;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so two PendingIntents that differ only
 * in their extras are not taken for the same one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The atomic increment keeps two threads from ever receiving the same code; the first call
        // returns 1.
        return lastCode.incrementAndGet();
    }
}
