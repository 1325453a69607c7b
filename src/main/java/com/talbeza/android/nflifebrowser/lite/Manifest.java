/*
 * Holds the name string of one custom Android permission as a constant.
 */
package com.talbeza.android.nflifebrowser.lite;

public final class Manifest {
    public static final class permission {
        public static final String db = "com.talbeza.android.nflifebrowser.permission.db";
    }
}
