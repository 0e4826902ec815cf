/*
 * Reports whether the heap has less than a mebibyte of room left, counting both free space and
 * what the heap may still grow by.
 */
package ice.storm;

/**
 * Tells when the heap is nearly full.
 */
public class MemoryManager {
    private static final MemoryManager instance = new MemoryManager();

    /** Free memory, counting what the heap may still grow by, below which memory is low. */
    static final long LOW_MEMORY = 1024 * 1024;

    public static MemoryManager getInstance() {
        return instance;
    }

    public boolean isLowMemory() {
        Runtime rt = Runtime.getRuntime();
        // Used memory is total minus free. With a 64 MiB limit, 64 MiB total and 512 KiB free, 512
        // KiB is left and memory is low. When the JVM reports no limit, maxMemory is
        // Long.MAX_VALUE and memory is never low.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) < LOW_MEMORY;
    }
}
