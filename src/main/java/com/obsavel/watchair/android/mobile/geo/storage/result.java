package com.obsavel.watchair.android.mobile.geo.storage;

/**
 * One reverse-geocoding result: the postal code found for a position.
 */
public class result {
    private String _postal_code = null;

    public result(String postal_code) {
        _postal_code = postal_code;
    }

    public String get_postal_code() {
        return _postal_code;
    }
}
