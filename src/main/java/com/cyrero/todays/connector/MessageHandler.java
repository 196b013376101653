/*
 * Receives connection state changes and received or sent messages from MemcachedConnector.
 */
package com.cyrero.todays.connector;

public interface MessageHandler {

	void onConnectStateChanged(int stat, String errmsg);
	
	void onMessageReceived(TodayMessage tm);
	
	void onMessageSent(TodayMessage tm);
}
