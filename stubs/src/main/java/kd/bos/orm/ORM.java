/*
 * Stand-in for the platform's ORM: only the id generator, one counter for all entities.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final ORM INSTANCE = new ORM();
    private final AtomicLong nextId = new AtomicLong(100_000_000L);

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityName) {
        return nextId.incrementAndGet();
    }
}
