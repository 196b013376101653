package com.cyrero.todays.connector;

/**
 * Binder interface of TodayService: a facade over its MemcachedConnector.
 */
interface MessageService {
	void send(String key, in byte[] body, int flag);
	void create();
	void addServer(String server, int port);
	void setAuthentication(String auth, String device);
	void startMessageService(String token, String device, String userid);
	void release();
	void start();
	boolean running();
	void loadQueue();
}
