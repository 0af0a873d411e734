// Stands in for ActiveAndroid's com.activeandroid.ActiveAndroid: set-up, tear-down and (nested)
// transactions on the one SQLite database.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /** Does nothing when already initialized. */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    public static void initialize(Context context) {
        initialize(new Configuration.Builder(context).create());
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
