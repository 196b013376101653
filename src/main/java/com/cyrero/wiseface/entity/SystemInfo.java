/*
 * Holds a system's id and name plus an application token and a user token. isUserSignedIn decides
 * the sign-in state from the application token alone. The static getSystemInfo returns null for
 * any application passed to it, so callers must handle null.
 */
package com.cyrero.wiseface.entity;

import android.text.TextUtils;

import com.cyrero.wiseface.WiseApplication;

public class SystemInfo {
	private String systemId;
	private String systemName;

    /**
     * Null and "" both count as signed out in isUserSignedIn.
     */
    private String applicationToken;

    private String userToken;

	/**
	 * 读取systemInfo信息，目前总是返回null
	 * 
	 * @param application 系统全局
	 * @return
	 */
	public static SystemInfo getSystemInfo(WiseApplication application) {
		return null;
	}

    /**
     * Takes no arguments and has an empty body, so calling it stores nothing.
     */
    public static void saveSystemInfo() {

    }

	/**
	 * 判断是否登录
	 * 
	 * @return
	 */
	public boolean isUserSignedIn() {
		// Returns true when applicationToken is set. userToken is not consulted here.
		return !TextUtils.isEmpty(applicationToken);
	}
	
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

    /**
     * 获得applicationToken
     * @return
     */
    public String getApplicationToken() {
        return applicationToken;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
