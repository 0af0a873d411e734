/*
 * Reads the SignalStatus block of a response into a SignalStatus object held by the parser. Its
 * frequency, locked, strength and quality values are exposed through pass-through getters and
 * setters. parse() fills the object, and the getters are meant to be read after it returns.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.SignalStatus;

import org.w3c.dom.Element;

public class getSignalStatusParser extends BaseParserMML10 {

    // Constants
    static final String TAG_SignalStatus = "SignalStatus";
    static final String TAG_Frequency = "Frequency";
    static final String TAG_Locked = "Locked";
    static final String TAG_Strength = "Strength";
    static final String TAG_Quality = "Quality";

    // member variables
    private SignalStatus _status;

    public getSignalStatusParser(String xml) {
        super(xml);
        // _status is never cleared or replaced, so one object collects values across every parse
        // call on this parser.
        _status = new SignalStatus();
    }

    public int parse() {

        // parse xml string
        return parse(get_xml());
    }

    public int parse(String xml) {

        // Stays the error code unless both the header body and the SignalStatus container are
        // found; the header result code is not consulted.
        int return_code = Protocol.E_PB_XML_PARSE;

        // parse xml
        super.parse();

        // parse response header
        Element ele_body = parseHdr();
        if (ele_body != null) {

            // get container.
            Element ele_container = get_element(ele_body, TAG_SignalStatus);
            if (ele_container != null) {
                String Frequency = get_element_value(ele_container, TAG_Frequency);
                // Each setter runs only for a non-null value, so a field missing from this
                // response keeps whatever an earlier parse stored. For example, a second response
                // without Quality leaves the first response's quality in place.
                if (Frequency != null) {
                    set_frequency(Frequency);
                }

                String Locked = get_element_value(ele_container, TAG_Locked);
                if (Locked != null) {
                    set_locked(Locked);
                }

                String Strength = get_element_value(ele_container, TAG_Strength);
                if (Strength != null) {
                    set_strength(Strength);
                }

                String Quality = get_element_value(ele_container, TAG_Quality);
                if (Quality != null) {
                    set_quality(Quality);
                }

                return_code = 0;
            }
        }

        return return_code;
    }

    public SignalStatus get_signal_status() {
        // Returns the shared object that later parse() calls keep updating.
        return _status;
    }

    public String get_frequency() {
        return _status.get_frequency();
    }

    public void set_frequency(String progress) {
        _status.set_frequency(progress);
    }

    public String get_locked() {
        return _status.get_locked();
    }

    public void set_locked(String locked) {
        _status.set_locked(locked);
    }

    public String get_strength() {
        return _status.get_strength();
    }

    public void set_strength(String strength) {
        _status.set_strength(strength);
    }

    public String get_quality() {
        return _status.get_quality();
    }

    public void set_quality(String quality) {
        _status.set_quality(quality);
    }
}
