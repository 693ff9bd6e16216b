/*
 * Describes the SQLite table "moment" holding MomentItem rows for the BaseDao base class, which
 * reads all of it through the getters. ALLCOlUMNS is _id, then TOPFIELDCOLUMNS in order, then
 * _json_data, and FIELDCONFIGS and mSelectionOfTopFields follow that same order. momentid is the
 * single unique column behind the unique-field selection.
 */
package com.cydedex.data;

import com.evdavel.ndao.internal.FieldConfig;

public final class moment_Dao extends com.evdavel.ndao.dao.BaseDao{
    private final String TABLENAME = "moment";

    private final int mIdentificationCount = 1;

    private final String[] ALLCOlUMNS = new String[]{"_id","describe","userid","momentid","comment_count","like_count","timestamp","flag","_json_data"};

    private final String[] TOPFIELDCOLUMNS = new String[]{"describe","userid","momentid","comment_count","like_count","timestamp","flag"};

    private final com.evdavel.ndao.internal.FieldConfig[] FIELDCONFIGS = new com.evdavel.ndao.internal.FieldConfig[]{
            new com.evdavel.ndao.internal.FieldConfig("_id","java.lang.String",true, true),
            new com.evdavel.ndao.internal.FieldConfig("describe","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("userid","java.lang.String",false, false),
            new com.evdavel.ndao.internal.FieldConfig("momentid","java.lang.String",true, false),
            new com.evdavel.ndao.internal.FieldConfig("comment_count","int",false, false),
            new com.evdavel.ndao.internal.FieldConfig("like_count","int",false, false),
            new com.evdavel.ndao.internal.FieldConfig("timestamp","long",false, false),
            new com.evdavel.ndao.internal.FieldConfig("flag","int",false, false),
         new com.evdavel.ndao.internal.FieldConfig("_json_data","java.lang.String",true, true)};


    private final String mJsonDataName = "_json_data";
    /**
     * One placeholder, matching the single column in mSelectionColumnsOfUniqueFields.
     */
    private final String mSelectionOfUniqueFields = "momentid=? ";

    /**
     * Seven conditions, one per TOPFIELDCOLUMNS entry and in the same order.
     */
    private final String mSelectionOfTopFields =
    "describe=? "
    + "AND userid=? "
    + "AND momentid=? "
    + "AND comment_count=? "
    + "AND like_count=? "
    + "AND timestamp=? "
    + "AND flag=? ";
    private final String[] mSelectionColumnsOfUniqueFields = new String[]{"momentid"};

    private final Class mGenericClass = com.cydedex.data.MomentItem.class;

public moment_Dao(android.database.sqlite.SQLiteOpenHelper sqLiteOpenHelper){
    super(sqLiteOpenHelper);
}

/**
 * momentid is NOT NULL UNIQUE with default "", so a row inserted without a momentid stores the
 * empty string, and a second such row breaks the constraint. The other data columns may be NULL.
 * IF NOT EXISTS leaves an existing table's schema unchanged.
 */
@Override public synchronized void createTable(android.database.sqlite.SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS moment(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
"describe TEXT default \"\"," +
"userid TEXT default \"\"," +
"momentid TEXT not null  UNIQUE  default \"\"," +
"comment_count INTEGER default 0," +
"like_count INTEGER default 0," +
"timestamp INTEGER default 0," +
"flag INTEGER default 0,_json_data TEXT DEFAULT \"\")");}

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
