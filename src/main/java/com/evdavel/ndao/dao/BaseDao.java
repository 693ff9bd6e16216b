/*
 * Maps objects of type T to and from rows of the subclass's table. Writing goes object →
 * Ndao.toDbJsonObject → ContentValues keyed by getAllColumns, then into the locked AbstractDao
 * writes. Reading goes Cursor → getDbJson, which reads each FieldConfig with a getter for its Java
 * type, then getInstance creates the object and Ndao.fromDbJson fills it. Subclasses supply two
 * selections: the unique fields, which drive single updates and deletes and the duplicate check on
 * batch inserts, and the top fields, which drive the per-row batch delete.
 */
package com.evdavel.ndao.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.internal.FieldConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDao<T> extends AbstractDao {

    public BaseDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    public abstract Class getGenericClass();

    public abstract int getIdentificationCount();

    public abstract String getJsonDataName();

    public abstract FieldConfig[] getFieldConfigs();

    /**
     * The top-field selection's placeholders must follow the order of getTopFieldColumns, because
     * args are built column by column.
     */
    public abstract String getSelectionOfTopFields();

    public abstract String[] getTopFieldColumns();

    /**
     * Unlike insertAllItems, there is no duplicate check here; a clash with a table constraint
     * shows up only as a false return.
     */
    public synchronized boolean insertItem(T item) {
        ContentValues cv = getContentValues(item);
        return super.insert(cv, true);
    }

    /**
     * Runs every insert in one transaction on a single handle. Each row is inserted with
     * autoCloseDb false, so the handle is closed only once, at the end.
     */
    public synchronized boolean insertAllItems(List<T> datas) {
        synchronized (AbstractDao.class) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; datas != null && i < datas.size(); i++) {
                ContentValues cv = getContentValues(datas.get(i));
                try {
                    // When unique columns are defined, a row already matching the item's unique
                    // values is skipped rather than inserted, so duplicates in the list or the
                    // table are dropped.
                    if (getSelectionColumnsOfUniqueFields() != null) {
                        Cursor cr = query(getSelectionColumnsOfUniqueFields(), getSelectionOfUniqueFields(),
                                getSelectionArgsOfUniqueFields(cv), null, db);

                        if (!cr.moveToNext()) {
                            insert(cv, false);
                        }
                        cr.close();
                    } else {
                        insert(cv, false);
                    }
                } catch (Exception e) {
                    // One bad item is only logged, and the loop goes on with the next.
                    e.printStackTrace();
                }
            }
            try {
                // Committed no matter how many items were skipped or failed. A null list just
                // commits an empty transaction.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
            // Always true, so callers cannot learn from this whether any item was written.
            return true;
        }
    }

    /**
     * Every column is stored as a string taken from the JSON form. Columns that the JSON lacks are
     * left out, so an insert gives them the table default and an update leaves them unchanged.
     */
    private ContentValues getContentValues(T item) {
        JSONObject json = Ndao.toDbJsonObject(item);
        ContentValues cv = new ContentValues();
        for (int i = 0; i < getAllColumns().length; i++) {
            if (json.has(getAllColumns()[i])) {
                try {
                    cv.put(getAllColumns()[i], json.getString(getAllColumns()[i]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return cv;
    }

    public synchronized boolean deleteItem(T item) {
        ContentValues cv = getContentValues(item);
        // The row to delete is found by the item's own unique-field values.
        String[] whereArgs = getSelectionArgsOfUniqueFields(cv);
        return super.delete(getSelectionOfUniqueFields(), whereArgs);
    }

    /**
     * When enabled, deletes row by row on the top fields and records each row's outcome in result;
     * otherwise deletes all rows with one OR-joined statement.
     */
    public synchronized boolean deleteAllItems(List<T> datas, boolean byTopFields, int[] result) {
        // Stays false for a null list. With byTopFields false, an empty list gives a null clause
        // and null args, and SQLiteDatabase.delete with a null clause removes every row.
        boolean status = false;
        if (datas != null) {
            if (!byTopFields) {
                String[] whereArgs = getDeleteAllWhereArgs(datas);
                status = super.delete(getDeleteAllWhereclause(datas), whereArgs);
            } else {
                String[][] whereArgs = getDeleteAllWhereArgsByTopFields(datas);
                status = super.delete(getDeleteAllWhereclauseByTopFields(datas), whereArgs, result);
            }
        }
        return status;
    }

    public synchronized boolean deleteAllItems() {
        // Returns true when execSQL raised nothing, whether or not the table held rows.
        String sql = String.format("delete from %s;", getTableName());
        return execSql(sql);
    }


    public synchronized boolean deleteItem(String whereClause, String[] whereArgs) {
        return super.delete(whereClause, whereArgs);
    }

    @Override
    public synchronized boolean delete(String whereClause, String[] whereArgs) {
        // Exposes the locked transactional delete of AbstractDao as public.
        return super.delete(whereClause, whereArgs);
    }

    public synchronized boolean updateItem(T item) {
        ContentValues cv = getContentValues(item);
        String[] whereArgs = getSelectionArgsOfUniqueFields(cv);
        // Writes the item's full set of values to the row matched by its unique fields.
        return super.update(cv, getSelectionOfUniqueFields(), whereArgs);
    }

    public synchronized Cursor query(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(columns, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns only the first matching row, mapped to T, or null when nothing matches. The handle
     * is closed even if mapping throws.
     */
    public synchronized T queryItem(String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        T t;
        try {
            Cursor cursor = super.query(getAllColumns(), selection, selectionArgs, sortOrder, readableDatabase);
            t = cursor.moveToNext() ? getItemFromCursor(cursor) : null;
            cursor.close();
        } finally {
            readableDatabase.close();
        }
        return t;
    }

    public synchronized List<T> queryItems() {
        List<T> list = new ArrayList<>();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            // Unlike the filtered overload, errors here are only logged, so a failure part way
            // through returns the items read so far.
            Cursor cursor = super.query(getAllColumns(), null, null, null, readableDatabase);
            while (cursor.moveToNext()) {
                list.add(getItemFromCursor(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                readableDatabase.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return list;
    }

    public synchronized List<T> queryItems(String selection, String[] selectionArgs, String sortOrder) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            Cursor cursor = super.query(getAllColumns(), selection, selectionArgs, sortOrder, readableDatabase);
            while (cursor.moveToNext()) {
                list.add(getItemFromCursor(cursor));
            }
            cursor.close();
        } finally {
            readableDatabase.close();
        }
        return list;
    }

    public synchronized List<T> queryItemsBySql(String sql, String[] selectionArgs) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try {
            // The SQL must return columns named after the FieldConfig field names, because
            // getDbJson looks each one up by name.
            Cursor cursor = readableDatabase.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                list.add(getItemFromCursor(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readableDatabase.close();
        }
        return list;
    }

    /**
     * For objects made by a parser-annotation factory, getInstance returns before filling them, so
     * this call is where their fields are set. Objects made by the no-arg constructor are also
     * filled inside getInstance.
     */
    public T getItemFromCursor(Cursor cursor) {
        JSONObject json = getDbJson(cursor);
        T t = getInstance(json);
        if (t != null) {
            Ndao.fromDbJson(json, t);
        }
        return t;
    }

    /**
     * Builds the JSON that Ndao.fromDbJson reads, choosing the cursor getter from each field's
     * canonical type name, so an int field is read with getInt. Fields whose type is none of int,
     * long, float, double or String are left out.
     */
    private JSONObject getDbJson(Cursor cursor) {
        JSONObject jsonObject = new JSONObject();
        FieldConfig[] fieldConfigs = getFieldConfigs();
        for (FieldConfig fc : fieldConfigs) {
            // Errors are caught per field, so one unreadable column drops only that field.
            try {
                String name = fc.fieldName;
                // _id is never copied into the JSON.
                if (name.equals("_id")) {
                    continue;
                }
                int columnIndex = cursor.getColumnIndex(name);
                if (int.class.getCanonicalName().equals(fc.typeCanonicalName)) {
                    jsonObject.put(name, cursor.getInt(columnIndex));
                } else if (long.class.getCanonicalName().equals(fc.typeCanonicalName)) {
                    jsonObject.put(name, cursor.getLong(columnIndex));
                } else if (float.class.getCanonicalName().equals(fc.typeCanonicalName)) {
                    jsonObject.put(name, cursor.getFloat(columnIndex));
                } else if (double.class.getCanonicalName().equals(fc.typeCanonicalName)) {
                    jsonObject.put(name, cursor.getDouble(columnIndex));
                } else if (String.class.getCanonicalName().equals(fc.typeCanonicalName)) {
                    try {
                        // The column named by getJsonDataName holds serialized JSON and is stored
                        // as a nested object. If it does not parse, the field is omitted.
                        if (name.equals(getJsonDataName())) {
                            jsonObject.put(name, new JSONObject(cursor.getString(columnIndex)));
                        } else {
                            jsonObject.put(name, cursor.getString(columnIndex));
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return jsonObject;
    }

    /**
     * A non-empty ParserAnnotation method selects a static factory; otherwise, or without the
     * annotation, the no-arg constructor is used. Any failure is logged and gives null.
     */
    private T getInstance(JSONObject json) {
        T t = null;
        Class clasz = getGenericClass();
        if (clasz.isAnnotationPresent(ParserAnnotation.class)) {
            ParserAnnotation annotation = (ParserAnnotation) clasz.getAnnotation(ParserAnnotation.class);
            if (!annotation.method().equals("")) {
                try {
                    return getInstanceByParserAnnotation(clasz, json);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                try {
                    t = (T) clasz.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                t = (T) clasz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (t != null) {
            Ndao.fromDbJson(json, t);
        }
        return t;
    }

    private T getInstanceByParserAnnotation(Class clasz, JSONObject json) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        T t;
        ParserAnnotation annotation = (ParserAnnotation) clasz.getAnnotation(ParserAnnotation.class);
        // getDeclaredMethod finds only a method declared on this class itself, taking a single
        // JSONObject parameter.
        Method method = clasz.getDeclaredMethod(annotation.method(), JSONObject.class);
        method.setAccessible(true);
        // The null receiver means the named method has to be static.
        t = (T) method.invoke(null, json);
        return t;
    }

    /**
     * Null when no unique columns are defined. A value missing from cv becomes a null arg.
     */
    public String[] getSelectionArgsOfUniqueFields(ContentValues cv) {
        String[] whereArgs = null;
        String[] columns = getSelectionColumnsOfUniqueFields();

        if (columns != null && columns.length > 0) {
            whereArgs = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                whereArgs[i] = cv.getAsString(columns[i]);
            }
        }
        return whereArgs;
    }

    /**
     * Flattens the args item by item to match the OR-joined clause. Two items with columns a and b
     * give [a0, b0, a1, b1].
     */
    public String[] getDeleteAllWhereArgs(List<T> datas) {
        String[] whereArgs = null;
        if (datas != null && datas.size() > 0) {
            String[] columns = getSelectionColumnsOfUniqueFields();
            whereArgs = new String[datas.size() * columns.length];
            int index = 0;
            for (int j = 0; j < datas.size(); j++) {
                ContentValues cv = getContentValues(datas.get(j));
                for (int i = 0; i < columns.length; i++) {
                    whereArgs[index++] = cv.getAsString(columns[i]);
                }
            }
        }
        return whereArgs;
    }

    public String[][] getDeleteAllWhereArgsByTopFields(List<T> datas) {
        String[][] whereArgs = null;
        if (datas != null && datas.size() > 0) {
            String[] columns = getTopFieldColumns();
            // One row of args per item, paired by index with the clauses from
            // getDeleteAllWhereclauseByTopFields.
            whereArgs = new String[datas.size()][columns.length];
            for (int j = 0; j < datas.size(); j++) {
                ContentValues cv = getContentValues(datas.get(j));
                for (int i = 0; i < columns.length; i++) {
                    whereArgs[j][i] = cv.getAsString(columns[i]);
                }
            }
        }
        return whereArgs;
    }

    /**
     * Repeats the unique selection once per item. For "a=? AND b=?" and two items, this gives "a=?
     * AND b=? OR a=? AND b=?"; AND binds tighter than OR, so a row matching either item is
     * deleted.
     */
    public String getDeleteAllWhereclause(List<T> datas) {
        String whereClause = null;
        if (datas != null && datas.size() > 0) {
            StringBuilder strb = new StringBuilder();
            for (int i = 0; i < datas.size(); i++) {
                if (i != datas.size() - 1) {
                    strb.append(getSelectionOfUniqueFields() + " OR ");
                } else {
                    strb.append(getSelectionOfUniqueFields());
                }
            }
            whereClause = strb.toString();
        }
        return whereClause;
    }

    public String[] getDeleteAllWhereclauseByTopFields(List<T> datas) {
        String[] whereClause = null;
        if (datas != null && datas.size() > 0) {
            whereClause = new String[datas.size()];
            for (int i = 0; i < datas.size(); i++) {
                // Every item gets the same clause; its args come from the matching row of
                // getDeleteAllWhereArgsByTopFields.
                whereClause[i] = getSelectionOfTopFields();
            }
        }
        return whereClause;
    }

    /**
     * Runs outside any transaction and returns false when execSQL throws. Only one statement is
     * executed per call.
     */
    public synchronized boolean execSql(String sql) {
        synchronized (AbstractDao.class) {
            boolean result = false;
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.execSQL(sql);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
            return result;
        }
    }

}
