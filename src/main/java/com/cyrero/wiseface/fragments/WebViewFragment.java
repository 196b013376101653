/*
 * Hosts a WebView page inside the app's main screen and lets the page drive the host activity's
 * header buttons, progress overlay, fullscreen video and back navigation. onCreateView resolves
 * the video containers, picks the URL and a fresh refresh id, then findViewById configures the
 * WebView, attaches the script bridge and clients, and loads the page. A receiver registered in
 * onAttach and removed in onDetach reloads the page on a "WapPageRefresh" broadcast. The progress
 * callbacks share progressController and delayTask: begin sets the flag, the cancel button or
 * completed clears it, and completed also runs any pending delayTask once.
 */
package com.cyrero.wiseface.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.widget.webview.WiseWebChromeClient;
import com.cyrero.widget.webview.WiseWebViewClient;
import com.cyrero.wiseface.BaseFragment;
import com.cyrero.wiseface.MainActivity;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.WiseApplication;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.cyrero.wiseface.webview.JavaScriptController;
import com.cyrero.wiseface.webview.WebViewActivityHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.mime.UpdateProgress;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class WebViewFragment extends BaseFragment implements
		WebViewActivityHandler, UpdateProgress, ActivityResultHandler {

	private final String TAG = WebViewFragment.class.getSimpleName();
	private WebView mWap;
	private String _url;
	// Set to a random UUID on each onCreateView and returned by getCurrentRefreshId; the parent
	// refresh id is always empty.
	private String _currentRefreshId;

	protected View progressLayout;
	protected Button progressCancelBtn;
	// True between begin and completed unless the cancel button clears it first; progressCancelled
	// reports its negation, so it reports cancelled before any begin.
	protected boolean progressController;
	protected ProgressBar progressBar;
	protected JavaScriptController scriptController;
	protected WiseWebChromeClient wiseChromeClient;
	// Posted to the WebView's queue after the next completed call made while a progress layout
	// exists, then dropped so it runs only once.
	protected Runnable delayTask;
	protected ViewGroup activityViewPlayerGroup;
	protected ViewGroup noneVideoPlayerGroup;

	public BroadcastReceiver _deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			mWap.reload();
		}
	};

	// The framework re-creates fragments through a public no-argument constructor.
	public WebViewFragment() {
	}

	public WebViewFragment(WiseApplication application, Activity sourceActivity, Context sourceContext) {
		super(application, sourceActivity, sourceContext);
	}

	// Takes effect only if called before onCreateView; a null or empty URL falls back to the
	// product main URL there.
	public void setUrl(String url) {
		_url = url;
	}
	
	public void setDelayTask(Runnable task){
		delayTask = task;
	}

	@Override
	public void onDetach() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
		// caught so detaching still completes.
		try {
			getActivity().unregisterReceiver(_deleteReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// mWap stays null if the view was never created.
		if (mWap != null) {
			mWap.stopLoading();
		}
		super.onDetach();
	}

	// The string goes to loadUrl unchanged, so it must be a URL the WebView accepts, such as a
	// javascript: URL run against the current page.
	public void handleJavaScriptCall(String js) {
		mWap.loadUrl(js);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Paired with the unregister in onDetach.
		activity.registerReceiver(_deleteReceiver, new IntentFilter(
				"WapPageRefresh"));
	}

	protected void initProgressView() {
		progressLayout = findViewById(R.id.progressLayout);
		progressCancelBtn = (Button) findViewById(R.id.btnCancel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The layout may lack these views, so each use below checks for null.
		if (progressCancelBtn != null) {
			progressCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling only clears the flag; the running work notices it through
					// progressCancelled. The button stays disabled until the next begin re-enables
					// it.
					progressController = false;
					progressCancelBtn.setEnabled(false);
				}
			});
		}
	}
	
	public ViewGroup getNoneVideoPlayViewGroup(){
		ViewGroup vg = null;
		if( vg == null && mView != null ) {
			View g = mView.findViewById(R.id.none_video_player_layout);
			if( g instanceof ViewGroup )
				vg = (ViewGroup) g;
		}
		return vg;
	}
	
	// Prefers the MainActivity's shared player container and falls back to the one in this
	// fragment's own layout.
	public ViewGroup getVideoPlayViewGroup(){
		ViewGroup vg = null;
		if( getActivity() instanceof MainActivity ){
			MainActivity act = (MainActivity) getActivity();
			vg = act.getVideoPlayerViewGroup();
		}
		
		if( vg == null && mView != null ) {
			View g = mView.findViewById(R.id.activity_view_player);
			if( g instanceof ViewGroup )
				vg = (ViewGroup) g;
		}
		return vg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mView must be set here because findViewById and the video-group lookups read it.
		mView = inflater.inflate(R.layout.fragment_webview, null);
		activityViewPlayerGroup = getVideoPlayViewGroup();
		if (TextUtils.isEmpty(_url)) {
			_url = ApplicationUtils.getServerRelativeAddress(getActivity(),
					getString(R.string.product_main_url));
		}
		// A new id per view creation, so a re-created view reports a different refresh id.
		_currentRefreshId = UUID.randomUUID().toString();
		// Must follow the URL and video-group setup: it reads _url and activityViewPlayerGroup and
		// starts the page load.
		findViewById();
		init();
		initProgressView();
		return mView;
	}

	@Override
	protected void findViewById() {
		mWap = (WebView) findViewById(R.id.webView1);
		mWap.getSettings().setJavaScriptEnabled(true);
		mWap.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// The controller exists before the URL-loading override below, which calls it for each
		// followed link.
		scriptController = new JavaScriptController(this,mWap);
		scriptController.bridgePage(_url, this);
		mWap.getSettings().setAppCacheEnabled(true);
		mWap.getSettings().setGeolocationEnabled(true);
		mWap.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWap.getSettings().setDatabaseEnabled(true);
		mWap.getSettings().setDomStorageEnabled(true);
		mWap.getSettings().setLoadsImagesAutomatically(true);
		mWap.setWebViewClient(new WiseWebViewClient(getActivity(), this) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the page a link opens gets the bridges only if it is the server's own; tel: opens none
				if (!url.startsWith("tel:"))
					scriptController.bridgePage(url, WebViewFragment.this);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// The chrome client receives both containers so it can swap the page for a video view.
		final WiseWebChromeClient chromeClient = new WiseWebChromeClient(getActivity(),mWap,this);
		chromeClient.setActivityVideoView(activityViewPlayerGroup);
		chromeClient.setActivityNonVideoView(getNoneVideoPlayViewGroup());
		chromeClient.setOnToggledFullscreen(new WiseWebChromeClient.ToggledFullscreenCallback() {
			
			@Override
			public void toggledFullscreen(boolean fullscreen) {
				// Stays null when the host is not a MainActivity; the window flags are still
				// changed.
				MainActivity act = null;
				if( getActivity() instanceof MainActivity ){
					act = (MainActivity)getActivity();
				}
				if (fullscreen) {
					if( act != null ){
						act.setAllowFullScreen(true);
						act.showHeaderToolbar(false);
					}
					WindowManager.LayoutParams attrs = getActivity().getWindow()
							.getAttributes();
					// Fullscreen and keep-screen-on are set together on entering and cleared
					// together on leaving.
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getActivity().getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getActivity().getWindow().getDecorView()
								.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				} else {
					if( act != null )
						act.showHeaderToolbar(true);
					WindowManager.LayoutParams attrs = getActivity().getWindow()
							.getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getActivity().getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getActivity().getWindow().getDecorView()
								.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		});
		mWap.setWebChromeClient(chromeClient);
		wiseChromeClient = chromeClient;
		// Loaded last so the settings and both clients are in place for the first page.
		mWap.loadUrl(_url);
	}

	@Override
	protected void init() {

	}

	// Exposed to page script; delegates with no second argument.
	@JavascriptInterface
	public void openWebPage(String url) {
		scriptController.openWebPage(url, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code triggers a reload; other results are ignored here.
		if (REQUEST_FOR_DIRECT_OPEN_WEBPAGE == requestCode) {
			mWap.reload();
		}
	}

	@Override
	public boolean processBackPressed() {
		// Back first leaves fullscreen video, then steps back in page history; returning false
		// lets the caller handle the press.
		boolean handled = true;
		if( wiseChromeClient.isFullScreenMode() ){
			wiseChromeClient.onHideCustomView();
		}else if (mWap.canGoBack()) {
			mWap.goBack();
		}else{
			handled = false;
		}
		return handled;
	}

	@Override
	public String getParentRefreshId() {
		return "";
	}

	@Override
	public String getCurrentRefreshId() {
		return _currentRefreshId;
	}

	@Override
	public void setRightButton(String iconUrl, String actionUrl) {
		// The host activity must be a MainActivity.
		MainActivity main = (MainActivity) getActivity();
		int resId = ResourceHelper.parseResource(main, iconUrl);
		Drawable drawable = null;
		// A resource id of 0 means the icon URL named no resource, so the button gets no icon.
		if (resId != 0) {
			drawable = main.getResources().getDrawable(resId);
		}
		main.setRightButtonAction(drawable, actionUrl);
	}

	@Override
	public void setRightButtonWithMenu(String iconUrl, JSONArray jsonArray) {
		MainActivity main = (MainActivity) getActivity();
		// A null or empty array leaves the current menu unchanged.
		if (jsonArray == null || jsonArray.length() <= 0)
			return;
		int resId = ResourceHelper.parseResource(main, iconUrl);
		Drawable drawable = null;
		if (resId != 0) {
			drawable = main.getResources().getDrawable(resId);
		}
		List<MenuInfo> menus = new ArrayList<MenuInfo>();
		for (int i = 0; i < jsonArray.length(); i++) {
			MenuInfo menu = new MenuInfo();
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			// Entries that are not objects are skipped and missing keys become empty strings; for
			// [{"caption":"A"}, 5] one menu results, captioned A, with empty action, id and icon.
			if (jsonObject != null) {
				menu.setCaption(jsonObject.optString("caption"));
				menu.setActionUrl(jsonObject.optString("actionUrl"));
				menu.setMenuId(jsonObject.optString("menuId"));
				menu.setIconResource(jsonObject.optString("iconResource"));
				menus.add(menu);
			}
		}
		// If every entry was skipped, no menu is set.
		if (menus.size() > 0)
			main.setRightButtonMenu(drawable, menus);
	}

	@Override
	public void updateProgress(final float percent) {
		if (progressBar != null) {
			// Posting moves the update to the UI thread; the percent is truncated, so 42.9 shows
			// as 42.
			progressBar.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress((int) percent);
				}
			});
		}
	}

	@Override
	public void begin(final boolean cancable) {
		if (progressLayout != null) {
			// Only the visibility change is posted; the flag below is set immediately on the
			// calling thread.
			progressLayout.post(new Runnable() {
				@Override
				public void run() {
					progressLayout.setVisibility(View.VISIBLE);
					if (progressCancelBtn != null) {
						progressCancelBtn
								.setVisibility(!cancable ? View.GONE
										: View.VISIBLE);
						progressCancelBtn.setEnabled(true);
					}
				}
			});
		}
		progressController = true;
	}

	@Override
	public void completed(boolean cancelled) {
		if (progressLayout != null) {
			progressLayout.post(new Runnable() {
				@Override
				public void run() {
					progressLayout.setVisibility(View.GONE);
					if( mWap != null && delayTask != null ){
						mWap.post(delayTask);
						delayTask = null;
					}
				}
			});
		}
		// After completion progressCancelled returns true until the next begin.
		progressController = false;
	}

	@Override
	public boolean progressCancelled() {
		return !progressController;
	}

	@Override
	public void closeActivity() {

	}

	@SuppressLint("NewApi")
	@Override
	public void closeToRootActivity() {
		// Steps back only one page in history.
		if (mWap.canGoBack()) {
			mWap.goBack();
		}
	}

	@Override
	public UpdateProgress getUpdateProgress() {
		return this;
	}

	@Override
	public boolean processActivityResult(int reqCode, int resultCode,
			Intent data) {
		boolean handled = true;
		// a page opened from this one: reload the page only on success
		if (reqCode == JavaScriptController.NEW_WEBPAGE_REQUECE_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				mWap.reload();
			} else {
				handled = false;
			}
		}else{
			// Any other request code is left to the script controller to claim.
			handled = scriptController.processActivityResult(reqCode,resultCode,data);
		}
		return handled;
	}

	@Override
	public void showAndHiddenButton(int id, final boolean show) {
		// Looked up in the activity's window, not this fragment's view.
		final View v = getActivity().findViewById(id);
		if (v != null) {
			v.post(new Runnable() {
				@Override
				public void run() {
					v.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	@Override
	public void setLeftButton(String title, String iconUrl, String actionUrl) {
		MainActivity act = (MainActivity) getActivity();
		int resId = ResourceHelper.parseResource(act, iconUrl);
		Drawable drawable = null;
		// If the drawable lookup throws, the button is set with a null icon.
		try {
			drawable = act.getResources().getDrawable(resId);
		} catch (Exception e) {
		}
		act.setLeftAlternativeButtonAction(title, drawable, actionUrl);
	}

	public void reloadWebView() {
		mWap.reload();
	}
}
