package com.cyrero.todays.persists;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Persists a single token row in a table named after the TokenInfo class; storing always replaces
 * whatever was there.
 */
public class TokenProvider implements Provider<TokenInfo> {

	private DatabaseHelper _helper;
	public TokenProvider(DatabaseHelper helper) {
		_helper=helper;
	}

	public DatabaseHelper getDatabaeHelper() {
		return _helper;
	}
	/**
	 * Set data source. 
	 * @param databaseHelper 
	 */
	public void setDatabaeHelper(DatabaseHelper databaseHelper) {
		_helper=databaseHelper;
	}
	@Override
	public TokenInfo createObject() {
		return new TokenInfo();
	}
	@Override
	public TokenInfo findById(TokenInfo id) {
		// The id argument is ignored; the first stored row is returned, or null when the table is
		// empty.
		List<TokenInfo> tok = findListById("", "");
		return (tok!=null && tok.size()>0?tok.get(0):null);
	}
	@Override
	public List<TokenInfo> findListById(String fieldName, String keyval) {
		// TODO Maybe some optimization should be applied here. i.e. use synchronize to access the db.
		Cursor cur = null;
		SQLiteDatabase db=null;
		List<TokenInfo> tokens = new ArrayList<TokenInfo>();
		try {
			// Query errors are printed and swallowed, so the caller gets the rows read so far,
			// possibly an empty list, never null.
			db = getDatabaeHelper().getWritableDatabase();
			// All stored tokens are returned; the arguments are not used as a filter.
			String sql = "SELECT * FROM "+TokenInfo.class.getSimpleName();
			cur = db.rawQuery(sql, new String[]{});
			while(cur.moveToNext()) {
				TokenInfo token= new TokenInfo();
				getDatabaeHelper().populate(cur, token);
				tokens.add(token);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if(cur!=null)
				cur.close();
			// The database is closed after every call, so each call opens its own connection.
			DatabaseHelper.closeDatabase(db);
		}
		return tokens;
	}
	@Override
	public String store(TokenInfo token) {
		SQLiteDatabase db = null;
		try {
			db = getDatabaeHelper().getWritableDatabase();
			// Only one token is kept, so the old ones are removed first.
			getDatabaeHelper().delete(db, TokenInfo.class.getSimpleName(), null, null);
			getDatabaeHelper().insert(db, token, TokenInfo.class.getSimpleName());
			return token.getDeviceId();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			DatabaseHelper.closeDatabase(db);
		}
		// Null here means the delete or insert threw; success returns the token's device id.
		return null;
	}
	@Override
	public TokenInfo findByLocalId(String localId) {
		return null;
	}

	@Override
	public String delete(TokenInfo token) {
    	return "OK";
	}
	@Override
	public String store(TokenInfo obj, boolean addToQueue) {
		return null;
	}
}
