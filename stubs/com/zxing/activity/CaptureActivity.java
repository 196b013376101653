/*
 * Stand-in for com.zxing.activity.CaptureActivity, the camera QR/bar-code scanner Activity of the
 * zxing-based scanner module the app bundled (not in any registry), written for this app from its
 * callers. It decodes with zxing core.
 *
 * The camera is a device, so the one frame this scanner looks at is an image file: its path is the
 * system property "wiseface.scan.frame" (tests and the launcher set it). On create it decodes that
 * image and finishes with RESULT_OK and the decoded text as the String extra "result", or with
 * RESULT_CANCELED when the property is unset, the file is missing or unreadable, or no code is found.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class CaptureActivity extends Activity {

	/** System property naming the image file that plays the camera frame. */
	public static final String FRAME_PROPERTY = "wiseface.scan.frame";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String text = decodeFrame(System.getProperty(FRAME_PROPERTY));
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	/** The text of the code in the image file, or null when there is none. */
	private static String decodeFrame(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();

		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		try {
			return new MultiFormatReader().decode(image).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
