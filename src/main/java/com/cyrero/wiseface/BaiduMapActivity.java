package com.cyrero.wiseface;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

/**
 * Shows a map view under the app's custom header bar.
 */
public class BaiduMapActivity extends BaseActivity {
	public static final String FLAG_MAP_POINT_FETCH_URL = "MapPointFetchUrl";
	
	private MapView mapView = null;  
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // come after it, or the header layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.activity_baidu_map);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_main);
		initHeaderView();
		initProgressView();
		
        mapView = (MapView) findViewById(R.id.bmapView);  
        // The map controller is valid only after the view has been inflated above.
        mBaiduMap = mapView.getMap();
    
    }  
  
	// The map view follows the screen's lifecycle, so its rendering pauses and is freed with it.
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	private BaiduMap mBaiduMap;
	public static final int REQUEST_MAP = 50001;

    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.baidu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
