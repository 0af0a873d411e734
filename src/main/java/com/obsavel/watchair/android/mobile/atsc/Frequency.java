/*
 * Builds fixed strings of comma-separated number pairs, with no trailing comma. Splitting on
 * commas gives an even count of values that can be read two at a time.
 */
package com.obsavel.watchair.android.mobile.atsc;

/**
 * Has only static builders; each call makes a new string from constant parts, so the caller may
 * change the result freely.
 */
public class Frequency {

    /**
     * Returns 68 pairs, or 136 values after a split. Within each run the first value of a pair
     * steps by 6000000, with jumps between runs such as 69000000 to 79000000 and 213000000 to
     * 473000000. The second value is 6000000 or 7000000, and which one changes along the list.
     */
    public static String getATSCFrequencies() {
        StringBuilder sb = new StringBuilder();
        // Each append adds one pair followed by a comma, so a new entry placed before the last
        // line keeps this same form.
        sb.append("57000000,6000000,");
        sb.append("63000000,6000000,");
        sb.append("69000000,6000000,");
        sb.append("79000000,6000000,");
        sb.append("85000000,6000000,");
        sb.append("177000000,7000000,");
        sb.append("183000000,7000000,");
        sb.append("189000000,7000000,");
        sb.append("195000000,7000000,");
        sb.append("201000000,7000000,");
        sb.append("207000000,7000000,");
        sb.append("213000000,7000000,");
        sb.append("473000000,7000000,");
        sb.append("479000000,7000000,");
        sb.append("485000000,7000000,");
        sb.append("491000000,7000000,");
        sb.append("497000000,7000000,");
        sb.append("503000000,7000000,");
        sb.append("509000000,7000000,");
        sb.append("515000000,7000000,");
        sb.append("521000000,7000000,");
        sb.append("527000000,7000000,");
        sb.append("533000000,7000000,");
        sb.append("539000000,7000000,");
        sb.append("545000000,7000000,");
        sb.append("551000000,7000000,");
        sb.append("557000000,7000000,");
        sb.append("563000000,7000000,");
        sb.append("569000000,7000000,");
        sb.append("575000000,7000000,");
        sb.append("581000000,7000000,");
        sb.append("587000000,7000000,");
        sb.append("593000000,7000000,");
        sb.append("599000000,7000000,");
        sb.append("605000000,7000000,");
        sb.append("611000000,7000000,");
        sb.append("617000000,7000000,");
        sb.append("623000000,7000000,");
        sb.append("629000000,7000000,");
        sb.append("635000000,7000000,");
        sb.append("641000000,7000000,");
        sb.append("647000000,7000000,");
        sb.append("653000000,7000000,");
        sb.append("659000000,6000000,");
        sb.append("665000000,6000000,");
        sb.append("671000000,6000000,");
        sb.append("677000000,6000000,");
        sb.append("683000000,6000000,");
        sb.append("689000000,7000000,");
        sb.append("695000000,7000000,");
        sb.append("701000000,6000000,");
        sb.append("707000000,6000000,");
        sb.append("713000000,6000000,");
        sb.append("719000000,6000000,");
        sb.append("725000000,6000000,");
        sb.append("731000000,6000000,");
        sb.append("737000000,6000000,");
        sb.append("743000000,6000000,");
        sb.append("749000000,6000000,");
        sb.append("755000000,6000000,");
        sb.append("761000000,6000000,");
        sb.append("767000000,6000000,");
        sb.append("773000000,6000000,");
        sb.append("779000000,6000000,");
        sb.append("785000000,6000000,");
        sb.append("791000000,6000000,");
        sb.append("797000000,6000000,");
        // The last pair has no trailing comma, so a split yields no empty final token; an entry
        // added after it needs a leading comma.
        sb.append("803000000,6000000");
        return sb.toString();
    }

    /**
     * Returns 9 pairs, or 18 values after a split, and every second value is 6000000. The first
     * values run from 473000000 to 527000000 in steps of 6000000, except that 509000000 is absent,
     * so 503000000 is followed by 515000000.
     */
    public static String getSeoulFrequencies() {
        StringBuilder sb = new StringBuilder();

        // Values and separators are appended one at a time here, but the result has the same pair
        // form as the other string.
        sb.append("473000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("479000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("485000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("491000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("497000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");

        sb.append("503000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("515000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("521000000");
        sb.append(",");
        sb.append("6000000");
        sb.append(",");
        sb.append("527000000");
        sb.append(",");
        // The final value is not followed by a comma, which matches the end of the other string.
        sb.append("6000000");
        return sb.toString();
    }


}
