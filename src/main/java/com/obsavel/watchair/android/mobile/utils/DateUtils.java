/*
 * Reads the device clock, shifts millisecond times by the default zone's offset, formats and
 * parses date strings, and builds elapsed-time labels and schedule times for display. The UTC
 * helpers subtract the default offset from the epoch time, and msToDate then formats that shifted
 * value in the default zone, so the printed fields read as UTC; getGNHourAgo and getGNNextDate
 * depend on this pairing. Parse failures are swallowed: dateToMs returns 0 and
 * dateToFormatYYYYMMDD returns null.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;

import com.obsavel.watchair.android.mobile.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    /*
        - 기기에서 가져오는 시간에 관한 method

        * local()- 기기에서 가져오는 밀리 세컨드
    */

    public static long local() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static long toLocal(long ms) {
        TimeZone timeZone = TimeZone.getDefault();
        // Adds the default zone's offset at ms, e.g. 0 with an offset of +9 h gives 32,400,000.
        return ms + timeZone.getOffset(ms);
    }

    public static long toLocal(long ms, TimeZone fromTimezone) {
        TimeZone timeZone = fromTimezone;
        // A null fromTimezone throws NullPointerException here.
        return ms + timeZone.getOffset(ms);
    }

    public static long toUTC() {
        long ms = Calendar.getInstance().getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();
        // Subtracts the offset instead, so in a +1 h zone a clock reading of 3,600,000 becomes 0.
        return ms - timeZone.getOffset(ms);
    }

    public static long toUTC(long ms) {
        TimeZone timeZone = TimeZone.getDefault();

        return ms - timeZone.getOffset(ms);
    }

    public static long toUTC(long ms, TimeZone fromTimezone) {
        TimeZone timeZone = fromTimezone;

        return ms - timeZone.getOffset(ms);
    }

    /*
        - 서버로 부터 받는 시간에 무관한 UTC mili second 시간

        * utc()- 서버로 부터 받는 시간에 무관한 UTC mili second 시간
        * getGNHourAgo()- 1시간을 뺀 UTC 시간의 문자열을 가져온다.
        * getGNNextDate()- 3 시간을 더한 UTC 시간의 문자열을 가져온다.
        * dateToMs(String date)- 문자열의 로컬 시간을 mili second 값으로 변환한다.
        * dateToMs(String date, String format)- 주어진 format에 따라 변환한다.
        * currentDateToFormatYYYYMMDD()- 현재 시간을 String 날짜로 리턴한다.
        * msToDate(long ms)- 주어진 밀리세컨드 시간을 로컬 YYYY-MM-DD'T'HH:mm'Z' 값의 문자열로 변환한다.
        * msToDate(long ms, String dateFormat)- 주어진 밀리세컨드 시간을 주어진 format 의 로컬 시간 문자열로 변환한다.
    */

    public static long utc() {
        long ms = Calendar.getInstance().getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();
        return ms - timeZone.getOffset(ms);
    }

    /**
     * Offset in milliseconds at the current instant, so it follows daylight-saving changes.
     */
    public static long offset() {
        long ms = Calendar.getInstance().getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();

        return timeZone.getOffset(ms);
    }

    public static long now() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    public static final String getGNHourAgo() {
        Calendar curTime = Calendar.getInstance();
        curTime.setTimeInMillis(utc());
        // Calendar from getInstance is lenient, so an hour of -1 rolls back a day: 00:30 becomes
        // 23:30 of the day before.
        curTime.set(Calendar.HOUR_OF_DAY, curTime.get(Calendar.HOUR_OF_DAY) - 1);

        return msToDate(curTime.getTimeInMillis(), "yyyy-MM-dd'T'HH:mm'Z'");
    }

    public static final String getGNNextDate() {
        Calendar curTime = Calendar.getInstance();
        curTime.setTimeInMillis(utc());
        // Rolls forward the same way: 22:00 plus 3 gives 01:00 on the next day.
        curTime.set(Calendar.HOUR_OF_DAY, curTime.get(Calendar.HOUR_OF_DAY) + 3);

        return msToDate(curTime.getTimeInMillis(), "yyyy-MM-dd'T'HH:mm'Z'");
    }

    public static long dateToMs(String date) {
        return dateToMs(date, "yyyy-MM-dd'T'HH:mm'Z'");
    }

    public static long dateToMs(String date, String dateFormat) {
        // Stays 0 when parsing fails, which callers cannot tell apart from the epoch.
        long ms = 0;
        // The formatter works in the default zone; the quoted 'Z' in the default pattern is
        // matched as plain text, not read as a zone.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        Date joinDate;
        try {
            joinDate = formatter.parse(date);
            ms = joinDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ms;
    }

    public static String dateToFormatYYYYMMDD(String date, String dateFormat) {
        // Stays null when the input does not match dateFormat.
        String strResult = null;

        DateFormat formatter = new SimpleDateFormat(dateFormat);
        DateFormat resultFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date joinDate;
        try {
            joinDate = formatter.parse(date);
            strResult = resultFormatter.format(joinDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return strResult;
    }

    public static String currentDateToFormatYYYYMMDD() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(local());

        DateFormat resultFormatter = new SimpleDateFormat("yyyy-MM-dd");
        return resultFormatter.format(cal.getTime());
    }

    public static String msToDate(long ms) {
        return msToDate(ms, "yyyy-MM-dd'T'HH:mm'Z'");
    }

    public static String msToDate(long ms, String dateFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);

        DateFormat resultFormatter = new SimpleDateFormat(dateFormat);
        return resultFormatter.format(cal.getTime());
    }

    public static int getMinute(long ms) {
        //그 시간과 현재시간의 차이를 구한다.
        long differentTime = System.currentTimeMillis() - ms;
        //60000 mili second는 1분이다.
        //즉 먼 시간과의 차이를 60000ms로 나누면 분이 나온다.
        int leftMin = (int) (differentTime / 60000);

        return leftMin;
    }

    public static String msToLeftTime(Context context, long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // Elapsed time since ms: a difference of 2 h 5 min gives hours 2 and minutes 5, and the
        // label becomes the R.string.hours text followed by " 5".
        long diff = now() - cal.getTimeInMillis();
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        diff = diff - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

        String leftStr = "";

        //남은시간 계산
        if (hours > 0) {
            // Exactly 1 hour picks the singular string resource.
            if (hours > 1) {
                leftStr = String.format(context.getString(R.string.hours), hours + "");
            } else {
                leftStr = String.format(context.getString(R.string.hour), hours + "");
            }
        }

        // Zero or negative minutes append " 1", so 30 s ago gives " 1"; a future ms gives negative
        // hours, which are skipped, and also ends in " 1".
        if (minutes > 0) {
            leftStr += " " + minutes;
        } else {
            leftStr += " 1";
        }

        return leftStr;
    }

    public static String getTimeTableTime(long ms) {
        // DateFormat.format accepts a Number and treats it as epoch milliseconds; hh with aa is a
        // 12-hour clock, e.g. 13:05 becomes 01:05 PM in an English locale.
        DateFormat df = new SimpleDateFormat("hh:mm aa");
        return df.format(ms);
    }

    public static String getTimeTableTimeAfter(long ms) {
        DateFormat df = new SimpleDateFormat("M/d hh:mm aa");
        return df.format(ms);
    }

   // Length of the overlap of range a and range b for the arrangements handled below, otherwise 0.
   public static long getBetween(long aStart, long aEnd, long bStart, long bEnd) {
       long duration = 0;

       if (aStart == bStart && aEnd > bEnd) {
           duration = bEnd - aStart;
       }

       else if (aStart == bStart && aEnd < bEnd) {
           duration = aEnd - aStart;
       }

       else if (aEnd == bEnd && aStart > bStart) {
           duration =  aEnd - aStart;
       }

       else if (aEnd == bEnd && aStart < bStart) {
           duration = aEnd - bStart;
       }

       else if ((bStart < aStart && bEnd > aEnd)) {
           duration = aEnd - aStart;
       }

       else if (aStart < bStart && bEnd > aEnd) {
           // a starts first and b ends last: the overlap runs from bStart to aEnd and is clamped
           // at 0 when a ends before b starts, e.g. a 0-10 with b 5-20 gives 5.
           duration = Math.max(0, aEnd - bStart);
       }

       else if (aStart < bStart && aEnd > bEnd) {
           duration = bEnd - bStart;
       }

       else if (bStart < aStart && bEnd < aEnd) {
           // Mirror of the case above: b 0-10 with a 5-20 gives 5, and ranges that do not touch
           // give 0.
           duration = Math.max(0, bEnd - aStart);
       }

       return duration;
   }

    /**
     * The value is in seconds: the time left until endServer, measured against utc(), capped at
     * 10,799 (3 h minus 1 s), or 3599 when endServer has passed or startServer is still ahead.
     */
    static public int getRecordingDurationMin(long startServer, long endServer) {
        long diffMs = endServer - DateUtils.utc();
        int durationMin;
        if (diffMs > 0 && diffMs <= endServer - startServer) {
            if (diffMs / 1000 > (3 * 60 * 60)) {
                durationMin = 3 * 60 * 60 - 1;
            } else {
                durationMin = (int) (diffMs / 1000);
            }
        } else {
            durationMin = 3599; // default, in seconds
        }
        return durationMin;
    }
}
