/*
 * Holds one message: its queue id, send key, integer flags and raw byte body, with constants
 * naming message kinds. It implements Serializable with a fixed serialVersionUID.
 */
package com.cyrero.todays.connector;

import java.io.Serializable;

public class TodayMessage implements Serializable {
	private static final long serialVersionUID = -7199508242648735183L;
	
	public static final String UNKNOW_KEY="UNKNOW-00000000";
	
	public static final int MESSAGE_INSTANT_MESSAGE=1000;
	public static final int MESSAGE_NOTIFICATION=500;
	public static final int MESSAGE_APP_DEFINED=3000;
	public static final int MESSAGE_APP_SYNC=10000;
	public static final int MESSAGE_SYSTEM_UPGRADE=1;
	
	private long queueId;
	private String sendKey;
	private int flags;
	/**
	 * Kept by reference: neither the constructors nor the accessors copy the array, so changes to
	 * it are seen by every holder.
	 */
	private byte[] messageBody;
	
	public TodayMessage(){
	}
	
	public TodayMessage(long queueId,String sendKey,int flags,byte[] body){
		this.queueId=queueId;
		this.sendKey=sendKey;
		this.flags=flags;
		messageBody=body;
	}
	
	/**
	 * Leaves queueId at its default 0 and sets flags to 0.
	 */
	public TodayMessage(String sendKey,byte[] body){
		this.sendKey=sendKey;
		flags=0;
		messageBody=body;
	}
	
	public String getSendKey() {
		return sendKey;
	}
	public void setSendKey(String sendKey) {
		this.sendKey = sendKey;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public byte[] getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(byte[] messageBody) {
		this.messageBody = messageBody;
	}

	public long getQueueId() {
		return queueId;
	}

	public void setQueueId(long queueId) {
		this.queueId = queueId;
	}
}
