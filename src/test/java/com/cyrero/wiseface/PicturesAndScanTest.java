/*
 * Tests for viewing, choosing, uploading and scanning pictures. Each test starts from a
 * WebViewActivity on pages/me.html, or from MainActivity, and calls a _wise method. It then builds
 * whatever activity was started from its recorded intent and feeds that activity's result back
 * with receiveResult. The page's answer is read from the last javascript: URL loaded into its web
 * view. Before each test, MediaProvider is registered under the media store authority so that
 * camera and gallery URIs resolve to file paths. The scanner's frame is a PNG whose path frame
 * puts in a system property, cleared after every test. Waits on background downloads and uploads
 * go through Idle.until.
 */
package com.cyrero.wiseface;

import static com.cyrero.wiseface.TestServers.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.utils.CONFIG;
import com.cyrero.utils.ImageUtils;
import com.cyrero.wiseface.entity.ImageData;
import com.cyrero.wiseface.helper.FileUploadService;
import com.cyrero.wiseface.webview.JavaScriptController;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Pictures and scanning. The test plays the page, calling the _wise object of a
 * WebViewActivity or of MainActivity's page, and the other app where Android hands over: the
 * camera or gallery writes the picture and returns its result, the scanner decodes a frame. Real
 * pixels throughout: the viewer decodes the server's pictures and the scanner reads QR frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesAndScanTest {
	/**
	 * The path is relative to the working directory; picture copies this file, so every test
	 * picture is the same PNG the server serves as files/avatar.png.
	 */
	private static final String AVATAR = "stubs/server/files/avatar.png";

	private WebViewActivity page;
	private JavaScriptController wise;
	private MediaProvider media;

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	/** A page in WebViewActivity, opened as openWebPage opens one. */
	@Before
	public void openPage() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		it.putExtra(WebViewActivity.WebViewInitUrl, BASE + "pages/me.html");
		page = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
		wise = (JavaScriptController) shadowOf(web(page)).getJavascriptInterface("_wise");
		// A fresh provider is registered before each test, so its files list starts empty and
		// media.files.get(0) is this test's first scanned file.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void clearFrame() {
		// Without this, a scan in a later test would read the previous test's QR frame.
		System.clearProperty(CaptureActivity.FRAME_PROPERTY);
	}

	@Test
	public void showImagesPagesFromCurrentAndDeleteTellsThePage() {
		// The first entry has a relative URL and a name; the second has an absolute URL and no
		// name. Current id "2" selects pager index 1.
		wise.showImages("gallery", "[{\"ImageId\":\"1\",\"ImageUrl\":\"files/avatar.png\",\"ImageName\":\"one.png\"},"
				+ "{\"ImageId\":\"2\",\"ImageUrl\":\"" + BASE + "files/avatar.png\"}]", "2");
		Intent show = shadowOf(page).getNextStartedActivity();
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, show).setup().get();
		assertEquals("Images", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_image);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Idle.until(() -> loaded(pager)));

		viewer.findViewById(R.id.del).performClick();
		assertTrue(viewer.isFinishing());
		// Delete finishes with result code 1; the deleted item's name falls back to the last URL
		// segment, "avatar.png", and the rest holds only id "1".
		assertEquals(1, shadowOf(viewer).getResultCode());
		Intent result = shadowOf(viewer).getResultIntent();
		ImageData deleted = (ImageData) result.getSerializableExtra("ViewImageDel");
		assertEquals("2", deleted.getImageId());
		assertEquals("avatar.png", deleted.getImageName());
		List<?> rest = (List<?>) result.getSerializableExtra("ViewImage");
		assertEquals(1, rest.size());
		assertEquals("1", ((ImageData) rest.get(0)).getImageId());

		// Handing the result back with code 1 makes the page call onRemoveImage with the group
		// name and the deleted id.
		shadowOf(page).receiveResult(show, 1, result);
		assertEquals("javascript:window.wiseCallback.onRemoveImage('gallery', '2');", lastUrl(page));
	}

	@Test
	public void showImagesWithFetchShowsTheUploadedPictures() throws Exception {
		String url = null;
		// Each upload returns its file URL as result 0; only the second URL is kept.
		for (String name : new String[] { "first.png", "second.png" }) {
			File pic = picture(new File(page.getCacheDir(), name));
			url = new FileUploadService(page, CONFIG.getFileUploadURL(page).toString())
					.execute(pic.getPath(), pic.getPath()).getResults().getString(0);
		}
		// The id is the text between the last '/' and the last '-': ".../files/abc-second.png"
		// gives "abc".
		String id = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('-'));

		wise.showImagesWithFetch("album", "api/images", id);
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_image);
		assertTrue(Idle.until(() -> pager.getAdapter().getCount() >= 2));
		// The viewer opens on the last page, the picture whose id was passed.
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		assertTrue(Idle.until(() -> loaded(pager)));
	}

	@Test
	public void selectImageTakesAPictureAndUploadsIt() throws Exception {
		PopupWindow popup = selectImage("photo1");
		popup.getContentView().findViewById(R.id.popup_camera).performClick();
		assertFalse(popup.isShowing());
		Intent camera = shadowOf(page).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Android scans the EXTRA_OUTPUT file into the media store and hands the camera its URI
		File photo = new File(media.files.get(0));
		// The camera output file is placed in DCIM under a folder named after the package.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				page.getPackageName()), photo.getParentFile());
		assertTrue(photo.getName(), photo.getName().matches("IMG_-?\\d+\\.jpg"));

		// The picture is written only after the capture intent, as a camera would do. The result
		// carries no data because the output goes to EXTRA_OUTPUT.
		picture(photo);
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
		String url = uploadedUrl("photo1");
		// The page gets a URL ending in the photo's file name, and downloading it yields the same
		// bytes as the file.
		assertTrue(url, url.endsWith(photo.getName()));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), in.readAllBytes()));
		}
		// After the upload, the progress bar ends at 100 and the progress layout is hidden.
		assertEquals(100, ((ProgressBar) page.findViewById(R.id.progressBar)).getProgress());
		assertEquals(View.GONE, page.findViewById(R.id.progressLayout).getVisibility());
	}

	@Test
	public void selectImageFromTheAlbumUploadsTheGalleryFile() throws Exception {
		PopupWindow popup = selectImage("photo2");
		popup.getContentView().findViewById(R.id.popup_photo).performClick();
		Intent pick = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File picked = picture(new File(page.getExternalFilesDir(null), "picked.png"));
		Uri uri = MediaStore.scanFile(page.getContentResolver(), picked);
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The server's file name ends with "-" followed by the original name.
		assertTrue(uploadedUrl("photo2").endsWith("-picked.png"));
	}

	/**
	 * A file:// picture is read from its path (other URIs have none); an endless one uploads,
	 * showing the progress, until btnCancel stops it, and the page gets no picture.
	 */
	@Test
	public void btnCancelStopsTheUpload() throws Exception {
		PopupWindow popup = selectImage("photo3");
		popup.getContentView().findViewById(R.id.popup_photo).performClick();
		Intent pick = shadowOf(page).getNextStartedActivity();
		// Reading /dev/zero never reaches the end, so the upload runs until it is cancelled.
		Uri endless = Uri.parse("file:///dev/zero");
		assertNull(ImageUtils.getAbsoluteImagePath(page, Uri.parse(BASE + "files/avatar.png")));
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(endless));
		View progress = page.findViewById(R.id.progressLayout);
		assertTrue(Idle.until(() -> progress.getVisibility() == View.VISIBLE));
		View cancel = page.findViewById(R.id.btnCancel);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		assertTrue(Idle.until(() -> progress.getVisibility() == View.GONE));
		Idle.asyncTasksDone();
		// The last loaded URL is still the page itself, so no setUploadImage call reached it.
		assertEquals(BASE + "pages/me.html", lastUrl(page));
	}

	@Test
	public void openScanQrcodeSendsTheEncodedResultToThePage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = web(main);
		((JavaScriptController) shadowOf(web).getJavascriptInterface("_wise")).openScanQrcode("code1");
		// The text holds a comma, quotes and an ampersand; the expected URL below carries it
		// form-encoded, so the quotes cannot end the JavaScript string literal.
		frame("Hello, 'world' & co");
		scan(main);
		// the web view percent-decodes a javascript: URL once before it runs it
		assertEquals("javascript:window.wiseCallback.setScanQrcodeResult('Hello%2C+%27world%27+%26+co', 'code1');",
				Uri.decode(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void deleteWithNoImageShownDoesNothing() {
		// With a null id, the fetch finds no images to show.
		wise.showImagesWithFetch("album", "api/none", null);
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		Idle.asyncTasksDone();
		viewer.findViewById(R.id.del).performClick();
		// With no picture shown, delete neither finishes the viewer nor returns a result.
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void scanBarCodeOpensALinkAndShowsOtherText() throws Exception {
		String link = BASE + "pages/find.html";
		// A scanned URL opens a WebViewActivity on that URL.
		frame(link);
		ScanBarCodeActivity scanner = Robolectric.buildActivity(ScanBarCodeActivity.class).setup().get();
		assertEquals("Scan code", ((TextView) scanner.findViewById(R.id.title)).getText().toString());
		scan(scanner);
		Intent open = shadowOf(scanner).getNextStartedActivity();
		WebViewActivity opened = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertEquals(link, lastUrl(opened));

		// Text that is not a link is shown in tv_scan_result, and nothing is started.
		frame("WISE-0042");
		scanner = Robolectric.buildActivity(ScanBarCodeActivity.class).setup().get();
		scan(scanner);
		assertEquals("WISE-0042", ((TextView) scanner.findViewById(R.id.tv_scan_result)).getText().toString());
		assertNull(shadowOf(scanner).getNextStartedActivity());
		scanner.findViewById(R.id.left_button).performClick();
		assertTrue("back closes the scan screen", scanner.isFinishing());
	}

	/** Extras may carry the list itself; its "-1" placeholders are left out. back closes. */
	@Test
	public void viewerLeavesOutPlaceholdersAndBackCloses() {
		ArrayList<ImageData> list = new ArrayList<ImageData>();
		// Of three entries, two are "-1" placeholders, so the pager has one page.
		for (String id : new String[] { "-1", "5", "-1" }) {
			ImageData d = new ImageData();
			d.setImageId(id);
			d.setImageUrl("files/avatar.png");
			list.add(d);
		}
		Intent it = new Intent(page, ViewImageActivity.class).putExtra("ViewImage", list);
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, it).setup().get();
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.view_image)).getAdapter().getCount());
		viewer.findViewById(R.id.back).performClick();
		assertTrue(viewer.isFinishing());
	}

	private PopupWindow selectImage(String imageId) {
		wise.selectImage(imageId);
		// Idling lets the popup that selectImage posted to the main thread show before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(page.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/** Waits for the page's setUploadImage call for imageId and returns the picture's URL. */
	private String uploadedUrl(String imageId) {
		String tail = "', '" + imageId + "');";
		assertTrue(Idle.until(() -> lastUrl(page).endsWith(tail)));
		String url = lastUrl(page);
		String head = "javascript:window.wiseCallback.setUploadImage('";
		assertTrue(url, url.startsWith(head + BASE + "files/"));
		// Strips the head and tail: "javascript:window.wiseCallback.setUploadImage('U',
		// 'photo1');" gives U.
		return url.substring(head.length(), url.length() - tail.length());
	}

	/** Runs the scanner on the activity the host started and hands its result back. */
	private static void scan(Activity host) {
		Intent scan = shadowOf(host).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The capture activity's own result code and intent go back to the host, as Android would
		// deliver them.
		shadowOf(host).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes a QR code of text the camera frame the scanner sees. */
	private static void frame(String text) throws Exception {
		// A 240 by 240 matrix; each cell becomes one black or white pixel, saved as PNG.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		File f = File.createTempFile("frame", ".png");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// CaptureActivity reads the frame from the file named in this property.
		System.setProperty(CaptureActivity.FRAME_PROPERTY, f.getPath());
	}

	/** True when every page of the pager has its picture from the server and no failure toast showed. */
	private static boolean loaded(ViewPager pager) {
		// With no children the pages are not laid out yet, so nothing counts as loaded.
		if (pager.getChildCount() == 0) {
			return false;
		}
		for (int i = 0; i < pager.getChildCount(); i++) {
			View item = pager.getChildAt(i);
			if (item.findViewById(R.id.loading).getVisibility() != View.GONE
					|| !(((ImageView) item.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable)) {
				return false;
			}
		}
		// Any toast at all counts as failure, not only one from the viewer.
		return ShadowToast.getTextOfLatestToast() == null;
	}

	private static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		// REPLACE_EXISTING lets this overwrite a file that already exists, such as the camera
		// output file.
		Files.copy(Paths.get(AVATAR), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webView1);
	}

	private static String lastUrl(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** The device's media store: a scanned file gets a content:// URI whose row holds its path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Entry i holds the path behind URI id i + 1.
		 */
		final List<String> files = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(arg);
			Bundle out = new Bundle();
			// The id is the list size after adding, so the first scanned file gets id 1.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Maps the URI id back to its list entry; an id this provider never issued throws
			// IndexOutOfBoundsException.
			c.addRow(new Object[] { files.get((int) ContentUris.parseId(uri) - 1) });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
