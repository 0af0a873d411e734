package com.obsavel.watchair.android.mobile.utils;

/**
 * Null-safe string equality: false when either side is null, so two nulls are not equal.
 */
public class TypeCoercion {
    public static final boolean isStringEquals(String src1, String src2) {
        boolean ret = false;
        if (src1 != null && src2 != null) {
            if (src1.equals(src2)) {
                ret = true;
            }
        }
        return ret;
    }
}
