/*
 * Lets pages shown in a WebView drive the native app through JavaScript calls: opening screens,
 * changing toolbar buttons and menus, signing in or out, paying, sharing, scanning QR codes and
 * picking or taking pictures. Calls reach the host activity and its toolbar through a
 * WebViewActivityHandler. Screens started for a result come back when the host passes their
 * results to processActivityResult, which uploads picked or captured images in the background and
 * reports uploads, scans and removed images to the page by loading javascript: URLs on the object
 * named in callbackHandler. The ids remembered by selectImage and openScanQrcode and the camera
 * path from takePictures are single fields, so each result is paired with the latest request of
 * its kind. bridgePage has to run before each page load so that the interfaces follow the current
 * URL.
 */
package com.cyrero.wiseface.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.CONFIG;
import com.cyrero.utils.ImageUtils;
import com.cyrero.widget.PopupShare;
import com.cyrero.widget.PopupTakePicture;
import com.cyrero.wiseface.BaiduMapActivity;
import com.cyrero.wiseface.BaseActivity;
import com.cyrero.wiseface.MainActivity;
import com.cyrero.wiseface.PaymentActivity;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.ViewImageActivity;
import com.cyrero.wiseface.WebViewActivity;
import com.cyrero.wiseface.WiseApplication;
import com.cyrero.wiseface.entity.ImageData;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.entity.TabWidgetInfo;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.fragments.ActivityResultHandler;
import com.cyrero.wiseface.helper.FileUploadService;
import com.cyrero.wiseface.helper.MessageResponse;
import com.cyrero.wiseface.pay.PaymentManager;
import com.cyrero.wiseface.pay.StringBasePayRequest;
import com.cyrero.wiseface.share.ShareParams;
import com.cyrero.wiseface.share.ShareUtils;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptController {
	public final static int NEW_WEBPAGE_REQUECE_CODE = 10001;
	public final static int SCANNIN_GREQUEST_CODE = 30001;
	
	private Activity activity;
	private WebViewActivityHandler handler;
	private WebView webView;
	
	/**
	 * Name of the page object whose methods receive native results. Upload callbacks are skipped
	 * while it is empty or null.
	 */
	private String callbackHandler;
	private PopupShare popShare;
	private PopupTakePicture takepic;
	/**
	 * Absolute path the camera was told to write to, read back when the REQUEST_CAMERA result
	 * arrives.
	 */
	private String takeCarmaImageFile;
	/**
	 * Id the page gave to selectImage, sent back with the uploaded image URL.
	 */
	private String currentImageId;
	/**
	 * Id the page gave to openScanQrcode, sent back with the scan text.
	 */
	private String currentScanQrcodeId;
	private String menuIconUrl;
	/**
	 * Last menu rows and icon given to setRightButtonWithMenu, kept so setMenuItemVisible can
	 * rebuild the menu. The rows are changed in place, so a hidden row stays hidden for later
	 * calls.
	 */
	private JSONArray menuRows;
	
	public JavaScriptController(WebViewActivityHandler handler, WebView web) {
		this.handler = handler;
		this.webView = web;

		// The activity is read from the handler once, and every intent, popup and result below
		// uses it.
		activity = handler.getActivity();
		callbackHandler = "window.wiseCallback";
		
		ShareUtils.init(activity);
	}

	/** Gives the page about to load at url the bridges (_wise, and host as android) only if it is one of the server's own. */
	public void bridgePage(String url, Object host) {
		// Both names are removed first, so a page outside the server loses the bridges left by the
		// previous page. A null URL, or one that does not start with the server address built for
		// "/", gets no bridge at all.
		webView.removeJavascriptInterface("_wise");
		webView.removeJavascriptInterface("android");
		if (url != null && url.startsWith(ApplicationUtils.getServerRelativeAddress(activity, "/"))) {
			webView.addJavascriptInterface(this, "_wise");
			webView.addJavascriptInterface(host, "android");
		}
	}
	
	@JavascriptInterface
	public void openWebPage(String url, String title) {
		Intent data = new Intent(activity, WebViewActivity.class);
		data.putExtra(WebViewActivity.WebViewInitUrl, url);
		data.putExtra(WebViewActivity.WebViewTitle, title);
		// The current refresh id goes to the child as its parent id, which the child then returns
		// through notifyWebViewRefresh.
		data.putExtra(BaseActivity.PARENT_REFRESH_ID, handler.getCurrentRefreshId());
		activity.startActivityForResult(data, JavaScriptController.NEW_WEBPAGE_REQUECE_CODE);
	}
	
	@JavascriptInterface
	public void close() {
		// Posted because closing the activity is UI work and this call arrives on the bridge
		// thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				handler.closeActivity();
			}
		});
	}
	
	@JavascriptInterface
	public void closeToRoot() {
		webView.post(new Runnable() {
			@Override
			public void run() {
				handler.closeToRootActivity();
			}
		});
	}
	
	@JavascriptInterface
	public void setCallbackHandler(String callback) {
		// No check is made, so an empty or null name turns off the upload callback. Scan and
		// image-removal callbacks still use the name as it is.
		this.callbackHandler = callback;
	}
	
	@JavascriptInterface
	public void notifyWebViewRefresh() {
		Intent data = new Intent();
		data.putExtra("ParentRefreshId", handler.getParentRefreshId());
		// Only sets the result; the caller sees it once this activity finishes by some other path.
		activity.setResult(Activity.RESULT_OK, data);
	}
	
	@JavascriptInterface
	public void setMenuItemVisible(final String menuId, final boolean visible) {
		// rows the page gave to setRightButtonWithMenu: the menu is set again with the shown ones
		if (menuRows != null) {
			JSONArray shown = new JSONArray();
			for (int i = 0; i < menuRows.length(); i++) {
				JSONObject row = menuRows.optJSONObject(i);
				if (row == null)
					continue;
				try {
					// The flag is written into the stored row, not into a copy, so it carries over
					// to the next rebuild.
					if (menuId.equals(row.optString("menuId")))
						row.put("visible", visible);
				} catch (JSONException e) {
				}
				// A row with no "visible" key counts as shown. For example, with rows a and b,
				// hiding a leaves [b], and then hiding b leaves none, so the right button is
				// hidden.
				if (row.optBoolean("visible", true))
					shown.put(row);
			}
			if (shown.length() > 0) {
				handler.setRightButtonWithMenu(menuIconUrl, shown);
			} else {
				// posted, so it runs after the menu the host is still setting
				webView.post(new Runnable() {
					@Override
					public void run() {
						handler.showAndHiddenButton(R.id.right_btn, false);
					}
				});
			}
		}
		// rows of raw/slidingmenu, behind MainActivity
		if (activity instanceof MainActivity) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					Fragment menu = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.menu_frame);
					// Items of the sliding menu's adapter are treated as MenuInfo, and every row
					// with the id gets the flag before the list is redrawn once.
					if (menu instanceof ListFragment) {
						BaseAdapter rows = (BaseAdapter) ((ListFragment) menu).getListAdapter();
						for (int i = 0; i < rows.getCount(); i++) {
							MenuInfo m = (MenuInfo) rows.getItem(i);
							if (menuId.equals(m.getMenuId()))
								m.setVisible(visible);
						}
						rows.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	@JavascriptInterface
	public void selectCurrentTabWidget(final String tabWidgetId) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				// each tab button carries its TabWidgetInfo as its tag; the matching one is clicked
				ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabhost_width_menu);
				for (int i = 0; tabs != null && i < tabs.getChildCount(); i++) {
					View b = tabs.getChildAt(i);
					if (b.getTag() instanceof TabWidgetInfo
							&& tabWidgetId.equals(((TabWidgetInfo) b.getTag()).getWidgetId())) {
						((MainActivity) activity).onBottomButtonClick(b);
						return;
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public String getDeviceId() {
		// Returned to the page at once as the result of the JavaScript call.
		return ApplicationUtils.getApplication(activity).getDeviceId_2();
	}
	
	@JavascriptInterface
	public void showSearchButton(boolean visible) {
		handler.showAndHiddenButton(R.id.right_search_btn, visible);
	}
	
	@JavascriptInterface
	public void showBuycarButton(boolean visible) {
		// Uses the same right_btn that setRightButtonWithMenu and setMenuItemVisible show and
		// hide.
		handler.showAndHiddenButton(R.id.right_btn, visible);
	}
	
	@JavascriptInterface
	public void setRightButton(final String iconUrl, final String actionUrl) {
		handler.setRightButton(iconUrl, actionUrl);
	}

	@JavascriptInterface
	public void setLeftButton(final String title, final String iconUrl, final String actionUrl) {
		handler.setLeftButton(title, iconUrl, actionUrl);
	}
	
	@JavascriptInterface
	public void setRightButtonWithMenu(final String iconUrl, final String jsonPresent) {
		try {
			// Parsed before anything is stored, so malformed JSON is only printed and the previous
			// menu and rows stay in place.
			JSONArray jsa = new JSONArray(jsonPresent);
			menuIconUrl = iconUrl;
			menuRows = jsa;
			handler.setRightButtonWithMenu(iconUrl, jsa);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void openScanQrcode(String barcodeId) {
		// Only the latest id is kept, so two scans started in a row both report the second id.
		currentScanQrcodeId = barcodeId;
		Intent intent = new Intent(activity, CaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, JavaScriptController.SCANNIN_GREQUEST_CODE);
	}

	@JavascriptInterface
	public void showImages(String viewId, String imageListPresent, String currentId) {
		Intent intent = new Intent(activity, ViewImageActivity.class);
		intent.putExtra(ViewImageActivity.FLAG_VIEW_IMAGE_PRESENT, imageListPresent);
		intent.putExtra(ViewImageActivity.FLAG_VIEW_ID, viewId);
		// With no current id the extra is left out, and the viewer chooses its own start image.
		if (currentId != null)
			intent.putExtra(ViewImageActivity.FLAG_VIEW_CURRENT_ID, currentId);
		// A RESULT_VIEW_IMG result from this request makes processActivityResult tell the page
		// which image was removed.
		activity.startActivityForResult(intent, ViewImageActivity.REQUEST_VIEW_IMAGE);
	}
	
	@JavascriptInterface
	public void showImagesWithFetch(String viewId, String imagePresentUrl, String currentId) {
		Intent intent = new Intent(activity, ViewImageActivity.class);
		intent.putExtra(ViewImageActivity.FLAG_VIEW_IMAGE_URL, imagePresentUrl);
		intent.putExtra(ViewImageActivity.FLAG_VIEW_ID, viewId);
		if (currentId != null)
			intent.putExtra(ViewImageActivity.FLAG_VIEW_CURRENT_ID, currentId);
		activity.startActivityForResult(intent, ViewImageActivity.REQUEST_VIEW_IMAGE);
	}
	
	@JavascriptInterface
	public void openNative(String method, String json) {
		// The application maps the name to an activity class, and json is passed to it under the
		// "UserInfo" key.
		Class<?> clz = ApplicationUtils.getApplication(activity).activityByName(method);
		Intent intent = new Intent(activity, clz);
		intent.putExtra("UserInfo", json);
		intent.putExtra(BaseActivity.PARENT_REFRESH_ID, handler.getCurrentRefreshId());
		activity.startActivityForResult(intent, JavaScriptController.NEW_WEBPAGE_REQUECE_CODE);
	}
	
	@JavascriptInterface
	public void openMap(String mapId, String fetchUrl) {
		Intent intent = new Intent(activity, BaiduMapActivity.class);
		intent.putExtra(BaiduMapActivity.FLAG_MAP_POINT_FETCH_URL, fetchUrl);
		activity.startActivityForResult(intent, BaiduMapActivity.REQUEST_MAP);
	}
	
	@JavascriptInterface
	public void shareThisPage(String url, String title, String desc, String icon) {
		// Parameters are filled in on the bridge thread, while the popup is made and shown on the
		// UI thread.
		final ShareParams sp = new ShareParams();
		sp.setShareUrl(url);
		sp.setTitle(title);
		sp.setBriefing(desc);
		sp.setIconUrl(icon);
		
		webView.post(new Runnable() {
			@Override
			public void run() {
				// The share popup is made on first use and reused, with only its parameters
				// replaced on each call.
				if (popShare == null) {
					popShare = new PopupShare(activity);
					popShare.setBtnListVisibility(true);
				}
				popShare.setShareParams(sp);
				popShare.showAtLocation(webView.getRootView());
			}
		});
	}
	
	@JavascriptInterface
	public void selectImage(final String imageId) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				// The popup and its listener are made on the first call only and kept for later
				// calls.
				if (takepic == null) {
					takepic = new PopupTakePicture(activity);
					takepic.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int vId = v.getId();
							if (vId == R.id.popup_camera) {
								takepic.dismiss();
								takePictures(imageId);
							} else if (vId == R.id.popup_photo) {
								takepic.dismiss();
								Intent imageGetIntent = new Intent(Intent.ACTION_GET_CONTENT);
								imageGetIntent.addCategory(Intent.CATEGORY_OPENABLE);
								imageGetIntent.setType("image/*");
								// The chosen picture comes back as a REQUEST_PHOTO result, and
								// processActivityResult uploads it.
								activity.startActivityForResult(imageGetIntent, PopupTakePicture.REQUEST_PHOTO);
							}
						}
					});
				}
				takepic.showAtLocation(webView);
			}
		});
		// Set on the bridge thread right away, so it already holds this id when any later upload
		// finishes.
		currentImageId = imageId;
	}

	/**
	 * 支付.
	 *
	 * @param trackId
	 *            订单编号
	 * @param title
	 *            订单标题
	 * @param desc
	 *            订单描述
	 * @param prices
	 *            价格
	 */
	@JavascriptInterface
	public void payment(String trackId, String title, String desc, String prices) {
		Intent it = new Intent(activity, PaymentActivity.class);
		it.putExtra(PaymentActivity.PAYMENT_TRACK_ID, trackId); //订单编号
		it.putExtra(PaymentActivity.PAYMENT_TITLE, title);     //订单标题
		it.putExtra(PaymentActivity.PAYMENT_DESC, desc);  //订单描述
		it.putExtra(PaymentActivity.PAYMENT_PRICE, prices);    //价格
		// Any failure to start the payment screen is printed and swallowed, so the JavaScript call
		// still returns normally.
		try {
			activity.startActivityForResult(it, PaymentActivity.PAYMENT_REQUESTCODE);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 其他支付
	 */
	@JavascriptInterface
	public void directPay(String method, String trackId, String title, String desc, String orderInfo) {
		// The pay method is looked up by name, and the order text is wrapped as-is into its
		// request.
		PaymentManager.getInstance(activity)
				.findPayMethod(method).doPayRequest(activity, new StringBasePayRequest(orderInfo));
	}
	
	@JavascriptInterface
	public void logout() {
		WiseApplication wapp = (WiseApplication)ApplicationUtils.getApplication(activity);
		// Signs out, opens the login screen, returns RESULT_PUBLIC_SIGNOUT to the caller, then
		// closes this screen.
		wapp.signOutAndRemoveToken();
		activity.startActivity(new Intent(activity, wapp.getLoginActivityClass()));
		activity.setResult(ActivityResultHandler.RESULT_PUBLIC_SIGNOUT);
		activity.finish();
	}

	@JavascriptInterface
	public void clearSession() {
		WiseApplication wapp = (WiseApplication)ApplicationUtils.getApplication(activity);
		// Same sign-out as logout, but with no change of screen.
		wapp.signOutAndRemoveToken();
	}

	@JavascriptInterface
	public void autoLogin(String userId, String userName, String mobile, String fullName, String avator, String sessionToken) {
		WiseApplication wapp = (WiseApplication)ApplicationUtils.getApplication(activity);
		UserInfo user = new UserInfo();
		user.setUserName(userName);
		// The user is stored with an empty password, and the session token below fills both token
		// fields.
		user.setPassword("");
		user.setFullName(fullName);
		user.setMobile(mobile);
		user.setUserId(userId);
		user.setUserAvator(avator);
		wapp.saveCurrentUserInfo(user);
		
		TokenInfo token = new TokenInfo();
		token.setFullName(fullName);
		token.setSessionToken(sessionToken);
		token.setToken(sessionToken);
		token.setUserId(userId);
		wapp.saveCurrentToken(token);
	}
	
	@JavascriptInterface
	public void requireLogin() {
		WiseApplication wapp = (WiseApplication)ApplicationUtils.getApplication(activity);
		// The session is cleared before login opens, and login is started for a result with this
		// page's refresh id as its parent id.
		wapp.signOutAndRemoveToken();
		
		Intent data = new Intent(activity, wapp.getLoginActivityClass());
		data.putExtra(BaseActivity.PARENT_REFRESH_ID, handler.getCurrentRefreshId());
		activity.startActivityForResult(data, JavaScriptController.NEW_WEBPAGE_REQUECE_CODE);
	}
	
	@JavascriptInterface
	public void switchMainScreen() {
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.setResult(1001);
		activity.finish();
	}

	private void takePictures(String takeImgId) {
		// Name from the UUID's low 64 bits, which can be negative, e.g. IMG_-4821.jpg.
		String imageName = "IMG_" + UUID.randomUUID().getLeastSignificantBits() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() 
				+ File.separator + activity.getPackageName();

		File file = new File(path);
		// Creates the DCIM folder named after the package the first time it is missing.
		if (!file.exists()) {
			file.mkdirs();
		}

		File photo = new File(path, File.separator + imageName);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 600);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 400 *1024);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		intent.putExtra("return-data", true); 

		// Saved before the camera starts, because the camera result is handled by this path and
		// not by the returned intent.
		takeCarmaImageFile = photo.getAbsolutePath();
		activity.startActivityForResult(intent, PopupTakePicture.REQUEST_CAMERA); 
	}

	// 只有拍照和选图的结果返回 true
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		boolean consumed = false;
		// A camera or gallery result counts as consumed only when it is RESULT_OK.
		if (requestCode == PopupTakePicture.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			uploadFile(takeCarmaImageFile);
			consumed = true;
		} else if (requestCode == PopupTakePicture.REQUEST_PHOTO 
				&& resultCode == Activity.RESULT_OK) {
			// The content Uri is turned into a file path where possible, and otherwise its raw
			// string is uploaded.
			String filename = ImageUtils.getAbsoluteImagePath(activity, data.getData());
            if (filename == null)
            	filename = data.getDataString();
            uploadFile(filename);
            consumed = true;
		}
		// Scan results are passed to the page but left unconsumed, so the caller still gets false.
		if (requestCode == JavaScriptController.SCANNIN_GREQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            try {
				// a javascript: URL is percent-decoded once before it runs, so the encoded text is escaped once more
				scanResult = URLEncoder.encode(scanResult, "utf-8").replace("%", "%25");
			} catch (Exception e) {	}
            webView.loadUrl("javascript:" + callbackHandler 
            		+ ".setScanQrcodeResult('" + scanResult + "', '" + currentScanQrcodeId + "');");
		}
		if (requestCode == ViewImageActivity.REQUEST_VIEW_IMAGE && resultCode == ViewImageActivity.RESULT_VIEW_IMG) {
			String viewId = null;
			ImageData delImage = null;
			// Failures while reading the extras are swallowed, and the page is then told nothing.
			try {
				viewId = data.getStringExtra(ViewImageActivity.FLAG_VIEW_ID);
				delImage = (ImageData)data.getSerializableExtra(ViewImageActivity.FLAG_VIEW_IMG_DEL);
			} catch (Throwable t) {
			}
			if (viewId != null && delImage != null) {
				webView.loadUrl("javascript:" + callbackHandler + ".onRemoveImage('" + viewId +"', '" + delImage.getImageId() + "');");
			}
		}
		return consumed;
	}

	/**
	 * The upload runs in doInBackground, and the result is handled in onPostExecute on the UI
	 * thread.
	 */
	protected void uploadFile(String filename) {
		AsyncTask<String, String, MessageResponse> task = 
				new AsyncTask<String, String, MessageResponse>() {
					@Override
					protected MessageResponse doInBackground(String... params) {
						// The upload URL is read from the configuration for each upload.
						FileUploadService fus = new FileUploadService(activity, CONFIG.getFileUploadURL(activity).toString());
						MessageResponse response = null;
						try {
							fus.setUploadProgress(handler.getUpdateProgress());
							// The same path is passed as both arguments.
							response = fus.execute(params[0], params[0]);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Stays null when the upload throws IOException, and then no callback
						// reaches the page.
						return response;
					}
					
					@Override
					protected void onPostExecute(MessageResponse resp) {
						try {
							// The progress display is ended whether the upload worked or not, and
							// any error from it is ignored.
							handler.getUpdateProgress().completed(false);
						} catch (Exception e) {
							//ignore
						}
						// Status 0 counts as success, and the first entry of the results array is
						// taken as the image URL.
						if (resp != null && resp.getStatus() == 0 && !TextUtils.isEmpty(callbackHandler)) {
							JSONArray ja = resp.getResults();
							String imageUrl = null;
							if (ja != null && ja.length() > 0) {
								imageUrl = ja.optString(0);
							}
							// currentImageId is read here, when the upload ends, so it holds the
							// id from the latest selectImage call.
							if (!TextUtils.isEmpty(imageUrl))
								webView.loadUrl("javascript:" + callbackHandler + ".setUploadImage('" 
													+ imageUrl + "', '" + currentImageId + "');");
						}
					}
				}; 
				task.execute(filename);
		
	}
}
