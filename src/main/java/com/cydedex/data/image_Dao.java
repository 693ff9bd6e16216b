/*
 * Describes the image SQLite table to the ndao BaseDao superclass, with rows mapped to ImageItem.
 * The table holds one image URL per dev_id. dev_id is both the unique column and the only unique
 * selection column, so the identification count is 1. createTable issues the DDL, and the other
 * overrides return final fields that must keep the same column names.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final  class  image_Dao extends  BaseDao{

    private final  String TABLENAME="image";
    /**
     * Lists the four columns in the same order as the CREATE statement and FIELDCONFIGS.
     */
    private final  String[] ALLCOlUMNS = {"_id","dev_id","image_url","_json_data"};
    private final  String[] TOPFIELDCOLUMNS = {"dev_id","image_url"};
    /**
     * dev_id carries the same flag pair as id in the friend table; it is the column declared
     * UNIQUE here.
     */
    private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id","java.lang.String",true,true)
                                              ,new FieldConfig("dev_id","java.lang.String",true,false)
                                              ,new FieldConfig("image_url","java.lang.String",false,false)
                                              ,new FieldConfig("_json_data","java.lang.String",true,true)
    };

    /**
     * Takes one argument, the dev_id value. It pairs with mSelectionColumnsOfUniqueFields
     * {"dev_id"}.
     */
    private final  String mSelectionOfUniqueFields="dev_id=? ";
    /**
     * Needs two arguments, dev_id then image_url, in TOPFIELDCOLUMNS order.
     */
    private final  String mSelectionOfTopFields="dev_id=? AND image_url=? ";
    private final  String[] mSelectionColumnsOfUniqueFields = {"dev_id"};
    private final  Class mGenericClass= ImageItem.class;
    private final  String mJsonDataName="_json_data";
    private final int mIdentificationCount=1;


    public image_Dao(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    public synchronized void createTable(SQLiteDatabase db) {
        // dev_id is NOT NULL and UNIQUE, so the table holds at most one row per dev_id value. A
        // second insert for the same dev_id fails with a constraint error unless a conflict clause
        // replaces the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS image(_id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id TEXT not null  UNIQUE  default \"\",image_url TEXT not null  default \"\",_json_data TEXT DEFAULT \"\")"
        );
    }

    @Override
    public String getTableName() {
        return TABLENAME;
    }

    @Override
    public String[] getAllColumns() {
        return this.ALLCOlUMNS;
    }

    @Override
    public String[] getTopFieldColumns() {
        return this.TOPFIELDCOLUMNS;
    }

    @Override
    public String getSelectionOfUniqueFields() {
        return this.mSelectionOfUniqueFields;
    }

    @Override
    public String getSelectionOfTopFields() {
        return this.mSelectionOfTopFields;
    }

    @Override public String[] getSelectionColumnsOfUniqueFields() {
        return this.mSelectionColumnsOfUniqueFields;
    }

    @Override public Class getGenericClass() {
        return this.mGenericClass;
    }

    @Override public FieldConfig[] getFieldConfigs() {
        return this.FIELDCONFIGS;
    }

    @Override public String getJsonDataName() {
        return this.mJsonDataName;
    }

    @Override
    public int getIdentificationCount() {
        return this.mIdentificationCount;
    }

}
