/*
 * Hands out ids from one AtomicLong seeded with the clock's milliseconds times 1000. The values
 * then only count up from that seed.
 */
package util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique, increasing ids within the process, starting from the clock at first use.
 */
public class IdGenerator {
    private static final IdGenerator INSTANCE = new IdGenerator();
    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() * 1000);

    public static IdGenerator getInstance() {
        return INSTANCE;
    }

    public long nextId() {
        // Atomic, so concurrent callers never get the same id, and the first id is the seed plus
        // one.
        return last.incrementAndGet();
    }

    private IdGenerator() {
    }
}
