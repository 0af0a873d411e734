/*
 * Finds postal codes for one fixed position: the constructor stores latitude, longitude and
 * language, run() asks the platform Geocoder in that language's locale, and get_results() returns
 * what the last run collected.
 */
package com.obsavel.watchair.android.mobile.geo.api;

import android.location.Address;
import android.location.Geocoder;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.geo.storage.result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes a position into postal codes through the platform Geocoder. run() blocks, so
 * it is called off the UI thread; on failure the results stay empty.
 */
public class GoogleGeoCoding {
    /**
     * Caps the Geocoder request, so one run yields at most four results.
     */
    private static final int MAX_RESULTS = 4;

    private final double mLat;
    private final double mLng;
    private final String mLanguage;
    private final List<result> mResults = new ArrayList<>();

    public GoogleGeoCoding(double lat, double lng, String language) {
        mLat = lat;
        mLng = lng;
        mLanguage = language;
    }

    public void run() {
        // Clearing first makes a repeated run replace the earlier results rather than append to
        // them.
        mResults.clear();
        Geocoder geocoder = new Geocoder(ApplicationHelper.getInstance().getContext(), new Locale(mLanguage));
        try {
            List<Address> addresses = geocoder.getFromLocation(mLat, mLng, MAX_RESULTS);
            if (addresses != null) {
                for (Address address : addresses) {
                    // getPostalCode can return null, so a result may carry a null postal code.
                    mResults.add(new result(address.getPostalCode()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public List<result> get_results() {
        // Returns the live list, which a later run() clears and refills.
        return mResults;
    }
}
