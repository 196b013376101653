/*
 * Stores TodayQueueInfo rows, keyed on QueueId, through the AbstractProvider base and can clear
 * the whole table.
 */
package com.cyrero.todays.persists;

import android.database.sqlite.SQLiteDatabase;

import com.cyrero.todays.beans.TodayQueueInfo;

public class TodayQueueProvider extends AbstractProvider<TodayQueueInfo> {
    public TodayQueueProvider(DatabaseHelper helper) {
        super(helper, TodayQueueInfo.class, new String[]{"QueueId"});
    }

    /**
     * Removes every row, because the null condition reaches DatabaseHelper.delete as a null where
     * clause; the write lock is released in finally even if opening the database fails.
     */
    public void deleteAllRecords() {
        SQLiteDatabase db = null;

        try {
            db = getDatabaseHelper().getWritableDatabase();

            getDatabaseHelper().delete(db, getTableName(), null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeDatabase(db);
        }
    }
}
