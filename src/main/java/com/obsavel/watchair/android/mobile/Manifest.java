/*
 * Holds the app's custom permission name as a string constant for code references.
 */
package com.obsavel.watchair.android.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obsavel.watchair.android.mobile.permission.C2D_MESSAGE";
    }
}
