/*
 * Describes the SQLite table "media" that stores MediaItem rows for the BaseDao base class, which
 * reads every value through the overridden getters. ALLCOlUMNS is _id, then TOPFIELDCOLUMNS in
 * order, then _json_data. FIELDCONFIGS follows that same order, and mSelectionOfTopFields has one
 * placeholder per TOPFIELDCOLUMNS entry. mPicture is the one unique column used by the unique
 * selection. Adding a field means changing these arrays, the selections and the CREATE TABLE text
 * together.
 */
package com.cydedex.data;

import com.evdavel.ndao.internal.FieldConfig;

public final class media_Dao extends com.evdavel.ndao.dao.BaseDao{
    private final String TABLENAME = "media";

    private final int mIdentificationCount = 1;

    /**
     * Same column order as the CREATE TABLE statement below.
     */
    private final String[] ALLCOlUMNS = new String[]{"_id","mName","mDevId","mPicture","mVideo","mCurrChannel","mChannelNum","mSize","mType","mTime","_json_data"};

    private final String[] TOPFIELDCOLUMNS = new String[]{"mName","mDevId","mPicture","mVideo","mCurrChannel","mChannelNum","mSize","mType","mTime"};

    private final com.evdavel.ndao.internal.FieldConfig[] FIELDCONFIGS = new com.evdavel.ndao.internal.FieldConfig[]{
            new com.evdavel.ndao.internal.FieldConfig("_id","java.lang.String",true, true),
            new com.evdavel.ndao.internal.FieldConfig("mName","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mDevId","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mPicture","java.lang.String",true, false),
            new com.evdavel.ndao.internal.FieldConfig("mVideo","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mCurrChannel","int",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mChannelNum","int",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mSize","int",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mType","int",false, false),
            new com.evdavel.ndao.internal.FieldConfig("mTime","long",false, false),
         new com.evdavel.ndao.internal.FieldConfig("_json_data","java.lang.String",true, true)};


    private final String mJsonDataName = "_json_data";
    /**
     * One placeholder for the single column in mSelectionColumnsOfUniqueFields.
     */
    private final String mSelectionOfUniqueFields = "mPicture=? ";

    /**
     * Nine conditions, one per TOPFIELDCOLUMNS entry and in the same order.
     */
    private final String mSelectionOfTopFields =
    "mName=? "
    + "AND mDevId=? "
    + "AND mPicture=? "
    + "AND mVideo=? "
    + "AND mCurrChannel=? "
    + "AND mChannelNum=? "
    + "AND mSize=? "
    + "AND mType=? "
    + "AND mTime=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"mPicture"};

    private final Class mGenericClass = com.cydedex.data.MediaItem.class;

public media_Dao(android.database.sqlite.SQLiteOpenHelper sqLiteOpenHelper){
    super(sqLiteOpenHelper);
}

/**
 * IF NOT EXISTS makes repeat calls harmless but leaves an older table's columns as they were.
 * mPicture is UNIQUE but may be NULL: SQLite lets several rows hold NULL there, while two rows
 * with the same picture text conflict. mName, mDevId, mSize, mType and mTime are NOT NULL with
 * defaults.
 */
@Override public synchronized void createTable(android.database.sqlite.SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS media(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
"mName TEXT not null  default \"\"," +
"mDevId TEXT not null  default \"\"," +
"mPicture TEXT UNIQUE  default \"\"," +
"mVideo TEXT default \"\"," +
"mCurrChannel INTEGER default 0," +
"mChannelNum INTEGER default 0," +
"mSize INTEGER not null  default 0," +
"mType INTEGER not null  default 0," +
"mTime INTEGER not null  default 0,_json_data TEXT DEFAULT \"\")");}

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
