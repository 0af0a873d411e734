/*
 * Filters Android Log calls by a static verbosity level and puts "WATCHAIR_" in front of each tag.
 * Each logging method writes only when level is at least its threshold, so the default DEBUG lets
 * all five through and ERROR lets only e through. f skips the level check and passes the prefixed
 * tag to saveLog.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.util.Log;

public class LibDebug {
	
	public static final int ERROR = 1;
	public static final int WARN = 2;
	public static final int NOTI = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;

	private static final boolean RELEASE = false;

	private static int level = DEBUG;
	
	private static String DEBUG_PRE_NAME = "WATCHAIR_";
	
	public static final void setLevel(int _level)
	{
		level = _level;
		// Out-of-range values such as 0 or 6 fall back to NOTI, not to the value passed.
		if ((_level > DEBUG) || (_level < ERROR)) {
			level = NOTI;
		}
	}

	public static final int getLevel()
	{
		return level;
	}
	
	public static final void d(String tag, String message) {
        if (level >= DEBUG) {
            String _tag = DEBUG_PRE_NAME + tag;
            Log.d(_tag, message);
        }
    }
    
    public static final void i(String tag, String message) {
        if (level >= INFO) {
            String _tag = DEBUG_PRE_NAME + tag;
            Log.i(_tag, message);
        }
    }
       
    public static final void v(String tag, String message) {
    	// Verbose output uses the NOTI threshold, so it stays on at levels 3 to 5.
    	if (level >= NOTI) {
    		String _tag = DEBUG_PRE_NAME + tag;
        	Log.v(_tag, message);
    	}
    }
    
    public static final void w(String tag, String message) {
    	if (level >= WARN) {
    		String _tag = DEBUG_PRE_NAME + tag;
        	Log.w(_tag, message);
    	}
    }
    
    public static final void e(String tag, String message) {
    	if (level >= ERROR) {
    		String _tag = DEBUG_PRE_NAME + tag;
        	Log.e(_tag, message);
    	}
    }
    
    public static final void f(String tag, String message)
    {
        String _tag = DEBUG_PRE_NAME + tag;
        saveLog(_tag, message);
    }

    public static final void saveLog(String tag, String message)
    {
    }
    
    public static final void saveLog(int type, String tag, String message)
    {
    }
    
    public static final String getLevelText(int type)
    {
        String strLevel;
        switch(type) {
        case ERROR:
            strLevel = "ERROR";
            break;
        case WARN:
            strLevel = "_WARN";
            break;
        case NOTI:
            strLevel = "_NOTI";
            break;
        case INFO:
            strLevel = "_INFO";
            break;
            
        default:
            strLevel = "DEBUG";
            break;
        }
        return strLevel;
    }
}
