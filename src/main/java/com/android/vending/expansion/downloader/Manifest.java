/*
 * Holds the C2D_MESSAGE permission name as a string constant for this package.
 */
package com.android.vending.expansion.downloader;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ata.kraken.heckfire.permission.C2D_MESSAGE";
    }
}
