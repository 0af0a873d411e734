/*
 * Holds compile-time constants shared across the app: build-mode flags, colour strings, web and
 * TV-listing endpoints and keys, date patterns, layout sizes, JSON and preference key names, genre
 * labels, tab indices and streaming bitrates. MODE_PRD picks between production and development
 * values for several fields at compile time. The DEV_ constants keep the development values either
 * way. Every field except API_URL_PREFIX is static final, and those with constant initializers are
 * inlined into callers by the Java compiler, so changing one needs the callers rebuilt.
 * API_URL_PREFIX is one shared, writable value that is read at run time.
 */
package com.obsavel.watchair.android.mobile.configs;

public class Configs {

	/**
	 * Debugging
	 */
	public static final boolean MODE_PRD		= true;
	public static final boolean MODE_POC_SAMSUNG		= false;
	
	public static final String COLOR_BG_1		= "#32b4b4";
	public static final String COLOR_BG_2		= "#ED4B4E";
	public static final String COLOR_FT_2		= "#328ca0";
	
	/**
	 * Web
	 */
	public static final String FLURRY_KEY = MODE_PRD ? "YOUR_FLURRY_KEY" : "YOUR_DEV_FLURRY_KEY";
	/**
	 * Chosen from MODE_PRD at compile time; a run may set it to point at another host. The DEV_
	 * constants below hold the development values whatever the mode.
	 */
	public static String API_URL_PREFIX = MODE_PRD ? "https://api.tvapp.example/" : "https://devapi.tvapp.example/";
	/**
	 * MODE_PRD is true, so this, FLURRY_KEY and the initial API_URL_PREFIX all resolve to
	 * production values, and flipping the flag switches the three together.
	 */
	public static final String WATCH_AIR_WEB_PAGE = MODE_PRD ? "http://www.tvapp.example/" : "http://devwww.tvapp.example/";
	public static final String WATCH_AIR_WEB_PAGE_FAQ = "http://www.provider.example/help/";
	public static final String DEV_API_URL_PREFIX = "https://devapi.tvapp.example/";
	public static final String DEV_WATCH_AIR_WEB_PAGE = "http://devwww.tvapp.example/";
	public static final String DEV_FLURRY_KEY = "YOUR_DEV_FLURRY_KEY";
	public static final String WEB_PAGE_RESONIAN = "http://www.maker.example";
	public static final String HELP_EMAIL = "help@provider.example";
	/**
	 * These use date-pattern letters: M and d print month and day without padding, hh pads the
	 * 12-hour value to two digits while h does not, and aa adds the AM/PM marker. For 3:05 PM,
	 * TIME_TABLE_TIME_FORMAT gives 03:05 PM, while the time part of BANNER_TIME_FORMAT gives 3:05
	 * PM.
	 */
	public static final String YYYY_MM_DD_DATE_FORMAT = "yyyy-MM-dd";
	public static final String BANNER_TIME_FORMAT = "M/d h:mm aa";
	public static final String TIME_TABLE_TIME_FORMAT = "hh:mm aa";
	public static final String TIME_TABLE_TIME_FORMAT2 = "M/d hh:mm aa";
	
	public static final String WEB_API_VERSION = "1.1";
	public static final String WEB_API_ACCESS_KEY = "YOUR_WEB_API_ACCESS_KEY";
	
	
	/**
	 * Gracenote API
	 */
	public static final String URL_GN_API_PREFIX = "http://data.tmsapi.com/";
	public static final String GN_API_KEY = "YOUR_GN_API_KEY";
	public static final String GN_API_LINEUP = "v1.1/lineups";
	/**
	 * Each of these takes one %s for String.format, such as a lineup or station ID, and has no
	 * leading slash, so it can follow URL_GN_API_PREFIX's trailing slash without doubling it.
	 */
	public static final String GN_API_CHANNELS = "v1.1/lineups/%s/channels";
	public static final String GN_API_STATION = "v1.1/stations/%s";

	public static final String URL_GN_IMAGE_PREFIX = "http://epic.tmsimg.com/";

	/**
	 * The quoted T and Z are literal characters, not pattern letters, and there is no seconds
	 * field. The pattern converts no time zone, so a formatter using it must be set to UTC for the
	 * trailing Z to hold.
	 */
	public static final String GN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
	public static final String GN_API_GRID = "v1.1/lineups/%s/grid";
	public static final String GN_DEFAULT_POSTAL_CODE = "90001";
	public static final String GN_DEFAULT_COUNTRY = "USA";
	public static final String GN_DEFAULT_IMAGE_ASPECT_TV = "16x9";

	/**
	 * TV schedule
	 */
	public static final int TV_SCHEDULE_ITEM_HEIGHT = 36;
	public static final int TV_SCHEDULE_TIME_HEIGHT = 16;
	
	public static final int CHANNEL_ITEM_SIZE = 72;
	
	// Network ID
	public static final String IP = "ip";
	public static final String ZIP = "zip";
	public static final String SSID = "ssid";

	// Prefence tag
	public static final String INSTALLED_WA = "installed_wa";
	
	public static final String JSON_OBJECT_SYS_PORT = "sysport";
	public static final String JSON_OBJECT_CTRL_PORT = "ctrlport";
	public static final String JSON_OBJECT_STRM_PORT = "strmport";
	public static final String JSON_OBJECT_PORT_STATUS = "portstatus";
	public static final String JSON_OBJECT_ACTIVE_ENABLE = "activeEnable";
	public static final String JSON_OBJECT_FW_VERSION = "FWVersion";
	
	public static final String JSON_OBJECT_APP_VERSION = "appVersion";
	public static final String JSON_OBJECT_DEVICE_MODEL = "deviceModel";
	public static final String JSON_OBJECT_DEVICE_RELEASE_VERSION = "deviceReleaseVersion";
	public static final String JSON_OBJECT_UNIQUEID = "uniqueId";

	public static final String JSON_OBJECT_FREQUENCY = "frequency";
	public static final String JSON_OBJECT_SHORT_NAME = "shortName";
	public static final String JSON_OBJECT_MAJORNO = "majorNo";
	public static final String JSON_OBJECT_MINORNO = "minorNo";
	public static final String JSON_OBJECT_PRIVATE_IP = "privateip";
	public static final String JSON_OBJECT_PUBLIC_IP = "publicip";
	public static final String JSON_OBJECT_TV_OVER_IP = "tvoverip";
	public static final String JSON_OBJECT_QUALITY = "quality";
	
	/**
	 * This holds the same text as ZIP, so both constants name one key.
	 */
	public static final String JSON_OBJECT_ZIPCODE = "zip";
	public static final String JSON_OBJECT_GN_EXIST = "gnExist";
	
	/**
	 * This is counted in seconds: 86400 s = 24 h. PROTOCOL_REQUEST_TIMEOUT below is in
	 * milliseconds (15000 ms = 15 s), so the two must not be fed to the same unit.
	 */
	public static final int PROTOCOL_TIMEOUT = 86400; // 24 hours
	public static final int PROTOCOL_REQUEST_TIMEOUT = 15000; // 15 seconds.
	
	public static final int SIZE_BY_DURATION = 3;
	/**
	 * 1000*60*60 is evaluated in int arithmetic as 3,600,000, well under the int limit, and then
	 * widened to long. AVA_SOON_DEFAULT is three of these, 10,800,000 ms.
	 */
	public static final long HOUR_MS = 1000*60*60;
    public static final String LIVE_TV_ANYWHERE = "liveTvAnywhere";
    
    public static final String SW_VER = "swVer";
    
    public static final String CHANNEL_ID = "channel_id";
    public static final String STATION_ID = "station_id";
    public static final String PROGRAM_ID = "program_id";
    public static final String TYPE = "type";
    public static final String PROGRESS = "progress";
    public static final String PVR_TITLE = "pvr_title";
    public static final String PVR_URL = "pvr_url";
    public static final String PVR_IMAGE = "pvr_image";
    public static final String PVR_TITLE_CHROME = "pvr_chrome_title";
    public static final String PVR_DESC_CHROME = "pvr_chrome_desc";
    public static final String PVR_CHANNEL_CHROME = "pvr_channel";
    public static final String PVR_MAJOR_CHANNEL_CHROME = "pvr_major_channel";
    public static final String PVR_MINOR_CHANNEL_CHROME = "pvr_minor_channel";
    
    // Program DB

    public static final String SERVICE_INFORMATION_ID = "service_information_id";
    public static final String AIRING_ID = "airing_id";
    public static final String NAME = "name";
    public static final String GENRE = "genre";
    
    // ProgramGenre
    public static final String GENRE_MOVIE = "Movie";
    public static final String GENRE_EPISODE = "Episode";
    public static final String GENRE_SHOW = "Show";
    public static final String GENRE_NEWS = "News";
    public static final String GENRE_KIDS = "Kids";
    public static final String GENRE_SPORTS = "Sports";
    
    public static final String WEB_SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
 
    public static final String REMINDER_MINUTES = "reminderMinutes";
    public static final String AVAILABLE_TONIGHT_STARTING = "availableTonightStarting";
    public static final String AVAILABLE_SOON_STARTING = "availableSoonStarting";
    public static final int AVA_TONIGHT_DEFAULT = 22;
    public static final long AVA_SOON_DEFAULT = HOUR_MS*3;
    /**
     * This is 60,000 ms, and RECORDING_REMINDER_DEFAULT below is five of these, 300,000 ms. A
     * product of int literals above about 2.1 billion would overflow before widening, so longer
     * spans need long literals.
     */
    public static final long MINUTE_MS = 1000*60;
    public static final long RECORDING_REMINDER_DEFAULT = MINUTE_MS*5;
    
    // Preference key
    public static final String AUTO_STORAGE_MANAGE = "autoStorageManage";
    public static final String STREAMING_QUALITY	= "streamingQuality";
    
    /**
     * Bitrates are kept as digit strings, and this has the same text as BITRATE_5M. Compared as
     * strings they sort by character, so 10000000 comes before 5000000; parse them before
     * ordering.
     */
    public static final String BITRATE_BETTER = "5000000";
    
    public static final String SERVICE_LIST = "serviceList";
    public static final String KEY_SCAN_LIST = "scanList";
    public static final String SERVICE_LIST_CREATED = "serviceListCreated";
    
    public static final String QUICK = "quick";
    public static final String UPDATE = "update";
    
    /**
     * TAB_ALL is -1, outside the 0 to 6 run of the other tabs, so it cannot collide with a real
     * tab index.
     */
    public static final int TAB_ALL 	= -1;
    public static final int TAB_SHOW 	= 0;
    public static final int TAB_EPISODE = 1;
    public static final int TAB_MOVIE 	= 2;
    public static final int TAB_SPORTS 	= 3;
    public static final int TAB_KIDS 	= 4;
    public static final int TAB_NEWS	= 5;
    public static final int TAB_POPULAR	= 6;
    
    /**
    * Symbol for separate item
    */
    public static final String MY_SEPARATOR    = ";";
    
    public static final String SMART_INSTALLED = "antennaInstalled";

	//For streaming bitrates
	public static final String BITRATE_0_5M = "500000";
	public static final String BITRATE_1M = "1000000";
	public static final String BITRATE_2M = "2000000";
	public static final String BITRATE_3M = "3000000";
	public static final String BITRATE_4M = "4000000";
	public static final String BITRATE_5M = "5000000";
	public static final String BITRATE_6M = "6000000";
	public static final String BITRATE_7M = "7000000";
	public static final String BITRATE_8M = "8000000";
	public static final String BITRATE_9M = "9000000";
	public static final String BITRATE_10M = "10000000";

	/**
	 * These are aliases: BITRATE_LOW has the 1M text and BITRATE_GOOD has the 3M text.
	 */
	public static final String BITRATE_LOW = BITRATE_1M;
	public static final String BITRATE_GOOD = BITRATE_3M;

	public static final String[] POPULAR_CHANNELS_NAME = new String[]{"ABC", "CBS", "NBC", "FOX", "PBS", "CW", "Univision", "ION"};
}
