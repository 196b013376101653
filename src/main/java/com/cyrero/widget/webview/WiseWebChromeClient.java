/*
 * Connects a WebView's browser-chrome events to the hosting activity: page progress goes to an
 * UpdateProgress, titles become the activity title, and JavaScript alert and confirm boxes use the
 * app's own dialog. For HTML5 fullscreen video, it moves the supplied view into a container the
 * caller provides, hides the normal content view and forces landscape. Hiding the view, a back
 * press or playback completion reverses all of that. Both container views must be set through
 * their setters before the first show. isVideoFullscreen and videoViewCallback together record
 * whether a custom view is up, and an optional listener hears each toggle.
 */
package com.cyrero.widget.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.cyrero.wiseface.R;
import com.yanglong.utils.dialog.AlertDialog;

import org.apache.http.entity.mime.UpdateProgress;

public class WiseWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	// 全屏时视频加载view
	private ViewGroup activityVideoView;
	// 全屏视频内容 view，以及非全屏时的 view
	private View videoViewContainer, activityNonVideoView;
	
	/**
	 * Non-null only while a custom view is shown; a second show request that arrives while it is
	 * set is dismissed instead of displayed.
	 */
	private CustomViewCallback videoViewCallback;
	
	/**
	 * Receives the page load percentage from onProgressChanged.
	 */
	private UpdateProgress progress;
	private WebView thatWebView;
	
	private Activity mContext;
	private boolean isVideoFullscreen; // Indicates if the video is being
										// displayed using a custom view
										// (typically full-screen)
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public WiseWebChromeClient(Activity act, WebView wv, UpdateProgress up) {
		mContext = act;
		progress = up;
		thatWebView = wv;
	}

	// 设置全屏切换回调
	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	// 当前进度
	public void onProgressChanged(WebView view, int newProgress) {
		progress.updateProgress(newProgress);
	}

	// 网页收到的标题
	public void onReceivedTitle(WebView view, String title) {
		mContext.setTitle(title);
	}

	/**
	 * Delegates first because the two-argument version forces landscape; setting the requested
	 * orientation afterwards lets it win.
	 */
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		onShowCustomView(view, callback);
		mContext.setRequestedOrientation(requestedOrientation);
	}

	public void setActivityNonVideoView(View activityNonVideoView) {
		this.activityNonVideoView = activityNonVideoView;
	}

	public void setActivityVideoView(ViewGroup activityVideoView) {
		this.activityVideoView = activityVideoView;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// A custom view is already showing, so the new one is told it is hidden at once and the
		// stored callback is cleared without changing the layout.
		if (this.videoViewCallback != null) {
			this.videoViewCallback.onCustomViewHidden();
			this.videoViewCallback = null;
			return;
		} else {
			Thread.currentThread().getId();
			this.isVideoFullscreen = true;
			// Needs both container views from the setters to be set.
			this.activityNonVideoView.setVisibility(View.GONE);
			this.videoViewContainer = view;
			this.activityVideoView.addView(videoViewContainer, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			this.activityVideoView.setVisibility(View.VISIBLE);
			
			// A long press on the fullscreen container is a way out of fullscreen, in addition to
			// back and playback completion.
			this.activityVideoView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					onHideCustomView();
					return true;
				}
			});
			
			// An empty listener still makes the container clickable, so plain taps on it are
			// consumed and do nothing.
			this.activityVideoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			
			// Stored only after the view is attached, so onHideCustomView can notify it later.
			this.videoViewCallback = callback;
			if (this.toggledFullscreenCallback != null)
				toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	public boolean isFullScreenMode() {
		return this.isVideoFullscreen;
	}

	@Override
	public void onHideCustomView() {
		// Does nothing unless a custom view is showing, so repeated hide calls are harmless.
		if (this.isVideoFullscreen) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.activityVideoView.setVisibility(View.INVISIBLE);
			this.activityVideoView.removeView(videoViewContainer);
			this.activityNonVideoView.setVisibility(View.VISIBLE);
			// Callback classes whose name contains ".chromium." are not notified here. Other
			// implementations are told the view is gone.
			if (this.videoViewCallback != null
					&& !this.videoViewCallback.getClass().getName().contains(".chromium.")) {
				this.videoViewCallback.onCustomViewHidden();
			}
			this.isVideoFullscreen = false;
			this.videoViewContainer = null;
			this.videoViewCallback = null;
			if (this.toggledFullscreenCallback != null)
				toggledFullscreenCallback.toggledFullscreen(false);
		}

	}
	
	/**
	 * Returns true when it consumed the back press by leaving fullscreen, and false so the caller
	 * can handle back normally.
	 */
	public boolean onBackPressed() {
		if (this.isVideoFullscreen) {
			this.onHideCustomView();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
		// The result is confirmed before the dialog appears, so the page's script continues
		// without waiting for the user to dismiss it.
		result.confirm();
		new AlertDialog(mContext).builder().setMsg(message).setNegativeButton(
				
		        mContext.getResources().getString(R.string.confirm),  
				
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				}
				
				).show();  
		
		return true;
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,final JsResult result) {
		 //这里是弹出一个简单的确认框 
        new AlertDialog(mContext).builder().setTitle(
                mContext.getResources().getString(R.string.app_name)).setMsg(message).setPositiveButton(  
        
                mContext.getResources().getString(R.string.confirm),  
                
                new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						result.confirm(); 
					}
				}).setNegativeButton(mContext.getResources().getString(R.string.cancel),new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						result.cancel();  
					}
				}).setCancelable(false).show();
					
        // Returning true tells the WebView the app handles the confirm box, which stays pending
        // until one of the two buttons calls confirm or cancel. Setting cancelable to false keeps
        // it from being dismissed without an answer.
        return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false lets MediaPlayer go on to call onCompletion, which leaves fullscreen.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		this.onHideCustomView();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	/**
	 * Called with true after a custom view is shown and with false after it is hidden.
	 */
	public static interface ToggledFullscreenCallback {
		public void toggledFullscreen(boolean fullscreen);
	}
}
