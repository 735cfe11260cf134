package com.galberel.clientmetrics;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientMetricsTest {

    @Test
    public void reportsTheMemoryInUse() {
        assertTrue(ClientMetrics.applicationUsedMemory() > 0);
    }
}
