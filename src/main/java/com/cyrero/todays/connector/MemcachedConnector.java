/*
 * Bridges a native messaging library by holding an outgoing message queue and connection settings,
 * and by passing fire calls to one MessageHandler. sendMessage and loadQueue fill the queue; peek,
 * the getMessage accessors and popup read and remove its head; dispose saves what is left, empties
 * the queue and releases native resources.
 */
package com.cyrero.todays.connector;

import android.content.Context;
import android.util.Log;

import com.cyrero.todays.beans.TodayQueueInfo;
import com.cyrero.todays.persists.TodayQueueProvider;
import com.cyrero.todays.utils.ApplicationUtils;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MemcachedConnector {
	
	static {
		// Runs once, at class load; the native methods below cannot be called unless this library
		// loads.
		Log.i("NativeClass", "before load library");
		System.loadLibrary("Today");
		Log.i("NativeClass", "after load library");
	}
	
	private MessageHandler _handler = null;
	private long _packet = 0;
	
	private ConcurrentLinkedQueue<TodayMessage> _messages = new ConcurrentLinkedQueue<TodayMessage>();
	
	private String _deviceKey;
	private String _authToken;
	
	private Context _ctx;

	public MemcachedConnector(Context ctx) {
		this._ctx = ctx;
	}
	
	/**
	 * Turns each stored row into a queued message that keeps its queue id; a null body becomes an
	 * empty array, and if UTF-8 encoding throws, the platform charset is used instead.
	 */
	public void loadQueue() {
		TodayQueueProvider tqp = (TodayQueueProvider)ApplicationUtils.getApplication(_ctx).lookupProvider(TodayQueueInfo.class);
		List<TodayQueueInfo> tqs = tqp.findAll("");
		
		for(TodayQueueInfo tq : tqs) {
			String body = tq.getBody();
			byte[] bodyBuff = new byte[0];
			if(body != null) 
				try {
					bodyBuff = body.getBytes("utf-8");
				} catch(Exception e) {
					bodyBuff = body.getBytes();
				}
			TodayMessage tm = new TodayMessage(tq.getQueueId(), tq.getSendTo(), tq.getFlags(), bodyBuff);
			_messages.add(tm);
		}
		
		// Every stored row is deleted after loading, so the queue must be written back by
		// storeQueue, as dispose does.
		tqp.deleteAllRecords();
	}
	
	protected void complatedMessage(TodayMessage tm) {
		
	}
	
	/**
	 * Writes each queued message as a new row without setting a queue id, and leaves the queue
	 * itself unchanged; if both decodings throw, the body stays unset.
	 */
	public void storeQueue() {
		TodayQueueProvider tqp = (TodayQueueProvider)ApplicationUtils.getApplication(_ctx).lookupProvider(TodayQueueInfo.class);
		for(TodayMessage tm : _messages) {
			TodayQueueInfo tq = new TodayQueueInfo();
			try {
				tq.setBody(new String(tm.getMessageBody(), "utf-8"));
			} catch(Throwable e) {
				try{
					tq.setBody(new String(tm.getMessageBody()));
				} catch(Throwable t) {
					
				}
			}
			tq.setFlags(tm.getFlags());
			tq.setSendTo(tm.getSendKey());
			tqp.store(tq);
		}
	}
	
	public void setConnectPacket(long packet) {
		this._packet = packet;
	}
	
	public long getConnectPacket() {
		return this._packet;
	}
	
	public void setMessageHandler( MessageHandler mh ) {
		this._handler = mh;
	}
	
	public void fireStateChanged(int state, String errmsg) {
		if( _handler != null ) this._handler.onConnectStateChanged(state, errmsg);
	}
	
	public void fireOnReceivedMessage(String userkey, byte[] body, int flags) {
		// Id 0 marks a message with no stored row; with no handler set, the message is dropped.
		TodayMessage tm = new TodayMessage(0, userkey, flags, body);
		if( _handler != null ) this._handler.onMessageReceived(tm);
	}
	
	public void fireOnSentMessage(String userkey, byte[] body, int flags) {
		TodayMessage tm = new TodayMessage(0, userkey, flags, body);
		if( _handler != null ) this._handler.onMessageSent(tm);
	}
	
	public void sendMessage(String userkey, byte[] body, int flags) {
		// Queue id 0 means popup will not try to delete a stored row for this message.
		TodayMessage tm = new TodayMessage(0, userkey, flags, body);
		
		synchronized(_messages) {
			_messages.add(tm);
		}
		this.notifySend();
	}
	
	public void setDeviceKey(String deviceKey) {
		this._deviceKey = deviceKey;
	}
	
	public String getDeviceKey() {
		return this._deviceKey;
	}
	
	public void setAuthenticatedToken(String token) {
		this._authToken = token;
	}
	
	public String getAuthenticatedToken() {
		return this._authToken;
	}
	
	public int getMessageCount() {
		return this._messages.size();
	}
	
	protected native void fetch();
	
	protected native void notifySend();
	
	protected native void create();
	
	protected native void addServer(String ip, int port);
	
	protected native void connect();
	
	protected native boolean isConnect();

	protected native void release();
	
	/**
	 * Returns the head without removing it, or null when the queue is empty.
	 */
	public Object peek() {
		if(this._messages.size() > 0)
				return this._messages.peek();
		
		return null;
	}
	
	/**
	 * Takes the Object from peek; anything that is not a TodayMessage, including null, gives -1
	 * here, and the two accessors below give an empty array or null.
	 */
	public int getMessageFlags(Object tm) {
		if(tm instanceof TodayMessage)
			return ((TodayMessage)tm).getFlags();
		
		return -1;
	}
	
	public byte[] getMessageBody(Object tm) {
		if(tm instanceof TodayMessage)
			return ((TodayMessage)tm).getMessageBody();
		
		return new byte[0];
	}
	
	public String getMessageSendTo(Object tm) {
		if(tm instanceof TodayMessage)
			return ((TodayMessage)tm).getSendKey();
		
		return null;
	}
	
	/**
	 * Removes the head; only a message with a nonzero queue id also has its stored row deleted,
	 * matched by that id.
	 */
	public void popup() {
		TodayMessage tm = null;
		synchronized(_messages) {
			if(this._messages.size() == 0) return;
			tm = this._messages.poll();
		}
		if(tm == null) return;
		if(tm.getQueueId() == 0) return;	//非持久队列的消息没有对应的持久记录
		
		TodayQueueProvider tqp = (TodayQueueProvider)ApplicationUtils.getApplication(_ctx).lookupProvider(TodayQueueInfo.class);
		TodayQueueInfo tqi = new TodayQueueInfo();
		tqi.setQueueId(tm.getQueueId());
		tqp.delete(tqi);
	}
	
	public void dispose() {
		// Saving must come before clear, or the queued messages would be lost.
		storeQueue();
		_messages.clear();
		release();
	}
}
