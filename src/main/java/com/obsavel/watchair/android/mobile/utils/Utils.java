/*
 * Static helpers for an Android app: logging wrappers gated by _debug_level, conversions between
 * epoch milliseconds and several date-time string patterns, queries of display, audio, package and
 * Wi-Fi state, and formatting of durations, sizes and Base64 text. The only mutable shared state
 * is _debug_level, which every LOG method and printString read on each call. Each date helper
 * builds its own SimpleDateFormat or Calendar per call instead of keeping one in a field. Some
 * helpers chain: the next-day and twelve-hour helpers read utcNowLong and pass it to utcAddHours,
 * and getDurationString relies on isInGivenDay, which relies on floorTime.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils {
	private static final String TAG = "Utils";
	private static final boolean DEBUG = false;
	/**
	 * Threshold read by the LOG methods: 4 or more enables D, V, I, W and E; 3 drops D; 2 keeps
	 * only I, W and E; 1 keeps W and E; 0 or less silences them all.
	 */
	public static int _debug_level = 4;
	private static final String TIME_FORMAT = "HH:mm:ss";
	public static final String GRACENOTE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
	public static final String DATE_FORMAT_YYYYMMDDHHmm = "yyyy-MM-dd HH:mm";
	public static final String GPS_START_TIME_MILI = "315964800000";	// 1980 1/6 00:00 GMT

	public static void LOGD(String tag, String out) {
		if (_debug_level >= 4) {
			// Every entry from these wrappers carries the same fixed prefix before the caller's
			// tag, so they can be filtered together in logcat.
			Log.d("   :::::   " + tag, out);
		}
	}

	public static void LOGD(String tag, String out, Throwable tr) {
		if (_debug_level >= 4) {
			Log.d("   :::::   " + tag, out, tr);
		}
	}

	public static void LOGV(String tag, String out) {
		if (_debug_level >= 3) {
			Log.v("   :::::   " + tag, out);
		}
	}

	public static void LOGV(String tag, String out, Throwable tr) {
		if (_debug_level >= 3) {
			Log.v("   :::::   " + tag, out, tr);
		}
	}

	public static void LOGI(String tag, String out) {
		if (_debug_level >= 2) {
			Log.i("   :::::   " + tag, out);
		}
	}

	public static void LOGI(String tag, String out, Throwable tr) {
		if (_debug_level >= 2) {
			Log.i("   :::::   " + tag, out, tr);
		}
	}

	public static void LOGW(String tag, String out) {
		if (_debug_level >= 1) {
			Log.w("   :::::   " + tag, out);
		}
	}

	public static void LOGW(String tag, String out, Throwable tr) {
		if (_debug_level >= 1) {
			Log.w("   :::::   " + tag, out, tr);
		}
	}

	public static void LOGE(String tag, String out) {
		if (_debug_level >= 1) {
			Log.e("   :::::   " + tag, out);
		}
	}

	public static void LOGE(String tag, String out, Throwable tr) {
		if (_debug_level >= 1) {
			Log.e("   :::::   " + tag, out, tr);
		}
	}

	/*
	 * sleep for "mili" : millisecond
	 */
	public static void sleep(int mili) {
		try {
			Thread.sleep(mili);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Catching InterruptedException clears the thread's interrupt flag; setting it again
			// lets code further up the call stack still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/*
	 * return time string (HH:mm:ss), empty for null
	 */
	public static String formatTime(Long timestamp) {
		String s;
		if (timestamp == null) {
			s = "";
		} else {
			// Use the calendar's default time zone
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT,
					Locale.getDefault());
			sdf.setTimeZone(tz);

			s = sdf.format(new Date(timestamp));
		}
		return s;
	}

	/*
	 * IsDeveloperOptionEnable
	 * 
	 * @param Context
	 * 
	 * @return boolean
	 */
	public static boolean isDevSettingEnabled(Context context) {
		try {
			// From API 17 the developer-options flag is read with the Settings.Global key, on
			// older releases with the Settings.Secure key; either way an absent setting ends in
			// the catch and returns false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (Settings.Secure.getInt(context.getContentResolver(),
						Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) > 0) {
					return true;
				}
			} else {
				if (Settings.Secure.getInt(context.getContentResolver(),
						Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED) > 0) {
					return true;
				}
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Offset of the default zone from UTC in milliseconds at the current instant, daylight saving
	 * included; a UTC+9 zone gives 32400000, a zone west of UTC gives a negative value.
	 */
	public static int utcOffset() {
		TimeZone timeZone = TimeZone.getDefault();
		Date date = new Date();
		long time = date.getTime();
		return timeZone.getOffset(time);
	}

	/**
	 * Current instant formatted in UTC with the yyyy-MM-dd'T'HH:mm'Z' pattern; seconds are
	 * dropped, and the trailing Z is a literal character, not a parsed zone.
	 */
	public static String utcNow() {
		DateFormat df = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Date date = new Date();
		long time = date.getTime();
		long utcTime = time;

		df.setTimeZone(timeZone);
		String nowLocalFormat = df.format(time);
		String nowUtcFormat = df.format(utcTime);

		return nowUtcFormat;
	}

	/**
	 * Epoch milliseconds are the same in every zone, so the value returned is the plain current
	 * time with no conversion.
	 */
	public static long utcNowLong() {
		SimpleDateFormat df = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Date date = new Date();
		long time = date.getTime();
		long utcTime = time;

		df.setTimeZone(timeZone);
		String nowLocalFormat = df.format(time);
		String nowUtcFormat = df.format(utcTime);

		return utcTime;
	}

	/**
	 * Current UTC hour snapped to its start, then moved back one hour, as a string in the Z
	 * pattern: 14:37 UTC gives 13:00Z.
	 */
	public static String utcBeforeOneHour() {
		DateFormat df = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Date date = new Date();
		long time = date.getTime();

		// The UTC zone has a zero offset, so utcTime equals time here.
		int offset = timeZone.getOffset(time);

		long utcTime = time + offset;
		Date utcDate = new Date(utcTime);

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(utcDate);
		// Clearing minute, second and millisecond makes them zero when the calendar recomputes,
		// which snaps the time to the start of its hour.
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.add(Calendar.HOUR, -1);

		df.setTimeZone(timeZone);

		String nowLocalFormat = df.format(time);
		String beforeOneHour = df.format(cal.getTime());

		return beforeOneHour;
	}

	/**
	 * Shifts an epoch value by hr hours in a UTC calendar, which has no daylight saving, so the
	 * result is utcTime plus hr times 3600000; a negative hr moves back.
	 */
	public static long utcAddHoursLong(long utcTime, int hr) {
		Date utcDate = new Date(utcTime);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(utcDate);
		cal.add(Calendar.HOUR, hr);

		return cal.getTime().getTime();
	}

	/**
	 * Same shift as utcAddHoursLong, returned as a UTC string in the Z pattern; utcNextTwelveHours
	 * and both utcNextDay overloads are thin wrappers over this.
	 */
	public static String utcAddHours(long utcTime, int hr) {
		Date utcDate = new Date(utcTime);
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(timeZone);
		cal.setTime(utcDate);
		cal.add(Calendar.HOUR, hr);

		DateFormat df = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		df.setTimeZone(timeZone);

		String addedTime = df.format(cal.getTime());

		return addedTime;
	}

	public static String utcNextTwelveHours() {
		long utcNow = utcNowLong();
		return utcAddHours(utcNow, 12);
	}

	public static String utcNextDay() {
		long utcNow = utcNowLong();
		return utcAddHours(utcNow, 24);
	}

	public static String utcNextDay(long uctTime) {
		return utcAddHours(uctTime, 24);
	}

	/**
	 * Parses text in the Z pattern as default-zone wall time, since the Z is only a literal; with
	 * useTimezone the zone offset at that instant is added back. On a UTC+9 device, text ending
	 * 10:00Z parses to 01:00 UTC, and with useTimezone the result is 10:00 UTC. Unparseable text
	 * returns 0, the same value as the epoch itself.
	 */
	public static long utcStringToLong(String strDate, boolean useTimezone) {
		DateFormat df = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		TimeZone timeZone = TimeZone.getDefault();
		try {
			df.setTimeZone(timeZone);
			Long time = df.parse(strDate).getTime();

			if (false == useTimezone)
				return time;

			int offset = timeZone.getOffset(time);
			return time + offset;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Formats the instant as default-zone wall time in yyyy-MM-dd HH:mm, without seconds or zone.
	 */
	public static String utcToLocalTimeString(long utcTime) {
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_YYYYMMDDHHmm);
		TimeZone timeZone = TimeZone.getDefault();

		df.setTimeZone(timeZone);
		String date = df.format(utcTime);

		return date;
	}

	/**
	 * Formats the instant in UTC with the Z pattern, so the output is the same on every device.
	 */
	public static String utcLongToStringGraceNoteForamt(long utcTime) {
		DateFormat df = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		TimeZone timeZone = TimeZone.getTimeZone("UTC");

		df.setTimeZone(timeZone);
		String date = df.format(utcTime);

		return date;
	}

	/**
	 * Adds the default zone's offset at that instant, giving a value whose UTC reading shows local
	 * wall time; on a UTC+9 device it adds 32400000.
	 */
	public static long utcToLocalTime(long utcTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		TimeZone tz = TimeZone.getDefault();

		int offset = tz.getOffset(utcTime);
		long localTime = utcTime + offset;

		return localTime;
	}

	/**
	 * Hour 0 to 23 of the instant in the default zone; 13:00 local gives 13, where Calendar.HOUR
	 * would give 1.
	 */
	public static int getHourOfDay(long localTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(localTime);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR);
		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);

		return hourOfDay;
	}

	/**
	 * Same as getHourOfDay but read in UTC, so 3600000 gives 1 on every device.
	 */
	public static int utcGetHourOfDay(long utc) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(utc);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR);
		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);

		return hourOfDay;
	}

	public static void doTimeZone() {
		String[] ids = TimeZone.getAvailableIDs();

		// The TimeZone which is specified by Default
		TimeZone jst = TimeZone.getDefault();
		Date date = new Date();
		long time = date.getTime();
		jst.getOffset(time);
		Calendar l = Calendar.getInstance(jst);
	}

	/**
	 * Width and height in pixels of the default display, returned as a Point with x as width and y
	 * as height.
	 */
	public static Point getDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return new Point(width, height);
	}

	public static boolean isOrientationPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns null if the package lookup throws anything, whereas getAppVersion returns an empty
	 * string when the package is not found.
	 */
	public static String getAppVersionName(Context context) {
		String vName = null;
		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			vName = i.versionName;
		} catch (Exception e) {
		}
		return vName;
	}

	public static void showToast(Context context, int resourceId) {
		Toast.makeText(context, context.getString(resourceId),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * View is hit by point x, y or not.
	 */
	public static boolean hitTest(View v, int x, int y) {
		final int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
		final int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);
		final int left = v.getLeft() + tx;
		final int right = v.getRight() + tx;
		final int top = v.getTop() + ty;
		final int bottom = v.getBottom() + ty;

		return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
	}

	/**
	 * Get device music volume
	 * 
	 * @return 0<->1
	 */
	public static float getVolume(Context context) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audio
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return currentVolume / maxVolume;
	}

	/**
	 * Uses the current time as the reference day and no extra flags.
	 */
	public static String getDurationString(Context context, long startMillis,
			long endMillis, boolean withPreposition) {
		return getDurationString(context, System.currentTimeMillis(),
				startMillis, endMillis, withPreposition, 0);
	}

	/**
	 * Always shows the time with an abbreviated month; numeric date is added when withPreposition
	 * is set, and the date is shown only when the start does not fall on the reference day.
	 */
	private static String getDurationString(Context context, long nowMillis,
			long startMillis, long endMillis, boolean withPreposition,
			int flags) {
		flags |= android.text.format.DateUtils.FORMAT_ABBREV_MONTH
				| android.text.format.DateUtils.FORMAT_SHOW_TIME;
		flags |= withPreposition ? android.text.format.DateUtils.FORMAT_NUMERIC_DATE
				: 0;
		if (!isInGivenDay(nowMillis, startMillis)) {
			flags |= android.text.format.DateUtils.FORMAT_SHOW_DATE;
		}
		String duration = "";
		if (startMillis == endMillis) {
			duration = android.text.format.DateUtils.formatDateRange(context,
					startMillis, endMillis, flags);
		} else {
			if (withPreposition) {
				// Subtracting 1 lets a range ending exactly at midnight count as the same day as
				// its start.
				if (isInGivenDay(startMillis, endMillis - 1)) {
					duration = android.text.format.DateUtils.formatDateRange(
							context, startMillis, endMillis, flags);
				} else if ((endMillis - startMillis) < TimeUnit.HOURS
						.toMillis(11)) {
					// A span under 11 hours that crosses midnight has its end moved back one day,
					// so 22:00 to 02:00 the next morning is formatted as a same-day time range
					// rather than with two dates.
					duration = android.text.format.DateUtils.formatDateRange(
							context,
							startMillis,
							endMillis - TimeUnit.DAYS.toMillis(1),
							flags);
				} else {
					duration = android.text.format.DateUtils.formatDateRange(
							context, startMillis, endMillis, flags);
				}
			} else {
				duration = android.text.format.DateUtils.formatDateRange(
						context, startMillis, endMillis, flags);
			}
		}
		return duration;
	}

	/**
	 * Both instants are shifted by the zone offset, with daylight saving judged only at the first
	 * instant, then truncated to whole days and compared. With a UTC+9 offset, 14:00 and 16:00 UTC
	 * on the same UTC day become 23:00 and 01:00 the next local day, so the result is false.
	 */
	public static boolean isInGivenDay(long dayToMatchInMillis,
			long subjectTimeInMillis) {
		final long DAY_IN_MS = TimeUnit.DAYS.toMillis(1);
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		long offset = timeZone.getRawOffset();
		if (timeZone.inDaylightTime(new Date(dayToMatchInMillis))) {
			offset += timeZone.getDSTSavings();
		}
		return floorTime(dayToMatchInMillis + offset, DAY_IN_MS) == floorTime(
				subjectTimeInMillis + offset, DAY_IN_MS);
	}

	/**
	 * Integer division truncates toward zero, so floorTime(90000, 60000) is 60000 while negative
	 * times round up toward zero; a timeUnit of 0 throws ArithmeticException.
	 */
	public static long floorTime(long timeMs, long timeUnit) {
		return (timeMs / timeUnit) * timeUnit;
	}

	/**
	 * Always adds a full unit, even to an aligned value: ceilTime(60000, 60000) is 120000.
	 */
	public static long ceilTime(long timeMs, long timeUnit) {
		return floorTime(timeMs, timeUnit) + timeUnit;
	}

	/*
	 * Returns the calling line number, method name and class name.
	 */
	public static String LINE_PRINT() {
		StackTraceElement[] stackTraceElement = Thread.currentThread()
				.getStackTrace();

		int currentIndex = -1;

		for (int i = 0; i < stackTraceElement.length; i++) {
			if (stackTraceElement[i].getMethodName().compareTo(
					"LINE_PRINT") == 0) {
				currentIndex = i + 1;
				break;
			}
		}

		String fullClassName = stackTraceElement[currentIndex].getClassName();
		String className = fullClassName.substring(fullClassName
				.lastIndexOf(".") + 1);
		String methodName = stackTraceElement[currentIndex].getMethodName();

		String lineNumber = String
				.valueOf(stackTraceElement[currentIndex].getLineNumber());

		return lineNumber + " Line, " + methodName + " method, " + className
				+ ".java";
	}

	/**
	 * Whole seconds only, with hours shown when present: 3725000 becomes 3725 s, then 1 h and 125
	 * s, then 2 min 5 s, giving 1:02:05; 65000 gives 1:05.
	 */
	public static String formatMillis(int millisec) {
		int seconds = millisec / 1000;
		int hours = seconds / 3600;
		seconds = seconds % 3600;
		int minutes = seconds / 60;
		seconds = seconds % 60;

		String time;
		if (hours > 0) {
			time = String
					.format("%d:%02d:%02d", hours, minutes, seconds);
		} else {
			time = String.format("%d:%02d", minutes, seconds);
		}
		return time;
	}

	/**
	 * Groups thousands with the default locale's grouping symbol, giving 1,234,567 for 1234567 in
	 * an English locale.
	 */
	public static String formatDecimal(long size) {
		DecimalFormat df = new DecimalFormat("#,###");
		return df.format(size);
	}

	/**
	 * Picks the largest unit whose value exceeds 1, always with two decimals; below a megabyte it
	 * stays in KB, so 512 gives 0.50 KB and 1536 gives 1.50 KB. The test is strict, so exactly
	 * 1048576 gives 1024.00 KB.
	 */
	public static String formatFileSize(long size) {
		String hrSize = null;

		double b = size;
		double k = size / 1024.0;
		double m = ((size / 1024.0) / 1024.0);
		double g = (((size / 1024.0) / 1024.0) / 1024.0);
		double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);

		DecimalFormat dec = new DecimalFormat("0.00");

		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");
		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else if (m > 1) {
			hrSize = dec.format(m).concat(" MB");
		} else {
			hrSize = dec.format(k).concat(" KB");
		}

		return hrSize;
	}

	/**
	 * Empty string when the package is not found, unlike getAppVersionName.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Non-numeric text, and null as well since Integer.valueOf throws NumberFormatException for
	 * it, yields 0, the same as the text "0".
	 */
	public static int stringtoInteger(String val) {
		int decode = 0;
		try {
			decode = Integer.valueOf(val);
		} catch (NumberFormatException e) {
			decode = 0;
		}
		return decode;
	}

	public static String toString(Object obj) {
		return obj != null ? obj.toString() : "null data";
	}

	/**
	 * Splits long text into 1024-character pieces, each logged through LOGI, so logcat's per-entry
	 * length limit does not cut it off; 2500 characters become pieces of 1024, 1024 and 452. Null
	 * or empty text logs nothing, and nothing appears when _debug_level is below 2.
	 */
	public static void printString(String tag, String body) {
		if (TextUtils.isEmpty(body)) {
			return;
		}
		final int LIMIT = 1024;
		int len = body.length();
		int offset = 0;
		while (len > 0) {
			int n = (len > LIMIT ? LIMIT : len);
			LOGI(tag, body.substring(offset, offset + n));
			offset += n;
			len -= n;
		}
	}

	/**
	 * UTF-8 bytes encoded with Base64.DEFAULT, which breaks long output into lines and ends with a
	 * newline.
	 */
	public static String base64Encode(String text) {
		String encodeValue = null;
		try {
			encodeValue = Base64.encodeToString(text.getBytes("UTF-8"),
					Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
		}
		return encodeValue;
	}

	/**
	 * Decodes and reads the bytes as UTF-8; malformed Base64 surfaces as the
	 * IllegalArgumentException thrown by Base64.decode, which is not caught here.
	 */
	public static String base64Decode(String base64) {
		String decodeValue = null;
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			decodeValue = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return decodeValue;
	}

	public static void showMessage(Context context, String msg) {
		Toast ts = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		ts.show();
	}

	/**
	 * Maps a level to four steps: 75 and above gives 3, 50 to 74 gives 2, 25 to 49 gives 1,
	 * anything lower, negatives included, gives 0.
	 */
	public static int calculateSignalLevel(int level) {
		int new_level = 0;

		if (75 <= level) {
			new_level = 3;
		} else if (50 <= level && level < 75) {
			new_level = 2;
		} else if (25 <= level && level < 50) {
			new_level = 1;
		}

		return new_level;
	}

	/**
	 * Strips one pair of surrounding double quotes, turning "\"home\"" into home; the length check
	 * keeps a lone quote character intact, and a bare pair becomes empty.
	 */
	public static String removeDoubleQuotes(String string) {
		if (string == null) return null;
		final int length = string.length();
		if ((length > 1) &&
				(string.charAt(0) == '"' && string.charAt(length - 1) == '"')) {
			return string.substring(1, length - 1);
		}
		return string;
	}
	
	/**
	 * If Wi-Fi is off it is switched on just long enough to read the MAC from the connection info,
	 * then switched off again, leaving the radio in its prior state.
	 */
	public static String getMacAddress(Context context) {
		boolean bIsWifiOff = false;
		WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);		
		
		if(!wfManager.isWifiEnabled()) {
			wfManager.setWifiEnabled(true);
			bIsWifiOff = true;
		}
		WifiInfo wfInfo = wfManager.getConnectionInfo();
		
		String macAddress = wfInfo.getMacAddress();
		
		if(bIsWifiOff) {
			wfManager.setWifiEnabled(false);
		}
		
		return macAddress;
	}
	
	/**
	 * Converts 12-hour text with AM/PM, parsed in the US locale, to 24-hour yyyy-MM-dd HH:mm:ss,
	 * so a time part of 02:15:00 PM becomes 14:15:00; parse failures are rethrown wrapped in a
	 * plain Exception.
	 */
	public static String convertToDate(String inputDate) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
		try {
			Date parseDate = sdf.parse(inputDate);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return df.format(parseDate);
		} catch (ParseException e) {
			e.printStackTrace();
			throw new Exception(e);
		} 
	}
	
	/**
	 * Reads the text as default-zone wall time, adds the zone offset at that instant and formats
	 * again in the default zone, so on a UTC+9 device 10:00:00 becomes 19:00:00.
	 */
	public static String utcToLocalTime(String dateTime) throws Exception {
		TimeZone tz = TimeZone.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parseDate;
		try {
			parseDate = sdf.parse(dateTime);
			long miliSeconds = parseDate.getTime();
			int offset = tz.getOffset(miliSeconds);
			return sdf.format(miliSeconds + offset).replace("+0000", "");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
	/**
	 * Opposite direction to utcToLocalTime: subtracts the offset, so on a UTC+9 device 19:00:00
	 * becomes 10:00:00.
	 */
	public static String localTimeToUtc(String dateTime) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone tz = TimeZone.getDefault();
		try {
			Date parseDate = sdf.parse(dateTime);
			long miliSeconds = parseDate.getTime();
			int offset = tz.getOffset(miliSeconds);
			String utcTime = sdf.format(miliSeconds - offset);
			utcTime.replace("+0000", "");
			
			return utcTime;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
	/**
	 * Seconds are scaled to milliseconds and added to the start constant. Long.decode reads a 0x
	 * prefix as hexadecimal and a leading 0 as octal, so "010" counts as 8 seconds; non-numeric
	 * text throws NumberFormatException.
	 */
	public static String gpsTimeToUtcMili(String gps_time) {
		long utc = Long.decode(gps_time) * 1000 + Long.decode(GPS_START_TIME_MILI);
		return String.valueOf(utc);
	}
	
	/**
	 * Parses the colon-separated pattern as default-zone wall time and returns its epoch
	 * milliseconds as text, or null if parsing fails.
	 */
	public static String neoTimeToUtc(String dateTime, String start_time_gps) {
		String utcTime = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		TimeZone tz = TimeZone.getDefault();
		try {
			Date parseDate = sdf.parse(dateTime);
			long miliSeconds = parseDate.getTime();
			tz.getOffset(miliSeconds);
			utcTime = String.valueOf(miliSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return utcTime;
	}
	
	/**
	 * Shifts the parsed instant by the zone offset and formats it again in the colon pattern,
	 * returning null on failure; on a UTC+9 device the hour grows by 9.
	 */
	public static String neoTimeToLocalTime(String dateTime) {
		String localTime = null;
		TimeZone tz = TimeZone.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");

		Date parseDate;
		try {
			parseDate = sdf.parse(dateTime);
			long miliSeconds = parseDate.getTime();
			int offset = tz.getOffset(miliSeconds);
			localTime = sdf.format(miliSeconds + offset);
			localTime = localTime.replace("+0000", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return localTime;
	}
	
	/**
	 * Formats in the default zone with the colon-separated pattern.
	 */
	public static String getTime(long millis) {
		Date date = new Date(millis);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		return sdf.format(millis);
	}
	
	/**
	 * Returns the default locale's medium time-of-day text, with no date.
	 */
	public static String now() {
	    Date date = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");	    
	    return SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault()).format(date);
	}
	
	/**
	 * Also returns the default locale's medium time-of-day text for the current instant.
	 */
	public static String nowWithTimezone() {
	    Date date = new Date();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm ZZZZ");
	    
	    String strDate = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault()).format(date);
	    
	    return strDate;
	}
		
	/**
	 * Current instant plus 24 hours, formatted in UTC with the Z pattern.
	 */
	public static String nextDayWithTimezone() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(GRACENOTE_DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();
		String nowDate = sdf.format(cal.getTime());
		cal.add(Calendar.HOUR, 24);
		String nextDay = sdf.format(cal.getTime());

		return nextDay;
	}
}
