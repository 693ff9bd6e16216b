/*
 * Describes the SQLite table "timezone" holding TimeZoneItem rows for the BaseDao base class,
 * which reads it through the getters. The column arrays, FIELDCONFIGS and the four-part top-field
 * selection all list timezone, offset, desc_zh and desc_en in one order, between _id and
 * _json_data. timezone is the unique column.
 */
package com.cydedex.data;

import com.evdavel.ndao.internal.FieldConfig;

public final class timezone_Dao extends com.evdavel.ndao.dao.BaseDao{
    private final String TABLENAME = "timezone";

    private final int mIdentificationCount = 1;

    private final String[] ALLCOlUMNS = new String[]{"_id","timezone","offset","desc_zh","desc_en","_json_data"};

    private final String[] TOPFIELDCOLUMNS = new String[]{"timezone","offset","desc_zh","desc_en"};

    private final com.evdavel.ndao.internal.FieldConfig[] FIELDCONFIGS = new com.evdavel.ndao.internal.FieldConfig[]{
            new com.evdavel.ndao.internal.FieldConfig("_id","java.lang.String",true, true),
            new com.evdavel.ndao.internal.FieldConfig("timezone","java.lang.String",true, false),
            new com.evdavel.ndao.internal.FieldConfig("offset","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("desc_zh","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("desc_en","java.lang.String",false, false),
         new com.evdavel.ndao.internal.FieldConfig("_json_data","java.lang.String",true, true)};


    private final String mJsonDataName = "_json_data";
    /**
     * One placeholder for the single column in mSelectionColumnsOfUniqueFields.
     */
    private final String mSelectionOfUniqueFields = "timezone=? ";

    /**
     * Four conditions, one per TOPFIELDCOLUMNS entry and in the same order.
     */
    private final String mSelectionOfTopFields =
    "timezone=? "
    + "AND offset=? "
    + "AND desc_zh=? "
    + "AND desc_en=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"timezone"};

    private final Class mGenericClass = com.cydedex.data.TimeZoneItem.class;

public timezone_Dao(android.database.sqlite.SQLiteOpenHelper sqLiteOpenHelper){
    super(sqLiteOpenHelper);
}

/**
 * Every data column is NOT NULL with default "", and timezone is UNIQUE, so each zone name can
 * appear only once. offset is TEXT, so ordering by it is textual, not numeric. IF NOT EXISTS
 * leaves an existing table's schema unchanged.
 */
@Override public synchronized void createTable(android.database.sqlite.SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS timezone(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
"timezone TEXT not null  UNIQUE  default \"\"," +
"offset TEXT not null  default \"\"," +
"desc_zh TEXT not null  default \"\"," +
"desc_en TEXT not null  default \"\",_json_data TEXT DEFAULT \"\")");}

@Override public String getTableName() {
    return TABLENAME;}

@Override
public int getIdentificationCount() {
    return mIdentificationCount;}

@Override public String[] getAllColumns() {
    return ALLCOlUMNS;}

@Override public String[] getTopFieldColumns() {
    return TOPFIELDCOLUMNS;}

@Override public String getSelectionOfUniqueFields() {
    return mSelectionOfUniqueFields;}
@Override public String getSelectionOfTopFields() {
    return mSelectionOfTopFields;}

@Override public String[] getSelectionColumnsOfUniqueFields() {
    return mSelectionColumnsOfUniqueFields;}

@Override public FieldConfig[] getFieldConfigs() {
    return FIELDCONFIGS;}

@Override public String getJsonDataName() {
    return mJsonDataName;}

@Override public Class getGenericClass() { return mGenericClass;}}
