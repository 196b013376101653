/*
 * Hosts one WebView page whose start URL and title come from the launching intent, and acts as the
 * native side that the page's JavaScript bridge calls into. initWebView creates a
 * JavaScriptController and bridges it to the start URL and to each URL passed to
 * shouldOverrideUrlLoading except tel:. It also sets a WebViewClient and a chrome client that gets
 * separate video and non-video view groups and toggles the window's full-screen state. The bridge
 * drives header buttons, menus and closing through the handler methods below, and every activity
 * result is passed back to the controller. A refresh id carried in results lets child screens make
 * this page reload.
 */
package com.cyrero.wiseface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrero.widget.webview.WiseWebChromeClient;
import com.cyrero.widget.webview.WiseWebViewClient;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.cyrero.wiseface.webview.JavaScriptController;
import com.cyrero.wiseface.webview.WebViewActivityHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.UpdateProgress;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class WebViewActivity extends BaseActivity implements 
	WebViewActivityHandler, WiseWebViewNavigator{
	protected ViewGroup noneVideoPlayerGroup;
	protected ViewGroup activityViewPlayerGroup;
	private WebView mWap;

	public static final String WebViewInitUrl = "WebViewInitUrl";
	public static final String WebViewTitle = "WebViewTitle";
	public static final String WebViewAlternativeButton = "WebViewAlternativeButton";
	public static final String WebViewDirect = "ShouldDirectWebView";
	
	private View headerToolbar;
    private WiseWebChromeClient wiseChromeClient;
    private JavaScriptController javascriptController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		this.initHeaderView();
		setTitle(getIntent().getStringExtra(WebViewTitle));
		
		headerToolbar = this.findViewById(R.id.headerToolbar);
		
		if (this.headerDel != null)
		this.headerDel.setVisibility(this.hasAlternativeButton() ? View.GONE : View.GONE);
		if (this.headerSearch != null)
  	    this.headerSearch.setVisibility(this.hasAlternativeButton() ? View.GONE : View.GONE);

		initWebView();
		initProgressView();
	}
	
	@Override
	public Activity getActivity(){
		return this;
	}

    /**
     * Returns the layout for normal page content, or null when that id is missing or is not a
     * ViewGroup; it is handed to the chrome client as the non-video view.
     */
    public ViewGroup getNoneVideoPlayViewGroup() {
		ViewGroup view = null;
		if (view == null) {
			View g = this.findViewById(R.id.none_video_player_layout);
			if (g instanceof ViewGroup)
				view = (ViewGroup) g;
		}
		
		return view;
	}
    
    /**
     * Same lookup for the video player layout, with null on a missing id or a non-ViewGroup view.
     */
    public ViewGroup getVideoPlayViewGroup() {
		ViewGroup view = null;
		if (view == null) {
			View g = this.findViewById(R.id.activity_view_player);
			if (g instanceof ViewGroup)
				view = (ViewGroup) g;
		}
		
		return view;
	}
	
    public boolean hasAlternativeButton(){
    	// Defaults to true when the launcher did not set the extra.
    	return this.getIntent().getBooleanExtra(WebViewAlternativeButton, true);
    }
    
	public String getNavigateUrl(){
		String url = this.getIntent().getStringExtra(WebViewInitUrl);
		// Appending "" turns a missing URL into the text "null" for the log line.
		Log.d("Navigate", url + "");
		return url;
	}
	
	/**
	 * Loads the given URL into this WebView on behalf of the base class's JavaScript call
	 * handling.
	 */
	@Override
	protected void handleJavaScriptCall(String url) {
		mWap.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		mWap = (WebView) findViewById(R.id.webView1);
		mWap.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// The controller is created and bridged to the start URL before that URL is loaded at the
		// end of this method, so the bridge is ready for the first page.
		javascriptController = new JavaScriptController(this, mWap);

		mWap.getSettings().setJavaScriptEnabled(true);

		javascriptController.bridgePage(getNavigateUrl(), this);
		
		// The app cache lives under the app's private files directory, for example
		// <files>/appcache.
		mWap.getSettings().setAppCachePath(getAppCachePath());
		mWap.getSettings().setAppCacheEnabled(true);
		mWap.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWap.getSettings().setGeolocationEnabled(true);
		mWap.getSettings().setDatabaseEnabled(true);
		mWap.getSettings().setDomStorageEnabled(true);
		
		
		
		
		mWap.getSettings().setLoadsImagesAutomatically(true);
		mWap.setWebViewClient(new WiseWebViewClient(getActivity(), WebViewActivity.this) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the page a link opens gets the bridges only if it is the server's own; tel: opens none
				if (!url.startsWith("tel:"))
					javascriptController.bridgePage(url, WebViewActivity.this);
				// Loading decisions stay with WiseWebViewClient; this override only makes the
				// bridge call first.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		WiseWebChromeClient wcc = 
		new WiseWebChromeClient(this.getActivity(), mWap, WebViewActivity.this);
		
		activityViewPlayerGroup = getVideoPlayViewGroup();
		
		wcc.setActivityVideoView(activityViewPlayerGroup);
		wcc.setActivityNonVideoView(getNoneVideoPlayViewGroup());
		wcc.setOnToggledFullscreen(new WiseWebChromeClient.ToggledFullscreenCallback() {

			@Override
			public void toggledFullscreen(boolean fullscreen) {
				// Entering full screen hides the header toolbar, adds the full-screen and
				// keep-screen-on window flags and, on API 14 and above, dims the system bars.
				// Leaving clears both flags with &= ~ and restores normal system UI.
				if (fullscreen) {
					showHeaderToolbar(false);
					WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
					
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getActivity().getWindow().setAttributes(attrs);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                     	//noinspection all
						getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				} else {
					showHeaderToolbar(true);
					WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
					
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getActivity().getWindow().setAttributes(attrs);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						//noinspection all
						getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}

			}
		});
		
		// Also kept in the wiseChromeClient field, which onBackPressed relies on, so initWebView
		// must run in onCreate.
		mWap.setWebChromeClient(wcc);
		wiseChromeClient = wcc;

		// The first load comes last, after the bridge and both clients are attached.
		mWap.loadUrl(getNavigateUrl());
	}
	
	@Override
	public void onBackPressed() {
		// back first leaves a full-screen video
		if (!wiseChromeClient.onBackPressed()) {
			super.onBackPressed();
		}
	}

	public void showHeaderToolbar(boolean show){
		this.headerToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
		// Full screen is allowed again whether the toolbar is being shown or hidden.
		this.setAllowFullScreen(true);
	}
	

	@Override
	public void closeActivity() {
		finish();
	}

	@Override
	public void setRightButton(String actionIconImg, final String actionUrl) {
		// An id of 0 means no matching icon, so a null drawable is passed on with the action URL.
		int id = ResourceHelper.parseResource(this, actionIconImg);
		Drawable d = null;
		if (id != 0) {
			d = getResources().getDrawable(id);
		}

		this.setRightButtonAction(d, actionUrl);
	}
	
	@Override
	public void setRightButtonWithMenu(String actionIconImg, final JSONArray menuArray) {
		// A null or empty menu array leaves the right button unchanged.
		if (menuArray == null || menuArray.length() <= 0) {
			return;
		}
		
		int id = ResourceHelper.parseResource(this, actionIconImg);
		Drawable d = null;
		if (id != 0) {
			d = getResources().getDrawable(id);
		}
		
		List<MenuInfo> menus = new ArrayList<MenuInfo>();
		
		// Entries that are not JSON objects are skipped, and missing keys become "" through
		// optString. For example, [{"caption":"Share"}, 5] yields one menu item with caption
		// "Share" and an empty action, id and icon.
		for (int i = 0; i < menuArray.length(); i ++) {
			MenuInfo m = new MenuInfo();
			JSONObject jo = menuArray.optJSONObject(i);
			if (jo != null) {
				m.setCaption(jo.optString("caption"));
				m.setActionUrl(jo.optString("actionUrl"));
				m.setMenuId(jo.optString("menuId"));
				m.setIconResource(jo.optString("iconResource"));
				menus.add(m);
			}
		}

		// If no entry was an object, the button is left unchanged.
		if (menus.size() > 0)
		this.setRightButtonMenu(d, menus);
	}
	
	public final static String APP_CACHE_PATH = "/appcache";
	public final static String WEB_CACHE_PATH = "/webcache";
	
	private String getAppCachePath(){
		return this.getFilesDir().getAbsolutePath() + APP_CACHE_PATH;
	}
	
	private String getWebCachePath(){
		return this.getFilesDir().getAbsolutePath() + WEB_CACHE_PATH;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 reloads the page whatever result came back.
		if (requestCode == 1) {
			mWap.reload();
		}
	
		// A child that finished with RESULT_OK or RESULT_CANCEL_ALL and returned this screen's
		// refresh id as ParentRefreshId causes a reload; other results leave the page as it is.
		if (mCurrentRefreshId != null && data != null && 
	    		(resultCode == RESULT_OK || resultCode == RESULT_CANCEL_ALL)) {
	    	String refreshId = data.getStringExtra("ParentRefreshId");

	    	if (mCurrentRefreshId.equals(refreshId)) {
	    		mWap.reload();
	    	}
	    } 
		
		// The controller sees every result, including those that already caused a reload.
		javascriptController.processActivityResult(requestCode, resultCode, data);
	}

	@Override
	public UpdateProgress getUpdateProgress() {
		return this;
	}

	@Override
	public void setCanGoBackUI(boolean canGoBack, final WebView webView) {
		// Only true changes the UI; false leaves the buttons as they were.
		if (!canGoBack) {
			return;
		}
		
		this.headerMenuButton.setImageResource(R.drawable.share_icon_cancel);
		leftAlternativeButton.setVisibility(View.VISIBLE);
		// Once shown, the left button steps back through the page history, or closes the screen
		// when there is no history left.
		leftAlternativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}else {
					finish();
				}
				
			}

		});
	}

	@Override
	public void setLeftButton(String caption, String actionIconImg,
			String actionUrl) {
		int id = ResourceHelper.parseResource(this, actionIconImg);
		Drawable d = null;
		if (id != 0) {
			d = getResources().getDrawable(id);
		}
		this.setLeftAlternativeButtonAction(caption, d, actionUrl);
	}

	@Override
	public void closeToRootActivity() {
	    // Returns RESULT_CANCEL_ALL with this screen's parent refresh id; a parent WebViewActivity
	    // compares that id with its own mCurrentRefreshId in onActivityResult to decide whether to
	    // reload.
	    Intent data = new Intent();
	    data.putExtra("ParentRefreshId", this.getParentRefreshId());
	    
	    this.setResult(RESULT_CANCEL_ALL, data);
	    finish();
	}
}
