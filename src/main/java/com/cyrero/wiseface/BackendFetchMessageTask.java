package com.cyrero.wiseface;

import android.content.Context;
import android.text.TextUtils;

import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.AbstractBackendTask;
import com.cyrero.wiseface.helper.MessageResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's routine backend task: once a period it asks the server for the signed-in user's new
 * messages and hands each one to doSendMessage. A guest, with no session token, asks for nothing.
 */
public class BackendFetchMessageTask extends AbstractBackendTask {
	/** Relative to wise_server_base, as the app's other requests are. */
	public static final String URL_FETCH_MESSAGES = "api/messages";

	@Override
	public int doTaskExecute(Context context) {
		TokenInfo token = ApplicationUtils.getApplication(context).getCurrentToken();
		if (token == null || TextUtils.isEmpty(token.getSessionToken())) {
			return WAIT_FOR_NEXT;
		}
		MessageResponse response = MessageResponse.executeDirect(context, URL_FETCH_MESSAGES);
		JSONArray messages = response.getStatus() == MessageResponse.SUCCESS ? response.getResults() : null;
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject msg = messages.optJSONObject(i);
			if (msg != null) {
				doSendMessage(context, msg);
			}
		}
		return WAIT_FOR_NEXT;
	}
}
