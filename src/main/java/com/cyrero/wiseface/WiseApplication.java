/*
 * Sets up the process and stores the signed-in user and session. onCreate registers screens and
 * the routine message task, starts the backend service, and initialises the map SDK, cookie
 * syncing and the image loader. User and token fields are kept as preferences under _Wise keys.
 * The session token is also written as a SessionToken cookie for the server root, so web pages
 * share the login. Sign-out blanks the credential keys and clears every cookie.
 */
package com.cyrero.wiseface;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.mapapi.SDKInitializer;
import com.cyrero.todays.persists.DatabaseHelper;
import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.todays.utils.BaseApplication;
import com.cyrero.utils.NetworkDetector;
import com.cyrero.utils.PreferenceUtils;
import com.cyrero.wiseface.entity.SystemInfo;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WiseApplication extends BaseApplication {
	private final String TAG = WiseApplication.class.getSimpleName();
	private Context mContext = this;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ResourceHelper.loadIconResources(this);
		// screens that pages open by name through openNative
		registerActivity(ScanBarCodeActivity.class.getSimpleName(), ScanBarCodeActivity.class);
		// the backend service fetches the user's messages once a period
		addRoutineTask(new BackendFetchMessageTask());
		ApplicationUtils.startBackendService(this);
		NetworkDetector.detect(this);
		
		// Failures of any kind during map SDK setup, errors included, are swallowed so the rest of
		// onCreate still runs.
		try {
			SDKInitializer.initialize(this);
		}catch (Throwable t){
			// Do Nothing.
		}
		
		//Enable Cookies syncing.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.startSync();
		
        // ImageLoader is initialised with its default configuration before any screen displays
        // images through it.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        
	}
	
	/**
	 * Builds a new UserInfo from preferences on each call. The user id comes from the key that
	 * saveCurrentToken writes, since saveCurrentUserInfo does not store it.
	 */
	@Override
	public UserInfo getCurrentUserInfo() {
		PreferenceUtils pu = new PreferenceUtils(this);
	    UserInfo user = new UserInfo();
	    
	    user.setFullName(pu.get("_WiseFullName"));
	    user.setMobile(pu.get("_WiseMobile"));
	    user.setUserId(pu.get("_WiseUserId"));
	    user.setUserName(pu.get("_WiseLoginName"));
	    user.setUserAvator(pu.get("_WiseUserAvator"));
		user.setPassword(pu.get("_WisePassword"));

	    return user;
	}
	
	@Override
	public void saveCurrentUserInfo(UserInfo user) {
		PreferenceUtils pu = new PreferenceUtils(this);
		pu.put("_WisePassword", user.getPassword());
		pu.put("_WiseMobile", user.getMobile());
		pu.put("_WiseLoginName", user.getUserName());
		pu.put("_WiseUserAvator", user.getUserAvator());
		pu.put("_WiseFullName", user.getFullName());
	}

	public SystemInfo getCurrentSystemInfo() {
		return SystemInfo.getSystemInfo(this);
	}

	@Override
	public DatabaseHelper getDatabaseHelper() {
		return null;
	}

	@Override
	public TokenInfo getCurrentToken() {
		PreferenceUtils pu = new PreferenceUtils(this);
	    TokenInfo t = new TokenInfo();
		
	    // The device id is not stored in preferences; it is read again on each call.
	    t.setDeviceId(this.getDeviceId_2());
	    t.setFullName(pu.get("_WiseFullName"));
	    t.setUserId(pu.get("_WiseUserId"));
	    t.setToken(pu.get("_WiseToken"));
	    t.setSessionToken(pu.get("_WiseSessionToken"));
		
		return t;
	}

	@Override
	public void saveCurrentToken(TokenInfo t) {
		PreferenceUtils pu = new PreferenceUtils(this);
	    
	    pu.put("_WiseFullName", t.getFullName());
	    pu.put("_WiseUserId", t.getUserId());
	    pu.put("_WiseToken", t.getToken());
	    pu.put("_WiseSessionToken", t.getSessionToken());
			
		CookieManager cookieManager = CookieManager.getInstance();
		
		String rootUrl = ApplicationUtils.getServerRelativeAddress(this, "");
		// The cookie is set for the server root address so pages loaded from that server carry the
		// session; sync then flushes it to storage.
		cookieManager.setCookie(rootUrl, "SessionToken=" + t.getSessionToken());
		cookieManager.setAcceptCookie(true); 

		CookieSyncManager.getInstance().sync();
	}
	
	// Sign out and remove current Token.
	@Override
	public void signOutAndRemoveToken() {
		PreferenceUtils pu = new PreferenceUtils(this);
		
		// Mobile, login name and avatar are kept; only the name, id, tokens and password are
		// blanked.
		pu.put("_WiseFullName", "");
	    pu.put("_WiseUserId", "");
	    pu.put("_WiseToken", "");
	    pu.put("_WiseSessionToken", "");
	    pu.put("_WisePassword", "");
		
	    removeCookie();
	}
	
	public void removeCookie(){
		CookieManager cookieManager = CookieManager.getInstance();
		
		// Removes all cookies, not only the session cookie, and keeps cookie acceptance on for the
		// next login.
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(true); 
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public Class<?> getMainActivityClass() {
		return MainActivity.class;
	}
	
	@Override
	public Class<?> getLoginActivityClass() {
		return LoginActivity.class;
	}
}
