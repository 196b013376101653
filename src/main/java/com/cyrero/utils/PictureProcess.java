package com.cyrero.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.todays.utils.ImageCache;
import com.cyrero.todays.utils.PeckerHttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class PictureProcess {
	public static final int HARD_CACHE_CAPACITY = 40;
    public static final int DELAY_BEFORE_PURGE = 5 * 60 * 1000;
    
    /**
     * Cuts a centered region sized by the larger of the two side ratios, then crops without
     * scaling. Example: 400x200 with fixedSize 100 gives scale 4, region 100x50 at left 150, top
     * 75.
     */
    public static Bitmap cropBitmap(Bitmap b, int fixedSize) {
    	int width = b.getWidth();
    	int height = b.getHeight(); 
    	float scaleWidth = width / (float)fixedSize;
    	float scaleHeight = height / (float)fixedSize;
    	float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
    	int left = (width - (int)(width / scale)) / 2;
    	int top = (height - (int)(height / scale)) / 2;
    	return Bitmap.createBitmap(b, left, top, (int)(width / scale)
    			, (int)(height / scale));
    }
    
	/**
	 * Calculate the sampleSize int options for given width and height.
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Only shrinks; an image already inside the requested box keeps sample size 1.
	    if (height > reqHeight || width > reqWidth) {
	        // Ratios are rounded, so 1500 over 1000 gives 2 while 1400 over 1000 gives 1; a zero
	        // request size gives an infinite ratio that rounds to Integer.MAX_VALUE.
	        final int heightRatio = Math.round((float)height / (float)reqHeight);
	        final int widthRatio = Math.round((float)width / (float)reqWidth);
	        // use the smaller ratio of both sides
	        if (heightRatio < widthRatio) {
	            inSampleSize = heightRatio;  
	        } else {
	            inSampleSize = widthRatio;        
	        }
	    }
	    return inSampleSize;
	}
	
	
	/**
	 * Safe got bitmap from given filename. We avoid the OOM by this.
	 * 
	 * @param filename
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap safeDecodeFile(String filename, int width, int height) {
		Bitmap b = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
		    // The first pass only fills outWidth and outHeight so the sample size can be chosen
		    // before any pixel memory is allocated.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(filename, options);
		    options.inSampleSize = calculateInSampleSize(options, width, height);
		    // Must be reset, or the second decode would again return no bitmap.
		    options.inJustDecodeBounds = false;
		    b = BitmapFactory.decodeFile(filename, options);
		} catch(Throwable t) {
			System.gc();
		}
		
		return b;
	}
	
	/**
	 * The width, height and bounds-only option are not applied here; the stream is decoded at full
	 * size with default options.
	 */
	public static Bitmap safeDecodeFile(InputStream inputs, int width, int height) {
		Bitmap b = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    b = BitmapFactory.decodeStream(inputs);
		} catch(Throwable t) {
			System.gc();
		}
		
		return b;
	}
	
	/**
	 * Safe got bitmap from given filename. We avoid the OOM by this.
	 * 
	 * @param filename
	 * @return
	 */
	public static Bitmap safeDecodeFile(String filename) {
		Bitmap b = null;
		try {
			// Caps a single decode near 2048 pixels per side via the sample size.
			b = safeDecodeFile(filename, 2048, 2048);
		} catch(Throwable t) {
			System.gc();
		}
		return b;
	}
	
    /**
     * The cache is keyed by the web URL, not the local file path, and a failed decode puts a null
     * bitmap into it.
     */
    public static Bitmap getLocalStoredBitmap(Context context, String weburl) {
    	Bitmap b = null;
    	ImageCache cache = ApplicationUtils.getImageCache(context);
    	
    	String lfile = PeckerHttpUtil.resourceStorePath(context, weburl
    			, ApplicationUtils.getApplication(context).getExteranlStorePath());
    	// A null path means nothing is stored locally, so the cache is not consulted either.
    	if(lfile != null) {
    		b = cache.get(weburl);
    		if(b == null) {
    			b = BitmapFactory.decodeFile(lfile);
    			cache.put(weburl, b);
    		}
    	}
    	return b;
    }
    
    /**
     * Get the locally stored bitmap for the given weburl. The bitmap is decoded
     * with a sample size fitting the demanded width and height to reduce the
     * memory consumption, and is cached.
     * 
     * @param context
     * @param weburl
     * @return
     */
    public static Bitmap getLocalStoredBitmap(Context context, String weburl, int width, int height) {
    	Bitmap b = null;
    	ImageCache cache = ApplicationUtils.getApplication(context).getImageCache();
    	
    	String lfile = PeckerHttpUtil.resourceStorePath(context, weburl
    			, ApplicationUtils.getApplication(context).getExteranlStorePath());
    	// Entries are keyed by the URL only, so a hit may have been decoded at a different size
    	// than requested now.
    	if(lfile != null) {
    		b = cache.get(weburl);
    		if(b == null) {
    			b = safeDecodeFile(lfile, width, height);
    			cache.put(weburl, b);
    		}
    	}
    	return b;
    }
    
    /**
     * Get the bitmap stored in assets, caching it.
     * 
     * @param context
     * @param assetname
     * @return
     */
    public static Bitmap getAssetsStoredBitmap(Context context, String assetname) {
    	AssetManager am = context.getAssets();
    	InputStream inputs = null;
    	ImageCache cache = ApplicationUtils.getImageCache(context);
    	
    	// Assets are cached under their asset name, so that name shares a key space with URLs and
    	// file paths.
    	Bitmap b = cache.get(assetname);
    	if(b == null) {
    		try {
    			inputs = am.open(assetname);
    			b = BitmapFactory.decodeStream(inputs);
    			cache.put(assetname, b);
    		} catch(Throwable t) {
    			t.printStackTrace();
    		} finally {
    			// When open() fails, inputs is still null; the resulting exception is swallowed
    			// here.
    			try {
    				inputs.close();
    			} catch(Exception e) {
    				//
    			}
    		}
    	}
    	
    	return b;
    }
    
    /**
     * Download the picture in background, decode it to the given size, cache it
     * and set it to the image view.
     * 
     * @param context
     * @param imageView
     * @param weburl
     * @param width
     * @param height
     */
    public static void asyncSetupImageView(final Context context, final ImageView imageView, final String weburl
    		, final int width, final int height) {
    	// The cache key is the local picture path, while the other lookups key by web URL.
    	final String lfile = ApplicationUtils.getPictureLocalPath(context, weburl);
    	AsyncTask<Void, Void, Bitmap> downTask = new AsyncTask<Void, Void, Bitmap>() {
    		@Override
    		protected Bitmap doInBackground(Void... params) {
    			String fileUrl = PeckerHttpUtil.downloadResource(context, weburl
    					, ApplicationUtils.getApplication(context).getExteranlStorePath(), true);
    			Bitmap b = safeDecodeFile(fileUrl, width, height);
    			// Only non-null bitmaps are cached; a null is still passed to the view and clears
    			// its image.
    			if(b != null)
    				ApplicationUtils.getImageCache(context).put(lfile, b);
    			return b;
    		}

    		@Override
    		protected void onPostExecute(Bitmap b) {
    			// Runs on the UI thread, which is required for setImageBitmap.
    			if(imageView != null)
    				imageView.setImageBitmap(b);
    		}
    	};
    	downTask.execute();
    }
    
    /**
     * Get the thumbnail of the given local picture. The thumbnail is created in
     * the ".thumb" folder beside the picture if it does not exist yet.
     * 
     * @param context
     * @param path
     * @return
     */
    public static Bitmap getLocalStoredThumbBitmap(Context context, String path) {
    	Bitmap b = null;
    	File file = new File(path);
    	// Thumbnails sit in a hidden ".thumb" folder next to the source, under the same file name.
    	File thumb = new File(file.getParentFile(), "/.thumb/");
    	thumb.mkdirs();
    	File thumbFile = new File(thumb, file.getName());
    	// An existing thumbnail file is reused without checking whether the source changed.
    	if(!thumbFile.exists()) {
    		Bitmap src;
    		try {
    			src = BitmapFactory.decodeFile(path);
    		} catch(Throwable t) {
    			return b;
    		}
    		if(src == null)
    			return b;
    		// Sides larger than 241 are clamped to 241 independently, so aspect ratio is not kept.
    		Bitmap rb = resizeBitmap(src, 241, 241);
    		try {
    			// Written under the source's own name, as JPEG for a .jpg and as PNG for any other
    			// extension, so the lookup below and the next call find it.
    			saveBitmap(rb, thumbFile.getName().toLowerCase().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG
    					: Bitmap.CompressFormat.PNG, thumbFile.getAbsolutePath());
    			rb.recycle();
    		} catch(Exception e) {}
    		// The source is recycled even when saving failed.
    		try {
    			src.recycle();
    		} catch(Exception e) {}
    	}
    	
    	ImageCache cache = ApplicationUtils.getImageCache(context);
    	Bitmap cached = cache.get(thumbFile.getAbsolutePath());
    	if(cached != null) {
    		b = cached;
    	} else {
    		cached = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
    		if(cached != null) {
    			ApplicationUtils.getImageCache(context).put(thumbFile.getAbsolutePath(), cached);
    			b = cached;
    		}
    	}
    	return b;
    }
    
    /**
     * Create a copy of a bitmap to a fixed size.
     * @param b The source bitmap
     * @param fixWidth
     * @param fixHeight
     * @param keepScale When true, scale to exactly the given size with filtering;
     *        otherwise only the sides exceeding the given size are reduced.
     * @return
     */
    public static Bitmap resizeBitmap(Bitmap b, int fixWidth, int fixHeight, boolean keepScale) {
    	if(keepScale)
    		return Bitmap.createScaledBitmap(b, fixWidth, fixHeight, true);
    	else
    		return resizeBitmap(b, fixWidth, fixHeight);
    }
    
    /**
     * Resize the given bitmap to the fixed height and width.
     * 
     * @param b The source bitmap 
     * @param fixWidth
     * @param fixHeight
     * @return
     */
    public static Bitmap resizeBitmap(Bitmap b, int fixWidth, int fixHeight) {
    	// Each side is clamped separately; sides smaller than the target are left as they are.
    	int width = b.getWidth() > fixWidth ? fixWidth : b.getWidth();
    	int height = b.getHeight() > fixHeight ? fixHeight : b.getHeight();
    	return Bitmap.createScaledBitmap(b, width, height, false);
    }

    /**
     * Resize and thumb the bitmap to the given dimension.
     * @return
     */
    public static Bitmap resizeAndThumbBitmap(Bitmap b, int dimension) {
    	// Scales the longer side to twice the target, then crops the centered square; the
    	// intermediate is recycled only when the crop made a new bitmap.
    	Bitmap resized = resizeBitmap(b, dimension * 2);
    	Bitmap thumb = thumbBitmap(resized, dimension);
    	if(thumb != resized) 
    		resized.recycle();

    	return thumb;
    }

    /**
     * Crop a centered square of at most the given dimension from the bitmap.
     * @return
     */
    public static Bitmap thumbBitmap(Bitmap b, int dimension) {
    	int w = b.getWidth();
    	int h = b.getHeight();
    	// Offsets clamp to 0 when a side is shorter than the dimension, and the square side is the
    	// shorter side capped at the dimension.
    	int x = (w - dimension) / 2;
    	int y = (h - dimension) / 2;
    	if(x <= 0) x = 0;
    	if(y <= 0) y = 0;
    	int m = Math.min(w, h);
    	if(m > dimension)
    		m = dimension;

    	return Bitmap.createBitmap(b, x, y, m, m);
    }


    /**
     * Fits inside a fixedSize square keeping aspect ratio, upscaling small images too. Example:
     * 300x150 at 100 gives scale 3 and 100x50.
     */
    public static Bitmap resizeBitmap(Bitmap b, int fixedSize) {
    	int width = b.getWidth();
    	int height = b.getHeight(); 
    	float scaleWidth = width / (float)fixedSize;
    	float scaleHeight = height / (float)fixedSize;
    	float scale = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
    	return Bitmap.createScaledBitmap(b, (int)(width / scale)
    			, (int)(height / scale), false);
    }
    
    /**
     * Returns the path actually written, or null if the extension is unsupported. A ".gif" name is
     * written as PNG with the extension replaced.
     */
    public static String saveBitmap(Bitmap b, String filename) throws Exception {
    	String fileToSave = filename;
    	if(fileToSave.toLowerCase().endsWith(".jpg"))
    		saveBitmap(b, Bitmap.CompressFormat.JPEG, fileToSave);
    	else if(fileToSave.toLowerCase().endsWith(".png"))
    		saveBitmap(b, Bitmap.CompressFormat.PNG, fileToSave);
    	else if(fileToSave.toLowerCase().endsWith(".gif"))
    		saveBitmap(b, Bitmap.CompressFormat.PNG, fileToSave = fileToSave.substring(0, fileToSave.length() - 4)+".png");
    	else
    		fileToSave = null;
    	
    	return fileToSave;
    }

    public static void saveBitmap(Bitmap b, Bitmap.CompressFormat format, String filename) throws Exception {
		FileOutputStream fos = null;
    	try {
    		fos = new FileOutputStream(new File(filename));
    		// Quality 60 affects JPEG only; PNG ignores it.
    		b.compress(format, 60, fos);
    	} finally {
    		try {
    			// If the stream could not be opened, fos is null and that exception is swallowed.
    			fos.close();
    		} catch(Exception e) {}
    	}
    }
    
    /**
     * Resize the given bitmap by given width and height. If fill is setted.
     * the bitmap will be drawed to all the canvas. The sub region will be
     * a part of the given bitmap(right bottom).
     * 
     * @param b
     * @param width
     * @param height
     * @param fill
     * @return
     */
    public static Bitmap resizeImage(Bitmap b, int width, int height, boolean fill) {
    	// Always returns a new ARGB_8888 bitmap of the given size, transparent where nothing is
    	// drawn.
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	if(b != null) {
    		int bmpWidth = b.getWidth(), bmpHeight = b.getHeight();
    		
	    	if(fill) {
	        	// Tiles the source from the top left; edge tiles are clipped by the canvas. A
	        	// zero-sized source would never advance the loop.
	        	for(int x = 0; x < width; x += bmpWidth)
	        		for(int y = 0; y < height; y += bmpHeight) {
	        			canvas.drawBitmap(b, x, y, null);
	        		}
	    	} else { // draw one bitmap on the left top of this
	    		canvas.drawBitmap(b, 0, 0, null);
	    	}
    	}
    	
    	return bitmap;
    }
    

    /** 
     * Split the bitmap's string by the charactor '\n' and given width and font size.
     * 
     * @param s
     * @param width
     * @param fontSize
     *
     */
    public static String[] StringFormat(String s, int width, int fontSize){
		// Splits at '\n' and wherever the running width (fontSize - 1 per character) passes width.
		// An empty string gives one empty line.
		Vector<String> tempR = new Vector<String>();
		int lcount=0,wcount=0; //lcount换行量，wcount当前行所占font数目
		int begin=0;//每行起始索引
		int end=0;//每行结束索引
		int slen=s.length();//字符长度
		do {
		 	begin=end;
		 	wcount = 0;
		 	boolean n=false;
		 	for(;end<slen;++end)
		 	{
		  	// The newline is consumed and dropped from the line text.
		  	if(s.charAt(end)=='\n') {n=true; end++; break;}
		  	wcount += fontSize - 1;
		  	// keep at least one character per line
		  	if ( wcount > width && end > begin ) break; //fontsize长度
		 	}
		 	++lcount;
		 	if(!n)
		  	tempR.addElement(s.substring(begin, end));
		 	else
		  	tempR.addElement(s.substring(begin, end-1));
		} while(end < slen);
		String RS[] = new String[lcount];
		tempR.copyInto(RS);
		
		return RS;
    }
    
    /**
     * Translate the device independent pixel(dp) which means the device resolution
     * dependency form to pixel.
     * 
     * @param context
     * @param dp
     * @return
     */
    public static float dp2pix(Context context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Rounds to the nearest whole pixel but returns it as a float.
        return  (int) (dp  * scale + 0.5f);  
    }
    
    /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
    public static int px2dip(Context context, float pxValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Adding 0.5 before truncation rounds to the nearest dp for positive values.
        return (int) (pxValue / scale + 0.5f);  
    }  

    
    public static byte[] readStream(InputStream inStream) throws Exception{  
        byte[] buffer = new byte[800];
        
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        int len=-1;  
        // Copies in 800-byte chunks until end of stream; the input stream is closed here, so
        // callers must not reuse it.
        while( (len = inStream.read(buffer)) != -1){
        	outStream.write(buffer, 0, len);  
        }
        
        byte[] data = outStream.toByteArray();
        outStream.close();  
        inStream.close();  
        return data;
    }
    
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {  
        // Null bytes give null; null options decode with defaults.
        if (bytes != null) 
            if (opts != null) { 
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);  
            } else{
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);  
            }
        return null;  
    }  
}
