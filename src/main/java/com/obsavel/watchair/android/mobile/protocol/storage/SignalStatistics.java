/*
 * Carries twelve signal measurements as raw strings with plain getters and setters. Nothing is
 * parsed, validated or converted, so callers must interpret units and formats themselves. Its
 * frequency, locked, strength and quality fields match those of SignalStatus.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class SignalStatistics {

    /**
     * Every field starts as an empty string, so a getter returns "" rather than null until its
     * setter runs. Passing null to a setter does store null.
     */
    private String _lna = "";
    private String _frequency = "";
    private String _locked = "";
    private String _strength = "";
    private String _quality = "";
    private String _pwr = "";
    private String _snr = "";
    private String _ber = "";
    private String _per = "";
    private String _mse = "";
    private String _constpwr = "";
    private String _freqoffset = "";

    public String get_ber() {
        return _ber;
    }

    public String get_constpwr() {
        return _constpwr;
    }

    public String get_freqoffset() {
        return _freqoffset;
    }

    public String get_frequency() {
        return _frequency;
    }

    public String get_lna() {
        return _lna;
    }

    public String get_locked() {
        return _locked;
    }

    public String get_mse() {
        return _mse;
    }

    public String get_per() {
        return _per;
    }

    public String get_pwr() {
        return _pwr;
    }

    public String get_quality() {
        return _quality;
    }

    public String get_snr() {
        return _snr;
    }

    public String get_strength() {
        return _strength;
    }

    /**
     * Each setter stores the given reference as is, with no trimming or format check.
     */
    public void set_ber(String ber) {
        _ber = ber;
    }

    public void set_constpwr(String constpwr) {
        _constpwr = constpwr;
    }

    public void set_freqoffset(String freqoffset) {
        _freqoffset = freqoffset;
    }

    public void set_frequency(String frequency) {
        _frequency = frequency;
    }

    public void set_lna(String lna) {
        _lna = lna;
    }

    public void set_locked(String locked) {
        _locked = locked;
    }

    public void set_mse(String mse) {
        _mse = mse;
    }

    public void set_per(String per) {
        _per = per;
    }

    public void set_pwr(String pwr) {
        _pwr = pwr;
    }

    public void set_quality(String quality) {
        _quality = quality;
    }

    public void set_snr(String snr) {
        _snr = snr;
    }

    public void set_strength(String strength) {
        _strength = strength;
    }
}
