/*
 * Hands out increasing request codes from one process-wide atomic counter, so concurrent callers
 * never get the same code.
 */
package com.mivorio.dev614087.app993736;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so that codes from before a restart of
 * the process are not handed out again.
 */
final class IdGenerator {

    /**
     * Seconds since the epoch, cast to int, give each process a start value above codes from
     * earlier runs.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
