package com.cydedex.cloud_memory;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;

public final class cloud_memory_Dao extends BaseDao {

	/** The Constant TABLENAME. */
	private final String TABLENAME = "cloud_memory";

	/** The Constant ALLCOlUMNS. */
	private final String[] ALLCOlUMNS = new String[] {"_id", "id", "hash", "_json_data"};

	/** The Constant TOPFIELDCOLUMNS. */
	private final String[] TOPFIELDCOLUMNS = new String[] {"id", "hash"};

	/** The Constant FIELDCONFIGS. */
	private final com.evdavel.ndao.internal.FieldConfig[] FIELDCONFIGS = new com.evdavel.ndao.internal.FieldConfig[] {
			new com.evdavel.ndao.internal.FieldConfig("_id", "java.lang.String", true, true),
			new com.evdavel.ndao.internal.FieldConfig("id", "java.lang.String", true, false),
			new com.evdavel.ndao.internal.FieldConfig("hash", "java.lang.String", false, false),
			new com.evdavel.ndao.internal.FieldConfig("_json_data", "java.lang.String", true, true)
		};

	/** The m selection of unique fields. */
    private final String mSelectionOfUniqueFields = "id=?" + " ";

    /** The m selection of top fields. */
    private final String mSelectionOfTopFields = "id=? AND hash=?" + " ";

    /** The m selection columns of unique fields. */
    private final String[] mSelectionColumnsOfUniqueFields = new String[] {"id"};

	/** The m generic class. */
    private final Class mGenericClass = CloudMemoryFile.class;

	/** The m json data name. */
    private final String mJsonDataName = "_json_data";

	/** The m identification count. */
    private final int mIdentificationCount = 1;

    public cloud_memory_Dao( SQLiteOpenHelper helper ) {
        super( helper );
    }

    /* (non-Javadoc)
     * @see com.evdavel.ndao.dao.BaseDao#createTable(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public synchronized void createTable( SQLiteDatabase db ) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT not null  UNIQUE  default \"\",hash TEXT not null  default \"\",_json_data TEXT DEFAULT \"\")");
    }

	/* (non-Javadoc)
     * @see com.evdavel.ndao.dao.BaseDao#getTableName()
     */
	@Override
	public String getTableName() {
		return TABLENAME;
	}

	/* (non-Javadoc)
     * @see com.evdavel.ndao.dao.BaseDao#getAllColumns()
     */
	@Override
	public String[] getAllColumns() {
		return ALLCOlUMNS;
	}

	/* (non-Javadoc)
     * @see com.evdavel.ndao.dao.BaseDao#getTopFieldColumns()
     */
	@Override
	public String[] getTopFieldColumns() {
		return TOPFIELDCOLUMNS;
	}

	/* (non-Javadoc)
	 * @see com.evdavel.ndao.dao.BaseDao#getSelectionOfUniqueFields()
	 */
	@Override
	public String getSelectionOfUniqueFields() {
		return mSelectionOfUniqueFields;
	}


	/* (non-Javadoc)
     * @see com.evdavel.ndao.dao.BaseDao#getSelectionOfTopFields()
     */
	@Override
	public String getSelectionOfTopFields() {
		return mSelectionOfTopFields;
	}

	/* (non-Javadoc)
     * @see com.evdavel.ndao.dao.BaseDao#getSelectionColumnsOfUniqueFields()
     */
	@Override
	public String[] getSelectionColumnsOfUniqueFields() {
		return mSelectionColumnsOfUniqueFields;
	}

	@Override
	public Class getGenericClass() {
		return mGenericClass;
	}

	/* (non-Javadoc)
	 * @see com.evdavel.ndao.dao.BaseDao#getFieldConfigs()
	 */
	@Override
	public com.evdavel.ndao.internal.FieldConfig[] getFieldConfigs() {
		return FIELDCONFIGS;
	}

	/* (non-Javadoc)
	 * @see com.evdavel.ndao.dao.BaseDao#getJsonDataName()
	 */
	@Override
    public String getJsonDataName() {
        return mJsonDataName;
    }

	/* (non-Javadoc)
	 * @see com.evdavel.ndao.dao.BaseDao#getIdentificationCount()
	 */
	@Override
    public int getIdentificationCount() {
        return mIdentificationCount;
    }

}
