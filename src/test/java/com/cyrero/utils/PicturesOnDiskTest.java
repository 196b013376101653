/*
 * Checks the picture download and picture processing helpers against a server started once for the
 * class, under Robolectric with native graphics so that bitmaps hold real pixels. Each test mounts
 * external storage and writes into its own folder under the app's cache directory through store,
 * so stored files from one test never meet another's. Downloads are judged by the path returned,
 * the bytes on disk and decoded pixels. Failure cases are judged by a null result and by no file
 * being left behind. The PictureProcess checks run on bitmaps built in memory, and the last test
 * goes through an ImageView and the shared ImageCache.
 */
package com.cyrero.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.todays.utils.ImageCache;
import com.cyrero.todays.utils.PeckerHttpUtil;
import com.cyrero.wiseface.Idle;
import com.cyrero.wiseface.TestServers;
import com.cyrero.wiseface.helper.MessageResponseTest;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesOnDiskTest {
	/**
	 * AVATAR is the url relative to the server, and AVATAR_BYTES is the stub copy of the same
	 * file, so each download can be compared byte for byte.
	 */
	private static final String AVATAR = "files/avatar.png";
	/**
	 * Read during class initialisation, so a missing stub file throws IllegalStateException and
	 * fails every test in the class.
	 */
	private static final byte[] AVATAR_BYTES = read(new File("stubs/server/files/avatar.png"));

	private Application app;

	@BeforeClass
	public static void startServer() {
		// Runs once before any test, and every relative url below depends on this server
		// answering.
		TestServers.startAppServer();
	}

	@Before
	public void mountStorage() {
		app = RuntimeEnvironment.getApplication();
		// Set before each test so that a storage state left by an earlier test does not carry
		// over.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Gives each test its own folder under the cache directory; for example, store("plain") is
	 * <cacheDir>/plain, which keeps the files of different tests apart.
	 */
	private File store(String name) {
		return new File(app.getCacheDir(), name);
	}

	/** downloadImage lands under the store path; with an ImageSize limit it is redrawn at that size. */
	@Test
	public void downloadImageWithAndWithoutSizeLimit() throws Exception {
		// A relative url is stored under a wise/ prefix inside the store path, so files/avatar.png
		// lands at plain/wise/files/avatar.png.
		File plain = new File(store("plain"), "wise/files/avatar.png");
		// Checked before the download, so the later true can only come from this download.
		assertFalse(PeckerHttpUtil.resourceExists(app, AVATAR, store("plain").getPath()));
		assertEquals(plain.getPath(), PeckerHttpUtil.downloadImage(app, AVATAR, store("plain").getPath(), null));
		assertArrayEquals(AVATAR_BYTES, read(plain));
		assertTrue(PeckerHttpUtil.resourceExists(app, AVATAR, store("plain").getPath()));
		assertEquals(plain.getPath(), PeckerHttpUtil.resourceStorePath(app, AVATAR, store("plain").getPath()));

		// With a 40x30 limit and FLAG_DONT_FILL, the test expects a bitmap of exactly that size.
		// The source pixel at (5,5) is kept and (30,20) is left transparent, so the picture is not
		// stretched or repeated to fill the area.
		String limited = PeckerHttpUtil.downloadImage(app, AVATAR, store("limited").getPath(),
				new ImageSize(40, 30, ImageSize.FLAG_DONT_FILL));
		Bitmap b = BitmapFactory.decodeFile(limited);
		assertEquals(40, b.getWidth());
		assertEquals(30, b.getHeight());
		Bitmap src = BitmapFactory.decodeByteArray(AVATAR_BYTES, 0, AVATAR_BYTES.length);
		assertEquals(src.getPixel(5, 5), b.getPixel(5, 5));
		assertEquals(Color.TRANSPARENT, b.getPixel(30, 20));
	}

	/** downloadResource fetches again only when asked; getDownloadResourceStoredFullPath only names the file. */
	@Test
	public void downloadResourceAgainOnlyWhenAsked() throws Exception {
		String dir = store("res").getPath();
		String path = PeckerHttpUtil.downloadResource(app, AVATAR, dir, false);
		assertEquals(new File(dir, "wise/files/avatar.png").getPath(), path);
		assertArrayEquals(AVATAR_BYTES, read(new File(path)));
		// The stored file is overwritten with "old" so that a fetch shows up. With false the old
		// bytes stay, and with true the server's bytes come back.
		Files.write(new File(path).toPath(), "old".getBytes());
		assertEquals(path, PeckerHttpUtil.downloadResource(app, AVATAR, dir, false));
		assertEquals("old", new String(read(new File(path))));
		assertEquals(path, PeckerHttpUtil.downloadResource(app, AVATAR, dir, true));
		assertArrayEquals(AVATAR_BYTES, read(new File(path)));

		File named = store("named");
		assertEquals(new File(named, "wise/files/avatar.png").getPath(),
				PeckerHttpUtil.getDownloadResourceStoredFullPath(app, AVATAR, named.getPath()));
		// Naming the path is expected to create the store folder itself but nothing under it, not
		// even the wise folder.
		assertTrue(named.isDirectory());
		assertFalse(new File(named, "wise").exists());
	}

	/** Rules: a .gif is kept under its .png name; a path climbing out of the store path is refused. */
	@Test
	public void gifKeptAsPngAndClimbingOutRefused() throws Exception {
		String dir = store("gif").getPath();
		File png = new File(dir, "wise/files/banner.png");
		// The upper-case .GIF extension is still mapped to a .png name, so the extension match
		// ignores case.
		assertEquals(png.getPath(), PeckerHttpUtil.resourceStorePath(app, "files/banner.GIF", dir));
		assertFalse(PeckerHttpUtil.resourceExists(app, "files/banner.gif", dir));
		assertEquals(png.getPath(), PeckerHttpUtil.downloadImage(app, "files/banner.gif", dir,
				new ImageSize(12, 8, ImageSize.FLAG_DONT_FILL)));
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap b = BitmapFactory.decodeFile(png.getPath(), o);
		// outMimeType shows that the bytes were re-encoded as PNG, not only renamed.
		assertEquals("image/png", o.outMimeType);
		// The banner is 12x8, so (0,0) and (11,7) are its opposite corners; their colours show the
		// picture was not flipped or cropped.
		assertEquals(Color.RED, b.getPixel(0, 0));
		assertEquals(Color.BLUE, b.getPixel(11, 7));
		assertTrue(PeckerHttpUtil.resourceExists(app, "files/banner.gif", dir));
		// Overwritten so that the next unlimited download proves an existing stored file is
		// returned as it is and not fetched again.
		Files.write(png.toPath(), "kept".getBytes());
		assertEquals(png.getPath(), PeckerHttpUtil.downloadImage(app, "files/banner.gif", dir, null));
		assertEquals("kept", new String(read(png)));

		// The store path is base/store, so anything that escapes it would land in base, which is
		// where the final checks look.
		File base = store("jail");
		String jail = new File(base, "store").getPath();
		// Under the wise prefix this url resolves to store/wise/../../avatar.png, which is
		// base/avatar.png and outside the store path. Every lookup must refuse it with null or
		// false.
		String url = "../../avatar.png";
		assertNull(PeckerHttpUtil.downloadImage(app, url, jail, null));
		assertNull(PeckerHttpUtil.downloadResource(app, url, jail, true));
		assertNull(PeckerHttpUtil.resourceStorePath(app, url, jail));
		assertNull(PeckerHttpUtil.getDownloadResourceStoredFullPath(app, url, jail));
		assertFalse(PeckerHttpUtil.resourceExists(app, url, jail));
		// a sibling whose name starts with the store's
		assertNull(PeckerHttpUtil.downloadResource(app, "/../storeX/avatar.png", jail, true));
		assertFalse(new File(base, "avatar.png").exists());
		assertFalse(new File(base, "storeX").exists());
	}

	/** A gif downloaded without a size limit is also kept as png, where the lookups find it. */
	@Test
	public void gifWithoutLimitKeptAsPng() throws Exception {
		// The bitmap lookup below takes no store path, so the download goes to the application's
		// external store path, where that lookup is expected to find it.
		String dir = ApplicationUtils.getApplication(app).getExteranlStorePath();
		String path = PeckerHttpUtil.downloadImage(app, "files/banner.gif", dir, null);
		assertEquals(new File(dir, "wise/files/banner.png").getPath(), path);
		assertEquals("image/png", mime(path));
		// A second call for the .gif url returns the stored .png at once, so the renamed file is
		// recognised as already downloaded.
		assertEquals(path, PeckerHttpUtil.downloadImage(app, "files/banner.gif", dir, null));
		assertTrue(PeckerHttpUtil.resourceExists(app, "files/banner.gif", dir));
		Bitmap b = PictureProcess.getLocalStoredBitmap(app, "files/banner.gif");
		assertEquals(Color.RED, b.getPixel(0, 0));
		assertEquals(Color.BLUE, b.getPixel(11, 7));
	}

	/** A cookie scoped to another domain is refused; one of the answering host is kept. */
	@Test
	public void foreignCookieRefused() throws Exception {
		// rawServer answers on a local port with this fixed reply. One cookie has no Domain and so
		// belongs to the answering host; the other names a different domain.
		String base = "http://127.0.0.1:" + MessageResponseTest.rawServer("HTTP/1.1 200 OK\r\nSet-Cookie: own=1; Path=/\r\n"
				+ "Set-Cookie: foreign=1; Domain=.example.com; Path=/\r\nContent-Length: 2\r\n\r\nok");
		// The download must still succeed even though the reply sets a cookie that is refused.
		assertNotNull(PeckerHttpUtil.downloadResource(app, base + "/c.txt", store("cookie").getPath(), true));
		String names = "";
		// The shared client is cast to DefaultHttpClient to reach its cookie store. Each name is
		// followed by a space, so "own " matches only the whole name.
		for (Cookie c : ((DefaultHttpClient) PeckerHttpUtil.getHttpClient()).getCookieStore().getCookies()) {
			names += c.getName() + " ";
		}
		assertTrue(names, names.contains("own "));
		assertFalse(names, names.contains("foreign"));
	}

	/** An error page, or a body cut short, is stored nowhere; a good file being fetched again stays whole. */
	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		String dir = store("failed").getPath();
		// The server has no none.png, so the error reply must give null from both calls and leave
		// no file.
		assertNull(PeckerHttpUtil.downloadImage(app, "files/none.png", dir, null));
		assertNull(PeckerHttpUtil.downloadResource(app, "files/none.png", dir, true));
		assertFalse(new File(dir, "wise/files/none.png").exists());

		// The reply promises 1000 bytes but sends only 10, so the body is cut short.
		String cut = "HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789";
		// The absolute url is built to map to the same stored file as AVATAR, so the
		// resourceExists check afterwards shows that no partial file was kept.
		assertNull(PeckerHttpUtil.downloadImage(app, "http://127.0.0.1:" + MessageResponseTest.rawServer(cut) + "/wise/" + AVATAR, dir, null));
		assertFalse(PeckerHttpUtil.resourceExists(app, AVATAR, dir));
		// A good copy is stored first. The forced fetch with a cut body must then fail and leave
		// that copy whole.
		String path = PeckerHttpUtil.downloadResource(app, AVATAR, dir, false);
		assertNull(PeckerHttpUtil.downloadResource(app, "http://127.0.0.1:" + MessageResponseTest.rawServer(cut) + "/wise/" + AVATAR, dir, true));
		assertArrayEquals(AVATAR_BYTES, read(new File(path)));
	}

	/** Downloads that fail after the request hand back their connections; a shut-down client is replaced. */
	@Test
	public void failuresAndShutdownLeaveDownloadsWorking() throws Exception {
		// A plain file sits where a folder is expected, so every download into it fails after the
		// request has been sent.
		File blocker = store("blocker");
		blocker.getParentFile().mkdirs();
		Files.write(blocker.toPath(), "a file, not a folder".getBytes());
		// Three failures in a row, followed by a successful download, show that the failed
		// downloads gave back their connections.
		for (int i = 0; i < 3; i++) {
			assertNull(PeckerHttpUtil.downloadImage(app, AVATAR, blocker.getPath(), null));
		}
		assertNotNull(PeckerHttpUtil.downloadImage(app, AVATAR, store("after").getPath(), null));
		// After the client is shut down, the next download must still succeed, which requires a
		// new client to be made.
		PeckerHttpUtil.shutdownHttpConnection();
		assertNotNull(PeckerHttpUtil.downloadImage(app, AVATAR, store("restarted").getPath(), null));
	}

	/** Rules: sample size, crop, the resizes with and without ratio or fill, thumbs and saveBitmap. */
	@Test
	public void pictureProcessOnRealPixels() throws Exception {
		// Expected sample sizes: 3000x1500 for a 1000x1000 request gives 2, while 1400x1400 and
		// the smaller 500x400 both give 1.
		assertEquals(2, sampleSize(3000, 1500, 1000, 1000));
		assertEquals(1, sampleSize(1400, 1400, 1000, 1000));
		assertEquals(1, sampleSize(500, 400, 1000, 1000));

		// The 400x200 white canvas has single marker pixels: red at (150,75) and green at
		// (150,50).
		Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.WHITE);
		wide.setPixel(150, 75, Color.RED);
		wide.setPixel(150, 50, Color.GREEN);
		// A centred 100x50 crop starts at ((400-100)/2, (200-50)/2) = (150,75), so the red marker
		// lands at its origin.
		Bitmap crop = PictureProcess.cropBitmap(wide, 100);
		assertSize(100, 50, crop);
		assertEquals(Color.RED, crop.getPixel(0, 0));
		// A centred 100x100 thumb starts at ((400-100)/2, (200-100)/2) = (150,50), which is where
		// the green marker is.
		Bitmap thumb = PictureProcess.thumbBitmap(wide, 100);
		assertSize(100, 100, thumb);
		assertEquals(Color.GREEN, thumb.getPixel(0, 0));
		// A 60x30 source is smaller than the 100 asked for, so the thumb is 30x30, the shorter
		// side, and is not enlarged.
		assertSize(30, 30, PictureProcess.thumbBitmap(Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888), 100));
		assertSize(50, 50, PictureProcess.resizeAndThumbBitmap(wide, 50));

		assertSize(50, 50, PictureProcess.resizeBitmap(wide, 50, 50, true));
		assertSize(100, 200, PictureProcess.resizeBitmap(wide, 100, 300, false));
		// Resizing to a width keeps the ratio both ways: 400x200 becomes 100x50, and 25x10 is
		// enlarged to 100 by 10*100/25 = 40.
		assertSize(100, 50, PictureProcess.resizeBitmap(wide, 100));
		assertSize(100, 40, PictureProcess.resizeBitmap(Bitmap.createBitmap(25, 10, Bitmap.Config.ARGB_8888), 100));

		// A 16x16 blue tile with a red marker at (3,4), used to show whether resizeImage repeats
		// the picture.
		Bitmap tile = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		tile.eraseColor(Color.BLUE);
		tile.setPixel(3, 4, Color.RED);
		// Without fill, the tile is placed once at its own size: (3,4) stays red and (19,20),
		// outside the 16x16 area, stays transparent.
		Bitmap once = PictureProcess.resizeImage(tile, 40, 30, false);
		assertSize(40, 30, once);
		assertEquals(Color.RED, once.getPixel(3, 4));
		assertEquals(Color.TRANSPARENT, once.getPixel(19, 20));
		// With fill, the tile repeats: (35,20) is (35 mod 16, 20 mod 16) = (3,4), which is red,
		// and (39,29) maps to (7,13), which is blue.
		Bitmap filled = PictureProcess.resizeImage(tile, 40, 30, true);
		assertEquals(Color.RED, filled.getPixel(35, 20));
		assertEquals(Color.BLUE, filled.getPixel(39, 29));

		File dir = store("saved");
		dir.mkdirs();
		String jpg = new File(dir, "a.jpg").getPath();
		// The extension picks the format. .jpg is written as JPEG, .gif is written as PNG under a
		// .png name that is returned, and .bmp gives null with no file written.
		assertEquals(jpg, PictureProcess.saveBitmap(wide, jpg));
		assertEquals("image/jpeg", mime(jpg));
		assertEquals(new File(dir, "b.png").getPath(), PictureProcess.saveBitmap(wide, new File(dir, "b.gif").getPath()));
		assertEquals("image/png", mime(new File(dir, "b.png").getPath()));
		assertNull(PictureProcess.saveBitmap(wide, new File(dir, "c.bmp").getPath()));
		assertFalse(new File(dir, "c.bmp").exists());

		// The thumbnail is expected in a .thumb folder beside the picture and in ImageCache under
		// that file's absolute path; assertSame shows the cache holds this very bitmap.
		Bitmap small = PictureProcess.getLocalStoredThumbBitmap(app, new File(dir, "b.png").getPath());
		assertSize(241, 200, small);
		File thumbFile = new File(dir, ".thumb/b.png");
		assertTrue(thumbFile.isFile());
		assertSame(small, ImageCache.from(app).get(thumbFile.getAbsolutePath()));
	}

	/** A gif's thumbnail is kept under the gif's name, so the next call takes it from the cache. */
	@Test
	public void gifThumbnailKept() throws Exception {
		// The gif is written straight into the cache directory, so its .thumb folder is created
		// there as well.
		File gif = store("banner.gif");
		Files.write(gif.toPath(), read(new File("stubs/server/files/banner.gif")));
		Bitmap thumb = PictureProcess.getLocalStoredThumbBitmap(app, gif.getPath());
		assertEquals(Color.BLUE, thumb.getPixel(11, 7));
		assertTrue(new File(gif.getParentFile(), ".thumb/banner.gif").isFile());
		// The second call must return the same object, which is served from the cache under the
		// gif's name.
		assertSame(thumb, PictureProcess.getLocalStoredThumbBitmap(app, gif.getPath()));
	}

	/** asyncSetupImageView shows the server picture and caches it; low memory empties the cache. */
	@Test
	public void imageViewShowsServerPictureCachedUntilLowMemory() {
		ImageView view = new ImageView(app);
		PictureProcess.asyncSetupImageView(app, view, AVATAR, 16, 16);
		// The image is set asynchronously, so Idle.until waits until the view has a drawable.
		assertTrue(Idle.until(() -> view.getDrawable() != null));
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertSize(16, 16, shown);
		// The cache key is the local path the picture is stored at for this url, not the url
		// itself.
		String key = ApplicationUtils.getPictureLocalPath(app, AVATAR);
		assertSame(shown, ImageCache.from(app).get(key));
		app.onLowMemory();
		assertNull(ImageCache.from(app).get(key));
	}

	/**
	 * Only outWidth and outHeight are filled in, as if a bounds-only decode had run, so no image
	 * is needed.
	 */
	private static int sampleSize(int w, int h, int reqW, int reqH) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = w;
		o.outHeight = h;
		return PictureProcess.calculateInSampleSize(o, reqW, reqH);
	}

	private static String mime(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode reads just the header: it returns no bitmap but fills outMimeType,
		// which stays null if the file is not a picture.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o.outMimeType;
	}

	private static void assertSize(int w, int h, Bitmap b) {
		// Sizes are compared as "WxH" strings so that a failure shows both dimensions together.
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			// The checked exception is wrapped so that read can be used in a field initialiser and
			// inside expressions.
			throw new IllegalStateException(e);
		}
	}
}
