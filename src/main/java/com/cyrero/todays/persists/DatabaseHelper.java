/*
 * Maps plain bean classes to SQLite tables by reflection: public getX methods become columns named
 * X, setX methods fill beans from cursor rows, and PersistField annotations exclude getters or
 * mark the key that SQLite or a generated UUID fills. Callers open a database through
 * getReadableDatabase or getWritableDatabase, pass it to insert, update, delete or populate, and
 * must then hand it to closeDatabase. Both open methods take one static write lock that stays held
 * until closeDatabase, so database work through any instance of this helper runs one thread at a
 * time. Dates are stored as text in one pattern that insert and update write and populate parses
 * back.
 */
package com.cyrero.todays.persists;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyrero.todays.beans.ChatMessageInfo;
import com.cyrero.todays.beans.OverallInfo;
import com.cyrero.todays.beans.TodayQueueInfo;
import com.cyrero.todays.connector.SyncObjectQueueInfo;
import com.cyrero.todays.utils.ApplicationUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class DatabaseHelper extends SQLiteOpenHelper {
	// Static, so every helper instance in the process shares this one lock; this class uses only
	// its write half.
	public static final ReentrantReadWriteLock _rwLock = new ReentrantReadWriteLock();

	// Zero-length array that serves here as the monitor around the superclass open calls.
	public static final byte[] _databaseLock = new byte[0];

	// Assigned in the static initializer below, which runs after _rwLock is created because static
	// initializers run in textual order.
	public static final ReentrantReadWriteLock.WriteLock _writeLock;

	private Context _ctx;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

		_ctx = context;
	}

	// Opens the named database at schema version 1 with the default cursor factory.
	public DatabaseHelper(Context context, String dbname) {
		this(context, dbname, null, 1);
	}

	public Context getContext() {
		return _ctx;
	}

	static {
		_writeLock = _rwLock.writeLock();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// The write lock is taken even for reads and is held after return, so every caller
		// must pair this with closeDatabase or other threads block forever. It is taken before
		// the monitor, so a thread waiting for it never holds the monitor that its holder needs.
		_writeLock.lock();
		synchronized (_databaseLock) {
			return super.getReadableDatabase();
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// The write lock is reentrant, so a thread that opens twice holds it twice and must call
		// closeDatabase twice before any other thread can open.
		_writeLock.lock();
		synchronized (_databaseLock) {
			return super.getWritableDatabase();
		}
	}

	// Closes the handle if there is one and releases one hold of the write lock. It unlocks even
	// when db is null, so a caller whose open call threw after locking still releases the lock in
	// its finally block; if the calling thread holds no lock, the IllegalMonitorStateException
	// from unlock is swallowed.
	public static void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			try {
				db.close();
			} catch (Exception ex) {
			}
		}

		try {
			_writeLock.unlock();
		} catch (Exception ex) {
		}
	}

	// Runs when the database file is first created; each table is named after the bean class's
	// simple name and gets its columns from that class's public getters.
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the tables
		createTable(SyncTime.class, db);
		createTable(OverallInfo.class, db);
		createTable(ChatMessageInfo.class, db);
		createTable(TodayQueueInfo.class, db);
		createTable(TokenInfo.class, db);
		createTable(SyncObjectQueueInfo.class, db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	// Copies the cursor's current row into obj through its setters, matching each column name to a
	// setX method without regard to case; a column EntityVersion looks up setentityversion.
	// Columns with no matching setter or an unsupported parameter type are skipped, and a failure
	// on one column is printed without stopping the others.
	public void populate(Cursor cursor, Object obj) {
		Method[] methods = obj.getClass().getMethods();

		String[] columns = cursor.getColumnNames();

		// Must match the pattern that insert and update use for Date columns, or stored dates will
		// not parse back.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");

		// Keys are lower-cased names, so methods that share a name collapse to whichever one
		// getMethods lists last.
		Map<String, Method> methodMap = new HashMap<String, Method>();
		for (Method method : methods) {
			methodMap.put(method.getName().toLowerCase(), method);
		}

		for (String col : columns) {
			// 1. Find set methods
			String methodName = new StringBuilder().append("set").append(col)
					.toString().toLowerCase();

			Method method = methodMap.get(methodName);
			if (method != null) {
				// A matching method with no parameters gets Void as its type, which matches no
				// branch below, so that column is skipped.
				Class[] paramsTypes = method.getParameterTypes();
				 Class <?> paramType;
				if (paramsTypes.length > 0)
					paramType = paramsTypes[0];
				else
					paramType = Void.class;

				try {
					if (paramType.equals(java.util.Date.class)) {
						String dateText = cursor.getString(cursor
								.getColumnIndex(col));

						try {
							// Text that fails to parse leaves the property unchanged instead of
							// failing the whole row.
							Date dt = format.parse(dateText);
							method.invoke(obj, dt);
						} catch (Exception ex) {
						}
					} else if (paramType.equals(String.class)) {
						method.invoke(obj,
								cursor.getString(cursor.getColumnIndex(col)));
					} else if (paramType.equals(Float.class)
							|| paramType.equals(float.class)) {
						method.invoke(obj,
								cursor.getFloat(cursor.getColumnIndex(col)));
					} else if (paramType.equals(Integer.class)
							|| paramType.equals(int.class)) {
						method.invoke(obj,
								cursor.getInt(cursor.getColumnIndex(col)));
					} else if (paramType.equals(Double.class)
							|| paramType.equals(double.class)) {
						method.invoke(obj,
								cursor.getDouble(cursor.getColumnIndex(col)));
					} else if (paramType.equals(Long.class)
							|| paramType.equals(long.class)) {
						method.invoke(obj,
								cursor.getLong(cursor.getColumnIndex(col)));
					} else if (paramType.equals(Boolean.class)
							|| paramType.equals(boolean.class)) {
						// Booleans are read as integers: 0 gives false and any other value, such
						// as 1 or -1, gives true.
						int res = cursor.getInt(cursor.getColumnIndex(col));

						if (res == 0) {
							method.invoke(obj, Boolean.FALSE);
						} else {
							method.invoke(obj, Boolean.TRUE);
						}
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// A getter is persisted unless it is annotated PersistField(false); with no annotation the
	// answer is true. Only annotations declared directly on this method are checked.
	private boolean isPersistField(Method method) {
		PersistField pf = null;

		Annotation anno[] = method.getDeclaredAnnotations();
		for (Annotation annotation : anno) {
			if (annotation instanceof PersistField) {
				pf = (PersistField) annotation;
				break;
			}
		}

		return (pf != null) ? pf.value() : true;
	}

	// Builds and runs a CREATE TABLE IF NOT EXISTS statement named after the class's simple name,
	// with one column per persisted public getter, inherited ones included. Column order follows
	// getMethods, which gives no fixed order.
	protected void createTable(Class clz, SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();

		builder.append("CREATE TABLE IF NOT EXISTS ")
				.append(clz.getSimpleName()).append("(");

		// 1. Parse class foreach all getXXXX methods
		Method[] methods = clz.getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			StringBuilder columnBuilder = new StringBuilder();

			// Only the get prefix is recognized, so is-style boolean getters produce no column.
			if (methodName.startsWith("get")) {
				// 1. Check is persisted field?
				if (isPersistField(method)) {
					methodName = methodName.substring(3);

					columnBuilder.append(methodName).append(" ");

					Class<?> returnType = method.getReturnType();

					// Date maps to DATE, String to text, float and double to float, int and long
					// to INTEGER, and boolean to BOOL; an int or long key marked autoincrement
					// also becomes the primary key.
					if (returnType.equals(java.util.Date.class)) {
						columnBuilder.append("DATE");
					} else if (returnType.equals(String.class)) {
						columnBuilder.append("text");
					} else if (returnType.equals(Float.class)
							|| returnType.equals(float.class)) {
						columnBuilder.append("float");
					} else if (returnType.equals(Integer.class)
							|| returnType.equals(int.class)) {
						columnBuilder.append("INTEGER");

						if (isAutoincrementField(method))
							columnBuilder.append(" PRIMARY KEY AUTOINCREMENT");
					} else if (returnType.equals(Double.class)
							|| returnType.equals(double.class)) {
						columnBuilder.append("float");
					} else if (returnType.equals(Long.class)
							|| returnType.equals(long.class)) {
						columnBuilder.append("INTEGER");

						if (isAutoincrementField(method))
							columnBuilder.append(" PRIMARY KEY AUTOINCREMENT");
					} else if (returnType.equals(Boolean.class)
							|| returnType.equals(boolean.class)) {
						columnBuilder.append("BOOL");
					} else {
						// Any other return type yields no column; for example Object.getClass,
						// which every bean inherits, returns Class and is dropped here.
						columnBuilder.delete(0, columnBuilder.length());
					}
				}

				if (columnBuilder.length() > 0)
					builder.append(columnBuilder.toString()).append(",");
			}
		}

		// Removes the comma after the last column; for SyncTime the result is CREATE TABLE IF NOT
		// EXISTS SyncTime(Sequence INTEGER,SyncType text), with the columns in getMethods order.
		builder.delete(builder.length() - 1, builder.length());
		builder.append(")");

		Log.w("Database", builder.toString());
		db.execSQL(builder.toString());
	}

	// Writes a key value into obj's autoincrement property. It takes the first public method
	// marked PersistField(autoincrement = true), cuts its first three characters to get the column
	// name, and calls the setter with exactly that name after set. An int setter gets the value
	// narrowed by a cast, so 4294967297 becomes 1; setters of other types are ignored.
	public void setAutoincrementValue(long value, Object obj) {
		Method[] methods = obj.getClass().getMethods();
		Method getIncrementMethod = null;
		for (Method method : methods) {
			if (isAutoincrementField(method)) {
				getIncrementMethod = method;
				break;
			}
		}

		if (getIncrementMethod != null) {
			String col = getIncrementMethod.getName().substring(3);

			String methodName = "set" + col;

			Method setMethod = null;
			for (Method method : methods) {
				if (method.getName().equals(methodName)) {
					setMethod = method;
					break;
				}
			}

			if (setMethod != null) {
				Class[] paramsTypes = setMethod.getParameterTypes();

				final Class paramType;
				if (paramsTypes.length > 0)
					paramType = paramsTypes[0];
				else
					paramType = Void.class;

				try {
					if (paramType.equals(Integer.class)
							|| paramType.equals(int.class)) {
						setMethod.invoke(obj, (int) value);
					} else if (paramType.equals(Long.class)
							|| paramType.equals(long.class)) {
						setMethod.invoke(obj, value);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// True only when this method itself carries PersistField with autoincrement set.
	private boolean isAutoincrementField(Method method) {
		PersistField pf = null;

		Annotation anno[] = method.getDeclaredAnnotations();
		for (Annotation annotation : anno) {
			if (annotation instanceof PersistField) {
				pf = (PersistField) annotation;
				break;
			}
		}

		return (pf != null) ? pf.autoincrement() : false;
	}

	// Writes every non-null persisted getter value of entity into the rows matched by keyQuerys
	// and keyValues. Null properties are left out of the ContentValues, so those columns keep
	// their stored values instead of becoming NULL, and a getter that throws counts as null. The
	// key column is written too when its value is non-null.
	public void update(SQLiteDatabase db, Object entity, String tableName,
                       String keyQuerys, String[] keyValues) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");

		ContentValues values = new ContentValues();
		Class clz = entity.getClass();
		Method[] methods = clz.getMethods();
		for (Method method : methods) {
			String methodName = method.getName();

			if (methodName.startsWith("get")) {
				// 1. Check is persisted field?
				if (isPersistField(method)) {
					methodName = methodName.substring(3);

					Class<?> returnType = method.getReturnType();
					Object retValue = null;
					try {
						retValue = method.invoke(entity);
					} catch (Exception e) {
					}

					if (retValue != null) {
						if (returnType.equals(java.util.Date.class)) {
							Date dt = (Date) retValue;
							values.put(methodName, format.format(dt));
						} else if (returnType.equals(String.class)) {
							values.put(methodName, (String) retValue);
						} else if (returnType.equals(Float.class)
								|| returnType.equals(float.class)) {
							values.put(methodName, (Float) retValue);
						} else if (returnType.equals(Integer.class)
								|| returnType.equals(int.class)) {
							values.put(methodName, (Integer) retValue);

						} else if (returnType.equals(Double.class)
								|| returnType.equals(double.class)) {
							values.put(methodName, (Double) retValue);
						} else if (returnType.equals(Long.class)
								|| returnType.equals(long.class)) {
							values.put(methodName, (Long) retValue);

						} else if (returnType.equals(Boolean.class)
								|| returnType.equals(boolean.class)) {
							values.put(methodName, (Boolean) retValue);
						}
					}
				}
			}
		}

		// The count of changed rows is not returned, so a where clause that matches nothing passes
		// without notice.
		db.update(tableName, values, keyQuerys, keyValues);
	}

	// A null keyQuerys gives a null where clause, which deletes every row of the table; keyValues
	// is then ignored.
	public void delete(SQLiteDatabase db, String tableName, String keyQuerys,
					   String[] keyValues) {
		if (keyQuerys != null) {
			db.delete(tableName, keyQuerys, keyValues);
		} else {
			db.delete(tableName, null, new String[] {});
		}
	}

	// Inserts entity as a new row and fills in its key. A null String key marked autoincrement
	// gets a fresh UUID, which is also set on entity when a setter for it exists. An Integer or
	// Long key that SQLite must assign is remembered and its new row id is written back after the
	// insert.
	public void insert(SQLiteDatabase db, Object entity, String tableName) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");

		ContentValues values = new ContentValues();
		Class clz = entity.getClass();

		Method[] methods = clz.getMethods();

		// Holds the integer key getter whose value SQLite assigns; when several getters qualify,
		// the last one getMethods lists is kept.
		Method incrementMethod = null;

		String methodName;
		for (Method method : methods) {
			methodName = method.getName();

			if (methodName.startsWith("get")) {
				// 1. Check is persisted field?
				if (isPersistField(method)) {
					methodName = methodName.substring(3);

					Class<?> returnType = method.getReturnType();
					Object retValue = null;
					try {
						retValue = method.invoke(entity);
					} catch (Exception e) {
					}

					if (retValue == null && isAutoincrementField(method)
							&& returnType.equals(String.class)) {
						// The UUID is made before the setter lookup, so the row gets this key even
						// when no setter taking a String exists.
						String newValue = ApplicationUtils.randomUUIDAsString();

						try {
							// setNewId
							Method setter = clz.getMethod("set" + methodName,
									returnType);
							setter.invoke(entity, newValue);
							retValue = newValue;
						} catch (Throwable t) {
							retValue = newValue;
						}
					}
					// A null Long or Integer autoincrement key is assigned by SQLite and read back too.
					if (retValue == null && isAutoincrementField(method)
							&& (returnType.equals(Long.class) || returnType.equals(Integer.class))) {
						incrementMethod = method;
					}

					if (retValue != null) {
						if (returnType.equals(java.util.Date.class)) {
							Date dt = (Date) retValue;
							values.put(methodName, format.format(dt));
						} else if (returnType.equals(String.class)) {
							values.put(methodName, (String) retValue);
						} else if (returnType.equals(Float.class)
								|| returnType.equals(float.class)) {
							values.put(methodName, (Float) retValue);
						} else if (returnType.equals(Integer.class)
								|| returnType.equals(int.class)) {
							// A positive key, such as 5, is inserted as given; 0 or less leaves
							// the column out so SQLite picks the id. For a key of 0 that SQLite
							// sets to row id 7, the setter below is called with 7.
							if (isAutoincrementField(method)) {
								if (retValue == null ||
										((Integer) retValue).intValue() <= 0)
									incrementMethod = method;
								else
									values.put(methodName, (Integer) retValue);
							} else {
								values.put(methodName, (Integer) retValue);
							}
						} else if (returnType.equals(Double.class)
								|| returnType.equals(double.class)) {
							values.put(methodName, (Double) retValue);
						} else if (returnType.equals(Long.class)
								|| returnType.equals(long.class)) {
							if (isAutoincrementField(method)) {
								if (retValue == null ||
										((Long) retValue).longValue() <= 0L)
									incrementMethod = method;
								else
									values.put(methodName, (Long) retValue);
							} else {
								values.put(methodName, (Long) retValue);
							}
						} else if (returnType.equals(Boolean.class)
								|| returnType.equals(boolean.class)) {
							values.put(methodName, (Boolean) retValue);
						}
					}
				}
			}
		}

		// A failed insert throws, so callers see it and no earlier row's id is read back below.
		db.insertOrThrow(tableName, null, values);

		if (incrementMethod != null) {
			// last_insert_rowid() is read on the same connection right after the insert; if db
			// came from this helper's open methods, the caller still holds the write lock, so no
			// other thread using the helper can insert in between.
			Cursor cur = db.rawQuery("select last_insert_rowid() newid",
					new String[] {});
			if (cur.moveToNext()) {
				long newId = cur.getLong(cur.getColumnIndex("newid"));

				// Finds the setter by exact name, then passes the id as a long for long keys or
				// cast to int for int keys.
				methodName = "set" + incrementMethod.getName().substring(3);
				for (Method method : methods) {
					if (methodName.equals(method.getName())) {
						try {
							if (incrementMethod.getReturnType().equals(
									Long.class)
									|| incrementMethod.getReturnType().equals(
											long.class)) {
								method.invoke(entity, newId);
								break;
							}

							if (incrementMethod.getReturnType().equals(
									Integer.class)
									|| incrementMethod.getReturnType().equals(
											int.class)) {
								method.invoke(entity, (int) newId);
								break;
							}
							break;
						} catch (Exception ex) {
							ex.printStackTrace();
							break;
						}
					}
				}
			}

			cur.close();
		}
	}
}
