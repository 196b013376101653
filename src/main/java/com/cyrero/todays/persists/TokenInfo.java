/*
 * Plain get/set holder for the signed-in user's device id, full name, user id and two separate
 * tokens, with no checks or defaults, so unset fields read as null.
 */
package com.cyrero.todays.persists;

/**
 * Session credentials of the signed-in user; TokenProvider keeps a single row of them.
 */
public class TokenInfo {

	private String deviceId;
	private String fullName;
	private String userId;
	private String token;
	/**
	 * Kept apart from token; SyncInfo carries a field with this same name.
	 */
	private String sessionToken;

	public TokenInfo() {

	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
}
