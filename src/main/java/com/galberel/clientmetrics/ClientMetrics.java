package com.galberel.clientmetrics;

public class ClientMetrics {

    /**
     * Gets the amount of memory that the application is currently occupying.
     * @return The amount of memory the application is consuming in bytes
     */
    public static long applicationUsedMemory() {

        Runtime runtime = Runtime.getRuntime();
        // Counts only the Java heap in use; native allocations are excluded.
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
