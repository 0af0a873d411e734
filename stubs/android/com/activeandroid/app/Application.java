// Stands in for ActiveAndroid's com.activeandroid.app.Application: opens the database on create,
// with no model classes (there is no dex scan), and closes it on terminate.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
