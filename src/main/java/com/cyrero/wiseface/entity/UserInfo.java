/*
 * Plain bean for one user's account fields, each with a getter and setter pair and no logic or
 * checks, so mapping code can fill and read it by property name; every field stays null until set.
 */
package com.cyrero.wiseface.entity;

/**
 * The signed-in user, as the login reply and the preferences hold it.
 */
public class UserInfo {
	private String userId;
	private String userName;
	private String password;
	private String fullName;
	private String mobile;
	private String userAvator;

	/**
	 * The explicit no-argument constructor lets reflective mappers create an empty instance before
	 * calling the setters.
	 */
	public UserInfo() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUserAvator() {
		return userAvator;
	}

	public void setUserAvator(String userAvator) {
		this.userAvator = userAvator;
	}
}
