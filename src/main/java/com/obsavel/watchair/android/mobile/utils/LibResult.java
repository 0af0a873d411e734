/*
 * Shared integer result and flag codes plus string constants; the LibFileIO write methods return
 * FAIL or SUCCESS from here.
 */
package com.obsavel.watchair.android.mobile.utils;

public class LibResult
{
	public static final int FAIL = -1;
	public static final int SUCCESS = 1;

	/**
	 * These share the values of FAIL and SUCCESS, so the int alone cannot tell a flag from a
	 * result.
	 */
	public static final int DISABLE = -1;
	public static final int ENABLE = 1;

	public static final String STRING_NULL = "null";
	public static final String STRING_ZERO = "0";
	public static final String STRING_DOUBLE_ZERO = "0.0";
}
