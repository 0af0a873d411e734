/*
 * Holds four tuner status values as strings, with a toString that formats them for display.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class SignalStatus {

    private String _frequency = "";
    private String _locked = "";
    private String _strength = "";
    private String _quality = "";

    public SignalStatus() {

    }

    public String get_frequency() {
        return _frequency;
    }

    public void set_frequency(String frequency) {
        this._frequency = frequency;
    }

    public String get_locked() {
        return _locked;
    }

    public void set_locked(String locked) {
        this._locked = locked;
    }

    public String get_strength() {
        return _strength;
    }

    public void set_strength(String strength) {
        this._strength = strength;
    }

    public String get_quality() {
        return _quality;
    }

    public void set_quality(String quality) {
        this._quality = quality;
    }

    @Override
    public String toString() {
        // Shows Locked=Yes only when locked equals "1", ignoring case. Strength gets a minus sign
        // before it and dBm after it, so "45" prints as Strength=-45dBm. The locked value must be
        // non-null, since equalsIgnoreCase is called on it.
        return "SignalStatus [Frequency=" + get_frequency() + ", " +
                "Locked=" + (get_locked().equalsIgnoreCase("1") ? "Yes" : "No") + ", " +
                "Strength=-" + get_strength() + "dBm, " +
                "Quality=" + get_quality() + "]";
    }
}
