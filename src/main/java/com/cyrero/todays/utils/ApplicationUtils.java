/*
 * Static helpers that reach the running BaseApplication through a context and hand back its shared
 * executors, image cache, HTTP client, message service and activity registry. They also build
 * local storage paths for pictures, thumbnails, avatars and barcodes, resolve server-relative
 * URLs, make compact random ids and turn dates into short display labels. Any helper that goes
 * through getApplication needs the context's application object to be a BaseApplication subclass.
 */
package com.cyrero.todays.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.cyrero.todays.connector.MessageService;
import com.cyrero.utils.CONFIG;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.WiseBackendService;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.http.impl.client.DefaultHttpClient;

public final class ApplicationUtils {

	
	private ApplicationUtils() {
		
	}
	
	/**
	 * The cast throws ClassCastException when the application is not a BaseApplication, so every
	 * helper that delegates here shares that precondition.
	 */
	public static BaseApplication getApplication(Context ctx) {
		// XXX Must be a BaseApplication based. Or we cannot get here.
		return (BaseApplication)ctx.getApplicationContext();
	}
	
    /**
     * Return a new UUID as a string format.
     * 
     * @return a new UUID
     */
    public static String randomUUIDAsString() {
        // Packs the 128-bit UUID into 16 big-endian bytes, most significant half first, and then
        // Base64-encodes them with the URL-safe alphabet.
        UUID uuid = UUID.randomUUID();
        ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());

        // Only URL_SAFE is set, so the 16 bytes become 22 characters plus "==" padding, and a
        // trailing line break is added because NO_WRAP is not set.
        byte[] uuidBytes = Base64.encode(buf.array(), Base64.URL_SAFE);
        String tmp = null;
        try {
            // Base64 output is pure ASCII, so decoding it as UTF-8 and the fallback platform
            // decoding give the same text.
            tmp = new String(uuidBytes, 0, uuidBytes.length, "utf-8");
        } catch (UnsupportedEncodingException did_not_happen) {
            tmp = new String(uuidBytes);
        }
        return tmp;
    }
    
    
	public static ImageCache getImageCache(Context ctx) {
		return getApplication(ctx).getImageCache();
	}
	
	public static String getPictureLocalPath(Context ctx, String furl) {
		// The download URL is mapped to a file inside the application's external cache directory.
		return PeckerHttpUtil.getDownloadResourceStoredFullPath(ctx, furl, getApplication(ctx).getExternalCacheDir().getAbsolutePath());
	}
	// The cached path of thumbs.
	public static String getPictureLocalThumbPath(Context ctx, String furl) {
		// Thumbnails go under "thumbs/" in the external store folder, which getExteranlStorePath
		// creates when it is missing.
		return PeckerHttpUtil.getDownloadResourceStoredFullPath(ctx, furl, getApplication(ctx).getExteranlStorePath("thumbs/"));
	}
	
	/**
	 * Both executor getters create the pool lazily on first use and return the same instance
	 * afterwards.
	 */
	public static ExecutorService getExcutorService(Context ctx) {
		return getApplication(ctx).getExecutor();
	}
	public static ExecutorService getSingleExcutorService(Context ctx) {
		return getApplication(ctx).getSingleExecutor();
	}

	/**
	 * userId is not used here, so every user gets the same private "_avators" directory, which
	 * getDir creates when it does not exist.
	 */
	public static String getAvatorLocalStorePath(Context ctx, String userId) {
		// TODO save avator files in the personal cached folder.
		return ctx.getDir("_avators", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	public static String getBarcodeLocalPath(Context ctx, String namecardId) {
		// The base URL is joined directly to "barcodes/", so for id "42" the URL ends in
		// "barcodes/42.png" and the base needs its own trailing slash to form a path.
		String furl = String.format("%sbarcodes/%s.png", CONFIG.getBaseURL(ctx), namecardId);
		return PeckerHttpUtil.getDownloadResourceStoredFullPath(ctx, furl, ctx.getDir("_barcodes", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	
	public static DefaultHttpClient getHttpClient(Context ctx) {
		return getApplication(ctx).getHttpClient();
	}
	
	
	public static String getServerRelativeAddress(Context ctx, String url) {
		// The test ignores case, so "http:", "https:" and "HTTP:" URLs all come back unchanged;
		// only null or relative values are resolved against wise_server_base.
		if(url==null || !url.toLowerCase().startsWith("http")) {
			try {
				URL u = new URL(ctx.getString(R.string.wise_server_base));
				URL r = new URL(u, url==null?"":url);

				url = r.toExternalForm();
			}
			catch(Exception ex) {
				// Fall back to plain concatenation with the server base.
				url = new StringBuilder().append(ctx.getString(R.string.wise_server_base))
						.append(url==null?"":url).toString();
			}
		}
		return url;
	}
	
	
	/**
	 * Picks a label by distance from now: a time for today, then yesterday or the day before, then
	 * a weekday name within the same week, then month and day within the same year, and otherwise
	 * a full date.
	 */
	public static String getDayPresent(Context ctx, Date dt) {
		Calendar tday = Calendar.getInstance();
		Calendar cday = Calendar.getInstance();
		cday.setTime(dt);
		// Only the year is compared, so a date in another year always gets the full year-month-day
		// format, even one day before New Year.
		if(tday.get(Calendar.YEAR)==cday.get(Calendar.YEAR)) {
			if(tday.get(Calendar.MONTH)==cday.get(Calendar.MONTH) &&
					tday.get(Calendar.DAY_OF_MONTH)==cday.get(Calendar.DAY_OF_MONTH)) {
    			// It is today
    			SimpleDateFormat fmt = new SimpleDateFormat(ctx.getString(R.string.hms_format));
    			return fmt.format(dt);
    		}
    		else {
    			// calendar days between the two dates, both in this year
    			int days = tday.get(Calendar.DAY_OF_YEAR) - cday.get(Calendar.DAY_OF_YEAR);
    			// Day-of-year difference, e.g. today 100 and date 99 gives 1, which is
    			// "yesterday". Future dates give negative values and fall through to the week
    			// check.
    			if(days==1) {
    				return ctx.getString(R.string.yesterday);
    			}
    			else if(days==2) {
    				return ctx.getString(R.string.the_day_before_yesterday);
    			}
    			else if(tday.get(Calendar.WEEK_OF_YEAR)==cday.get(Calendar.WEEK_OF_YEAR)) {
    				// All seven days have a case, so inside this branch the switch always returns.
    				switch(cday.get(Calendar.DAY_OF_WEEK)) {
    				case Calendar.MONDAY:
    					return ctx.getString(R.string.day_monday);
    				case Calendar.TUESDAY:
    					return ctx.getString(R.string.day_tuesday);
    				case Calendar.WEDNESDAY:
    					return ctx.getString(R.string.day_wednesday);
    				case Calendar.THURSDAY:
    					return ctx.getString(R.string.day_thursday);
    				case Calendar.FRIDAY:
    					return ctx.getString(R.string.day_friday);
    				case Calendar.SATURDAY:
    					return ctx.getString(R.string.day_saturday);
    				case Calendar.SUNDAY:
    					return ctx.getString(R.string.day_sunday);
    				}
    			}
    			SimpleDateFormat fmt = new SimpleDateFormat(ctx.getString(R.string.mon_day_format));
    			return fmt.format(dt);
    		}
		}
		else {
			SimpleDateFormat fmt = new SimpleDateFormat(ctx.getString(R.string.ymd_format));
			return fmt.format(dt);
		}
	}


	public static MessageService getMessageService(Context ctx) {
		return getApplication(ctx).getMessageService();
	}
	public static void startBackendService(Context ctx) {
		Intent serviceIntent = new Intent(ctx, WiseBackendService.class);
		ctx.startService(serviceIntent);
	}
	public static void setMessageService(Context ctx, MessageService messageService) {
		ApplicationUtils.getApplication(ctx).setMessageService(messageService);
	}

	/**
	 * Create an activity intent for an activity registered by name.
	 * @param ctx Context for the application, used to poll activity by name.
	 * @param activity The activity by name.
	 * @param extras The activity parameters.
	 * @return The activity intent, or null if no activity is registered under the name.
	 */
	public static Intent createActivityIntent(Context ctx, String activity, Map<String, String> extras) {
		// activityByName returns null for names never passed to registerActivity, and that null is
		// what makes this method return null.
		Class<? extends Activity> actclzz = ApplicationUtils.getApplication(ctx).activityByName(activity);
		if(actclzz!=null) {
			Intent intent = new Intent(ctx, ApplicationUtils.getApplication(ctx).activityByName(activity));
			// extras must not be null because its key set is iterated; entries with an empty or
			// null key or value are skipped and not added to the intent.
			for(String key : extras.keySet()) {
				String val = extras.get(key);
				if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
					intent.putExtra(key, val);
				}
			}
			return intent;
		}
		return null;
	}
}
