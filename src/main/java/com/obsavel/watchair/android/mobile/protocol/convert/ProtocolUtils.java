/*
 * Turns one stored airing into a JSON string with a fixed shape: an array with one object holding
 * stationId, channel and an airings array. That array holds one object with times, duration,
 * channels and any rating and program data. Its program, the first rating of the airing and of the
 * program, and the program's preferred image are looked up through ActiveAndroid queries. Each
 * block is optional. Every field is written with a trailing comma, and trimComma removes the last
 * one before each close.
 */
package com.obsavel.watchair.android.mobile.protocol.convert;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.Rating;
import com.obsavel.watchair.android.mobile.utils.DateUtils;

import java.util.List;

public class ProtocolUtils {
    /**
     * Builds a JSON array holding one object for the airing by string concatenation. Program
     * identifiers, types and title are escaped; the two descriptions have double quotes removed;
     * other values are inserted as they are. Ratings, program
     * and preferred image are read from the database here.
     */
    public static String toJson(Airing airing) {
        // The buffer is filled strictly in order; each append assumes the exact bracket depth left
        // by the previous step.
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("{");

        // stationId
        sb.append("\"stationId\": ");
        sb.append("\"");
        sb.append(airing.stationId);
        sb.append("\",");

        // Every semicolon is removed, so a channels value of "12;" becomes "12". A null or empty
        // value leaves channel as "".
        String channel = "";
        if(!TextUtils.isEmpty(airing.channels))
            channel = airing.channels.replace(";", "");

        // channel
        sb.append("\"channel\": \"" + getItem(channel) + "\",");

        // airings
        sb.append("\"airings\": [");
        sb.append("{");

        // startTime
        sb.append("\"startTime\": ");
        sb.append("\"");
        // startTime and endTime are unboxed with longValue, so both must be non-null or this
        // throws a NullPointerException.
        sb.append(DateUtils.msToDate(airing.startTime.longValue()));
        sb.append("\",");

        // endTime
        sb.append("\"endTime\": ");
        sb.append("\"");
        sb.append(DateUtils.msToDate(airing.endTime.longValue()));
        sb.append("\",");

        // duration
        sb.append("\"duration\": ");
        // Duration is written without quotes, unlike the other values.
        sb.append(getItem(airing.duration));
        sb.append(",");

        // channels
        sb.append("\"channels\": [");
        sb.append("\"");
        sb.append(getItem(channel));
        sb.append("\"],");

        // The airing id is concatenated into the where clause. Only the first matching rating is
        // written.
        List<Rating> airingRatings = new Select().from(Rating.class).where("airingId = " + airing.getId()).execute();

        if (airingRatings != null && !airingRatings.isEmpty() ) {
            sb.append("\"ratings\": [{");

            Rating rating = airingRatings.get(0);
            // ratings body
            sb.append("\"body\": ");
            sb.append("\"");
            sb.append(getItem(rating.body));
            sb.append("\",");

            // ratings codes
            sb.append("\"code\": ");
            sb.append("\"");
            sb.append(getItem(rating.code));
            sb.append("\"");

            sb.append("}],");
        }

        // executeSingle yields one program, or null, in which case the whole program block is left
        // out.
        Program program = new Select().from(Program.class).where("airingId = " + airing.getId()).executeSingle();

        if (program != null) {
            sb.append("\"program\": {");

            // program tmsId
            sb.append("\"tmsId\": \"" + escape(program.tmsId) + "\",");
            // program rootId
            sb.append("\"rootId\": \"" + escape(program.rootId) + "\",");
            // program seriesId
            sb.append("\"seriesId\": \"" + escape(program.seriesId) + "\",");
            // program subType
            sb.append("\"subType\": \"" + escape(program.subType) + "\",");
            // program title
            sb.append("\"title\": \"" + escape(program.title) + "\",");
            // program entityType
            sb.append("\"entityType\": \"" + escape(program.entityType) + "\",");
            // descriptions without double quotes
            program.longDescription = getItem(program.longDescription).replace("\"","");
            // These assignments change the in-memory Program object itself; nothing here saves it.
            program.shortDescription = getItem(program.shortDescription).replace("\"","");

            if(TextUtils.isEmpty(program.longDescription))
                program.longDescription = "";

            if(TextUtils.isEmpty(program.shortDescription))
                program.shortDescription = "";

            // program longDescription
            sb.append("\"longDescription\": \"" + program.longDescription + "\",");
            // program shortDescription
            sb.append("\"shortDescription\": \"" + program.shortDescription + "\",");
            // program episodeNum
            sb.append("\"episodeNum\": \"" + getItem(program.episodeNum) + "\",");
            // program seasonNum
            sb.append("\"seasonNum\": \"" + getItem(program.seasonNum) + "\",");

            // This query binds the program id as a parameter instead of concatenating it.
            List<Rating> programRatings = new Select().from(Rating.class).where("programId = ?", program.getId()).execute();

            if (programRatings != null && !programRatings.isEmpty() ) {
                sb.append("\"ratings\": [{");

                Rating rating = programRatings.get(0);
                // ratings body
                sb.append("\"body\": ");
                sb.append("\"");
                sb.append(getItem(rating.body));
                sb.append("\",");

                // ratings codes
                sb.append("\"code\": ");
                sb.append("\"");
                sb.append(getItem(rating.code));
                sb.append("\"");

                sb.append("}],");
            }

            PreferredImage preferredImage = new Select().from(PreferredImage.class)
                    .where("programId = " + program.getId()).executeSingle();

            if (preferredImage != null) {
                sb.append("\"preferredImage\": {");

                // preferredImage width
                sb.append("\"width\": ");
                sb.append("\"");
                sb.append(getItem(preferredImage.width));
                sb.append("\",");

                // preferredImage height
                sb.append("\"height\": ");
                sb.append("\"");
                sb.append(getItem(preferredImage.height));
                sb.append("\",");

                // preferredImage uri
                sb.append("\"uri\": ");
                sb.append("\"");
                sb.append(getItem(preferredImage.uri));
                sb.append("\",");

                // preferredImage category
                sb.append("\"category\": ");
                sb.append("\"");
                sb.append(getItem(preferredImage.category));
                sb.append("\"");

                sb.append("}");
            }
            // Removes the comma left by the last program field written, whether that is seasonNum
            // or the ratings array. After a preferred image there is no comma, and nothing
            // changes.
            trimComma(sb);
            sb.append("}");
        }

        // With no program block, this removes the comma after the channels array or the airing
        // ratings array.
        trimComma(sb);
        sb.append("}");
        // Closes, in order, the airings array, the outer object and the outer array.
        sb.append("]");
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }

    /**
     * Maps null and "" to "", so callers never append the text "null".
     */
    private static String getItem(String old) {
        return TextUtils.isEmpty(old)? "" : old;
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslash added for each quote. For example, a"b\ becomes a\"b\\.
     */
    private static String escape(String value) {
        return getItem(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Removes at most one trailing comma and does nothing on an empty buffer.
     */
    private static void trimComma(StringBuffer sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',')
            sb.setLength(sb.length() - 1);
    }
}
