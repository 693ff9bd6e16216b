/*
 * A base for single-table SQLite access objects built on an SQLiteOpenHelper. Subclasses name the
 * table, its columns, the table's creation SQL and the selection that picks a row by its unique
 * fields. The protected delete, update, replace and insert methods take a writable handle, run the
 * statement and close the handle. Delete and update do this inside a transaction. Every write
 * holds both the instance monitor and a lock on AbstractDao.class, so writes from all DAO
 * instances run one at a time.
 */
package com.evdavel.ndao.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDao {
    /**
     * Source of every handle used here. The write methods close the handle they take, while the
     * four-argument query leaves it open because the returned Cursor still reads from it.
     */
    private SQLiteOpenHelper mOpenHelper;

    public SQLiteOpenHelper getOpenHelper() {
        return mOpenHelper;
    }

    public AbstractDao(SQLiteOpenHelper helper) {
        mOpenHelper = helper;
    }

    public SQLiteDatabase getWritableDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return mOpenHelper.getReadableDatabase();
    }

    public abstract String getTableName();

    public abstract String[] getAllColumns();

    /**
     * This selection, the column list below and the args built from a row must line up: the i-th
     * column supplies the value for the i-th placeholder.
     */
    public abstract String getSelectionOfUniqueFields();

    public abstract String[] getSelectionColumnsOfUniqueFields();

    public abstract String[] getSelectionArgsOfUniqueFields(ContentValues cv);

    public abstract void createTable(SQLiteDatabase db);

    public synchronized void dropTable(SQLiteDatabase db) {
        // Runs on the handle passed in and neither opens nor closes one itself.
        String sql = "DROP TABLE IF EXISTS " + getTableName() + ";";
        db.execSQL(sql);
    }

    protected synchronized Cursor query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(getTableName(), columns, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Takes the caller's handle so a query can run on a database that is already open, for example
     * inside the batch insert's transaction, without opening a second one.
     */
    protected synchronized Cursor query(String[] columns, String selection, String[] selectionArgs,
                                        String sortOrder, SQLiteDatabase db) {
        return db.query(getTableName(), columns, selection, selectionArgs, null, null, sortOrder);
    }

    protected synchronized boolean delete(String whereClause, String[] whereArgs) {
        // Locking the class as well as the instance serializes writes across every DAO subclass,
        // not just calls on this object.
        synchronized (AbstractDao.class) {
            SQLiteDatabase db = getWritableDatabase();
            int count = -1;
            try {
                db.beginTransaction();
                count = db.delete(getTableName(), whereClause, whereArgs);
                // The transaction is committed only when rows were removed; with zero matches it
                // ends uncommitted, which changes nothing.
                if (count > 0) {
                    db.setTransactionSuccessful();
                }
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
            // True whenever db.delete returned, including when zero rows matched, because count
            // then holds a count of 0 or more.
            return count >= 0;
        }
    }

    /**
     * whereClause and whereArgs are parallel arrays with one entry per delete. When result is
     * given, it gets 1 or 0 at each index, depending on whether that delete removed rows.
     */
    protected synchronized boolean delete(String[] whereClause, String[][] whereArgs, int[] result) {
        synchronized (AbstractDao.class) {
            SQLiteDatabase db = getWritableDatabase();
            int count = -1;
            try {
                System.out.print("---dev-----1----whereClause.length:" + whereClause.length);
                db.beginTransaction();
                for (int i = 0; i < whereClause.length; i++) {
                    try {
                        count = db.delete(getTableName(), whereClause[i], whereArgs[i]);
                        if (result != null) {
                            if (count > 0) {
                                result[i] = 1;
                            } else {
                                result[i] = 0;
                            }
                        }
                    } catch (Exception e) {
                        // A failing clause is only logged, so the remaining clauses still run and
                        // result[i] keeps whatever it held before.
                        e.printStackTrace();
                    }
                }
                // Committed regardless of how many rows each clause removed.
                db.setTransactionSuccessful();
                System.out.print("---dev-----2----");
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
            // count holds only the last clause's outcome, so the return value says nothing about
            // the earlier clauses.
            return count >= 0;
        }
    }


    protected synchronized boolean update(ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (AbstractDao.class) {
            SQLiteDatabase db = getWritableDatabase();
            int count;
            try {
                db.beginTransaction();
                count = db.update(getTableName(), values, whereClause, whereArgs);
                // Same commit rule as the single delete: the update is kept only when at least one
                // row changed.
                if (count > 0) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
                db.close();
            }
            return count >= 0;
        }
    }

    protected synchronized boolean replace(ContentValues values) {
        synchronized (AbstractDao.class) {
            SQLiteDatabase db = getWritableDatabase();
            // db.replace returns -1 when the row could not be written, which gives false below.
            long rowId = db.replace(getTableName(), null, values);
            db.close();
            return 0 <= rowId;
        }
    }

    protected synchronized boolean insert(ContentValues values, boolean autoCloseDb) {
        synchronized (AbstractDao.class) {
            boolean success;
            SQLiteDatabase db = getWritableDatabase();
            long rowId = db.insert(getTableName(), null, values);
            // Batch callers pass false so the shared handle stays open for the rest of their
            // transaction.
            if (autoCloseDb) {
                db.close();
            }
            success = -1 != rowId;

            return success;
        }
    }

}
