/*
 * Configures a BaseDao subclass for the SQLite table device, which stores one JSON blob per
 * DeviceItem next to the indexed columns physical_id, room_id, device_type and create_time. The
 * CREATE TABLE statement, the column list, the field configs and the selection strings must agree
 * on names and order, because the getters hand these arrays and strings out unchanged. physical_id
 * is the one unique field.
 */
package com.cydedex.data.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

/**
 * Dao类
 */
public final class device_Dao extends BaseDao {

    /**
     * 表名
     */
    private final String TABLENAME = "device";

    /**
     * 字段名
     */

    private final String[] ALLCOlUMNS = {
        "_id",
        "physical_id",
        "room_id",
        "device_type",
        "create_time",
        "_json_data"};

    /**
     * 主键字段名
     */
    private final String[] TOPFIELDCOLUMNS = {
        "physical_id",
         "room_id",
        "device_type",
        "create_time"};

    /**
     * 字段
     */
    private final FieldConfig[] FIELDCONFIGS = {
        new FieldConfig("_id", "java.lang.String", true, true),
        new FieldConfig("physical_id", "java.lang.String", true, false),
        new FieldConfig("room_id", "int", false, false),
        new FieldConfig("device_type", "int", false, false),
        new FieldConfig("create_time", "long", false, false),
        new FieldConfig("_json_data", "java.lang.String", true, true)};

    /**
     * 唯一字段的匹配索引
     */
    private final String mSelectionOfUniqueFields = "physical_id=? ";

    /**
     * 混合主键字段的匹配索引
     */
    private final String mSelectionOfTopFields = "physical_id=? AND room_id=? AND device_type=? AND create_time=? ";

    /**
     * 唯一字段的字段名数组
     */
    private final String[] mSelectionColumnsOfUniqueFields = {
        "physical_id"};

    /**
     * 绑定的Json Item 类
     */
    private final Class mGenericClass = DeviceItem.class;

    /**
     * 存储Json数据的字段名
     */
    private final String mJsonDataName = "_json_data";

    /**
     * 判断更新的唯一键字段个数
     */
    private final int mIdentificationCount = 1;

    public device_Dao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * 创建表格
     */
    @Override
    public synchronized void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets repeated calls do no harm, but it also means a changed schema here is
        // not applied to a table that already exists; the UNIQUE constraint makes SQLite reject a
        // second plain insert with the same physical_id.
        db
                .execSQL("CREATE TABLE IF NOT EXISTS device(_id INTEGER PRIMARY KEY AUTOINCREMENT,physical_id TEXT not null  UNIQUE  default \"\",room_id INTEGER not null  default 0,device_type INTEGER not null  default 0,create_time INTEGER not null  default 0,_json_data TEXT DEFAULT \"\")");
    }

    /**
     * 获取表名
     *
     * @return 表名
     */
    @Override
    public String getTableName() {
        return TABLENAME;
    }

    /**
     * 获取所有字段名
     *
     * @return 所有字段名
     */
    @Override
    public String[] getAllColumns() {
        return ALLCOlUMNS;
    }

    /**
     * 获取主键字段名
     *
     * @return 主键字段名
     */
    @Override
    public String[] getTopFieldColumns() {
        // The four names are in the same order as the four ? placeholders of the top-field
        // selection, so argument values must follow that order, with physical_id first and
        // create_time last.
        return TOPFIELDCOLUMNS;
    }

    /**
     * 获取唯一字段的匹配索引
     *
     * @return 唯一字段的匹配索引
     */
    @Override
    public String getSelectionOfUniqueFields() {
        return mSelectionOfUniqueFields;
    }

    /**
     * 获取混合主键字段的匹配索引
     *
     * @return 混合主键字段的匹配索引
     */
    @Override
    public String getSelectionOfTopFields() {
        return mSelectionOfTopFields;
    }

    /**
     * 获取数据库Table的唯一字段数组
     *
     * @return 唯一字段名数组
     */
    @Override
    public String[] getSelectionColumnsOfUniqueFields() {
        // Its single entry matches the single ? in the unique selection and the identification
        // count of 1; adding a unique field means changing all three together.
        return mSelectionColumnsOfUniqueFields;
    }

    /**
     * 获取已知数据库对应类对象
     *
     */
    @Override
    public Class getGenericClass() {
        return mGenericClass;
    }

    /**
     * 获取所有的字段属性配置
     *
     * @return 所有的字段属性配置
     */
    @Override
    public FieldConfig[] getFieldConfigs() {
        // Follows the same six-column order as getAllColumns; room_id and device_type are typed
        // int and create_time long, matching their INTEGER columns.
        return FIELDCONFIGS;
    }

    /**
     * 获取Json数据字段名
     *
     * @return Json数据字段名
     */
    @Override
    public String getJsonDataName() {
        return mJsonDataName;
    }

    /**
     * 获取识别重复数据的关键字段个数
     *
     * @return 关键字段个数
     */
    @Override
    public int getIdentificationCount() {
        return mIdentificationCount;
    }
}
