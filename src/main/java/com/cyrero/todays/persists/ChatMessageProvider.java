/*
 * Chat message storage keyed by MessageId, adding session-scoped reads ordered by MessageId and a
 * bulk mark-as-read on top of the generic provider's condition queries.
 */
package com.cyrero.todays.persists;

import android.database.sqlite.SQLiteDatabase;

import com.cyrero.todays.beans.ChatMessageInfo;

import java.util.List;

public class ChatMessageProvider extends AbstractProvider<ChatMessageInfo> {
	
	public ChatMessageProvider(DatabaseHelper helper) {
		super(helper, ChatMessageInfo.class,
				new String[] { "MessageId" });
	}
	
	public List<ChatMessageInfo> findBySession(long sessionId)
	{
		return this.findListByCondition("SessionId = ? ", new String[]{Long.toString(sessionId)}, "MessageId DESC");
	}
	
	public List<ChatMessageInfo> findBySession(long sessionId, int type)
	{
		// Filters one session by message type, newest first.
		return this.findListByCondition("SessionId = ? AND Type = ?", new String[]{Long.toString(sessionId), Integer.toString(type)}, "MessageId DESC");
	}
	
	/**
	 * With messageId -1 the count newest messages are returned, newest first. Otherwise the count
	 * messages just before messageId come back, also newest first.
	 */
	public List<ChatMessageInfo> findBySession(long sessionId, long messageId, int count)
	{
		// count goes in as the limit string, so count 20 returns at most 20 rows with no offset.
		if(messageId == -1)
			return this.findListByCondition("SessionId = ? ", new String[]{Long.toString(sessionId)}, "MessageId DESC", Integer.toString(count));
		else
			return this.findListByCondition("SessionId = ? AND MessageId < ?", new String[]{Long.toString(sessionId), Long.toString(messageId)}, "MessageId DESC", Integer.toString(count));
	}
	
	public List<ChatMessageInfo> findUnreadMessageBySession(long sessionId)
	{
		// Unprocessed messages come back oldest first, the reverse order of the other session
		// reads.
		return this.findListByCondition("SessionId = ?  AND Processed = 0", new String[]{Long.toString(sessionId)}, "MessageId ASC");
	}
	
	public void updateUnreadMessageToRead(long sessionId){
		SQLiteDatabase db = null;
		try {
			db = this.getDatabaseHelper().getWritableDatabase();
			// Marks every message of the session Processed = 1, the flag
			// findUnreadMessageBySession tests; errors are printed and not rethrown.
			db.execSQL("UPDATE ChatMessageInfo SET Processed = 1 WHERE SessionId="+sessionId);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			DatabaseHelper.closeDatabase(db);
		}
	}

	@Override
	public ChatMessageInfo findByLocalId(String localId) {
		return null;
	}
}
