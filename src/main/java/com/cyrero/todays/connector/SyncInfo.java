package com.cyrero.todays.connector;

import java.util.List;

/**
 * One page of a sync exchange, sent as JSON: the local changes (request) and the statuses for
 * the server's changes of the previous page (response).
 */
public class SyncInfo {

	private int count;
	private String deviceId;
	private String sessionToken;
	private List<SyncObject> request;
	private List<SyncStatus> response;
	private boolean completed;

	public SyncInfo() {

	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setRequest(List<SyncObject> request) {
		this.request = request;
	}

	public void setResponse(List<SyncStatus> response) {
		this.response = response;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
