/*
 * Declares an empty public class with no fields or methods.
 */
package com.obsavel.watchair.android.mobile.gracenote;

public class GNManager {
}
