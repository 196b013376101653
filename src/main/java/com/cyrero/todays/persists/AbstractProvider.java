/*
 * Generic reflective SQLite access for one bean type whose table name is the class's simple name
 * and whose rows are identified by a fixed list of key columns. Reads build a where clause from
 * the keys or from caller conditions, run it on a database taken from the helper, and turn each
 * cursor row into a new instance through the helper's populate. Key values are read from the bean
 * through public get<Key> methods, and store chooses between update and insert by first looking
 * the row up by those keys. Each public operation opens its own database and closes it through
 * DatabaseHelper.closeDatabase before returning.
 */
package com.cyrero.todays.persists;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrero.todays.beans.BaseSync;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractProvider<T> implements Provider<T> {
    private DatabaseHelper _helper;
    private Class<T> _innerClass;
    private String _tableName;
    /**
     * Column names in the order used both for the where clause and for the bound values from
     * getKeyValues; the two must stay aligned.
     */
    private List<String> primaryKeys; 



	public AbstractProvider(DatabaseHelper helper, Class<T> tclz,
			String[] keys) {
		_helper = helper;
		_innerClass = tclz;
		// The table name comes from the bean class, so renaming the bean changes which table is
		// read.
		_tableName = tclz.getSimpleName();

		primaryKeys = new ArrayList<String>();
		
		for (String k : keys) {
			primaryKeys.add(k);
		}
	}

	public DatabaseHelper getDatabaseHelper() {
		return _helper;
	}

	public Context getContext() {
		return getDatabaseHelper().getContext();
	}

	@Override
	public T createObject() {
		// Needs a public no-argument constructor; if instantiation fails the trace is printed and
		// null is returned.
		T t = null;
		try {
			t = _innerClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return t;
	}

	public String getTableName() {
		return _tableName;
	}

	@Override
	public T findById(T t) {
		SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
		try {
			// Errors from the lookup are not caught here, so they reach the caller, while the
			// finally still closes the database.
			return this._queryById(t, db);
		} finally {
			DatabaseHelper.closeDatabase(db);
		}
	}

	protected String getQueryByKeys() {
		StringBuffer bufKey = new StringBuffer();
		// For keys A and B this builds " A=? AND B=? AND", and the trailing three characters are
		// then cut, leaving " A=? AND B=? ".
		for (String key : primaryKeys) {
			bufKey.append(" ").append(key).append("=? ").append("AND");
		}
		// drop the trailing "AND"
		if (bufKey.length() > 3)
			bufKey.delete(bufKey.length() - 3, bufKey.length());
		return bufKey.toString();
	}

	/**
	 * Values come back as strings in primaryKeys order to match the placeholders; a null getter
	 * result or a missing getter becomes an empty string.
	 */
	protected String[] getKeyValues(T t) {
		String[] keyValues = new String[primaryKeys.size()];

		int i = 0;
		for (String key : primaryKeys) {
			keyValues[i] = getFieldValue(t, key);
			i++;
		}
		return keyValues;
	}

	/**
	 * Uses the caller's open database and leaves it open, so store can look up and write through
	 * one handle.
	 */
	protected T _queryById(T t, SQLiteDatabase db) {
		T m = null;
		
		Cursor cur = null;
		
		try {
			cur = db.query(getTableName(), new String[] { "*" },
					getQueryByKeys(), getKeyValues(t), null, null, null);

			// An instance is created before knowing a row exists and is dropped when the cursor is
			// empty.
			m = this.createObject();

			// Only the first matching row is used; no match yields null. A query error is thrown
			// on, so store never takes it for a missing row.
			if (cur.moveToNext()) {
				getDatabaseHelper().populate(cur, m);
			}
			else
				m = null;
		} catch (Exception ex) {
			throw ex;
		}finally{
			// If the query threw, cur is still null; the inner catch absorbs the close failure so
			// the original exception is the one that leaves.
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
		}
		return m;
	}
	
	public List<T> findListByCondition(String whereCause, String[] conditions, String orderBy){
		return this.findListByCondition(whereCause, conditions, orderBy, null);
	}
	
	public List<T> findListByCondition(String whereCause, String[] conditions, String orderBy, int offset, int lmt){
		// SQLite reads "offset, limit" here, so offset 20 and lmt 10 skip 20 rows and return the
		// next 10.
		return this.findListByCondition(whereCause, conditions, orderBy, offset + ", " + lmt);
	}
	
	/**
	 * Any error is printed and the rows collected so far, possibly none, are returned, so callers
	 * cannot tell a failure from an empty result.
	 */
	public List<T> findListByCondition(String whereCause, String[] conditions, String orderBy, String offsetCount) {
		List<T> ts = new ArrayList<T>();
		
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			cur = db.query(getTableName(),
					new String[] { "*" }, whereCause, conditions, null,
					null, orderBy, offsetCount);
			
			while (cur.moveToNext()) {
				T m = this.createObject();

				getDatabaseHelper().populate(cur, m);

				ts.add(m);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
			DatabaseHelper.closeDatabase(db);
		}
		return ts;
	}
	
	/**
	 * The sql must select columns that populate can map onto T; args bind to its ? placeholders in
	 * order.
	 */
	public List<T> query(String sql, String[] args){
		List<T> ts = new ArrayList<T>();
		
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			cur = db.rawQuery(sql,  args);
			
			while (cur.moveToNext()) {
				T m = this.createObject();

				getDatabaseHelper().populate(cur, m);

				ts.add(m);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
			DatabaseHelper.closeDatabase(db);
		}
		return ts;
	}

	@Override
	public List<T> findListById(String fieldName, String val) {
		// An empty sort adds no ORDER BY, leaving the row order to SQLite.
		String sort = "";
		List<T> ts = new ArrayList<T>();
		
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			// fieldName is concatenated into the SQL and must be a column name; only val is bound
			// as a parameter.
			cur = db.query(getTableName(),
					new String[] { "*" }, fieldName + " = ?", new String[]{val}, null,
					null, sort);
			
			while (cur.moveToNext()) {
				T m = this.createObject();

				getDatabaseHelper().populate(cur, m);

				ts.add(m);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
			DatabaseHelper.closeDatabase(db);
		}
		return ts;
	}
	
	public List<T> findListById(String fieldName, String val, int offset, int count) {
		String sort = "";
		List<T> ts = new ArrayList<T>();
		
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			// Same single-column lookup as above but paged: offset 0 and count 5 return the first
			// five matches.
			cur = db.query(getTableName(),
					new String[] { "*" }, fieldName + " = ?", new String[]{val}, null,
					null, sort, offset + ", " + count);
			
			while (cur.moveToNext()) {
				T m = this.createObject();

				getDatabaseHelper().populate(cur, m);

				ts.add(m);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
			DatabaseHelper.closeDatabase(db);
		}
		return ts;
	}
	
	public List<T> findAll(String sort) {
		List<T> ts = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			// No selection, so every row of the table is read; the empty argument array matches
			// the absent placeholders.
			cur = db.query(getTableName(),
					new String[] { "*" }, null, new String[0], null,
					null, sort);

			while (cur.moveToNext()) {
				T m = this.createObject();

				getDatabaseHelper().populate(cur, m);

				ts.add(m);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
			DatabaseHelper.closeDatabase(db);
		}
		return ts;
	}
	
	public List<T> findAll(String sort, int offset, int count) {
		List<T> ts = new ArrayList<T>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			cur = db.query(getTableName(),
					new String[] { "*" }, null, new String[0], null,
					null, sort, offset + ", " + count);
			
			while (cur.moveToNext()) {
				T m = this.createObject();
				
				getDatabaseHelper().populate(cur, m);
				
				ts.add(m);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			try{
				cur.close();
			}
			catch(Exception ex){
				
			}
			DatabaseHelper.closeDatabase(db);
		}
		return ts;
	}

	@Override
	public String store(T t) {
		return this.store(t, true);
	}
	
	/**
	 * Returns "OK" once the row is written and null when the write failed, as TokenProvider does.
	 */
	@Override
	public String store(T t, boolean fromWeb) {

		String ret = null;

		SQLiteDatabase db = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			// The lookup runs on the same handle; if it throws, the catch below turns the whole
			// store into a null result.
			T existing = this._queryById(t, db);

			if (existing != null) {
				// The stored LocalId is copied onto the incoming bean so the update keeps it; the
				// cast of t relies on t being the same bean type as existing.
				if(existing instanceof BaseSync)
				{
					String localId = ((BaseSync)existing).getLocalId();
					((BaseSync)t).setLocalId(localId);
				}
				getDatabaseHelper().update(db, t, getTableName(),
						getQueryByKeys(), getKeyValues(t));
			}
			else {
				
				getDatabaseHelper().insert(db, t, getTableName());
			}
			ret = "OK";
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseHelper.closeDatabase(db);
		}

		return ret;
	}
	
	


	@Override
	public String delete(T t) {

		String ret = null;

		SQLiteDatabase db = null;
		try {
			db = getDatabaseHelper().getWritableDatabase();
			
			// OK is set whenever the helper's delete returns without throwing.
			getDatabaseHelper().delete(db, getTableName(),
					getQueryByKeys(), getKeyValues(t));
			ret = "OK";
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseHelper.closeDatabase(db);
		}

		return ret;
	}
	
	
	/**
	 * Per-key counter in SyncTime: with a highest stored Sequence of 5 it writes 6 to that key's
	 * rows and returns 6; with no row it inserts 1 and returns 1. The caller's database is used
	 * and left open.
	 */
	protected long getNextSequence(String key, SQLiteDatabase db)
	{
		Cursor cur = null;
		try {
			cur = db.rawQuery("SELECT Sequence FROM SyncTime WHERE SyncType = ? ORDER BY Sequence DESC", new String[]{key});
			
			if(cur.moveToNext())
			{
				long seq = cur.getLong(cur.getColumnIndex("Sequence"));
				seq++;
				db.execSQL("UPDATE SyncTime SET Sequence = ? WHERE SyncType = ?",  new String[]{Long.toString(seq), key});
				cur.close();
				return seq;
			}
			else
			{
				db.execSQL("INSERT INTO SyncTime(Sequence, SyncType) VALUES(?, ?)",  new String[]{Long.toString(1), key});
				cur.close();
			}
		} finally {
			try{cur.close();}catch(Exception ex){}
		}
		
		return 1;
	}
	
	
	/**
	 * Tries set<propName> taking String, Integer, Long, int, then long, printing a trace for each
	 * miss, and invokes the first found. Numeric setters receive val parsed, so a non-numeric val
	 * throws NumberFormatException out of this method; with no setter nothing is set.
	 */
	protected void setFieldValue(T t, String propName, String val) {
		
		Method method = null;
		Object arg = val;
		try {
			method = _innerClass.getMethod("set"+propName, new Class[]{String.class});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method == null) {
			try {
				method = _innerClass.getMethod("set"+propName, new Class[]{Integer.class});
				arg = Integer.valueOf(Integer.parseInt(val));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		if (method == null) {
			try {
				method = _innerClass.getMethod("set"+propName, new Class[]{Long.class});
				arg = Long.valueOf(Long.parseLong(val));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		if (method == null) {
			try {
				method = _innerClass.getMethod("set"+propName, new Class[]{int.class});
				arg = Integer.valueOf(Integer.parseInt(val));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		if (method == null) {
			try {
				method = _innerClass.getMethod("set"+propName, new Class[]{long.class});
				arg = Long.valueOf(Long.parseLong(val));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		if(method != null)
			try {
				method.invoke( t, arg);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Any reflection failure, including a missing get<propName>, is printed and yields an empty
	 * string.
	 */
	protected String getFieldValue(T t, String propName)
	{
		try {
			Method method = _innerClass.getMethod("get"+propName);
			Object obj = method.invoke( t );
			
			if(obj instanceof String)
				return (String)obj;
			else if(obj != null)
				return obj.toString();
			else
				return "";
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}

	@Override
	public T findByLocalId(String localId) {
		// Reads by the LocalId column and returns the first match, or null when none matches.
		List<T> lst = this.findListById("LocalId", localId);
		if(lst == null || lst.size() <= 0)
			return null;
		return lst.get(0);
	}
	
	
	
}
