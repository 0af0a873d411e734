/*
 * Quality levels on a 0 to 100 scale: weak 25, good 50, strong 75, max 100.
 */
package com.obsavel.watchair.android.mobile;

/**
 * WatchAirConfig
 */

public class WAConfig {
	public static final int QUALITY_MAX	    = 100;
    public static final int QUALITY_GOOD	= 50;
    public static final int QUALITY_STRONG	= 75;
    public static final int QUALITY_WEAK	= 25;
    
    public WAConfig(){}

}
