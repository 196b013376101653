/*
 * Shows a swipeable pager of images and lets the user delete the one on screen, then returns the
 * change to the caller. The image list comes from a serialized list in the intent extras. If that
 * is absent it comes from a JSON string extra, and failing that from a server fetch whose callback
 * rebuilds the adapter when it completes. pagerPosition is set by the load path and by the
 * page-change listener, and delImg reads it, so delete acts on the page last selected or set at
 * load. Deleting finishes the screen with RESULT_VIEW_IMG, the remaining list, the removed image's
 * id and name, and the caller's FLAG_VIEW_ID echoed back.
 */
package com.cyrero.wiseface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrero.utils.AnimateFirstDisplayListener;
import com.cyrero.widget.adapter.ViewImageAdapter;
import com.cyrero.wiseface.entity.ImageData;
import com.cyrero.wiseface.helper.MessageResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ViewImageActivity extends BaseActivity implements
		View.OnClickListener {

	private final String TAG = ViewImageActivity.class.getSimpleName();
	private Context mContext = this;
	private ViewPager mPager;
	private ViewImageAdapter mImgAdapter;
	private List<ImageData> displayImages = new ArrayList<ImageData>();
	private List<ImageData> deletedImages = new ArrayList<ImageData>();
	public static final String FLAG_VIEW_IMG = "ViewImage";
	public static final String FLAG_VIEW_IMG_DEL = "ViewImageDel";
	public static final String FLAG_VIEW_ID = "ViewId";

	public static final String FLAG_VIEW_IMAGE_PRESENT = "ViewImageJSON";
	public static final String FLAG_VIEW_IMAGE_URL = "ViewImageURL";

	public static final int RESULT_VIEW_IMG = 1;
	public static final String FLAG_VIEW_IMG_POSITION = "ViewImagePosition";
	public static final String FLAG_VIEW_IMG_HIDDEN = "ViewImageHidden";

	public static final String FLAG_VIEW_CURRENT_ID = "ViewImageCurrent";
	/**
	 * Images carrying this id are stripped from the incoming list in init before anything is
	 * displayed.
	 */
	public static final String IMAGE_ID = "-1";

	private String currentImageId;

	private int pagerPosition = 0;
	private WiseApplication app;
	
	public static final int REQUEST_VIEW_IMAGE = 40001;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(R.layout.activity_view_image);
		super.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_view_image);
		
		findViewById();
		// Read before init, because getImageDataFromIntent compares image ids with it to pick the
		// start page.
		currentImageId = getIntent().getStringExtra(FLAG_VIEW_CURRENT_ID);

		// A restored position is read here, but init then replaces it with the intent's
		// FLAG_VIEW_IMG_POSITION (default 0) whenever the intent has extras.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(FLAG_VIEW_IMG_POSITION);
		}

		init();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page on screen so a recreated activity can read it back in onCreate.
		outState.putInt(FLAG_VIEW_IMG_POSITION, mPager.getCurrentItem());
	}
	
	private void findViewById() {
		headerBack = (ImageButton) findViewById(R.id.back);
		headerTitle = (TextView) findViewById(R.id.title);
		headerDel = (ImageButton) findViewById(R.id.del);
		mPager = (ViewPager) findViewById(R.id.view_image);
	}
	
	/**
	 * Returns the images parsed from the JSON extra and sets pagerPosition to the index of the
	 * image whose id equals currentImageId; if ids repeat, the last match wins. If the JSON is
	 * empty or parsing throws, it starts an asynchronous fetch from the URL extra and at once
	 * returns an empty list, which init stores as displayImages; the fetch callback later adds the
	 * fetched images to that field.
	 */
	protected List<ImageData> getImageDataFromIntent(){
		String json = getIntent().getStringExtra(FLAG_VIEW_IMAGE_PRESENT);
		String url = getIntent().getStringExtra(FLAG_VIEW_IMAGE_URL);
		
		if(!TextUtils.isEmpty(json)){
			try {
			    List<ImageData> images = MessageResponse.parse(ImageData.class, json);
				if (currentImageId != null) {
					int index = 0;
					for (ImageData d : images) {
						if (currentImageId.equals(d.getImageId())) {
							pagerPosition = index;
						}
						index++;
					}
                    return images;
				}else {
					return images;
				}
				
			}catch(Exception e) {
				
			}
			
		}
		
		MessageResponse.execute(this, url, new MessageResponse.OnTaskExecuteListener(){

			@Override
			public void onPreExecute() {
				
			}

			@Override
			public void onPostExecute(MessageResponse resp) {				
				// Example: ids [a, b, c] with currentImageId b give pagerPosition 1; with no match
				// the earlier value is kept.
				List<ImageData> images = resp.parseResults(ImageData.class);
			
				int index = 0;
				if (currentImageId != null) {
					for (ImageData d : images) {
						if (currentImageId.equals(d.getImageId())) {
							pagerPosition = index;
						}
						index++;
					}
				}
			
				// A new adapter is set so the pager shows the fetched pages, and it then moves to
				// the chosen start page.
				displayImages.addAll(images);
				mImgAdapter = new ViewImageAdapter(mContext, displayImages);
				mPager.setAdapter(mImgAdapter);
				mPager.setCurrentItem(pagerPosition);
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						pagerPosition = position;
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
						
					}
				});
			
			}
			
		});
		
		return new ArrayList<ImageData>(); 
	}
	

	private void init() {
	    app = (WiseApplication)getApplication();
	   
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			// The extra is cast without a check to a list of ImageData; when it is absent the
			// result is null and the JSON or URL path below runs.
			displayImages = (List<ImageData>) b.getSerializable(FLAG_VIEW_IMG);
			pagerPosition = b.getInt(FLAG_VIEW_IMG_POSITION, 0);
			
			if (displayImages != null) {
				// Decrementing i after a removal re-checks the element that slid into slot i; for
				// example, ids [-1, -1, 7] leave [7].
				for (int i = 0; i < displayImages.size(); i++) {
					if (IMAGE_ID.equals(displayImages.get(i).getImageId())) {
						displayImages.remove(i);
						i--;
					}
				}
			}else {
				// Display images missing from the bundle
				// Need to retrieve from JSON String or URL
				displayImages = getImageDataFromIntent();
			}
		}

		// Any non-empty value hides the delete button.
		String hidDel = this.getIntent().getStringExtra(FLAG_VIEW_IMG_HIDDEN);
		if (!TextUtils.isEmpty(hidDel)) {
			headerDel.setVisibility(View.GONE);
		}

		headerBack.setOnClickListener(this);
		headerDel.setOnClickListener(this);
		headerTitle.setText(R.string.title_view_images);

		mImgAdapter = new ViewImageAdapter(mContext, displayImages);

		mPager.setAdapter(mImgAdapter);
		mPager.setCurrentItem(pagerPosition);

		// Tracks the selected page so that delImg removes the image the user is looking at.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerPosition = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static collection of displayed images held by AnimateFirstDisplayListener
		// when this screen is destroyed.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			AppManager.getAppManager().finishActivity();
		} else if (id == R.id.del) {
			delImg();
		}
	}

	private void delImg() {
		if (pagerPosition >= displayImages.size()) {
			return; // no image shown yet
		}
		// The result carries a new ImageData with only the id and a file name, not the full
		// record.
		ImageData deletedImage = new ImageData();
		// Get the del imgid
		deletedImage.setImageId(displayImages.get(pagerPosition).getImageId());
		String imgName = displayImages.get(pagerPosition).getImageName();
		if (TextUtils.isEmpty(imgName)) {
			String imgUrl = displayImages.get(pagerPosition).getImageUrl();
			imgUrl = imgUrl.substring(imgUrl.lastIndexOf("/") + 1,
					imgUrl.length());
			deletedImage.setImageName(imgUrl);
		} else {
			deletedImage.setImageName(displayImages.get(pagerPosition).getImageName());
		}

		// Removed before the result is built so the returned list no longer holds the deleted
		// image.
		displayImages.remove(pagerPosition);

		Intent resultIntent = new Intent();
		resultIntent.putExtra(FLAG_VIEW_ID, this.getIntent().getStringExtra(FLAG_VIEW_ID));
		resultIntent.putExtra(FLAG_VIEW_IMG, (Serializable) displayImages);
		resultIntent.putExtra(FLAG_VIEW_IMG_DEL, deletedImage);
		this.setResult(RESULT_VIEW_IMG, resultIntent);
		AppManager.getAppManager().finishActivity(this);
	}
}
