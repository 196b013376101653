/*
 * Holds one server reply (a status code, message, behavior hint, paging counters and a JSON array
 * of result rows) and builds it from JSON text or from an HTTP call. parse(String) reads the
 * reply's JSON, and parseResults or parse(Class, String) turn rows into typed objects with the
 * shared Gson from TodayGsonBuilder. The execute overloads run the request on an AsyncTask and
 * hand the reply to a listener on the main thread, while executeDirect runs it on the calling
 * thread. Both turn an error thrown by the request into a BAD reply carrying the error's message.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrero.todays.connector.TodayGsonBuilder;
import com.cyrero.utils.StatusCode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageResponse {
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int BAD = -1;
	
	/**
	 * Starts as StatusCode.STATUS_ERROR, so a reply built with the no-argument constructor that is
	 * never set reports that error status.
	 */
	private int status= StatusCode.STATUS_ERROR;
	private String message;
	
	private int rows;
	private int totalRows;
	private int totalPage;
	private int pageSize;
	private int current;
	
	/**
	 * Result rows taken from the reply's formData array; stays null when the reply has none.
	 */
	private JSONArray results;
	
	public static final String BEHAVIOR_DEFAULT = "default";
    public static final String BEHAVIOR_AUTOSIGNIN = "auto-signin";
    public static final String BEHAVIOR_POPUP = "popup";
    public static final String BEHAVIOR_RETURN_CLOSED= "return-closed";
    
    /**
     * Behavior hint as sent by the server, not checked against the BEHAVIOR_ constants; parse
     * stores an empty string when the key is absent.
     */
    private String behavior;
	

	public MessageResponse() {
	}
	 
	public MessageResponse(int status){
		this.status = status;
	}
	
	public MessageResponse(int status, String message){
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getRecordCount() {		
		return rows;
	}
	
	public void setRecordCount(int recordCount) {
		this.rows = recordCount;
	}
	
	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int requestPage) {
		this.current = requestPage;
	}
	
	/**
	 * Returns the first row, or null when there are no rows or the first entry is not a JSON
	 * object.
	 */
	public JSONObject getResultsAsOne(){
		if(this.results != null && results.length() > 0){
			return results.optJSONObject(0);
		}
		return null;
	}

	public JSONArray getResults() {
		return results;
	}

	public void setResults(JSONArray results) {
		this.results = results;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}
	
	/**
	 * Converts each object row through Gson into ct and skips entries that are not JSON objects. A
	 * failure on any row stops the loop and returns the rows converted so far, and no rows gives
	 * an empty list, never null.
	 */
	public <T> List<T> parseResults(Class<T> ct){
	     List<T> mts = new ArrayList<T>();

		try {
			if (this.results != null) {
				Gson gson = TodayGsonBuilder.getGeneralGson();
				for (int i = 0; i < this.results.length(); i++) {
					JSONObject jo = this.results.optJSONObject(i);
					if (jo != null) {
						T t = gson.fromJson(jo.toString(), ct);
						mts.add(t);
					}
				}
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return mts;
	}

	/**
	 * status and message are required, so a missing or mistyped one throws JSONException, as does
	 * text that is not a JSON object. Paging keys are optional and read as 0 when absent, and they
	 * are looked up under exactly these names, including totol and totolPage.
	 */
	public static MessageResponse parse(String text) throws JSONException {
		MessageResponse mb = new MessageResponse();
		JSONObject jo = new JSONObject(text);
		mb.setStatus(jo.getInt("status"));
		mb.setMessage(jo.getString("message"));
		mb.setBehavior(jo.optString("behavior"));
		
		JSONObject paging = jo.optJSONObject("paging");
		if(paging != null){
			mb.setPageSize(paging.optInt("pageSize"));
			mb.setRecordCount(paging.optInt("rows"));
			mb.setTotalRows(paging.optInt("totol"));
			mb.setTotalPage(paging.optInt("totolPage"));
			mb.setCurrent(paging.optInt("current"));
		}
		
		// Only an array under formData becomes the results; any other value leaves results null.
		JSONArray body = jo.optJSONArray("formData");
		if(body != null){
			mb.setResults(body);
		}	
		return mb;
	}
	
	/**
	 * text must be a JSON array, or JSONException is thrown before any conversion; rows then
	 * convert as in parseResults, with the same stop-at-first-failure rule.
	 */
	public static <T> List<T> parse(Class<T> ct, String text) throws JSONException {
	     List<T> mts = new ArrayList<T>();
		JSONArray ja = new JSONArray(text);
		try {
			if (ja != null) {
				Gson gson = TodayGsonBuilder.getGeneralGson();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo= ja.optJSONObject(i);
					if (jo != null) {
						T t = gson.fromJson(jo.toString(), ct);
						mts.add(t);
					}
				}
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return mts;
	}
	
	/**
	 * Callbacks for execute: AsyncTask.execute has to be started on the main thread, so
	 * onPreExecute runs there before the request, and onPostExecute runs there with the reply.
	 */
	public static interface OnTaskExecuteListener {
		void onPreExecute();
		void onPostExecute(MessageResponse response);
	}
	
	/**
	 * Lets a caller implement only onPostExecute; onPreExecute does nothing.
	 */
	public static abstract class AbstractTaskExecuteListener implements OnTaskExecuteListener {
		public void onPreExecute() {
			
		}
		
		public abstract void onPostExecute(MessageResponse response);
	}
	
	/**
	 * Sends params form-encoded through GeneralHttpService.formUrlEncodePost; the overload without
	 * params sends an empty body string.
	 */
	public static void execute(final Context ctx, final String url, final Map<String, String> params, OnTaskExecuteListener listener) {
		execute(ctx, url, GeneralHttpService.formUrlEncodePost(params), listener);
	}
	
	public static void execute(final Context ctx, final String url, OnTaskExecuteListener listener) {
		execute(ctx, url, "", listener);
	}
	
	/**
	 * Each call creates and starts a new task. listener may be null, in which case the reply is
	 * dropped.
	 */
	public static void execute(final Context ctx, final String url, final String paramsreq, final OnTaskExecuteListener listener) {
		AsyncTask<Void, Void, MessageResponse> task = new AsyncTask<Void, Void, MessageResponse>() {
			protected void onPreExecute() {
				if (listener != null) listener.onPreExecute();
			}
			@Override
			protected MessageResponse doInBackground(Void... params) {
				// Runs on the background thread; an error from the request becomes a BAD reply
				// here, so onPostExecute still runs when the request fails.
				MessageResponse response;
				GeneralHttpService ghs = new GeneralHttpService(ctx, url);
				try {
					response = ghs.execute(paramsreq);
				} catch (IOException e) {
					e.printStackTrace();
					response = new MessageResponse(MessageResponse.BAD, e.getMessage());
				}
				catch (Throwable e){
					e.printStackTrace();
					response = new MessageResponse(MessageResponse.BAD, e.getMessage());
				}
				return response;
			}
			
			@Override
	        protected void onPostExecute(MessageResponse resp) {
				if (listener != null) listener.onPostExecute(resp);
			}
		};
		task.execute();
	}
	
	public static MessageResponse executeDirect(final Context ctx, final String url, final Map<String, String> params) {
		return executeDirect(ctx, url, GeneralHttpService.formUrlEncodePost(params));
	}
	
	public static MessageResponse executeDirect(final Context ctx, final String url) {
		return executeDirect(ctx, url, "");
	}
	
	/**
	 * Blocks the calling thread until the request returns, with the same error-to-BAD conversion
	 * as execute.
	 */
	public static MessageResponse executeDirect(final Context ctx, final String url, final String paramsreq) {
		MessageResponse response;
		GeneralHttpService ghs = new GeneralHttpService(ctx, url);
		try {
			response = ghs.execute(paramsreq);
		} catch (IOException e) {
			e.printStackTrace();
			response = new MessageResponse(MessageResponse.BAD, e.getMessage());
		}
		catch (Throwable e){
			e.printStackTrace();
			response = new MessageResponse(MessageResponse.BAD, e.getMessage());
		}
		return response;
	}

}
