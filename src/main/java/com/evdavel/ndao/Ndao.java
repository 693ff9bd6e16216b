/*
 * Builds data-access objects and converts model objects to and from database JSON.
 * findConstructorForClass walks up from a class to the first ancestor with DBTableAnnotation,
 * loads the DAO class named after that table, and caches its SQLiteOpenHelper constructor in
 * BASEDAOS under the table name. Both getBaseDao overloads use that lookup and build a DAO from
 * the helper. toDbJsonObject and fromDbJson hand the work to the shared DbJsonWriter and
 * DbJsonParser instances.
 */
package com.evdavel.ndao;

import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.base.DbJsonParser;
import com.evdavel.ndao.base.DbJsonWriter;
import com.evdavel.ndao.dao.BaseDao;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Ndao {

	/**
	 * Cache of DAO constructors keyed by tableName; it is shared statically until removeDaos
	 * clears it.
	 */
	static final Map<String, Constructor<? extends BaseDao>> BASEDAOS = new LinkedHashMap<String, Constructor<? extends BaseDao>>();

	public static JSONObject toDbJsonObject(Object obj) {
		JSONObject jsonObject = new JSONObject();
		if (obj != null) {
			DbJsonWriter.DEFAULT.toJson(obj, jsonObject);
		}
		return jsonObject;
	}

	public static void fromDbJson(JSONObject jsonObject, Object obj) {
		DbJsonParser.DEFAULT.fromJson(jsonObject, obj);
	}

	/**
	 * Returns null when no DAO class is found or construction throws; the exception is only
	 * printed.
	 */
	public static BaseDao getBaseDao(Object obj, SQLiteOpenHelper dbHelper) {
		Constructor<? extends BaseDao> constructor = findConstructorForClass(obj.getClass());
		if (constructor != null) {
			try {
				return constructor.newInstance(dbHelper);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Constructor<? extends BaseDao> findConstructorForClass(Class<?> cls) {

		Constructor<? extends BaseDao> constructor = null;
		Class<?> claxx = cls;
		// Example: B extends A, A is annotated with tableName "user" in package com.x, so the
		// lookup stops at A. Reaching a class with no superclass returns null.
		while (!claxx.isAnnotationPresent(DBTableAnnotation.class)) {
			if (claxx.getSuperclass() == null) {
				return constructor;
			}
			claxx = claxx.getSuperclass();
		}

		DBTableAnnotation dbTable = claxx.getAnnotation(DBTableAnnotation.class);

		// A null entry left by a failed load is not a cache hit, so the class load is retried.
		if (BASEDAOS.containsKey(dbTable.tableName())) {
			constructor = BASEDAOS.get(dbTable.tableName());
			if (constructor != null) {
				return constructor;
			}
		}

		// The generated DAO lives next to the annotated class
		String clsName = claxx.getPackage().getName() + "." + dbTable.tableName() + "_Dao";

		try {
			Class<?> baseDaoClazz = Class.forName(clsName);
			@SuppressWarnings("unchecked")
			Constructor<? extends BaseDao> c = (Constructor<? extends BaseDao>) baseDaoClazz.getConstructor(SQLiteOpenHelper.class);
			constructor = c;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The constructor is stored even when null.
		BASEDAOS.put(dbTable.tableName(), constructor);

		return constructor;
	}

	@SuppressWarnings("unchecked")
	public static BaseDao getBaseDao(Class clazz, SQLiteOpenHelper dbHelper) {
		Constructor<? extends BaseDao> constructor = findConstructorForClass(clazz);
		if (constructor != null) {
			try {
				return constructor.newInstance(dbHelper);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void removeDaos() {
		BASEDAOS.clear();
	}
}
