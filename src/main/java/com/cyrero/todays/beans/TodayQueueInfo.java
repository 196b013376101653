package com.cyrero.todays.beans;

import com.cyrero.todays.persists.PersistField;

/**
 * An outgoing message kept in the TodayQueueInfo table until it is sent. queueId 0 means the
 * message has no stored row yet.
 */
public class TodayQueueInfo {

	private long queueId;
	private String sendTo;
	private int flags;
	private String body;

	public TodayQueueInfo() {

	}

	@PersistField(autoincrement=true)
	public long getQueueId() {
		return queueId;
	}

	public void setQueueId(long queueId) {
		this.queueId = queueId;
	}

	public String getSendTo() {
		return sendTo;
	}

	public void setSendTo(String sendTo) {
		this.sendTo = sendTo;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
