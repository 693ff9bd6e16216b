/*
 * Describes the cloud_record SQLite table to the ndao BaseDao superclass by overriding its getters
 * with fixed values. These cover the table name, the column lists, the FieldConfig entries, the
 * selection strings, the mapped class RecordSlice and the JSON column name. createTable issues the
 * DDL, and every other override returns a final field. Column names must therefore match across
 * ALLCOlUMNS, TOPFIELDCOLUMNS, FIELDCONFIGS, the selection strings and the CREATE statement. This
 * table has no unique column, so the unique-field selection and its column array are null and the
 * identification count is 0.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final  class  cloud_record_Dao extends  BaseDao{

    private final  String TABLENAME="cloud_record";
    /**
     * Lists the six columns in the same order as the CREATE statement and FIELDCONFIGS.
     */
    private final  String[] ALLCOlUMNS = {"_id","physical_id","start_time","end_time","record_type","_json_data"};
    /**
     * Equals ALLCOlUMNS without _id and _json_data.
     */
    private final  String[] TOPFIELDCOLUMNS = {"physical_id","start_time","end_time","record_type"};
    /**
     * The long and int type names both correspond to INTEGER columns in the DDL, and
     * java.lang.String corresponds to TEXT.
     */
    private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id","java.lang.String",true,true)
                                              ,new FieldConfig("physical_id","java.lang.String",false,false)
                                              ,new FieldConfig("start_time","long",false,false)
                                              ,new FieldConfig("end_time","long",false,false)
                                              ,new FieldConfig("record_type","int",false,false)
                                              ,new FieldConfig("_json_data","java.lang.String",true,true)
    };

    private final  String mSelectionOfUniqueFields=null;
    /**
     * Has one placeholder per TOPFIELDCOLUMNS entry, in the same order, four in all. Selection
     * arguments must be supplied as physical_id, start_time, end_time, record_type.
     */
    private final  String mSelectionOfTopFields="physical_id=? AND start_time=? AND end_time=? AND record_type=? ";
    private final  String[] mSelectionColumnsOfUniqueFields = null;
    private final  Class mGenericClass= RecordSlice.class;
    private final  String mJsonDataName="_json_data";
    private final int mIdentificationCount=0;


    public cloud_record_Dao(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    @Override
    public synchronized void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeat call on an existing database do nothing, so an existing
        // table keeps its old columns even if this statement changes. Every top column is NOT NULL
        // with a default, so an insert that omits one stores the default instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_record(_id INTEGER PRIMARY KEY AUTOINCREMENT,physical_id TEXT not null  default \"\",start_time INTEGER not null  default 0,end_time INTEGER not null  default 0,record_type INTEGER not null  default 0,_json_data TEXT DEFAULT \"\")"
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
