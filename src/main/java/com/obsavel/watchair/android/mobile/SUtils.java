/*
 * Static helpers shared across the app: storage-root paths, connectivity and preference checks,
 * date-string formatting, appending timestamped lines to debug files on external storage, and
 * tearing down view hierarchies so listeners, drawables and bitmaps are released. The debug-file
 * methods build their paths from the external storage root, and they use isFileExist to choose
 * between creating a file and appending to it. unbindReferences walks a view tree depth-first,
 * calling unbindViewReferences on each node before clearing child lists. Three comparators order
 * recordings, storage devices and schedule items for sorting.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFile;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class SUtils {
	private static final String TAG = "SUtils";
	
	/**
	 * Text that isNullString compares against; it is the literal word, not a null reference.
	 */
	public static final String NULL_STRING = "null";
	
	/**
	 * Same value as Build.VERSION_CODES.HONEYCOMB; recycleBitmap itself uses the framework
	 * constant.
	 */
	public static final int ANDROID_BUILD_VERSION_CODE_HONEYCOMB = 11;
	
	public static String basePath()
	{
		return Environment.getExternalStorageDirectory().toString();
	}
	
	
	/**
	 * Returns true only if a running service's class name equals the fixed GNProcedure class name;
	 * Integer.MAX_VALUE asks for the whole running-service list so no entry is cut off.
	 */
	public static final boolean isServiceRunningCheck(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.obsavel.watchair.android.mobile.gracenote.GNProcedure".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static final boolean isWiFiConnected() {
	    // getNetworkInfo can return null when the device has no Wi-Fi network type, so the null
	    // check below turns that case into false instead of an exception.
	    ConnectivityManager conMan = (ConnectivityManager) ApplicationHelper.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    else
	        return false;
	}
	
	public static final boolean isTVoverIPON()
	{
		// Reads the "tvoverip" preference; false is returned when it has never been stored.
		return MyPref.getInstance(ApplicationHelper.getInstance().getContext()).getBoolean("tvoverip", false);
	}
	
	/**
	 * Parses before as "yyyy-MM-dd HH:mm:ss", adds sec seconds (a negative value subtracts) and
	 * formats the result in the same pattern; for example 23:59:30 plus 45 rolls over to 00:00:15
	 * of the next day. A string that does not parse leaves after null, so callers get null rather
	 * than an exception.
	 */
	public static final String getDateTime(String before, int sec)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		Date date;
		String after = null;
		
		try {
			date = df.parse(before);
			cal.setTime(date);
			cal.add(Calendar.SECOND, sec);
			after = df.format(cal.getTime());
		} catch (ParseException e) {
		}
		
		return after;
	}
	
	
	/**
	 * True only for a non-empty string that Long.parseLong accepts: "-42" passes, while "4.2", "
	 * 42" and out-of-range text such as "9223372036854775808" fail. Null and empty return false
	 * before any parsing.
	 */
	public static boolean isStringLong(String token){
		boolean res = false;
		if(token == null || token.isEmpty()){
			return res;
		}
		try {
			@SuppressWarnings("unused")
			long l = Long.parseLong(token);
			res = true;
		} catch (NumberFormatException e) {
		}
		
		return res;
	}
	
	/**
	 * comp must be non-null because equals is called on it; only the exact text "null" matches.
	 */
	public static boolean isNullString(String comp)
	{
		if (comp.equals(NULL_STRING))
			return true;
		
		return false;
	}
	
	/**
	 * Unlike the other helpers this is an instance method; it creates the debug directory and any
	 * missing parents, and returns the path whether or not mkdirs succeeded.
	 */
	public String checkDirectory()
	{
		String sdcardPath = Environment.getExternalStorageDirectory() + DIRECTORY_PATH;
		File sdcardFileDir = new File(sdcardPath);
		
		if (!sdcardFileDir.exists()) {
			sdcardFileDir.mkdirs();
		}
		
		return sdcardPath;
	}
	
	/**
	 * Debug files live in this folder at the external storage root; LOG_FILE and DEBUG_FILE are
	 * appended to it as file names.
	 */
	public static final String	DIRECTORY_PATH = "/WatchAirDebug";
	public static final String	LOG_FILE  = "/Log_";
	public static final String	DEBUG_FILE  = "/setdebug";
	
	/**
	 * Hour-level stamp used in log file names, so addDebugFile starts a new file each hour.
	 */
	public static final String getDateFormat() {
		SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.KOREA);
		String str_date = dateFormat.format(new java.util.Date());
		
		return str_date;
    }
	
	public static final String getDateTimeFormat() {
		SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		String str_date = dateFormat.format(new java.util.Date());
		
		return str_date;
	}
	
	/**
	 * The quoted 'T' and 'Z' are printed as literal letters; hours and minutes come from the
	 * default time zone and are not converted to UTC. On an exception the error is logged and null
	 * is returned.
	 */
	public static final String  getCurrentDateString() {
		String string = null;
		java.util.Date date = new java.util.Date();

		if (date != null) {
			try {
				SimpleDateFormat mSimpleDateFormat = null;
				mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault());
				string = mSimpleDateFormat.format(date);
				mSimpleDateFormat = null;
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				string = null;
				
				LibDebug.e(TAG, "getCurrentDateString(), Exception e:" + e.getMessage());
			}
		}

		return string;
	}
	
	/**
	 * Only logs the outcome; unlike checkDirectory it returns nothing, so callers cannot tell
	 * success from failure.
	 */
	public static void createDirectory()
	{
		String sdcardPath = Environment.getExternalStorageDirectory() + DIRECTORY_PATH;
		File sdcardFileDir = new File(sdcardPath);
		if (!sdcardFileDir.exists()) {
			if (sdcardFileDir.mkdirs())
				Log.d(TAG, "create directory... [succ]");
			else
				Log.d(TAG, "create directory... [fail]");
		}
		else
			Log.e(TAG, "already directory exist!");
	}
	
	/**
	 * Appends one timestamped entry to a file at the storage root, outside DIRECTORY_PATH, which
	 * is still created. The first entry goes through FileWriter with no leading newline; later
	 * ones seek to the end and are prefixed with "\r\n", so entries are separated by CRLF and the
	 * file never ends with one.
	 */
	public static void addHomeNetworkDebug(String buffer)
	{
		String filePath = Environment.getExternalStorageDirectory() + "/WatchAirDebugHomeNetwork.txt";
		
		String sdcardPath = Environment.getExternalStorageDirectory() + DIRECTORY_PATH;
		File sdcardFileDir = new File(sdcardPath);
		if (!sdcardFileDir.exists()) {
			sdcardFileDir.mkdirs();
		}
		
		
		
		BufferedWriter bfw = null;
		RandomAccessFile raf = null;
		
		if (!isFileExist(filePath)) {
			File file = new File(filePath);
			if (!file.exists()) {
				try {
					bfw = new BufferedWriter(new FileWriter(filePath, true));
					bfw.write("[" + SUtils.getDateTimeFormat() + "] " + buffer);
					bfw.flush();
					bfw.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				} finally {
					closeQuietly(bfw);
				}
			}
		} else {
			try {
				raf = new RandomAccessFile(filePath, "rw");
				raf.seek(raf.length());
				// writeBytes keeps only the low eight bits of each char, so appended text is
				// stored one byte per character.
				raf.writeBytes("\r\n[" + SUtils.getDateTimeFormat() + "] " + buffer);
				raf.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} finally {
				closeQuietly(raf);
			}
		}
	}
	
	/**
	 * Same create-or-append logic as addHomeNetworkDebug, but the target is
	 * DIRECTORY_PATH/Log_<yyyy-MM-dd_HH>.txt, so each hour's entries land in a separate file.
	 */
	public static void addDebugFile(String buffer)
	{
		String filePath = Environment.getExternalStorageDirectory() + DIRECTORY_PATH + LOG_FILE + SUtils.getDateFormat() + ".txt";
		
		String sdcardPath = Environment.getExternalStorageDirectory() + DIRECTORY_PATH;
		File sdcardFileDir = new File(sdcardPath);
		if (!sdcardFileDir.exists()) {
			sdcardFileDir.mkdirs();
		}
		
		
		
		BufferedWriter bfw = null;
		RandomAccessFile raf = null;
		
		if (!isFileExist(filePath)) {
			File file = new File(filePath);
			if (!file.exists()) {
				try {
					bfw = new BufferedWriter(new FileWriter(filePath, true));
					bfw.write("[" + SUtils.getDateTimeFormat() + "] " + buffer);
					bfw.flush();
					bfw.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				} finally {
					closeQuietly(bfw);
				}
			}
		} else {
			try {
				raf = new RandomAccessFile(filePath, "rw");
				raf.seek(raf.length());
				raf.writeBytes("\r\n[" + SUtils.getDateTimeFormat() + "] " + buffer);
				raf.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} finally {
				closeQuietly(raf);
			}
		}
	}
	
	/**
	 * Recreates DIRECTORY_PATH/setdebug containing "true". An existing file is first removed
	 * through onFileDelete, which targets the same path; if that delete fails, the file still
	 * exists and nothing is written. The directory is not created here, so if it is absent
	 * FileWriter throws and the error is logged.
	 */
	public static void setDebugFile()
	{
		String filePath = Environment.getExternalStorageDirectory() + DIRECTORY_PATH + DEBUG_FILE;
		
		if (isFileExist(filePath)){
			onFileDelete();
		}
		
		File file = new File(filePath);
		
		if (!file.exists()) {
			try (BufferedWriter bfw = new BufferedWriter(new FileWriter(filePath, true))) {
				bfw.write("true");
				bfw.flush();
				bfw.close();
				
				Log.d(TAG, "createNewFile succ");
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		} else {
			Log.d(TAG, "createNewFile fail");
		}
	}
	
	/**
	 * Used in finally blocks so a stream is closed even when writing threw; Closeable specifies
	 * that closing an already closed stream has no effect, so the repeat close after the explicit
	 * one is harmless.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static boolean isFileExist(String path) {
		boolean result = false;

		File file = new File(path);

		if (file.exists()) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Deletes only the setdebug flag file and returns File.delete's result, which is false when
	 * the file was absent.
	 */
	public static boolean onFileDelete()
	{
		boolean result = false;
		
		String path = Environment.getExternalStorageDirectory() + DIRECTORY_PATH + DEBUG_FILE;
		
		File file = new File(path);
		
		result = file.delete();
		
		return result;
	}
	
	/**
	 * Clears the view itself, then, for a container, all of its descendants; any exception is
	 * swallowed so teardown never throws to the caller.
	 */
	public static final void unbindReferences(View view) {
		if (view != null) {
			try {
				unbindViewReferences(view);
				
				if (view instanceof ViewGroup) {
					unbindViewGroupReferences((ViewGroup) view);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Recycles only below Honeycomb (API 11); on newer releases the bitmap is left to the garbage
	 * collector, and a null bitmap is ignored.
	 */
	public static final void recycleBitmap(Bitmap bitmap){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Looks up id in the activity's layout and tears it down like unbindReferences(View); an id
	 * that is not found is a no-op, and failures are logged with the id.
	 */
	public static final void unbindReferences(Activity activity, int id) {
		if (activity != null) {
			try {
				View view = activity.findViewById(id);
				
				if (view != null) {
					unbindViewReferences(view);
					
					if (view instanceof ViewGroup) {
						unbindViewGroupReferences((ViewGroup) view);
					}
				}
			} catch (Exception e) {
				LibDebug.e(TAG, "unbindReferences(), [id:"+ id + "] Exception e : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Depth first: each child is cleared and its own children processed before removeAllViews
	 * runs, because once the children are detached getChildAt can no longer reach them.
	 */
	public static final void unbindViewGroupReferences(ViewGroup viewGroup) {
		if (viewGroup != null) {
			int nrOfChildren = viewGroup.getChildCount();
			for (int i = 0; i < nrOfChildren; i ++) {
				View view = viewGroup.getChildAt(i);
				if (view != null) {
					unbindViewReferences(view);
					
					if (view instanceof ViewGroup) {
						unbindViewGroupReferences((ViewGroup) view);
					}
				}
			}
			
			try {
				viewGroup.removeAllViews();
				viewGroup.destroyDrawingCache();
			} catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static final void unbindViewReferences(View view) {
		if (view != null) {
			// Each reset has its own try so that one failing setter does not skip the rest of the
			// cleanup.
			try {
				view.setOnClickListener(null);
			} catch (Exception e) {
			}
			
			try {
				view.setOnCreateContextMenuListener(null);
			} catch (Exception e) {
			}
			
			try {
				view.setOnFocusChangeListener(null);
			} catch (Exception e) {
			}
			
			try {
				view.setOnKeyListener(null);
			} catch (Exception e) {
			}
			
			try {
				view.setOnLongClickListener(null);
			} catch (Exception e) {
			}
			
			try {
				view.setOnClickListener(null);
			} catch (Exception e) {
			}
			
			try {
				view.setTouchDelegate(null);
			} catch (Exception e) {
			}
			
			/** Background */
			Drawable drawable = view.getBackground();
			// Clearing the callback stops the drawable from holding a reference back to this view.
			if (drawable != null) {
				try {
					drawable.setCallback(null);
				} catch (Exception e) {
				}
			}
			
			/**
			 * Type-specific cleanup starts here
			 */
			if(view instanceof ImageView){
				ImageView img = (ImageView) view;
				if (img != null) {
					try {
						Drawable imgDrawable = img.getDrawable();
						if (imgDrawable != null) {
							// Only bitmap-backed drawables have a bitmap to hand to recycleBitmap;
							// other drawables just lose their callback.
							if (imgDrawable instanceof BitmapDrawable){
								BitmapDrawable bitmap_drawable = (BitmapDrawable) imgDrawable;
								if (bitmap_drawable != null)
									recycleBitmap(bitmap_drawable.getBitmap());
							}
							
							imgDrawable.setCallback(null);
						}
						// Clears the image through the bitmap, drawable and resource setters;
						// resource id 0 means no image.
						img.setImageBitmap(null);
						img.setImageDrawable(null);
						img.setImageResource(0);
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
			}else if(view instanceof WebView){
				WebView webView = (WebView) view;
				if(webView != null){
					try {
						webView.removeAllViews();
						webView.destroyDrawingCache();
						// destroy runs last, after children and the drawing cache are cleared; the
						// WebView must not be used after this.
						webView.destroy();
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}
				}				
			}else if(view instanceof AdapterView<?>){
				AdapterView<?> adapterView = (AdapterView<?>) view;
				if(adapterView != null){
					try {
						adapterView.removeAllViews();
						adapterView.destroyDrawingCache();
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
			}
			
			/**
			 * Type-specific cleanup ends here
			 */
			
			/** Others */
			try {
				view.setBackgroundDrawable(null);
			} catch (Exception e) {
			}
			
			try {
				view.setAnimation(null);
			} catch (Exception e) {
			}
			
			try {
				view.setContentDescription(null);
			} catch (Exception e) {
			}
			
			try {
				view.setTag(null);
			} catch (Exception e) {
			}
			
		}
	}
	
	/**
	 * Orders recordings by locale-aware collation of their end-time strings rather than by parsed
	 * time, so the order is chronological only when those strings sort in time order. Meta info
	 * and end time must be non-null.
	 */
	public static final Comparator<PVRFile> comparator_pvrfile = new Comparator<PVRFile>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(PVRFile object1, PVRFile object2) {
			return collator.compare(object1.get_meta_info().get_end_time(), object2.get_meta_info().get_end_time());
	   } 
	};
	
	/**
	 * Ascending by available space, so the device with the least room comes first; Double.compare
	 * places NaN after every other value.
	 */
	public static final Comparator<MediaDevice> comparator_auto_storage_size = new Comparator<MediaDevice>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(MediaDevice object1, MediaDevice object2) {
			return Double.compare(Double.valueOf(object1.get_available()), Double.valueOf(object2.get_available()));
	   } 
	};
	
	/**
	 * Orders schedule items by collation of their StopTime strings, compared as text like
	 * comparator_pvrfile.
	 */
	public static final Comparator<XMLScheduleItem> myComparator_schedule = new Comparator<XMLScheduleItem>() {
	    private final Collator collator = Collator.getInstance();
	    @Override
	    public int compare(XMLScheduleItem object1, XMLScheduleItem object2) {
	        return collator.compare(object1.StopTime, object2.StopTime);
	    }
	};
	

	public SUtils(){    
	       
	}
}
