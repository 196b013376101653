package com.cyrero.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Return values tell the runner whether to stop or run again.
 */
public interface WiseBackendTask {
	public static final String ACTION_BACKEND_FETCH_MESSAGE = "com.cyrero.wiseface.BackendFetchMessage";
	public static final String BACKEND_MESSAGE_TITLE = "MessageTitle";
	public static final String BACKEND_MESSAGE_BODY = "MessageBody";
	public static final String BACKEND_MESSAGE_EXTERNAL_JSON = "MessageExternalJSON";
	public static final String BACKEND_MESSAGE_KIND = "MessageKind";
	public static final String BACKEND_MESSAGE_ID = "MessageId";
	
	public static final int EXIT_EVEN_FAIL = -1;
	public static final int EXIT_AFTER_SUCCESS = 0;
	public static final int RETRY_FOR_NEXT = 1;
	/**
	 * Retry and wait share value 1 and cannot be told apart by callers.
	 */
	public static final int WAIT_FOR_NEXT = 1;
	
	/**
	 * Execute the backend task.
	 * 
	 * @param context
	 * @return
	 */
	public int doTaskExecute(Context context);

	/**
	 * Deliver a fetched message to the UI or as a notification.
	 * 
	 * @param ctx
	 * @param msg
	 */
	public void doSendMessage(Context ctx, JSONObject msg);
}
