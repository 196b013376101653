/*
 * Provides two shared Gson instances, each built on first use and cached in a static soft
 * reference, so it is rebuilt if the garbage collector clears it. Both use the "yyyy-MM-dd
 * HH:mm:ss" date pattern, skip Class-typed fields and drop every field named globalId or localId
 * whatever its class; the chat message one also drops status, external, processing and receipt
 * fields and sessionId.
 */
package com.cyrero.todays.connector;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.SoftReference;

public class TodayGsonBuilder {
	private static SoftReference<Gson> _gsonChatMessageRef;
	private static SoftReference<Gson> _gsonGeneralRef;
	
	/**
	 * The exclusions apply only when serializing, so these fields are still read when parsing.
	 */
	public static Gson getChatMessageGson(){
		Gson gson=_gsonChatMessageRef==null?null:_gsonChatMessageRef.get();
		if(gson==null){
			GsonBuilder gsonBuilder=new GsonBuilder();
			gsonBuilder.addSerializationExclusionStrategy(new ExclusionStrategy() {
				
				@Override
				public boolean shouldSkipField(FieldAttributes fa) {
					return "globalId".equals(fa.getName())||
							"localId".equals(fa.getName())||
							"status".equals(fa.getName())||
							"external".equals(fa.getName())||
							"processed".equals(fa.getName())||
							"processTime".equals(fa.getName())||
							"receivedTime".equals(fa.getName())||
							"sessionId".equals(fa.getName());
				}
				
				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return clazz==Class.class;
				}
			});
			
			gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			
			gson=gsonBuilder.create();
			_gsonChatMessageRef=new SoftReference<Gson>(gson);
		}
		
		return gson;
	}
	
	/**
	 * Unlike the Gson in SyncMLService, this one drops globalId and localId on every class and
	 * does not pretty-print.
	 */
	public static Gson getGeneralGson(){
		Gson gson=_gsonGeneralRef==null?null:_gsonGeneralRef.get();
		if(gson==null){
			GsonBuilder gsonBuilder=new GsonBuilder();
			gsonBuilder.addSerializationExclusionStrategy(new ExclusionStrategy() {
				
				@Override
				public boolean shouldSkipField(FieldAttributes fa) {
					return "globalId".equals(fa.getName())||
							"localId".equals(fa.getName());
				}
				
				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return clazz==Class.class;
				}
			});
			
			gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			
			gson=gsonBuilder.create();
			_gsonGeneralRef=new SoftReference<Gson>(gson);
		}
		
		return gson;
	}
}
