/*
 * Holds one scanned channel as a set of string fields with plain getters and setters, and renders
 * them as a bracketed block for logging. No field is validated or converted: major and minor
 * numbers, quality and frequency all stay as text. activeEnable and gnExist are meant to hold the
 * "0"/"1" constants declared at the top, compared as strings.
 */
package com.obsavel.watchair.android.mobile.object;

public class ScanList {

    //LOG TAG
    private static final String TAG = "ScanList";

    /**
     * Values for activeEnable: "0" means disabled and "1" means enabled.
     */
    public static final String ACTIVE_CHANNEL_DISABLE = "0";
    public static final String ACTIVE_CHANNEL_ENABLE  = "1";

    //Grace Note
    public static final String GRACENOTE_NOT_EXIST = "0";
    /**
     * Values for gnExist: "0" means absent and "1" means present.
     */
    public static final String GRACENOTE_EXIST     = "1";

    /**
     * Every field starts null and stays null until its setter runs; toString prints an unset field
     * as "null".
     */
    private String zip;
    private String uniqueId;
    private String majorNo;
    private String minorNo;
    private String quality;
    private String frequency;
    private String shortName;
    private String activeEnable; //활성화  Enable or Disable
    private String gnExist;		//그레이스 노트 존재 유무

    public String getActiveEnable() {
        return activeEnable;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getGnExist() {
        return gnExist;
    }

    public String getMajorNo() {
        return majorNo;
    }

    public String getMinorNo() {
        return minorNo;
    }

    public String getQuality() {
        return quality;
    }

    public String getShortName() {
        return shortName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getZip() {
        return zip;
    }

    public void setActiveEnable(String activeEnable) {
        this.activeEnable = activeEnable;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setGnExist(String gnExist) {
        this.gnExist = gnExist;
    }

    public void setMajorNo(String majorNo) {
        this.majorNo = majorNo;
    }

    public void setMinorNo(String minorNo) {
        this.minorNo = minorNo;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public String toString() {
        // The opening separator has no newline after it, so the zip entry follows it on the same
        // line, as in "=====...[zip : 12345]". Each field entry ends with "\n", and the closing
        // separator ends the string.
        String returnStr = "";
        returnStr += "=====================================================";
        returnStr += "[" + "zip" + " : " + zip + "]" + "\n";
        returnStr += "[" + "uniqueId" + " : " + uniqueId + "]" + "\n";
        returnStr += "[" + "majorNo" + " : " + majorNo + "]" + "\n";
        returnStr += "[" + "minorNo" + " : " + minorNo + "]" + "\n";
        returnStr += "[" + "quality" + " : " + quality + "]" + "\n";
        returnStr += "[" + "frequency" + " : " + frequency + "]" + "\n";
        returnStr += "[" + "shortName" + " : " + shortName + "]" + "\n";
        returnStr += "[" + "activeEnable" + " : " + activeEnable + "]" + "\n";
        returnStr += "[" + "gnExist" + " : " + gnExist + "]" + "\n";
        returnStr += "=====================================================";
        return returnStr;
    }
}
