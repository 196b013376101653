/*
 * Opens the bar code scanner as soon as the screen is created and shows what it returns. A scanned
 * http or https address is opened in WebViewActivity, and any other text is put in the result
 * view. onCreate must request the custom title before setContentView; initViews then fills that
 * title and publishes this activity through the static instance field.
 */
package com.cyrero.wiseface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zxing.activity.CaptureActivity;

/**
 * Initial activity for the bar code scanning
 *
 */
public class ScanBarCodeActivity extends BaseActivity {
	public static ScanBarCodeActivity instance = null;
	private TextView custom_title_text;
	private TextView resultTextView;
    private static final int SCANNIN_GREQUEST_CODE = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, because the platform
        // rejects feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_scanbarcode);
        initViews();
        
        // The scanner starts right away, so this screen mainly serves to receive and show its
        // result.
        openCapture();
    }

	protected void initViews() {
        // Initialize the head bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_main);
		initHeaderView();
		instance = this;
        custom_title_text = (TextView) findViewById(R.id.title);
        custom_title_text.setText(R.string.title_scancode);

        resultTextView = (TextView) findViewById(R.id.tv_scan_result);
	}
	
	protected void initEvents() {
	}
	
	
    public void onClick_BackBtn(View view) {

    }
	
    /**
     * Start the open capture 
     */
    void openCapture() {
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, a CaptureActivity already in the task is brought forward
        // and the activities above it are cleared, instead of a second scanner being stacked.
        openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 lets onActivityResult pick out the scanner's reply from other results.
        startActivityForResult(openCameraIntent, SCANNIN_GREQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // A scan that ends with any code other than RESULT_OK leaves the result view
                // unchanged.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");
                    if (scanResult.startsWith("http://") || scanResult.startsWith("https://")) {
                    	openWebview(scanResult);
                    }
                    else
                    	resultTextView.setText(scanResult);
                }
                break;
        }
    }
    
    void openWebview(String url) {
        // The URL is passed under WebViewActivity's WebViewInitUrl key, next to a "from" value of
        // "barcode" that marks this screen as the caller.
        Bundle extras = new Bundle();
        extras.putString("from", "barcode");
        extras.putString(WebViewActivity.WebViewInitUrl, url);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
