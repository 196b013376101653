/*
 * Base for the app's HTTP POST services: a subclass supplies the request body through toRequest
 * and the HttpPost through createPostMethod, and execute sends that body with device and session
 * headers, turns the JSON reply into a MessageResponse and then calls onExecuteSuccess. The paging
 * fields and the content type are per-instance state. getServerAddress reads the paging fields
 * into every URL it builds, so they must be set before the post method is created. toRequest may
 * switch contentType to JSON, which is why execute reads it only afterwards. Replies with status 0
 * also have their Set-Cookie headers copied into the WebView cookie store.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.NetworkDetector;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHttpService<T> {
	private Context _ctx;

	public AbstractHttpService(Context ctx) {
		_ctx = ctx;
	}

	public Context getContext() {
		return _ctx;
	}

	/**
	 * Starts as form encoding and stays JSON once gsonBuildObjectRequest has run; only
	 * setContentType changes it back.
	 */
	private String contentType = FORM_URLENCODED_CONTENTTYPE;

	public void setContentType(String ct) {
		contentType = ct;
	}

	public static final String FORM_URLENCODED_CONTENTTYPE = "application/x-www-form-urlencoded";
	public static final String JSON_CONTENTTYPE = "application/json";

	/**
	 * current, pageSize, totalRows and totalPages are sent as they are by getPagingQuery; nothing
	 * in this class updates them from a reply.
	 */
	private int current;

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	private int pageSize = 20;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	private int totalRows;

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	private int totalPages;

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public interface OnServiceCompletedListener {
		public void onPostExecuteService(String behavior,
				final MessageResponse serviceResponse);
	}

	private OnServiceCompletedListener serviceCompletedListener;

	public OnServiceCompletedListener getServiceCompletedListener() {
		return serviceCompletedListener;
	}

	public void setServiceCompletedListener(
			OnServiceCompletedListener serviceCompletedListener) {
		this.serviceCompletedListener = serviceCompletedListener;
	}

	public void fireServiceCompletedEvent(String behavior,
			final MessageResponse serviceResponse) {
		if (serviceCompletedListener != null) {
			serviceCompletedListener.onPostExecuteService(behavior,
					serviceResponse);
		}
	}

	private int tag;

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public DefaultHttpClient getHttpClient() {
		return ApplicationUtils.getHttpClient(getContext());
	}

	/**
	 * Resolves the full service address and appends the session token and
	 * paging parameters to its query.
	 */
	public String getServerAddress(String url) {
		// Example: a resolved address ending "/list?id=3" with token "abc" and default paging
		// becomes
		// ".../list?id=3&_session_token=abc&_page_size=20&_page_rows=0&_page_total=0&_page_current=0".
		final String ct = getCurrentToken();
		url = ApplicationUtils.getServerRelativeAddress(getContext(), url);
		// A "?" at index 0 does not count as an existing query, since the test is greater than 0.
		if (url.lastIndexOf("?") > 0) {
			url = url + "&_session_token=" + ct + "&" + this.getPagingQuery();
		} else {
			url = url + "?_session_token=" + ct + "&" + this.getPagingQuery();
		}
		return url;
	}

	/**
	 * Entries with null values are dropped, and every pair ends with "&", so {a: "x y"} gives
	 * "a=x+y&". A null map gives "", and pairs follow the map's key order.
	 */
	public static String formUrlEncodePost(Map<String, String> params) {
		StringBuffer bs = new StringBuffer();
		if (params != null) {
			Iterator<String> itor = params.keySet().iterator();
			while (itor.hasNext()) {
				String key = itor.next();
				String val = params.get(key);
				if (val == null) {
					continue;
				}

				try {
					bs.append(key).append("=")
							.append(URLEncoder.encode(val, "UTF-8"))
							.append("&");
				} catch (UnsupportedEncodingException e) {
					// Java always supports UTF-8, so this fallback to the default-encoding
					// overload is not reached in practice.
					bs.append(key).append("=").append(URLEncoder.encode(val))
							.append("&");
				}
			}
			System.out.println(bs.toString());
			return bs.toString();
		}
		return "";
	}

	/**
	 * The soft reference lets the shared Gson be reclaimed under memory pressure; getGson builds a
	 * new one when it has been cleared.
	 */
	private static SoftReference<Gson> _gsonRef;

	public static Gson getGson() {
		if (_gsonRef == null || _gsonRef.get() == null) {
			final GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder
					.addSerializationExclusionStrategy(new ExclusionStrategy() {

						// Fields named globalId or localId are left out of every request
						// serialized with this Gson.
						public boolean shouldSkipField(FieldAttributes f) {
							return "globalId".equals(f.getName())
									|| "localId".equals(f.getName());
						}

						public boolean shouldSkipClass(Class<?> clazz) {
							return (clazz == Class.class);
						}

					});
			// Dates are written as "yyyy-MM-dd HH:mm:ss", and pretty printing adds line breaks and
			// indentation to request bodies.
			gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			gsonBuilder.setPrettyPrinting();
			_gsonRef = new SoftReference<Gson>(gsonBuilder.create());
		}
		return _gsonRef.get();
	}

	/**
	 * Besides serializing, this switches the service to the JSON content type, so a toRequest that
	 * uses it makes execute send "application/json".
	 */
	protected String gsonBuildObjectRequest(T req) {
		Gson gson = getGson();
		String ret = gson.toJson(req);
		Log.d("Tangren", ret);
		contentType = JSON_CONTENTTYPE;
		return ret;
	}

	public String getPagingQuery() {
		// A page size of zero or less is sent as 10.
		return "_page_size=" + (pageSize <= 0 ? 10 : pageSize)
				+ "&_page_rows=" + totalRows + "&_page_total=" + totalPages
				+ "&_page_current=" + current;
	}

	protected boolean hasMorePage() {
		return true;
	}

	/**
	 * Falls back to the literal "invalid-token" when there is no token or it is empty, so the
	 * query and the header always carry a value.
	 */
	protected String getCurrentToken() {
		TokenInfo token = ApplicationUtils.getApplication(getContext())
				.getCurrentToken();
		if (token == null
				|| TextUtils.isEmpty(token.getSessionToken()))
			return "invalid-token";
		else
			return token.getSessionToken();
	}

	/**
	 * Runs execute(t), then copies the reply's behavior, message, paging values, results and
	 * status into the caller's object; status 0 is returned as "0".
	 */
	public String execute(T t, MessageResponse response) throws IOException {
		MessageResponse resp = execute(t);
		response.setBehavior(resp.getBehavior());
		response.setMessage(resp.getMessage());
		response.setPageSize(resp.getPageSize());
		response.setRecordCount(resp.getRecordCount());
		response.setCurrent(resp.getCurrent());
		response.setTotalRows(resp.getTotalRows());
		response.setTotalPage(resp.getTotalPage());

		response.setResults(resp.getResults());
		response.setStatus(resp.getStatus());

		return resp.getStatus() + "";
	}

	/**
	 * Gives back an empty MessageResponse on a protocol error or when parsing throws
	 * JSONException; an IOException marks the network as failed and is rethrown to the caller.
	 */
	public MessageResponse execute(T t) throws IOException {

		MessageResponse rt = new MessageResponse();
		String post = toRequest(t);
		HttpPost method = this.createPostMethod();
		try {

			// Content-Type comes from contentType, so toRequest must run first in case it switches
			// the type to JSON.
			method.setHeader("Content-Type", contentType);
			method.setHeader("DeviceID", ApplicationUtils.getApplication(
					getContext()).getDeviceId_2());
			method.setHeader("DeviceType", "Android " + Build.PRODUCT + "("
					+ Build.TYPE + ") " + Build.MODEL);
			// This header is always "20", whatever pageSize holds.
			method.setHeader("PagingRows", "20");
			method.setHeader("SessionToken", getCurrentToken());
			// If the UTF-8 entity cannot be built, the exception is only printed and the post goes
			// out without a body.
			method.setEntity(new StringEntity(post, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpResponse response = null;
		try {
			System.out.println(method.getURI().getPath());
			response = getHttpClient().execute(method);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			return rt;
		} catch (IOException e) {
			NetworkDetector.setNetworkException(true);
			throw e;
		}
		MessageResponse srt = null;
		try {
			srt = this.fromResponse(method.getURI().toASCIIString(), response);
			// Runs only when fromResponse did not throw.
			onExecuteSuccess(srt);
		} catch (JSONException e) {
		}
		return srt == null ? rt : srt;
	}

	protected abstract HttpPost createPostMethod();

	protected abstract String toRequest(T t);

	/**
	 * Reads the whole body in 4 KB chunks until read returns 0 or -1, closes the stream even if a
	 * read fails, and decodes it as UTF-8. Returns null when the text is not a JSON object, for
	 * example an empty body or an HTML page.
	 */
	public JSONObject responseToJson(HttpResponse resp) throws IOException {
		InputStream st = resp.getEntity().getContent();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len = 0;
		try {
			do {
				len = st.read(buff, 0, buff.length);
				if (len > 0) {
					bos.write(buff, 0, len);
				}
			} while (len > 0);
		} finally {
			st.close();
		}
		JSONObject object = null;
		try {
			String text = new String(bos.toByteArray(), "utf-8");
			Log.d("response", text);
			object = new JSONObject(text);
		} catch (JSONException e) {
		}
		return object;
	}

	/**
	 * A null JSON object yields an empty MessageResponse with default values, and no cookies are
	 * stored.
	 */
	protected MessageResponse fromResponse(String methodUrl, HttpResponse resp)
			throws JSONException, IOException {
		JSONObject jo = this.responseToJson(resp);
		MessageResponse mb = new MessageResponse();
		if (jo != null) {
			try {
				// status may arrive as a number or a numeric string, so 1 and "1" both work. A
				// value such as "ok" throws NumberFormatException, which the JSONException catch
				// in execute does not stop.
				mb.setStatus(jo.getInt("status"));
			} catch (Exception e) {
				mb.setStatus(Integer.parseInt(jo
						.getString("status")));
			}
			// A missing "message" throws JSONException, so execute returns its empty response
			// instead.
			mb.setMessage(jo.getString("message"));
			mb.setBehavior(jo.optString("behavior"));

			JSONObject paging = jo
					.optJSONObject("paging");
			if (paging != null) {
				mb.setPageSize(paging.optInt("pageSize"));
				mb.setRecordCount(paging
						.optInt("rows"));
				// Keys are read as they stand; any missing paging key gives 0.
				mb.setTotalRows(paging.optInt("totol"));
				mb.setTotalPage(paging
						.optInt("totolPage"));
				mb.setCurrent(paging.optInt("current"));
			}
			JSONArray body = jo
					.optJSONArray("formData");
			if (body != null) {
				mb.setResults(body);

			} else {
				// a single form object is wrapped into a one-element array
				JSONObject jox = jo
						.optJSONObject("formData");
				if (jox != null) {
					JSONArray jax = new JSONArray();
					jax.put(jox);
					mb.setResults(jax);
				}
			}

			// Cookies are stored under the server's root address, so they apply to every page on
			// that server.
			String fullUrl = ApplicationUtils.getServerRelativeAddress(
					getContext(), "/");
			System.out.println(fullUrl);
			// Only replies with status 0 go on to store cookies.
			if (mb.getStatus() != 0) {
				return mb;
			}
			// keep the server session cookies for the web views
			Header[] headers = resp.getAllHeaders();
			CookieManager cm = CookieManager.getInstance();
			for (Header h : headers) {
				if ("Set-Cookie".equals(h.getName())) {
					cm.setCookie(fullUrl, h.getValue());
				}
			}

			CookieSyncManager syncManager = CookieSyncManager.getInstance();
			// Pushes the new cookies to the WebView's cookie storage so web views opened later see
			// the session.
			syncManager.sync();

		}
		return mb;
	}

	/**
	 * Hook called by execute after a reply has been parsed; empty here.
	 */
	protected void onExecuteSuccess(MessageResponse mr) {

	}
}
