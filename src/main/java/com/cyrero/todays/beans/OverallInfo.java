/*
 * Plain get/set holder for one session summary: the generated id, the two party keys, the unread
 * and total message counts, the time of the last update and the last message text, with no checks
 * or defaults, so unset fields read as null or 0.
 */
package com.cyrero.todays.beans;

import com.cyrero.todays.persists.PersistField;

import java.util.Date;

/**
 * Summary row of one chat session between fromKey and sendKey.
 */
public class OverallInfo {

	private long overallId;
	private String fromKey;
	private String sendKey;
	/**
	 * Plain int with no bounds; nothing in this class keeps it at or below count.
	 */
	private int unreadCount;
	private int count;
	/**
	 * Held as java.util.Date; the setter keeps the very object passed in, not a copy of it.
	 */
	private Date lastUpdateTime;
	private String lastMessage;

	public OverallInfo() {

	}

	/**
	 * Left at 0 for a new session; the store fills in the generated id.
	 */
	@PersistField(autoincrement=true)
	public long getOverallId() {
		return overallId;
	}

	public void setOverallId(long overallId) {
		this.overallId = overallId;
	}

	public String getFromKey() {
		return fromKey;
	}

	public void setFromKey(String fromKey) {
		this.fromKey = fromKey;
	}

	public String getSendKey() {
		return sendKey;
	}

	public void setSendKey(String sendKey) {
		this.sendKey = sendKey;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
}
