/*
 * Runs a background service that keeps one push-message connection open, stores what arrives, and
 * passes events to the rest of the app as broadcasts. Start commands or binder calls supply or
 * reload the login token, then rebuild the connection through the inner binder object, which wraps
 * a MemcachedConnector whose handler is this service. Received and sent messages come back through
 * the MessageHandler callbacks. These pick a broadcast action from the flag range, apply entity
 * add, update and delete operations to the matching provider, and keep chat sessions and chat
 * messages in step. Media bodies are decoded from Base64 into files before chat rows are stored.
 */
package com.cyrero.todays.connector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cyrero.todays.beans.ChatMessageInfo;
import com.cyrero.todays.beans.OverallInfo;
import com.cyrero.todays.persists.ChatMessageProvider;
import com.cyrero.todays.persists.OverallProvider;
import com.cyrero.todays.persists.Provider;
import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.persists.TokenProvider;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class TodayService extends Service implements MessageHandler {
	/**
	 * Built in the field initializer, so it exists before onCreate runs; its constructor hands
	 * this service to the connector as the message handler.
	 */
	private MessageServiceImpl messageService = new MessageServiceImpl(this);
	/**
	 * Guard so only one background sync runs at a time; it is set in systemSyncService and cleared
	 * on the worker thread when that sync ends or fails.
	 */
	private boolean syncIsCalling = false;
	
	@Override
	public void onCreate(){
		// Registers the binder with ApplicationUtils when the service is created; onDestroy clears
		// the registration again.
		ApplicationUtils.setMessageService(this, messageService);
	}
	
	@Override
	public void onDestroy(){
		// The registration is cleared before the connector is disposed.
		ApplicationUtils.setMessageService(this, null);
		if (messageService != null) {
			try {
				messageService.release();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets this same binder instance, so all clients share one connector.
		return messageService;
	}
	
	/**
	 * Starts the message connector with the passed or the stored token.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// START_STICKY_COMPATIBILITY is returned when no usable credentials exist: the system may
		// recreate the service after it is killed but need not call onStartCommand again.
		int ret = super.onStartCommand(intent, flags, startId);
		// A null intent never asks for a full sync.
		boolean requestFullSync = intent != null ? 
				intent .getBooleanExtra(REQUEST_FULLSYNC, false) : false;
		
		TokenInfo tokenInfo = new TokenInfo();
		if (intent != null) {
			Log.d("TodayService", "startSync Service with parameters");
			TokenProvider provider = (TokenProvider)ApplicationUtils.getApplication(this).lookupProvider(TokenInfo.class);
			
			String token = intent.getStringExtra(TODAY_TOKEN);
			String device = intent.getStringExtra(TODAY_DEVICE);
			String userid = intent.getStringExtra(TODAY_USERID);
			
			// No credentials in the intent: fall back to the first stored token row, if one
			// exists. An empty store leaves tokenInfo empty, and the check below then skips
			// connecting.
			if (TextUtils.isEmpty(token) && TextUtils.isEmpty(device) && TextUtils.isEmpty(userid)) {
				List<TokenInfo> result = provider.findListById(null, null);
				if (result.size() > 0){
					TokenInfo stored = result.get(0);
					tokenInfo.setDeviceId(stored.getDeviceId());
					tokenInfo.setUserId(stored.getUserId());
					tokenInfo.setToken(stored.getToken());
				}
			}
			else if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(device)) {
				// New credentials need both a token and a device; the user id may be empty. The
				// stored row's full name is copied over, so storing the new credentials keeps it.
				TokenInfo stored = provider.findById(tokenInfo);
				tokenInfo.setDeviceId(device);
				tokenInfo.setUserId(userid);
				tokenInfo.setToken(token);
				if (stored != null) {
					tokenInfo.setFullName(stored.getFullName());
				}
				provider.store(tokenInfo);
			}
			else {
				// Any other mix of extras is rejected by throwing out of onStartCommand, for
				// example a user id without a token, or a token without a device.
				throw new RuntimeException("Token or Device was not pass to server. Please login first");
			}
		}
		else {
			//load the current tokenInfo
			TokenProvider provider = (TokenProvider)ApplicationUtils.getApplication(this).lookupProvider(TokenInfo.class);
			// Restart with a null intent: reuse the first stored credentials.
			List<TokenInfo> result = provider.findListById(null, null);
			if (result.size() > 0){
				TokenInfo stored = result.get(0);
				tokenInfo.setDeviceId(stored.getDeviceId());
				tokenInfo.setUserId(stored.getUserId());
				tokenInfo.setToken(stored.getToken());
			}
		}
		
		// Connecting needs both a token and a device id; the user id is never checked.
		if ((TextUtils.isEmpty(tokenInfo.getToken())) || TextUtils.isEmpty(tokenInfo.getDeviceId())) {
			//there is no available authenticate info
			ret = START_STICKY_COMPATIBILITY; 
		}
		else {
			try {
				// The order matters. The old connection is disposed and a new one created, the
				// server address and port are read from string resources, and credentials are set,
				// all before fetching begins. start swallows its own failures and reports them
				// only through running().
				messageService.release();
				messageService.create();
				messageService.addServer(getString(R.string.server_ip), 
					Integer.parseInt(getString(R.string.server_port)));
				messageService.setAuthentication(tokenInfo.getToken(), tokenInfo.getDeviceId());
				messageService.start();
				// The full sync is requested only after start. systemSyncService skips it if a
				// sync is already running.
				if (requestFullSync)
					systemSyncService();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Start path used by the binder. It stores the given credentials as they are, with no full
	 * name carried over and no empty check, then reconnects in the same order as onStartCommand,
	 * without a full sync.
	 */
	public void startMessageService(String token, String device, String userid){
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.setDeviceId(device);
		tokenInfo.setUserId(userid);
		tokenInfo.setToken(token);
		TokenProvider provider = (TokenProvider)ApplicationUtils.getApplication(this).lookupProvider(TokenInfo.class);
		provider.store(tokenInfo);
		
		try {
			messageService.release();
			messageService.create();
			messageService.addServer(getString(R.string.server_ip), 
					Integer.parseInt(getString(R.string.server_port)));
			messageService.setAuthentication(tokenInfo.getToken(), tokenInfo.getDeviceId());
			messageService.start();			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Intent extra keys read by onStartCommand.
	 */
	public final static String TODAY_TOKEN = "today.token";
	public final static String TODAY_DEVICE = "today.device";
	public final static String TODAY_USERID = "today.userid";
	
	
	/**
	 * Boolean extra; true makes onStartCommand run a full sync after connecting.
	 */
	public final static String REQUEST_FULLSYNC = "RequestFullSync";
	
	public void systemSyncService() {
		// A second call while a sync is running returns at once, so a burst of PublishNotifyInfo
		// messages starts only one sync.
		if (syncIsCalling) 
			return;
		
		syncIsCalling = true;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private SyncMLService syncml = null;
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the worker thread. A failure inside doSyncProcedure is logged, and the
				// flag is still cleared in finally, so later syncs are not blocked.
				syncml = new SyncMLService(getApplication());
				Log.d("SyncML", "Runing SyncAll command...");
				try {
					syncml.doSyncProcedure();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					syncIsCalling = false;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result){
				// Runs on the main thread after doInBackground. The guard flag is already cleared
				// by then, so another sync may start before this broadcast goes out.
				if (syncml != null) {
					syncml.sendBroadcast();
				}
			}
			
		};
		task.execute();
	}
	
	/**
	 * Values of the operate field in entity messages: Add and Upd both store the entity, and Del
	 * deletes it.
	 */
	public static final String OPERATION_ADD = "Add";
	public static final String OPERATION_UPD = "Upd";
	public static final String OPERATION_DEL = "Del";
	

	/* Define Broadcast message to different activitiy */
	public static final String TODAY_NOTIFICATION_BROADCAST = "com.cyrero.todays.broadcast.NOTIFICATION";
	/**
	 * Actions for the broadcasts that the flag ranges in the message callbacks choose between.
	 */
	public static final String TODAY_MESSAGE_BROADCAST = "com.cyrero.todays.broadcast.MESSAGE";
	public static final String TODAY_APPDEFINE_BROADCAST = "com.cyrero.todays.broadcast.APPDEFINE";
	public static final String TODAY_SYNC_BROADCAST = "com.cyrero.todays.broadcast.SYNC";
	public static final String TODAY_UPGRADE_BROADCAST = "com.cyrero.todays.broadcast.UPGRADE";
	
	/**
	 * Sent for every connection state change except state 0 with the message CONNECTED.
	 */
	public static final String TODAY_NETWORK_STATE_BROADCAST = 
			"com.cyrero.todays.broadcast.NETWORK_STATE_CHANGED";
	
	@Override
	public void onMessageReceived(TodayMessage tm){
		try {
			// Bodies are decoded as UTF-8 and must be JSON. If parsing fails, control drops to the
			// catch, and nothing is stored or broadcast.
			String msg = new String(tm.getMessageBody(),"utf-8");
			
			Intent intent = null;  
			// Each flag range includes its lower constant and excludes the next one. A flag that
			// matches none of the ranges still gets the message action.
			if (tm.getFlags() >= TodayMessage.MESSAGE_SYSTEM_UPGRADE
					&& tm.getFlags() < TodayMessage.MESSAGE_NOTIFICATION){
				intent = new Intent(TODAY_UPGRADE_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_NOTIFICATION 
					&& tm.getFlags() < TodayMessage.MESSAGE_INSTANT_MESSAGE){
				intent = new Intent(TODAY_NOTIFICATION_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_INSTANT_MESSAGE 
					&& tm.getFlags() < TodayMessage.MESSAGE_APP_DEFINED){
				intent = new Intent(TODAY_MESSAGE_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_APP_DEFINED 
					&& tm.getFlags() < TodayMessage.MESSAGE_APP_SYNC){
				intent = new Intent(TODAY_APPDEFINE_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_APP_SYNC){
				intent = new Intent(TODAY_SYNC_BROADCAST);
			}
			else {
				intent = new Intent(TODAY_MESSAGE_BROADCAST);
			}
			intent.putExtra("MESSAGE", msg);
			Log.d("RecvFlag:", "" + tm.getFlags());
			
			// Entity routing: the type field names a provider, and the formData string is parsed
			// by Gson into that provider's object class.
			JSONObject jo = new JSONObject(msg);
			String entityType = jo.optString("type");
			String entityOperate = jo.optString("operate");
			String entityBody = jo.optString("formData");
			
			Provider provider = 
					ApplicationUtils.getApplication(this).lookupProvider(entityType);
			if (provider != null){
				// The target class is taken from a blank object that the provider creates.
				Class<?> entityClass = provider.createObject().getClass();
				Gson gson = TodayGsonBuilder.getGeneralGson();
				Object entity = gson.fromJson(entityBody, entityClass);
				// Any other or missing operate value changes nothing.
				if (OPERATION_ADD.equals(entityOperate) || OPERATION_UPD.equals(entityOperate))
					provider.store(entity);
				else if (OPERATION_DEL.equals(entityOperate))
					provider.delete(entity);
			}
			else if ("PublishNotifyInfo".equals(entityType)) {
				// A PublishNotifyInfo type with no provider starts a full background sync instead
				// of a store.
				systemSyncService();
			}
			
			// Only the exact instant-message flag becomes a stored chat message, not every flag in
			// its range.
			if (tm.getFlags() == TodayMessage.MESSAGE_INSTANT_MESSAGE) {
				Gson gson = TodayGsonBuilder.getChatMessageGson();
				ChatMessageInfo msginfo = gson.fromJson(msg, ChatMessageInfo.class);
				ChatMessageProvider cmProvider = 
						(ChatMessageProvider)ApplicationUtils.getApplication(this).lookupProvider(ChatMessageInfo.class);
				
				OverallProvider sessionProvider = 
						(OverallProvider)ApplicationUtils.getApplication(this).lookupProvider(OverallInfo.class);
				// A received message's fromKey is the other party, as a sent message's sendKey is, so
				// lookup and a new session both use (fromKey, sendKey) and both directions share one
				// session row.
				OverallInfo sess = sessionProvider.findBySession(msginfo.getFromKey(), msginfo.getSendKey());
				// A new session starts with 1 unread and 1 in total. An existing one adds one to
				// each, so 3 unread of 10 becomes 4 of 11.
				if (sess == null) {
					sess = new OverallInfo();
					sess.setFromKey(msginfo.getFromKey());
					sess.setLastUpdateTime(new java.util.Date());
					sess.setOverallId(0L);
					sess.setSendKey(msginfo.getSendKey());
					sess.setUnreadCount(1);
					sess.setCount(1);
				}
				else {
					sess.setUnreadCount(sess.getUnreadCount() + 1);
					sess.setCount(sess.getCount() + 1);
					sess.setLastUpdateTime(new java.util.Date());
				}
				// Session preview: a text message shows its body, media and location types show a
				// localized label, and any other type shows the title.
				if (msginfo.getType() == 1) {//Picture Message
					sess.setLastMessage(getString(R.string.chat_type_pic));
				}
				else if (msginfo.getType() == 2) { //Voice Message
					sess.setLastMessage(getString(R.string.chat_type_voice));
				}
				else if (msginfo.getType() == 4) { //Video Message
					sess.setLastMessage(getString(R.string.chat_type_video));
				}
				else if (msginfo.getType() == 0) { //The text Message.
					sess.setLastMessage(msginfo.getBody());
				}
				else if (msginfo.getType() == 5) {
					sess.setLastMessage(getString(R.string.chat_type_location));
				}
				else {
					sess.setLastMessage(msginfo.getTitle());
				}
				sessionProvider.store(sess);
				
				// The session id is read after store, so it is whatever the session object holds
				// once stored, and not necessarily the 0 set above.
				msginfo.setSessionId(sess.getOverallId());
				msginfo.setMessageId(0L);
				// The flags must be set before storeFile, which uses 1 versus any other value to
				// choose between the sendout and received folders.
				msginfo.setFlags(2); //Provide the flags for Receive message
				msginfo.setStatus(4);
				// For media types, this replaces the Base64 body with the path of the saved file
				// before the row is stored.
				storeFile(msginfo);
				msginfo.setProcessed(false);	//This message was not processed in UI
				cmProvider.store(msginfo);
				Log.d("Received", msginfo.getMessageId() + " SessionId: " + msginfo.getSessionId());
			}	
			// The ordered broadcast goes out for every received message that parsed, and only
			// after any entity or chat rows were stored.
			sendOrderedBroadcast(intent, null);
			
			Log.d("Received", msg);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onMessageSent(TodayMessage tm){
		try {
			String msg = new String(tm.getMessageBody(),"utf-8");
			Intent intent = null;  
			if (tm.getFlags() >= TodayMessage.MESSAGE_SYSTEM_UPGRADE
					&& tm.getFlags() < TodayMessage.MESSAGE_NOTIFICATION){
				intent = new Intent(TODAY_UPGRADE_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_NOTIFICATION 
					&& tm.getFlags() < TodayMessage.MESSAGE_INSTANT_MESSAGE){
				intent = new Intent(TODAY_NOTIFICATION_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_INSTANT_MESSAGE 
					&& tm.getFlags() < TodayMessage.MESSAGE_APP_DEFINED){
				intent = new Intent(TODAY_MESSAGE_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_APP_DEFINED 
					&& tm.getFlags() < TodayMessage.MESSAGE_APP_SYNC){
				intent = new Intent(TODAY_APPDEFINE_BROADCAST);
			}
			else if (tm.getFlags() >= TodayMessage.MESSAGE_APP_SYNC){
				intent = new Intent(TODAY_SYNC_BROADCAST);
			}
			else {
				intent = new Intent(TODAY_MESSAGE_BROADCAST);
			}
			intent.putExtra("MESSAGE", msg);
			Log.d("SendFlag:", "" + tm.getFlags());
			// Sent chat messages are stored but not broadcast. Other sent messages are broadcast,
			// using the same action choice as received ones.
			if (tm.getFlags() == TodayMessage.MESSAGE_INSTANT_MESSAGE) {
					Gson gson = TodayGsonBuilder.getChatMessageGson();
					ChatMessageInfo msginfo = gson.fromJson(msg, ChatMessageInfo.class);
					ChatMessageProvider provider = 
							(ChatMessageProvider)ApplicationUtils.getApplication(this).lookupProvider(ChatMessageInfo.class);
					msginfo.setFlags(1); // Provide the flags for sented message.
					//create overall
					OverallProvider sessionProvider = 
							(OverallProvider)ApplicationUtils.getApplication(this).lookupProvider(OverallInfo.class);
					// The keys are swapped compared with onMessageReceived: here sendKey is the
					// other party, so it is placed first to reach the same session row.
					OverallInfo sess = sessionProvider.findBySession(msginfo.getSendKey(), msginfo.getFromKey());
					if (sess == null) {
						sess = new OverallInfo();
						sess.setFromKey(msginfo.getSendKey());
						sess.setLastUpdateTime(new java.util.Date());
						sess.setOverallId(0L);
						sess.setSendKey(msginfo.getFromKey());
						// The user's own message is counted, but never as unread.
						sess.setUnreadCount(0);
						sess.setCount(1);
					}
					else {
						sess.setCount(sess.getCount() + 1);
						sess.setLastUpdateTime(new java.util.Date());
					}
					if (msginfo.getType() == 1) {//Picture Message
						sess.setLastMessage(getString(R.string.chat_type_pic));
					}
					else if (msginfo.getType() == 2) { //Voice Message
						sess.setLastMessage(getString(R.string.chat_type_voice));
					}
					else if (msginfo.getType() == 4) { //Video Message
						sess.setLastMessage(getString(R.string.chat_type_video));
					}
					else if (msginfo.getType() == 0) { //The text Message.
						sess.setLastMessage(msginfo.getBody());
					}
					else if (msginfo.getType() == 5) {
						sess.setLastMessage(getString(R.string.chat_type_location));
					}
					else {
						sess.setLastMessage(msginfo.getTitle());
					}
					sessionProvider.store(sess);
					// Sent rows are marked processed and given status 2. Received rows are left
					// unprocessed with status 4.
					msginfo.setProcessed(true);	// This message was processed by our backend.
					msginfo.setSessionId(sess.getOverallId());
					msginfo.setStatus(2);
					storeFile(msginfo);
					provider.store(msginfo);	
			}
			else {
				sendOrderedBroadcast(intent, null);		
			}
			Log.d("MessageSent", msg);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onConnectStateChanged(int state, String msg){
		// State 0 with the message CONNECTED reloads the pending send queue and is not broadcast.
		// Any other state and message pair is broadcast with MESSAGE and STATE extras.
		if (state == 0 && "CONNECTED".equals(msg)){
			Log.i("SyncService", "MESSAGE:" + msg);
			Log.i("SyncService", "STATE:" + state);
			//check the ClientSendQueue for loads and get the send message loaded.
			try {
				messageService.loadQueue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			Intent intent = new Intent(TODAY_NETWORK_STATE_BROADCAST);
			intent.putExtra("MESSAGE", msg);
			intent.putExtra("STATE", state);
			Log.i("SyncService", "MESSAGE:" + msg);
			Log.i("SyncService", "STATE:" + state);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Binder stub returned by onBind; each call forwards to the one MemcachedConnector created in
	 * the constructor.
	 */
	private class MessageServiceImpl extends MessageService.Stub
	{
		private Context _ctx = null;
		private boolean _running = false;
		private MemcachedConnector _connector;
		private MessageServiceImpl(Context ctx){
			_ctx = ctx;
			_connector = new MemcachedConnector(_ctx);
			// The context is cast to MessageHandler; here it is always the enclosing service, so
			// the connector's callbacks reach onMessageReceived and the other handlers.
			_connector.setMessageHandler((MessageHandler)_ctx);
		}

		@Override
		public void send(String key, byte[] body, int flag) throws RemoteException {
			_connector.sendMessage(key, body, flag);
		}

		@Override
		public void create() throws RemoteException {
			_connector.create();
		}

		@Override
		public void addServer(String server, int port) throws RemoteException {
			_connector.addServer(server, port);
		}

		@Override
		public void setAuthentication(String auth, String device)
				throws RemoteException {
			_connector.setAuthenticatedToken(auth);
			_connector.setDeviceKey(device);
		}

		@Override
		public void startMessageService(String token, String device, String userid) {
			// Delegates to the service, so the credentials are stored and the connector is
			// rebuilt.
			TodayService.this.startMessageService(token, device, userid);
		}
		
		@Override
		public void release() throws RemoteException {
			// Only the connector is disposed. The same connector object is reused afterwards, and
			// onStartCommand calls create after release.
			_connector.dispose();
		}

		@Override
		public void start() throws RemoteException {
			// A fetch failure is swallowed. Callers only see it through running(), which then
			// returns false.
			try {
				_connector.fetch();
				_running = true;
			}
			catch (Exception ex) {
				_running = false;
			}
		}

		@Override
		public boolean running() throws RemoteException {
			return _running;
		}

		@Override
		public void loadQueue() throws RemoteException {
			_connector.loadQueue();
		}		
	}
	
	
	private String getFileExt(String filename)
	{
		String fileext = "";
		if (filename == null){
			return fileext;
		}
		// Returns the extension with its dot, starting at the last dot: "clip.amr" gives ".amr"
		// and "a.b.jpg" gives ".jpg". A name with no dot, or a null name, gives an empty string.
		int dot = filename.lastIndexOf(".");
	    if (dot >= 0) {
	    	fileext = filename.substring(dot);
	    }
	    return fileext;
	}
	
	public void storeFile(ChatMessageInfo cm)
	{
		// Type 0 (text) keeps its body inline; the body of every other type is treated as Base64
		// file content.
		if (cm.getType() != 0) {
			FileOutputStream fout = null;
			try {
				String filename = ApplicationUtils.getApplication(this).getExteranlStorePath() + "/";
				String fileext = "";
				if (cm.getFlags() == 1) {
					filename += "sendout/";
				}
				else {
					filename += "received/";
				}
				// Example: flags 2, type 2 and title "note.amr" write to the external path plus
				// received/voices/ plus a random UUID and ".amr". Types 1 and 5 share pictures/. A
				// type other than 1, 2, 4 or 5 goes straight into sendout/ or received/ with no
				// extension.
				if (cm.getType() == 2){ //VoiceType
					filename += "voices/";
					fileext = getFileExt(cm.getTitle());
				}
				else if (cm.getType() == 1 || cm.getType() == 5) { //PictureType
					filename += "pictures/";
					fileext = getFileExt(cm.getTitle());
				}
				else if (cm.getType() == 4) { // Video Type
					filename += "videos/";
					fileext = getFileExt(cm.getTitle());
				}
				//must create the directory structure
				File dfile = new File(filename);
				// Creates any missing parent folders. Its result is not checked, so a failure only
				// shows when the stream is opened.
				dfile.mkdirs();
				
				// The random UUID gives each file its name; the title only supplies the extension.
				filename += UUID.randomUUID().toString() + fileext;
				byte[] buf = Base64.decode(cm.getBody(), Base64.DEFAULT);
				File file = new File(filename);
				fout = new FileOutputStream(file);
				fout.write(buf);
				//store the filename to the table
				cm.setBody(filename);
				cm.setExternal(true);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					// Any error from closing is ignored, including the case where the stream was
					// never opened.
					fout.close();
				} catch (Exception ex) {
					
				}
			}
		}
	}

}
