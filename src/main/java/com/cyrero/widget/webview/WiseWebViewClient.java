/*
 * Steers a WebView's navigation and load reporting for the hosting activity. Web links stay in the
 * same view, tel: links open the dialer after a confirmation, and any other scheme is left to the
 * WebView. Load start, finish and error each report to the shared UpdateProgress. Finish and error
 * also call optional page-defined JavaScript hooks, and most errors send the page to a bundled
 * error page.
 */
package com.cyrero.widget.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrero.todays.utils.DialogUtil;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.WiseWebViewNavigator;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.entity.mime.UpdateProgress;

public class WiseWebViewClient extends WebViewClient{
	private Activity mCtx;
	private UpdateProgress progress;
	
	public WiseWebViewClient(Activity act, UpdateProgress up){
		mCtx = act;
		progress = up;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		// True means this client handled the URL; false lets the WebView load it itself.
		boolean ret = true;
		if (url.startsWith("http://") || url.startsWith("https://") ) {
            view.loadUrl(url); 
        } else if (url.startsWith("tel:")) {
		    // Strips the "tel:" prefix for the prompt text; "tel:123" shows "123". The dial intent
		    // still uses the full URL.
		    final String tel = url.substring(4);
		    
		    DialogUtil.confirm(mCtx, mCtx.getString(R.string.confirm_dial_up, tel), new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	mCtx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		        }
		    });
		} else if(url.startsWith("file://")){  
			ret = false;
		} else{
			ret = false;
		}
		
		return ret;
	}  
  
    @Override  
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progress.begin(false);
    }  
  
    @Override  
    public void onPageFinished(WebView view, String url) {
		CookieManager ck = CookieManager.getInstance();
		String cok = ck.getCookie(url);
		Log.d("Url", url+"");
		Log.d("CK", cok != null ? "present" : "null");
		
		// Only activities that implement the navigator get their back button state updated.
		if( mCtx instanceof WiseWebViewNavigator ){
			WiseWebViewNavigator webNav = (WiseWebViewNavigator)mCtx;
			webNav.setCanGoBackUI(view.canGoBack(),view);
		}
    	
		// Each hook runs only if the page defines it as a function, so pages without it are
		// unaffected.
		view.loadUrl("javascript:if( typeof(window.onWiseConnected) == 'function' ){ window.onWiseConnected(); } ");
		view.loadUrl("javascript:if( typeof(window.onBluetoothWebMapConnected) == 'function' ){ window.onBluetoothWebMapConnected(); } ");
		progress.completed(false);
		
		Log.d("WebView", "Document Height: " + view.getContentHeight() + "," + view.getHeight() +  ", " + view.getMeasuredHeight());
		Log.d("WebView", "Document Width: "  + view.getWidth() +  ", "  + view.getMeasuredWidth());
		
	}
    
    @Override  
    public void onReceivedError(WebView view, int errorCode, String description,  
            String failingUrl) { 
    	
    	// Reports completion with true, unlike the false passed on a normal finish.
    	progress.completed(true);
        view.clearCache(true);
        
        view.loadUrl("javascript:if( typeof(window.onWiseConnected) == 'function' ){ window.onWiseConnected(); } ");
    	
    	Log.d("ERR_NET", "Error Code: " + errorCode + ", desc: " + description + "; failingUrl: " + failingUrl);
    	
    	// WebViewClient error codes are negative, and ERROR_HOST_LOOKUP is -2. So this branch
    	// covers every defined code except ERROR_UNKNOWN (-1).
    	if( errorCode <= ERROR_HOST_LOOKUP ){
			String html = "";
			InputStream is = null;
			InputStreamReader isr = null;
			CharArrayWriter os = null;
			
			try{
				is = mCtx.getResources().getAssets().open("error.html");//放在assets 中的文档
				
				isr = new InputStreamReader(is,"utf-8");
				os = new CharArrayWriter();
				char[] buff = new char[1024];
				
				int len = isr.read(buff);
				// read returns -1 at end of stream, which ends the loop.
				while( len > 0 ){
					os.write(buff, 0, len);
					
					len = isr.read(buff);
				}
				html = os.toString();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				// Each stream is closed in its own try block, so a failure closing one still
				// closes the others.
				try{
					if( os != null )
						os.close();
				}
				catch(Exception e){
					
				}
				try{
					if( isr != null )
						isr.close();
				}
				catch(Exception e){
					
				}
				try{
					if( is != null )
						is.close();
				}
				catch(Exception e){
					
				}
			}
			
			// location.replace makes the error page take over the current history entry instead of
			// adding a new one.
			try {
				html = URLEncoder.encode(html,"utf-8");
				view.loadUrl("javascript:window.location.replace(\"file:///android_asset/error.html\");");
			} catch (Exception e) {
			}
		}
    }  
    
}
