/*
 * Holds the UPDATED_AIRING action string, whose value equals its name.
 */
package com.obsavel.watchair.android.mobile.utils;

public class MyAction {

    public static final String UPDATED_AIRING = "UPDATED_AIRING";
}
