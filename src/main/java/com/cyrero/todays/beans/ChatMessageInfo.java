package com.cyrero.todays.beans;

import com.cyrero.todays.persists.PersistField;

/**
 * One chat message, as sent over the wire (JSON) and as stored in the ChatMessageInfo table.
 * type: 0 text, 1 picture, 2 voice, 4 video, 5 location. flags: 1 sent, 2 received. For a
 * non-text message the body holds the path of the stored file once external is true.
 */
public class ChatMessageInfo extends AbstractBaseSync {

	private long messageId;
	private long sessionId;
	private String fromKey;
	private String sendKey;
	private int type;
	private String title;
	private String body;
	private int flags;
	private int status;
	private boolean processed;
	private boolean external;

	public ChatMessageInfo() {

	}

	/**
	 * Left at 0 for a new message; the store fills in the generated id.
	 */
	@PersistField(autoincrement=true)
	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Named get, not is, so the database keeps a Processed column.
	 */
	public boolean getProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean getExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}
}
