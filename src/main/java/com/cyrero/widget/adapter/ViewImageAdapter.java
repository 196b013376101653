/*
 * Pages through a list of ImageData in a ViewPager, one inflated layout per page. instantiateItem
 * resolves each entry's URL through ApplicationUtils, has the shared ImageLoader load it into the
 * page's ImageView and shows a spinner while it loads. The returned layout is also the page key,
 * matched by isViewFromObject and removed by destroyItem; saving and restoring state do nothing.
 */
package com.cyrero.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.entity.ImageData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ViewImageAdapter extends PagerAdapter {
    /**
     * Replaced by the constructor's list, which is kept by reference, so getCount follows that
     * list.
     */
    private List<ImageData> images = new ArrayList<ImageData>();
    private ImageLoader imageLoader;
    private Context mContext;
    private DisplayImageOptions options;

    /**
     * Leaves mContext and options unset and the list empty, so getCount is 0 and no page is built.
     */
    public ViewImageAdapter(){
        imageLoader = ImageLoader.getInstance();
        images = new ArrayList<ImageData>();
    }
    public ViewImageAdapter(Context context, List<ImageData> list){
        imageLoader = ImageLoader.getInstance();
        images = list;
        mContext = context;
        // Stub, empty-URI and failure drawables cover loading and errors; images are cached in
        // memory and on disk and drawn with a corner radius of 1.
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory()
        .cacheOnDisc()
        .displayer(new RoundedBitmapDisplayer(1))
        .build();
    }
    
    /**
     * Removes the layout that instantiateItem added and returned as this page's object.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated without attaching; the layout is added to the pager at index 0 after the load
        // is requested.
        View imageLayout = LayoutInflater.from(mContext).inflate(R.layout.item_pager_image, view, false);
        final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            }
            
        });
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
        
        // position indexes images directly, so it must be below getCount.
        String imageUrl = ApplicationUtils.getServerRelativeAddress(mContext, images.get(position).getImageUrl());
        
        imageLoader.displayImage(imageUrl, imageView, options,
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Each listed failure type maps to a short toast text; the spinner is hidden
                // whatever the cause.
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
            }
        });

        ((ViewPager) view).addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own views, so a view matches only the object it was returned
        // as.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null means the pager keeps no adapter state; restoreState ignores what it gets.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

}
