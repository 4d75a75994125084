/*
 * Counters for one run, shared by every FileVisitor; AtomicInteger keeps concurrent increments
 * from being lost, and the public fields become the report's stats object.
 */
package scan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters shared by all visitors of a scan.
 */
public class ScanStats {
    public final AtomicInteger files = new AtomicInteger();
    public final AtomicInteger classFiles = new AtomicInteger();
    public final AtomicInteger archives = new AtomicInteger();
    public final AtomicInteger directories = new AtomicInteger();
    public final AtomicInteger symlinks = new AtomicInteger();
    public final AtomicInteger errors = new AtomicInteger();
    public final AtomicInteger unreadableArchives = new AtomicInteger();
}
