/*
 * Queries and updates SyncObjectQueueInfo queue rows, keyed on SyncSequenceId, on top of the
 * AbstractProvider base. Each method opens the database with getWritableDatabase, even for reads,
 * and releases it in finally through closeDatabase, which also frees the write lock when the open
 * failed. Errors are printed and turned into a null, an empty list or no change. Entries are
 * marked done by setting RightsId to 1, and findListByCount lists only rows whose RightsId is 0.
 */
package com.cyrero.todays.persists;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrero.todays.connector.SyncObjectQueueInfo;

import java.util.ArrayList;
import java.util.List;

public class SyncObjectQueueProvider extends AbstractProvider<SyncObjectQueueInfo> {
    public SyncObjectQueueProvider(DatabaseHelper helper) {
        super(helper, SyncObjectQueueInfo.class, new String[]{"SyncSequenceId"});
    }

    /**
     * Looks up the entry for one entity type and global id; when several rows match, each one
     * overwrites queueInfo, so the last row read is returned. Null means no match or an error.
     */
    public SyncObjectQueueInfo findSyncObjectQueueInfoByEntityType(
            String entityType, String globalId) {
        SQLiteDatabase db = null;
        Cursor cur = null;

        SyncObjectQueueInfo queueInfo = null;

        try {
            db = getDatabaseHelper().getWritableDatabase();
            cur = db.query(getTableName(), new String[]{"*"},
                    "EntityType=? AND GlobalId=?",
                    new String[]{entityType, globalId},
                    null, null, null);

            while (cur.moveToNext()) {
                queueInfo = new SyncObjectQueueInfo();
                getDatabaseHelper().populate(cur, queueInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // cur is still null when opening or querying threw; the exception its close then
            // raises is swallowed here.
            try {
                cur.close();
            } catch (Exception ex) {
            }

            DatabaseHelper.closeDatabase(db);
        }

        return queueInfo;
    }

    /**
     * Returns at most count pending entries with RightsId 0; for a count of 20 the query ends with
     * LIMIT 20. The empty sort string adds no ORDER BY, so which rows come back is left to SQLite.
     */
    public List<SyncObjectQueueInfo> findListByCount(int count) {
        String sort = "";
        List<SyncObjectQueueInfo> ts = new ArrayList<SyncObjectQueueInfo>();
        SQLiteDatabase db = null;
        Cursor cur = null;

        try {
            db = getDatabaseHelper().getWritableDatabase();
            cur = db.query(getTableName(), new String[]{"*"}, "RightsId = 0",
                    null, null, null, sort, Integer.toString(count));

            while (cur.moveToNext()) {
                SyncObjectQueueInfo t = new SyncObjectQueueInfo();
                getDatabaseHelper().populate(cur, t);
                ts.add(t);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                cur.close();
            } catch (Exception ex) {
            }

            DatabaseHelper.closeDatabase(db);
        }

        return ts;
    }

    /**
     * Sets EntityVersion on the rows with this SyncId; a SyncId with no row changes nothing.
     */
    public void updateToNewVersion(String syncId, int entityVersion) {
        SQLiteDatabase db = null;
        try {
            db = getDatabaseHelper().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("EntityVersion", entityVersion);

            db.update(getTableName(), cv, "SyncId=?", new String[]{syncId});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase(db);
        }
    }

    /**
     * Keeps the row and sets its RightsId to 1, which hides it from findListByCount while
     * findBySyncId and findSyncObjectQueueInfoByEntityType still return it.
     */
    public void deleteBySyncId(String syncId) {
        SQLiteDatabase db = null;

        try {
            db = getDatabaseHelper().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("RightsId", 1);

            db.update(this.getTableName(), cv, "SyncId=?",
                    new String[]{syncId});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase(db);
        }
    }

    @Override
    public SyncObjectQueueInfo findByLocalId(String localId) {
        return null;
    }

    /**
     * Returns the last row read with this SyncId, or null when none matches or the query fails.
     */
    public SyncObjectQueueInfo findBySyncId(String syncId) {
        SQLiteDatabase db = null;
        Cursor cur = null;

        SyncObjectQueueInfo queueInfo = null;

        try {
            db = getDatabaseHelper().getWritableDatabase();
            cur = db.query(this.getTableName(), new String[]{"*"},
                    "SyncId = ?", new String[]{syncId}, null, null,
                    null
            );

            while (cur.moveToNext()) {
                queueInfo = new SyncObjectQueueInfo();
                getDatabaseHelper().populate(cur, queueInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                cur.close();
            } catch (Exception ex) {
            }

            DatabaseHelper.closeDatabase(db);
        }

        return queueInfo;
    }
}
