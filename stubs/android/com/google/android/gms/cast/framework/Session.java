// Stand-in for Google Cast's Session. No receiver is ever found, so no session is ever made.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
