/*
 * Each test calls one static utility or parser and checks its output against values worked out in
 * the test itself, mostly by formatting the same Date with SimpleDateFormat. The date test changes
 * the process-wide default time zone and locale, then restores both in finally so later tests see
 * the originals. Robolectric supplies the Application context, Intent and Base64 that the
 * utilities use.
 */
package com.cyrero.todays.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.cyrero.utils.StatusCode;
import com.cyrero.utils.Update;
import com.cyrero.wiseface.ScanBarCodeActivity;
import com.cyrero.wiseface.TestServers;
import com.cyrero.wiseface.entity.ImageData;
import com.cyrero.wiseface.helper.MessageResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Relative dates, server addresses, activity intents, ids, update XML, status words, reply rows. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUtilsTest {
	/**
	 * Millisecond spans; the L suffix makes HOUR a long, so products such as 400 days stay in long
	 * arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Formats in the current default zone and locale, so expected strings follow whatever the test
	 * has set.
	 */
	private static String fmt(String pattern, Date dt) {
		return new SimpleDateFormat(pattern).format(dt);
	}

	@Test
	public void dayPresentNamesTimesDaysAndDatesByAge() {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			// The clock can't be set, so the zone puts "now" at about noon, and the week ends today.
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The offset is 12 minus the UTC hour. For example, at 15:00 UTC it is GMT-03:00, and
			// local time is 12:00.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utc.get(Calendar.HOUR_OF_DAY))));
			Calendar now = Calendar.getInstance();
			String[] days = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
			// Calendar numbers Sunday as 1, so the index names the next day. For example,
			// Wednesday is 4, so days[4] is "thu" and the week starts tomorrow.
			Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[now.get(Calendar.DAY_OF_WEEK) % 7]));
			long t = now.getTimeInMillis();

			// One minute ago falls on today and shows only the time.
			Date dt = new Date(t - 60 * 1000);
			assertEquals(fmt("HH:mm", dt), ApplicationUtils.getDayPresent(app, dt));
			// by calendar days: 00:xx yesterday, 00:xx two days ago, 13:xx three days ago (its weekday)
			long[] ago = { 36 * HOUR, 60 * HOUR, 71 * HOUR };
			String[] shown = { "Yesterday", "The day before yesterday", null };
			for (int i = 0; i < ago.length; i++) {
				dt = new Date(t - ago[i]);
				// Only the third case expects the weekday name, in US English.
				String expected = shown[i] != null ? shown[i] : new SimpleDateFormat("EEEE", Locale.US).format(dt);
				if (!fmt("yyyy", dt).equals(fmt("yyyy", now.getTime()))) {
					expected = fmt("yyyy-MM-dd", dt); // early January: last year
				}
				assertEquals(expected, ApplicationUtils.getDayPresent(app, dt));
			}
			// Forty days forward in the first half of the year, or back in the second, stays in
			// the same year but outside the week, so the month and day are shown.
			dt = new Date(now.get(Calendar.MONTH) < Calendar.JULY ? t + 40 * DAY : t - 40 * DAY);
			assertEquals(fmt("MM-dd", dt), ApplicationUtils.getDayPresent(app, dt));
			// Four hundred days back is always another year, so the full date is shown.
			dt = new Date(t - 400 * DAY);
			assertEquals(fmt("yyyy-MM-dd", dt), ApplicationUtils.getDayPresent(app, dt));
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	public void serverRelativeAddressResolvesAgainstTheServerBase() {
		String base = TestServers.BASE;
		// A relative path is appended to the server base. An absolute URL, even with an upper-case
		// scheme, comes back unchanged, and null gives the base alone.
		assertEquals(base + "pages/a.html?x=1", ApplicationUtils.getServerRelativeAddress(app, "pages/a.html?x=1"));
		assertEquals("HTTPS://example.org/p", ApplicationUtils.getServerRelativeAddress(app, "HTTPS://example.org/p"));
		assertEquals(base, ApplicationUtils.getServerRelativeAddress(app, null));
	}

	@Test
	public void activityIntentForARegisteredNameCarriesTheNonEmptyExtras() {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("code", "42");
		extras.put("empty", "");
		extras.put("", "nameless");
		// The name resolves to the ScanBarCodeActivity class. The empty value and the empty key
		// are both dropped, leaving one extra.
		Intent it = ApplicationUtils.createActivityIntent(app, "ScanBarCodeActivity", extras);
		assertEquals(ScanBarCodeActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("42", it.getStringExtra("code"));
		assertEquals(1, it.getExtras().size());
		// An unregistered name gives null, not an intent.
		assertNull(ApplicationUtils.createActivityIntent(app, "NoSuchActivity", extras));
	}

	@Test
	public void randomUuidTextIsUrlSafeBase64OfSixteenBytes() {
		String one = ApplicationUtils.randomUUIDAsString();
		// Decoding with the URL_SAFE flag must give 16 bytes, the size of a UUID. Two calls must
		// differ.
		assertEquals(16, Base64.decode(one, Base64.URL_SAFE).length);
		assertFalse(one.contains("+") || one.contains("/"));
		assertNotEquals(one, ApplicationUtils.randomUUIDAsString());
	}

	@Test
	public void updateParseReadsTheFieldsUnderRoot() throws Exception {
		Update u = Update.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><AppName>WiseFace</AppName>"
				+ "<APKName>wiseface.apk</APKName><VersionCode>7</VersionCode><VersionName>1.7</VersionName>"
				+ "<url>http://127.0.0.1:18089/wise/files/wiseface.apk</url><updateTime>2015-03-07</updateTime>"
				+ "<updateContent>Faster pages</updateContent></root>");
		assertEquals("WiseFace", u.getAppName());
		assertEquals("wiseface.apk", u.getAPKName());
		assertEquals(7, u.getVersionCode());
		assertEquals("1.7", u.getVersionName());
		assertEquals("http://127.0.0.1:18089/wise/files/wiseface.apk", u.getUrl());
		assertEquals("2015-03-07", u.getUpdateTime());
		assertEquals("Faster pages", u.getUpdateContent());

		// tag names in any case; a version code that is no number is 0; fields before root are not read
		u = Update.parse("<doc><AppName>Early</AppName><ROOT><versioncode>seven</versioncode>"
				+ "<versionname>2.0</versionname></ROOT></doc>");
		assertNull(u.getAppName());
		assertEquals(0, u.getVersionCode());
		assertEquals("2.0", u.getVersionName());
		// Without a root element there is nothing to read, so parse returns null.
		assertNull(Update.parse("<update><VersionCode>9</VersionCode></update>"));
	}

	@Test
	public void statusWordsAreSuccessOrFailureOnlyWhenExact() {
		assertTrue(StatusCode.isSuccess("success"));
		assertTrue(StatusCode.isFailure("failure"));
		// Null never matches, and the match is case-sensitive.
		assertFalse(StatusCode.isSuccess(null) || StatusCode.isFailure(null) || StatusCode.isSuccess("SUCCESS"));
		assertFalse(StatusCode.isSuccess("failure") || StatusCode.isFailure("success"));
	}

	@Test
	public void replyRowsBecomeObjectsSkippingRowsThatAreNoObjects() throws Exception {
		// The string row in formData is skipped. The last row carries only ImageId, so its other
		// fields stay unset.
		MessageResponse r = MessageResponse.parse("{\"status\":0,\"message\":\"OK\",\"formData\":["
				+ "{\"ImageId\":\"1\",\"ImageUrl\":\"files/a.png\"},\"b.png\",{\"ImageId\":\"2\"}]}");
		List<ImageData> rows = r.parseResults(ImageData.class);
		assertEquals(2, rows.size());
		assertEquals("files/a.png", rows.get(0).getImageUrl());
		assertEquals("2", rows.get(1).getImageId());
		// A reply with no formData yields an empty list, not null.
		assertTrue(MessageResponse.parse("{\"status\":0,\"message\":\"OK\"}").parseResults(ImageData.class).isEmpty());

		// This overload takes a bare array; the number row is skipped.
		rows = MessageResponse.parse(ImageData.class, "[{\"ImageId\":\"3\",\"ImageName\":\"c\"},7]");
		assertEquals(1, rows.size());
		assertEquals("c", rows.get(0).getImageName());
		// A top-level object instead of an array throws JSONException.
		assertThrows(JSONException.class, () -> MessageResponse.parse(ImageData.class, "{\"ImageId\":\"3\"}"));
	}
}
