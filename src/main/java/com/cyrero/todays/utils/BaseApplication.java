/*
 * Application base class that owns process-wide shared state: a registry of persistence providers
 * keyed by entity class simple name, lazily created thread pools, weakly held low-memory
 * listeners, queues of backend tasks, a cached device id, an icon-name table and an activity
 * registry. The provider map sits behind a soft reference, so lookups rebuild it through
 * onCreateProviders with the subclass's DatabaseHelper whenever it is missing or has been
 * collected. onLowMemory notifies the listeners and then drops the providers, so the next lookup
 * recreates them. Subclasses supply the database helper, token and user persistence, and the login
 * and main activity classes.
 */
package com.cyrero.todays.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.todays.beans.ChatMessageInfo;
import com.cyrero.todays.beans.OverallInfo;
import com.cyrero.todays.beans.TodayQueueInfo;
import com.cyrero.todays.connector.MessageService;
import com.cyrero.todays.connector.SyncObjectQueueInfo;
import com.cyrero.todays.persists.ChatMessageProvider;
import com.cyrero.todays.persists.DatabaseHelper;
import com.cyrero.todays.persists.OverallProvider;
import com.cyrero.todays.persists.Provider;
import com.cyrero.todays.persists.SyncObjectQueueProvider;
import com.cyrero.todays.persists.TodayQueueProvider;
import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.persists.TokenProvider;
import com.cyrero.utils.PreferenceUtils;
import com.cyrero.utils.WiseBackendTask;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base application for persist using the database engin. i.e. sqlite. All the database classes are stored needed. In most cases,
 * each provider is related to a database, but we can retrive different entity objects using a provider.
 *
 */
public abstract class BaseApplication extends Application {
	/**
	 * Singleton of the provider list.
	 */
	// Use SoftReference to escape out of memory exception.
	private SoftReference<Map<String, Provider<?>>> providersMap = null;
	/**
	 * Created lazily by registerActivity or activityByName, so a lookup before any registration
	 * returns null and does not throw.
	 */
	private Map<String, Class<? extends Activity>> activitys = null;
	// Registered listeners when memory is low.
	private ArrayList<WeakReference<OnLowMemoryListener>> _lowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
	
	/**
	 * One-shot tasks, kept in the order they were added; duplicates are allowed.
	 */
	private List<WiseBackendTask> _tempBackendTasks = new ArrayList<WiseBackendTask>();
	/**
	 * Routine tasks for repeated runs; addRoutineTask skips a task already present by equals, and
	 * getRoutineTasks returns this list itself, not a copy.
	 */
	private List<WiseBackendTask> _persistendBackendTasks = new ArrayList<WiseBackendTask>();

	/**
	 * Interval in milliseconds: 10 * 1000 = 10000.
	 */
	public int getBackendServiceFetchTime() {
		// Defaults to 10s
		return 10*1000;
	}
	
	public void addTempTask(WiseBackendTask wiseTask) {
		_tempBackendTasks.add(wiseTask);
	}
	public void addRoutineTask(WiseBackendTask wiseTask) {
		if(!_persistendBackendTasks.contains(wiseTask)) {
			_persistendBackendTasks.add(wiseTask);
		}
	}
	public List<WiseBackendTask> getRoutineTasks() {
		return _persistendBackendTasks;
	}
	/**
	 * Removes the oldest temporary task and returns it, or returns null when the list is empty, so
	 * each temporary task is handed out once in FIFO order.
	 */
	public WiseBackendTask peekTempTask() {
		return (_tempBackendTasks.size()>0?_tempBackendTasks.remove(0):null);
	}
	
	

	/* Create a thread factory to customize thread creation. */
	
    private static final int CORE_POOL_SIZE = 5;

    /**
     * Both executors share this factory, so one atomic counter numbers threads from 1 across both
     * pools; e.g. five pool threads #1 to #5 and then the single executor's thread #6.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "Today thread #" + mCount.getAndIncrement());
        }
    };

	
    private ExecutorService mExecutorService;

    private ExecutorService mSingleExecutorService;
    
    /**
     * Built on first call with CORE_POOL_SIZE (5) threads and reused from then on.
     */
    public ExecutorService getExecutor() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(CORE_POOL_SIZE, sThreadFactory);
        }
        return mExecutorService;
    }
    
    /**
     * initImageLoader passes this same executor to ImageLoader, so image loading shares one FIFO
     * thread with any other work submitted here.
     */
    public ExecutorService getSingleExecutor() {
        if (mSingleExecutorService == null) {
            mSingleExecutorService = Executors.newSingleThreadExecutor(sThreadFactory);
        }
        return mSingleExecutorService;
    }

	/**
	 * Get the external storage folder name of this application. 
	 * @return The external store folder.
	 */
	public String getExternalStorePathExternalName() {
		// In default, we use the process name. You could customize it by override this function.
		return getApplicationInfo().processName + "/";		
	}
	/**
	 * Get the absolute external store path with no ending '/' char.
	 * @return
	 */
	public String getExteranlStorePath() {
		// The folder is the external storage root plus the process name, e.g. "<root>/<process
		// name>". mkdirs creates it when it is missing, and getAbsolutePath leaves no trailing
		// slash.
		File externalRootPath = Environment.getExternalStorageDirectory();	
		File externalPath = new File(externalRootPath, getExternalStorePathExternalName());
		externalPath.mkdirs();
		return externalPath.getAbsolutePath();		
	}
	/**
	 * Same as the no-argument version but one level deeper; ApplicationUtils calls it with
	 * "thumbs/" for thumbnail files.
	 */
	public String getExteranlStorePath(String subpath) {
		File externalRootPath = new File(getExteranlStorePath());
		File externalPath = new File(externalRootPath, subpath);
		externalPath.mkdirs();
		return externalPath.getAbsolutePath();
	}
	/**
	 * Default is to return 50 rows per request in chunk.
	 * @return
	 */
	public int getRowCountPerRequest() {
		return 50; 
	}
	
	/**
	 * Called by onLowMemory on every live registration; ImageCache implements it to empty its
	 * bitmaps.
	 */
	public static interface OnLowMemoryListener {

		void onLowMemoryReceived();
		
	}
	
	/**
	 * Listeners are held only weakly, so registering one does not keep it alive. A null listener
	 * is ignored, and registering the same listener twice stores it twice.
	 */
	public void registerOnLowMemoryListener(OnLowMemoryListener listener) {
		if(listener!=null) {
			_lowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(listener));
		}
	}
	public void unregisterOnLowMemoryListener(OnLowMemoryListener listener) {
		if(listener!=null) {
			// The index advances only when nothing was removed, because remove(i) shifts the next
			// entry into slot i. Entries whose listener has been collected are pruned, along with
			// every registration of the given listener.
			for(int i=0; i<_lowMemoryListeners.size(); ) {
				OnLowMemoryListener registered = _lowMemoryListeners.get(i).get();
				if(registered==null || registered==listener) {
					_lowMemoryListeners.remove(i);
				}
				else {
					i++;
				}
			}
		}
	}

	/**
	 * This clears the soft reference, not the map, so the next lookupProvider sees get() return
	 * null and rebuilds through onCreateProviders.
	 */
	public void releaseProviders() {
		if(providersMap!=null) {
			providersMap.clear();
		}
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.out.println("Low Memory Received. Call all LowMemoryListener to release memory.");
		// Same index handling as unregisterOnLowMemoryListener: live listeners are called in
		// registration order, and collected ones are dropped.
		for(int i=0; i<_lowMemoryListeners.size(); ) {
			OnLowMemoryListener listener = _lowMemoryListeners.get(i).get();
			if(listener==null) { 
				_lowMemoryListeners.remove(i);
			}
			else {
				listener.onLowMemoryReceived();
				i++;
			}
		}
		// All providers will be cleared.
		if(providersMap!=null) {
			// The map is emptied first and the reference dropped after, so any code still holding
			// the map also sees it empty.
			if(providersMap.get()!=null)
				providersMap.get().clear();
			providersMap.clear();
		}
	}
	/**
	 * Recovers in two stages: onCreateProviders runs if no map was ever created, and again if the
	 * soft reference has been cleared. The name is an entity's simple class name, as
	 * registerProvider(Class, ...) stores it, e.g. "TokenInfo".
	 */
	public Provider<?> lookupProvider(String name) {
		if(providersMap==null) {
			// Try to recreate the data map
			onCreateProviders(getDatabaseHelper());
		}
		if(providersMap==null)
			return null;
		Map<String, Provider<?>> providers = providersMap.get();
		if(providers==null) {
			onCreateProviders(getDatabaseHelper());
			providers = providersMap.get();
		}
		return providers.get(name);
	}
	/**
	 * Keys by simple name, so two classes with the same simple name in different packages resolve
	 * to the same provider.
	 */
	public Provider<?> lookupProvider(Class<?> clzz) {
		if(providersMap==null) {
			// Try to recreate the data map
			onCreateProviders(getDatabaseHelper());			
		}
		if(providersMap==null)
			return null;
		Map<String, Provider<?>> providers = providersMap.get();
		if(providers==null) {
			onCreateProviders(getDatabaseHelper());
			providers = providersMap.get();
		}
		return providers.get(clzz.getSimpleName());
	}
	public void registerProvider(Class<?> clzz, Provider<?> provider) {
		registerProvider(clzz.getSimpleName(), provider);
	}
	public void registerProvider(String name, Provider<?> provider) {
		// A missing or collected map is replaced by an empty one before the put, so earlier
		// registrations are gone once the reference is cleared. A second put under the same name
		// replaces the earlier provider.
		if(providersMap==null || providersMap.get()==null) {
			Map<String, Provider<?>> providers = new HashMap<String, Provider<?>>();
			providersMap = new SoftReference<Map<String,Provider<?>>>(providers);
		}
		Map<String, Provider<?>> providers = providersMap.get();
		if(providers!=null) {
			providers.put(name, provider);
		}
	}
	
	public synchronized String getDeviceId_2()
	{
		return readDeviceId();
	}

	/**
	 * Writes the id under "_WiseDeviceId". Any exception is swallowed, so a failed write leaves
	 * the old value, or no value, in place.
	 */
	public synchronized void setDeviceId(String newDeviceId)
	{
		try
		{
			PreferenceUtils prefs = new PreferenceUtils(this);
			prefs.editor.putString("_WiseDeviceId", newDeviceId);
			prefs.editor.commit();	
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * An id stored in the preferences wins; otherwise a new one is derived and saved, so later
	 * calls return the same value while the preference exists.
	 */
	private String readDeviceId()
	{
		PreferenceUtils prefs = new PreferenceUtils(this);
		String deviceId = prefs.get("_WiseDeviceId");
		if (TextUtils.isEmpty(deviceId) )
		{
			// The generated device id is cached in the preferences.
			 final String szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			 String szImei = "";
			 String szMac = null;
			 try {
				TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				 TelephonyMgr.getDeviceId(); 
			 }
			 catch(Throwable ex) {
				 // Ignore the exception.
			 }
			 try {
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// Any failure getting the WifiManager or its connection info is caught here,
				// leaving szMac null.
				szMac = wm.getConnectionInfo().getMacAddress();
			 }
			 catch(Throwable ex) {
			 }

			 // Hashes "<android id>-<imei>-<mac>" with MD5. szImei is "", and a null android id or
			 // null MAC is appended as "null", e.g. "abc--null" when the Wi-Fi lookup fails.
			 deviceId = Md5Util.md5 ( new StringBuilder(String.valueOf(szAndroidID))
					 	.append("-").append(szImei).append("-").append(szMac).toString() );  
			 setDeviceId(deviceId);
		}
		return deviceId;
	}

	/**
	 * Held weakly, so initIconResource rebuilds the table from R.raw.icon_resources after it has
	 * been collected.
	 */
	private WeakReference<Map<String, IconResource>> _iconResources;
	private ImageCache _imageCache;
	/**
	 * One ImageCache per application. Its constructor registers it as a low-memory listener, and
	 * this strong field is what keeps that weakly held listener alive.
	 */
	public ImageCache getImageCache() {
		if(_imageCache==null)
			_imageCache = new ImageCache(this);
		return _imageCache;
	}

	/**
	 * Subclasses overriding this should call it to keep the default providers.
	 */
	public void onCreateProviders(DatabaseHelper helper) {
		// Each call creates new providers that all share the given helper and replaces any
		// provider already registered under these entity names.
		registerProvider(OverallInfo.class, new OverallProvider(helper));
		registerProvider(ChatMessageInfo.class, new ChatMessageProvider(helper));
		registerProvider(TodayQueueInfo.class, new TodayQueueProvider(helper));
		registerProvider(TokenInfo.class, new TokenProvider(helper));
		registerProvider(SyncObjectQueueInfo.class, new SyncObjectQueueProvider(helper));
	}

	/**
	 * lookupProvider calls this every time it has to rebuild the provider map, so the helper must
	 * be ready before the first lookup.
	 */
	public abstract DatabaseHelper getDatabaseHelper();
	public abstract TokenInfo getCurrentToken();
	public abstract void saveCurrentToken(TokenInfo token);
	public abstract UserInfo getCurrentUserInfo();
	public abstract void saveCurrentUserInfo(UserInfo userInfo);
	public abstract void signOutAndRemoveToken();

	public abstract Class<?> getLoginActivityClass();
	public abstract Class<?> getMainActivityClass();
	
	private MessageService _messageService;
	/**
	 * Set only through setMessageService. When nothing has been set, this logs a warning and
	 * returns null.
	 */
	public MessageService getMessageService() {
		if(_messageService==null) {
			Log.w("MessageService", "MessageService was not created. Please call TodayUtils.startMessageService first.");
		}
		return _messageService;
	}

	private void initIconResource() {
		// The table is rebuilt when the weak reference is missing or cleared and refilled when the
		// map is empty. A later entry with the same icon name overwrites an earlier one.
		Map<String, IconResource> res = _iconResources==null ? null : _iconResources.get();
		if(res==null) {
			res = new HashMap<String, IconResource>();
			_iconResources = new WeakReference<Map<String,IconResource>>(res);
		}
		if(res.size()==0) {
			List<IconResource> reses = ResourceHelper.loadIconResources(this, R.raw.icon_resources);
			for(IconResource icon : reses)
				res.put(icon.getIconName(), icon);
		}
	}

	/**
	 * This is a place to put dynamic resource change there.
	 * @param resName
	 * @return
	 */
	public String translateResource(String resName) {
		initIconResource();		
		// The map is read again after initialization and checked for null, because the weak
		// reference may already have been cleared.
		Map<String, IconResource> res = _iconResources.get();
		if(res!=null) {
			IconResource iconResource = res.get(resName);
			if(iconResource!=null) {
				return iconResource.getIconResource();
			}
		}
		// Names not in the table come back unchanged, e.g. "ic_x" with no entry returns "ic_x".
		return resName;
	}

	public void setMessageService(MessageService messageService) {
		_messageService=messageService;
	}
	
	/**
	 * Registering a name again replaces the class stored before.
	 */
	public void registerActivity(String name, Class<? extends Activity> actclzz) {
		if(activitys==null) {
			activitys = new HashMap<String, Class<? extends Activity>>();
		}
		activitys.put(name, actclzz);
	}
	public Class<? extends Activity> activityByName(String name) {
		if(activitys==null) {
			activitys = new HashMap<String, Class<? extends Activity>>();
		}
		return activitys.get(name);
	}

	/**
	 * Get the basic http client.
	 * @return
	 */
	public DefaultHttpClient getHttpClient() {
		// The cast throws ClassCastException if the shared client is not a DefaultHttpClient.
		return (DefaultHttpClient)PeckerHttpUtil.getHttpClient();
	}
	/**
	 * Get an http client with the given timeouts.
	 * @param timeout
	 * @param sotimeout
	 * @return
	 */
	public DefaultHttpClient getHttpClient(int timeout, int sotimeout) {
		return (DefaultHttpClient)PeckerHttpUtil.getHttpClient(timeout, sotimeout);
	}
	
	/**
	 * Initialize the image loader with the default configuration.
	 */
	public void initImageLoader() {
		// The cache directory is created if it is missing, and its path is printed to standard
		// output.
		File cacheDir = StorageUtils.getCacheDirectory(this);
		cacheDir.mkdirs();
		System.out.println(cacheDir.getPath());
		// Keeps an LRU memory cache of 2 * 1024 * 1024 = 2097152 bytes, holds only one size of
		// each image in memory, and runs tasks in FIFO order on the single executor.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.taskExecutor(getSingleExecutor()) // For the filesize of the thumb image is tiny, to save memory, we use the one-thread executor.
				.threadPriority(Thread.MIN_PRIORITY + 2)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2*1024*1024))
				.memoryCacheSize(2*1024*1024)
				.imageDownloader(new BaseImageDownloader(this))
				.imageDecoder(new BaseImageDecoder(false))
				.defaultDisplayImageOptions(getDisplayImageOption())
				.build();
		// Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Return the default display options for ImageLoader.
	 * @return
	 */
	public DisplayImageOptions getDisplayImageOption() {
		// Both an empty URI and a failed load show card_photofail, and images are scaled with
		// EXACTLY_STRETCHED.
		return new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.card_photofail)
		.showImageOnFail(R.drawable.card_photofail)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.displayer(new RoundedBitmapDisplayer(20))
		.displayer(new FadeInBitmapDisplayer(100)).build();		
	}
	
	/**
	 * The hook to create a fragment. 
	 * @param name The name of the thing to create a fragment.
	 * @param ctx The activity the fragment is created for.
	 * @return The created fragment, null by default.
	 */
	public Fragment createFragment(String name, Activity ctx) {
		// Returns null unless a subclass overrides this method to map names to fragments.
		return null;
	}

}
