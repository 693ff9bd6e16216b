/*
 * Describes the friend SQLite table to the ndao BaseDao superclass, with rows mapped to
 * ContactInfo. Every getter returns a final field, and createTable issues the DDL. There are
 * eighteen columns in all and sixteen top fields, and id is the single unique key. The column
 * names must match across the arrays, FIELDCONFIGS, both selection strings and the CREATE
 * statement, so adding a column means editing each of them.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final  class  friend_Dao extends  BaseDao{

    private final  String TABLENAME="friend";
    /**
     * The order here matches the CREATE statement and FIELDCONFIGS, from _id first to _json_data
     * last.
     */
    private final  String[] ALLCOlUMNS = {"_id","account_id","account_type","create_time","email","gender","id","location_level1","location_level2","location_level3","nickname","photoid","username","label","note","sharemoment","hidemoment","_json_data"};
    private final  String[] TOPFIELDCOLUMNS = {"account_id","account_type","create_time","email","gender","id","location_level1","location_level2","location_level3","nickname","photoid","username","label","note","sharemoment","hidemoment"};
    /**
     * The third flag is true only for _id, id and _json_data. id is the one top column declared
     * UNIQUE in createTable and named in mSelectionOfUniqueFields.
     */
    private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id","java.lang.String",true,true)
                                              ,new FieldConfig("account_id","java.lang.String",false,false)
                                              ,new FieldConfig("account_type","int",false,false)
                                              ,new FieldConfig("create_time","long",false,false)
                                              ,new FieldConfig("email","java.lang.String",false,false)
                                              ,new FieldConfig("gender","int",false,false)
                                              ,new FieldConfig("id","java.lang.String",true,false)
                                              ,new FieldConfig("location_level1","java.lang.String",false,false)
                                              ,new FieldConfig("location_level2","java.lang.String",false,false)
                                              ,new FieldConfig("location_level3","java.lang.String",false,false)
                                              ,new FieldConfig("nickname","java.lang.String",false,false)
                                              ,new FieldConfig("photoid","java.lang.String",false,false)
                                              ,new FieldConfig("username","java.lang.String",false,false)
                                              ,new FieldConfig("label","java.lang.String",false,false)
                                              ,new FieldConfig("note","java.lang.String",false,false)
                                              ,new FieldConfig("sharemoment","int",false,false)
                                              ,new FieldConfig("hidemoment","int",false,false)
                                              ,new FieldConfig("_json_data","java.lang.String",true,true)
    };

    /**
     * Takes a single argument, the id value. It lines up with mSelectionColumnsOfUniqueFields
     * holding one column and with mIdentificationCount being 1.
     */
    private final  String mSelectionOfUniqueFields="id=? ";
    /**
     * Has sixteen placeholders in TOPFIELDCOLUMNS order, from account_id to hidemoment. The
     * argument array must have exactly sixteen entries in that order.
     */
    private final  String mSelectionOfTopFields="account_id=? AND account_type=? AND create_time=? AND email=? AND gender=? AND id=? AND location_level1=? AND location_level2=? AND location_level3=? AND nickname=? AND photoid=? AND username=? AND label=? AND note=? AND sharemoment=? AND hidemoment=? ";
    private final  String[] mSelectionColumnsOfUniqueFields = {"id"};
    /**
     * Rows of this table are mapped to ContactInfo.
     */
    private final  Class mGenericClass= ContactInfo.class;
    private final  String mJsonDataName="_json_data";
    private final int mIdentificationCount=1;


    public friend_Dao(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    public synchronized void createTable(SQLiteDatabase db) {
        // Because id is UNIQUE, SQLite rejects an insert or update that gives a second row an id
        // already present, unless the statement uses a conflict clause such as REPLACE. Only
        // create_time and gender are NOT NULL, so every other top column accepts NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS friend(_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id TEXT default \"\",account_type INTEGER default 0,create_time INTEGER not null  default 0,email TEXT default \"\",gender INTEGER not null  default 0,id TEXT UNIQUE  default \"\",location_level1 TEXT default \"\",location_level2 TEXT default \"\",location_level3 TEXT default \"\",nickname TEXT default \"\",photoid TEXT default \"\",username TEXT default \"\",label TEXT default \"\",note TEXT default \"\",sharemoment INTEGER default 0,hidemoment INTEGER default 0,_json_data TEXT DEFAULT \"\")"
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
        // Returns 1, matching the one entry in mSelectionColumnsOfUniqueFields.
        return this.mIdentificationCount;
    }

}
