/*
 * Runs a paged two-way sync between the local entity stores and a server over HTTP POST with JSON
 * bodies. doSyncProcedure loops: each round serializes a SyncInfo holding queued local changes
 * plus statuses for the previous round's server changes, posts it, and hands the first formData
 * element of the reply to doProcessSyncInfo. That step first applies the server's statuses to the
 * local queue, then applies the server's own changes while collecting statuses, then fetches the
 * next page of queued items, refilling the same SyncInfo for the next round. The queue is written
 * through the static helpers, and entity types changed by the server accumulate in updateTypes
 * until sendBroadcast.
 */
package com.cyrero.todays.connector;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.todays.beans.BaseSync;
import com.cyrero.todays.persists.Provider;
import com.cyrero.todays.persists.SyncObjectQueueProvider;
import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.NetworkDetector;
import com.cyrero.wiseface.R;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncMLService {
	private Context _ctx;
	/**
	 * Soft reference, so the Gson built by getGson can be reclaimed under memory pressure; it is
	 * then rebuilt on the next call.
	 */
	private SoftReference<Gson> _gsonRef;
	
	/**
	 * Entity types changed by server rows across every round on this instance; nothing here clears
	 * it, so a later sendBroadcast reports all of them.
	 */
	private List<String> updateTypes=new ArrayList<String>();
	
	public SyncMLService(Context ctx){
		_ctx=ctx;
	}
	
	/**
	 * Builds the Gson once and reuses it while the soft reference holds; the same instance
	 * serializes requests and parses both statuses and server entities.
	 */
	public Gson getGson(){
		Gson gson=_gsonRef==null?null:_gsonRef.get();
		if(gson==null){
			GsonBuilder gsonBuilder=new GsonBuilder();
			gsonBuilder.addSerializationExclusionStrategy(new ExclusionStrategy() {
				
				@Override
				public boolean shouldSkipField(FieldAttributes fa) {
					// The entities' own globalId and localId stay out of outgoing JSON. SyncObject
					// carries them as its own fields, and those are sent.
					return ("globalId".equals(fa.getName())||
							"localId".equals(fa.getName()))&&fa.getDeclaringClass()!=SyncObject.class;
				}
				
				// Skips any field whose declared type is java.lang.Class, so such fields never
				// reach the JSON.
				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return clazz==Class.class;
				}
			});
			
			// The pattern applies to both writing and reading, so dates from the server must use
			// it to parse.
			gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Pretty printing adds whitespace, which lengthens each request body that is logged
			// and posted.
			gsonBuilder.setPrettyPrinting();
			
			gson=gsonBuilder.create();
			_gsonRef=new SoftReference<Gson>(gson);
		}
		
		return gson;
	}
	

	/**
	 * The first round sends empty request and response lists, so it only asks the server for its
	 * changes; doProcessSyncInfo then refills the same SyncInfo for each following round.
	 */
	public void doSyncProcedure(){
		SyncInfo syncinfo=new SyncInfo();
		syncinfo.setCount(getRowCountPerRequest());
		syncinfo.setDeviceId(getDeviceId());
		syncinfo.setSessionToken(getSessionToken());
		syncinfo.setRequest(new ArrayList<SyncObject>());
		syncinfo.setResponse(new ArrayList<SyncStatus>());
			
		boolean completed=false;
		// Ends when the request returns null, when formData is missing or empty, when its first
		// element is not an object, or when doProcessSyncInfo reports both sides done.
		do{
			JSONObject json=doHttpRequest(syncinfo);
			
			JSONArray jsonArray=json==null?null:json.optJSONArray("formData");
			if(jsonArray!=null&&jsonArray.length()>0)
			{
				JSONObject jsonSyncInfo=jsonArray.optJSONObject(0);
				if(jsonSyncInfo!=null){
					completed=doProcessSyncInfo(jsonSyncInfo,syncinfo);
				}else{
					completed=true;
				}
			}else{
				completed=true;
			}
			
		}while(!completed);
	}
	
	protected HttpPost createPostMethod(){
		String url=_ctx.getString(R.string.sync_server)+_ctx.getString(R.string.sync_url);
		return new HttpPost(url);
	}
	
	protected String toRequestBody(SyncInfo syncinfo){
		return this.getGson().toJson(syncinfo);
	}
	
	/**
	 * Returns null without sending anything when NetworkDetector reports no connection, and also
	 * on protocol or I/O failure or when the reply body is not a JSON object.
	 */
	public JSONObject doHttpRequest(SyncInfo request){
		JSONObject json=null;
		if(NetworkDetector.isNetworkConnected()){
			String jsonRequest=toRequestBody(request);
			Log.d("SyncML", "length: "+jsonRequest.length() );
			
			HttpPost httpPost =createPostMethod();
			try {
				httpPost.setHeader("Content-Type", "text/json");
				
				httpPost.setHeader("DeviceID", ApplicationUtils.getApplication(_ctx).getDeviceId_2());
				httpPost.setHeader("DeviceType","Android "+Build.PRODUCT+"("+Build.TYPE+") "+Build.MODEL);
				// Sent as a fixed 50, independent of getRowCountPerRequest, which supplies the
				// count in the body.
				httpPost.setHeader("PagingRows", "50");
				httpPost.setHeader("SessionToken", getSessionToken());
				
				StringEntity entity=new StringEntity(jsonRequest,"utf-8");
				httpPost.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				DefaultHttpClient httpClient=ApplicationUtils.getApplication(_ctx).getHttpClient(60000, 0);
				
				HttpResponse response=httpClient.execute(httpPost);
				
				json=responseToJson(response);
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// An I/O failure is recorded in NetworkDetector rather than printed; the method
				// then returns null, which ends the sync loop.
				NetworkDetector.setNetworkException(true);
			}
		}

		return json;
	}
	
	/**
	 * Reads the whole entity body into memory and decodes it as UTF-8; a body that is not a JSON
	 * object yields null rather than an exception, while read failures propagate as IOException.
	 */
	public JSONObject responseToJson(HttpResponse resp)throws IOException{
		JSONObject json=null;
		
		InputStream instream=resp.getEntity().getContent();
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buffer=new byte[4096];
		int length=0;
		// Copies 4096-byte chunks until read returns no bytes, which includes -1 at end of stream.
		do{
			length=instream.read(buffer, 0, 4096);
			if(length>0)
				bos.write(buffer, 0, length);
		}while(length>0);


		try{
			String jsonStr=new String(bos.toByteArray(),"utf-8");
			Log.d("SyncML", jsonStr);
			json=new JSONObject(jsonStr);
		}catch(JSONException exc){
			
		}
		
		return json;
	}
	
	
	/**
	 * Returns true only when the server marks itself completed and this side has nothing left to
	 * send, that is no queued items and no statuses. Example: completed=true with two rows applied
	 * gives two statuses, so it returns false and one more round carries those statuses.
	 */
	public boolean doProcessSyncInfo(JSONObject json,SyncInfo response){
		String deviceId=json.optString("deviceId");
		boolean completed=json.optBoolean("completed");
		JSONArray responseJson=json.optJSONArray("response");
		JSONArray requestJson=json.optJSONArray("request");
		// A missing or zero count falls back to the local rows-per-request setting; it limits how
		// many queue items are fetched below.
		int count=json.optInt("count");
		if(count==0){
			count=getRowCountPerRequest();
		}
		
		//if the request was not come from the same device...
		if(!TextUtils.equals(deviceId, getDeviceId())){
			Log.w("ERR",deviceId+" was not match to current device "+ getDeviceId());
			return true;
		}
		
		// Statuses are applied before fetchSyncRequest runs, so entries the server acknowledged
		// have already left the queue when its top is read.
		List<SyncStatus> rstatus=new ArrayList<SyncStatus>();
		response.setDeviceId(getDeviceId());
		response.setSessionToken(getSessionToken());
		response.setCount(getRowCountPerRequest());
		
		if(json!=null&&responseJson!=null)
			doResponseStatus(responseJson);
		

		if(json!=null&&requestJson!=null)
			doResponseSync(requestJson,rstatus);
		
		response.setResponse(rstatus);
		
		List<SyncObject> syncCmds=new ArrayList<SyncObject>();
		fetchSyncRequest(count,syncCmds);
		
		response.setRequest(syncCmds);

		// Set on every page, so a page with something to send clears the flag an earlier one set.
		response.setCompleted(syncCmds.size()==0&&rstatus.size()==0);
		
		return (completed&&response.isCompleted());
	}
	
	/**
	 * Handles the server's verdicts on items sent last round, matching each to a queue entry by
	 * syncId.
	 */
	protected void doResponseStatus(JSONArray ja){
		// The type token names the element type, so Gson builds SyncStatus objects, not maps.
		List<SyncStatus> syncStatus=getGson().fromJson(ja.toString(), new TypeToken<List<SyncStatus>>(){}.getType());
		SyncObjectQueueProvider provider=(SyncObjectQueueProvider)ApplicationUtils.getApplication(_ctx).lookupProvider(SyncObjectQueueInfo.class);
		
		if(syncStatus!=null)
		for(SyncStatus ss : syncStatus){
			// OK and EXIST carry the server's globalId, which the queue entry and the entity keep.
			if(ss.getStatus()==SyncStatus.STATUS_OK||ss.getStatus()==SyncStatus.STATUS_EXIST){
				SyncObjectQueueInfo soq=provider.findBySyncId(ss.getSyncId());
				if(soq!=null){
					soq.setGlobalId(ss.getGlobalId());
					provider.store(soq);
					
					Provider entityProvider=ApplicationUtils.getApplication(_ctx).lookupProvider(soq.getEntityType());
					if(entityProvider!=null){
						Object entity=entityProvider.findByLocalId(soq.getLocalId());
						if(entity!=null&&entity instanceof BaseSync){
							BaseSync baseSync=(BaseSync)entity;
							baseSync.globalId(ss.getGlobalId());
							entityProvider.store(baseSync);
						}
					}
				}
			}
			// OK, VERION and EXIST all mean the server needs nothing more for this item, so it is
			// removed from the queue.
			if(ss.getStatus()==SyncStatus.STATUS_OK||ss.getStatus()==SyncStatus.STATUS_VERION
					||ss.getStatus()==SyncStatus.STATUS_EXIST){
				// NOT_EXIST and ERROR leave the entry in the queue, where fetchSyncRequest can
				// pick it up again.
				provider.deleteBySyncId(ss.getSyncId());
			}
		}
	}
	
	/**
	 * Applies each server row to the store for its entityType and appends one status per row to
	 * rstatus, keyed by the row's syncId, for the next request.
	 */
	protected void doResponseSync(JSONArray jsonArray,List<SyncStatus> rstatus){
		if(rstatus==null) throw new IllegalArgumentException("List<SyncStatus> rstatus is null.");
		
		SyncObjectQueueProvider provider=(SyncObjectQueueProvider)ApplicationUtils.getApplication(_ctx).lookupProvider(SyncObjectQueueInfo.class);
		
		if(jsonArray!=null)
		for(int i=0;i<jsonArray.length();i++){
			JSONObject row=jsonArray.optJSONObject(i);
			int version=row.optInt("version");
			String syncId=row.optString("syncId");
			String localId=row.optString("localId");
			String globalId=row.optString("globalId");
			String entityType=row.optString("entityType");
			String operation=row.optString("operation");
			String entityDataStr=row.optString("entity");
			
			Provider dbstoreProvider=ApplicationUtils.getApplication(_ctx).lookupProvider(entityType);
			
			
			// With no provider for the type the row cannot be stored here, so it is reported as
			// NOT_EXIST.
			if(dbstoreProvider==null){
				SyncStatus ns=new SyncStatus(syncId,SyncStatus.STATUS_NOT_EXIST);
				rstatus.add(ns);
			}else{
				SyncObjectQueueInfo soq=provider.findSyncObjectQueueInfoByEntityType(entityType, globalId);
				// A queued local copy with a higher version wins: the row is skipped and reported
				// as VERION. Example: queued version 3 and row version 2 gives VERION; equal
				// versions, or no queued entry, let the row be applied.
				if(soq!=null&&soq.getEntityVersion().intValue()>version){
					//the object will be replace by the object in queue
					SyncStatus ss=new SyncStatus(syncId,SyncStatus.STATUS_VERION);
					rstatus.add(ss);
				}else{
					try {
						Object entity=getGson().fromJson(entityDataStr, dbstoreProvider.createObject().getClass());
						// Any other operation parses the entity but neither stores nor deletes it,
						// yet it is still recorded and reported OK.
						if(TodayService.OPERATION_ADD.equals(operation)||TodayService.OPERATION_UPD.equals(operation)){
							dbstoreProvider.store(entity);
						}else if(TodayService.OPERATION_DEL.equals(operation)){
							dbstoreProvider.delete(entity);
						}
						
						if(!updateTypes.contains(entityType)){
							updateTypes.add(entityType);
						}
						
						// Records the applied change in the queue at the server's version, which
						// sets rightsId to 1. An entity that is not a BaseSync throws here and
						// gets ERROR alone, as OK is added only after this.
						updateSyncObjectVersion(_ctx,entityType,operation,(BaseSync)entity,version);
						
						SyncStatus ss=new SyncStatus(syncId,SyncStatus.STATUS_OK);
						rstatus.add(ss);
					} catch (Exception e) {
						SyncStatus ss=new SyncStatus(syncId,SyncStatus.STATUS_ERROR);
						rstatus.add(ss);
					}
				}
			}
		}
	}
	
	
	/**
	 * Fills syncCmds with up to count queue entries; entries whose type has no provider, or whose
	 * entity is gone or not a BaseSync, are skipped and left in the queue.
	 */
	protected void fetchSyncRequest(int count,List<SyncObject> syncCmds){
		List<SyncObjectQueueInfo> list=findTopQueueedItem(count);
		
		for(SyncObjectQueueInfo soq:list){
			
			Provider provider=ApplicationUtils.getApplication(_ctx).lookupProvider(soq.getEntityType());
			if(provider!=null){
				SyncObject so=new SyncObject();
				Object entity=provider.findByLocalId(soq.getLocalId());
				if(entity!=null&&entity instanceof BaseSync){
					so.setEntity((BaseSync)entity);
					so.setEntityType(soq.getEntityType());
					so.setGlobalId(soq.getGlobalId());
					so.setLocalId(soq.getLocalId());
					so.setSyncId(soq.getSyncId());
					so.setOperation(soq.getOperation());
					so.setVersion(soq.getEntityVersion());
					syncCmds.add(so);
				}
			}
		}
	}

	
	public int getRowCountPerRequest(){
		return ApplicationUtils.getApplication(_ctx).getRowCountPerRequest();
	}
	
	
	/**
	 * Null when there is no current token; the same value goes into both the SessionToken header
	 * and the body.
	 */
	public String getSessionToken(){
		TokenInfo token=ApplicationUtils.getApplication(_ctx).getCurrentToken();
		return (null==token)?null:token.getToken();
	}
	
	public String getDeviceId(){
		return ApplicationUtils.getApplication(_ctx).getDeviceId_2();
	}
	
	/**
	 * Sends one broadcast whose MESSAGE is the changed types as Arrays.toString text, e.g. "[A,
	 * B]"; with no changes nothing is sent.
	 */
	public void sendBroadcast(){
		if(updateTypes.size()>0){
			Intent intent=new Intent(TodayService.TODAY_SYNC_BROADCAST);
			intent.putExtra("MESSAGE", Arrays.toString(updateTypes.toArray()));
			_ctx.sendBroadcast(intent);
		}
	}
	

	public List<SyncObjectQueueInfo> findTopQueueedItem(int count){
		SyncObjectQueueProvider provider=(SyncObjectQueueProvider)ApplicationUtils.getApplication(_ctx).lookupProvider(SyncObjectQueueInfo.class);
		return provider.findListByCount(count);
	}
	
	/**
	 * Queues a record of a change applied from the server, with a fresh UUID syncId, rightsId 1
	 * and the server's version as given, whether or not an entry for the same type and globalId
	 * already exists.
	 */
	public static void updateSyncObjectVersion(Context ctx,String entityType,String op,BaseSync syncObj,int ver){
		SyncObjectQueueProvider provider=(SyncObjectQueueProvider)ApplicationUtils.getApplication(ctx).lookupProvider(SyncObjectQueueInfo.class);
		SyncObjectQueueInfo queueInfo=new SyncObjectQueueInfo();
		queueInfo.setEntityType(entityType);
		queueInfo.setLocalId(syncObj.getLocalId());
		queueInfo.setGlobalId(syncObj.globalId());
		queueInfo.setOperation(op);
		queueInfo.setUpdateTime(new Date());
		queueInfo.setSyncId(ApplicationUtils.randomUUIDAsString());
		queueInfo.setRightsId(1L);
		
		//如果已经存在，则复制其sequence
		SyncObjectQueueInfo soqInfo=provider.findSyncObjectQueueInfoByEntityType(entityType, syncObj.globalId());
		if(soqInfo!=null){
			queueInfo.setSyncSequenceId(soqInfo.getSyncSequenceId());
			queueInfo.setEntityVersion(ver);
		}else{
			queueInfo.setEntityVersion(ver);
		}
		
		provider.store(queueInfo);
	}
	
	/**
	 * Queues a local change with rightsId 0, as opposed to 1 for changes applied from the server.
	 * The version continues from an existing entry for the same type and globalId, e.g. 4 becomes
	 * 5, and starts at 1 otherwise.
	 */
	public static void addSyncObjectToQueue(Context ctx,String entityType,String op,BaseSync syncObj){
		SyncObjectQueueProvider provider=(SyncObjectQueueProvider)ApplicationUtils.getApplication(ctx).lookupProvider(SyncObjectQueueInfo.class);
		SyncObjectQueueInfo queueInfo=new SyncObjectQueueInfo();
		queueInfo.setEntityType(entityType);
		queueInfo.setLocalId(syncObj.getLocalId());
		queueInfo.setGlobalId(syncObj.globalId());
		queueInfo.setOperation(op);
		queueInfo.setUpdateTime(new Date());
		queueInfo.setSyncId(ApplicationUtils.randomUUIDAsString());
		queueInfo.setRightsId(0L);
		
		//如果已经存在，则复制其ver code, sequence
		SyncObjectQueueInfo soqInfo=provider.findSyncObjectQueueInfoByEntityType(entityType, syncObj.globalId());
		if(soqInfo!=null){
			queueInfo.setSyncSequenceId(soqInfo.getSyncSequenceId());
			queueInfo.setEntityVersion(soqInfo.getEntityVersion()+1);
		}else{
			queueInfo.setEntityVersion(1);
		}
		
		provider.store(queueInfo);
	}
}
