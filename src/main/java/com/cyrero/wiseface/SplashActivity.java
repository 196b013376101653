/*
 * Shows a splash screen with the app version, starts the push service and clears cookies. A login
 * check then picks which activity to launch after a one-second delay. With no cached session token
 * it either tries a device login at the configured tourity URL or goes on as signed out. With a
 * cached token it asks the check-token URL to confirm it. Both server replies update the stored
 * user info and token before delayJump runs. A launch through a URI scheme skips the login choice
 * and opens the main activity with the URI's data.
 */
package com.cyrero.wiseface;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.todays.utils.BaseApplication;
import com.cyrero.utils.VersionUtils;
import com.cyrero.utils.WiseBackendTask;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.helper.MessageResponse;
import com.cyrero.wiseface.helper.ResourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	private Handler _splashHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		// Registers with the push service, using the value that VersionUtils returns for
		// "api_key".
		PushManager.startWork(this,
                PushConstants.LOGIN_TYPE_API_KEY, 
                VersionUtils.getMetaValue(this, "api_key"));

		setContentView(R.layout.activity_splash);

        // Show the version info
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
            // A versionName of 2.1 is shown as "Version 2.1"; if the package lookup fails, the
            // view keeps its layout text.
            versionNumber.setText("Version " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        _splashHandler = new Handler();
        
        Log.d("SPLASH", "Msg: " + this.getIntent().getStringExtra(WiseBackendTask.BACKEND_MESSAGE_TITLE));
        WiseApplication wapp = (WiseApplication) ApplicationUtils.getApplication(this);
        // Cookies are cleared before doLoginCheck sends any request.
        wapp.removeCookie();
        
		// Every branch of doLoginCheck ends, either directly or from a server reply callback, in
		// delayJump, which is the only place this activity finishes.
		doLoginCheck();
	}

	/**
	 * The Runnable is posted to a handler created on the UI thread. The next intent is therefore
	 * built and started there 1000 ms later, even when the call comes from a server callback.
	 */
	private void delayJump(final boolean loggedIn) {
        _splashHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
        		Intent it = SplashActivity.this.getIntent();
        		String schema = it.getScheme();
        		Uri data = it.getData();
            	//launch the new activity....
        		Intent mainIntent;
        		// A non-empty scheme means the app was opened through a URI. In that case the main
        		// activity is always chosen and loggedIn is ignored.
        		if (!TextUtils.isEmpty(schema)) {
        			//start main page directly
        			mainIntent = new Intent(SplashActivity.this, ApplicationUtils.getApplication(SplashActivity.this.getApplication()).getMainActivityClass());

        			Bundle b = it.getExtras();
        			if (b != null) {
        				Set<String> keys = b.keySet();
        				for (String k : keys) {
        					// Bundle.getString yields null for values that are not strings, so
        					// only string extras are copied; an int extra, for example, is
        					// dropped.
        					String val = b.getString(k);
        					if (val == null) {
        						continue;
        					}
        					mainIntent.putExtra(k, val);
        				}
        			}
        			try {
        				// The alternative-button flag is a boolean that the string loop skips, so
        				// it is copied separately and defaults to false when absent.
        				mainIntent.putExtra(WebViewActivity.WebViewAlternativeButton, it.getBooleanExtra(WebViewActivity.WebViewAlternativeButton, false));
        			} catch(Exception ex) {
        			}
        			String wviewUrl = b != null ? b.getString(WebViewActivity.WebViewInitUrl) : null;
        			if (TextUtils.isEmpty(wviewUrl)) {
        				// The URI query is used only when no WebViewInitUrl extra exists. For
        				// example, "?url=X&id=5" adds extras url=X and id=5 and also sets
        				// WebViewInitUrl to X.
        				if (data != null) {
        					Set<String> names = data.getQueryParameterNames();
        					for (String sk : names) {
        						mainIntent.putExtra(sk, data.getQueryParameter(sk));
        						if ("url".equals(sk)) {
        							mainIntent.putExtra(WebViewActivity.WebViewInitUrl, data.getQueryParameter(sk));
        						}
        					}
        				}
        			} else {
        				mainIntent.putExtra(WebViewActivity.WebViewInitUrl, wviewUrl);
        			}
        			// Every URI launch marks the main activity with WebViewDirect set to true.
        			mainIntent.putExtra(WebViewActivity.WebViewDirect, true);
 				
        		} else {
        			// For a normal launch, loggedIn alone chooses between the login and main
        			// activities.
        			if (!loggedIn) {
    					mainIntent = new Intent(SplashActivity.this, ApplicationUtils.getApplication(SplashActivity.this.getApplication()).getLoginActivityClass());
        			} else {
        				mainIntent = new Intent(SplashActivity.this, ApplicationUtils.getApplication(SplashActivity.this.getApplication()).getMainActivityClass());
        				//check whether the org message exists or not
        				if (!TextUtils.isEmpty(SplashActivity.this.getIntent().getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY))) {
        					// The backend message is forwarded only when its body is non-empty; a
        					// missing message id is sent as 0.
        					mainIntent.putExtra(WiseBackendTask.BACKEND_MESSAGE_BODY, it.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY));
        					mainIntent.putExtra(WiseBackendTask.BACKEND_MESSAGE_TITLE, it.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_TITLE));
        					mainIntent.putExtra(WiseBackendTask.BACKEND_MESSAGE_ID, it.getIntExtra(WiseBackendTask.BACKEND_MESSAGE_ID, 0));
        					mainIntent.putExtra(WiseBackendTask.BACKEND_MESSAGE_KIND, it.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_KIND));
        				}
        			}
        		}
				// Calling finish after startActivity takes the splash screen off the back stack.
				startActivity(mainIntent);
    			//end the splash view
            	SplashActivity.this.finish();
            }
        }, 1000);
	}
	
	/**
	 * Resolves the string resource named "R.string.tourity_url" through getServerRelativeAddress
	 * and reports whether the result is non-empty.
	 */
	public boolean hasTourityLoginUrl() {
		//check whether the direct login url exists or not
		String tourityUrl = ApplicationUtils.getServerRelativeAddress(this, getString(ResourceHelper.parseResource(this, "R.string.tourity_url")));
		if (!TextUtils.isEmpty(tourityUrl)) {
			return true;
		} else {
			return false;
		}
	}
	
	private void doTourityLogin() {
		String tourityUrl = ApplicationUtils.getServerRelativeAddress(this, getString(ResourceHelper.parseResource(this, "R.string.tourity_url")));
		Map<String, String> params = new HashMap<String, String>();
		// The token fetched here is the object the reply callback updates and saves.
		TokenInfo t = ApplicationUtils.getApplication(this).getCurrentToken();
		String deviceId = ApplicationUtils.getApplication(this).getDeviceId_2();
		// DeviceId, taken from getDeviceId_2, is the only parameter sent to the tourity URL.
		params.put("DeviceId", deviceId);
		MessageResponse.execute(this, tourityUrl, params, new MessageResponse.OnTaskExecuteListener() {
			
			@Override
			public void onPreExecute() {
				
			}
			
			@Override
			public void onPostExecute(MessageResponse resp) {
				boolean loggedIn = false;
				// A missing reply counts as signed out.
				if (resp == null) {
					delayJump(loggedIn);
					return;
				} 
				if (resp.getStatus() == MessageResponse.SUCCESS) {
					JSONObject jo = resp.getResultsAsOne();
					if (jo != null) {
						// The lower-case key is tried first and then the capitalised one; a reply
						// holding only "SessionToken":"abc" gives st "abc".
						String st = jo.optString("sessionToken");
						if (TextUtils.isEmpty(st)) {
							st = jo.optString("SessionToken");
						}
		    			// User info is overwritten whenever a result object exists, even one
		    			// without a session token. Absent fields become empty strings, because
		    			// optString returns "" for missing keys.
		    			UserInfo u =  ApplicationUtils.getApplication(SplashActivity.this.getApplication()).getCurrentUserInfo();
		    			u.setFullName(jo.optString("fullName"));
		    			u.setUserAvator(jo.optString("userAvator"));
		    			u.setMobile(jo.optString("mobile"));
		    			u.setUserId(jo.optString("userId"));
		    			ApplicationUtils.getApplication(SplashActivity.this.getApplication()).saveCurrentUserInfo(u);
						if (!TextUtils.isEmpty(st)) {
							t.setSessionToken(st);
							t.setUserId(jo.optString("userId"));
							String tk = jo.optString("token");
							// When neither "token" nor "Token" is present, the previously cached
							// token value is kept.
							if (!TextUtils.isEmpty(tk)) {
								t.setToken(tk);
							} else {
								String tk1 = jo.optString("Token");
								if (!TextUtils.isEmpty(tk1)) {
									t.setToken(tk1);
								}
							}
							
							ApplicationUtils.getApplication(SplashActivity.this).saveCurrentToken(t);
							loggedIn = true;
						} else {
							// Clearing both fields sends the next doLoginCheck into its no-token
							// branch.
							t.setToken("");
							t.setSessionToken("");
							ApplicationUtils.getApplication(SplashActivity.this).saveCurrentToken(t);
						}
					}
				}
				delayJump(loggedIn);
			}
		});
	}
	
	private void doLoginCheck() {
		BaseApplication bas = ApplicationUtils.getApplication(this);
		TokenInfo t = bas.getCurrentToken();
		// With no cached session token, no check request is sent; the app either logs in by device
		// or continues as signed out.
		if (TextUtils.isEmpty(t.getSessionToken())) {
			if (hasTourityLoginUrl()) {
				//trigger it directly
				doTourityLogin();
			} else {
				delayJump(false);
			}
			return;
		}
		// A cached session token is confirmed by sending its user id, token and device id to the
		// check-token URL.
		String checkTokenUrl = ApplicationUtils.getServerRelativeAddress(this, getString(ResourceHelper.parseResource(this, "R.string.check_token_url")));
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserId", t.getUserId());
		params.put("Token", t.getToken());
		params.put("DeviceId", t.getDeviceId());
		
		// The request is issued from doInBackground. Its listener always ends in delayJump, whose
		// posted Runnable runs on the UI thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				MessageResponse.execute(SplashActivity.this, checkTokenUrl, params, new MessageResponse.OnTaskExecuteListener() {
					
					@Override
					public void onPreExecute() {
						
					}
					
					@Override
					public void onPostExecute(MessageResponse resp) {
						boolean loggedIn = false;
						if (resp == null) {
							// When no reply arrives but a tourity URL resolves, the app still
							// continues as logged in.
							if (hasTourityLoginUrl()) {
								delayJump(true);
							}
							else
								delayJump(loggedIn);
							return;
						} 
						if (resp.getStatus() == MessageResponse.SUCCESS) {
							JSONObject jo = resp.getResultsAsOne();
							if (jo != null) {
								String st = jo.optString("sessionToken");
								if (TextUtils.isEmpty(st)) {
									st = jo.optString("SessionToken");
								}
				    			// This branch updates name, avatar and user id but not the mobile
				    			// number, unlike the tourity login.
				    			UserInfo u =  ApplicationUtils.getApplication(SplashActivity.this.getApplication()).getCurrentUserInfo();
				    			u.setFullName(jo.optString("fullName"));
				    			u.setUserAvator(jo.optString("userAvator"));
				    			u.setUserId(jo.optString("userId"));
				    			ApplicationUtils.getApplication(SplashActivity.this.getApplication()).saveCurrentUserInfo(u);
								if (!TextUtils.isEmpty(st)) {
									t.setSessionToken(st);
									t.setUserId(jo.optString("userId"));
									String tk = jo.optString("token");
									if (!TextUtils.isEmpty(tk)) {
										t.setToken(tk);
									} else {
										String tk1 = jo.optString("Token");
										if (!TextUtils.isEmpty(tk1)) {
											t.setToken(tk1);
										}
									}
									ApplicationUtils.getApplication(SplashActivity.this).saveCurrentToken(t);
									loggedIn = true;
								} else {
									//remove cached token
									t.setToken("");
									t.setSessionToken("");
									ApplicationUtils.getApplication(SplashActivity.this).saveCurrentToken(t);
								}
							}
						}
						
						// Whenever a tourity URL resolves, the main activity is chosen regardless
						// of the check. For example, a reply with an empty session token clears
						// the cached token but still calls delayJump(true).
						if (hasTourityLoginUrl()) {
							delayJump(true);
						} else {
							delayJump(loggedIn);
						}
					}
				});
				return null;
			}};
		task.execute();		
	}
}
