/*
 * Writes a model object into a database JSON row by reflecting over the declared fields of its
 * class and each superclass. Top-level fields with a non-empty DBFieldAnnotation fieldName become
 * top-level keys under that name, and annotated fields with an empty name keep their Java name.
 * Unannotated fields go through pushJsonData into the nested object named by the table's
 * jsonField. Nested objects are written with isRoot false, so all their fields sit flat, and they
 * are stored as JSON text. Lists become arrays, and maps become arrays of single-entry objects.
 */
package com.evdavel.ndao.base;

import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.obvelix.nson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbJsonWriter {
	public static final DbJsonWriter DEFAULT = new DbJsonWriter();

	/**
	 * Key of the nested data object, taken from the last annotated object passed to toJson.
	 */
	private String mJson_data = "_json_data";

	public void toJson(Object obj, JSONObject jsonObject) {
		if (obj != null) {
			DBTableAnnotation table = getDBTableAnnotation(obj.getClass());
			if (table != null) {
				mJson_data = table.jsonField();
			}
			parseJavaClass(obj, obj.getClass(), jsonObject, true);
		}
	}

	public DBTableAnnotation getDBTableAnnotation(Class<?> clazz) {
		Class<?> claxx = clazz;
		while (!claxx.isAnnotationPresent(DBTableAnnotation.class)) {
			if (claxx.getSuperclass() == null) {
				return null;
			}
			claxx = claxx.getSuperclass();
		}

		return claxx.getAnnotation(DBTableAnnotation.class);
	}

	/**
	 * isRoot is passed unchanged to the superclass pass, so inherited fields of the root are
	 * placed by the same rules.
	 */
	private void parseJavaClass(Object obj, Class<?> claxx, JSONObject josnObject, boolean isRoot) {

		handleThisClass(obj, claxx, josnObject, isRoot);
		handleSuperClass(obj, claxx.getSuperclass(), josnObject, isRoot);
	}

	private void handleThisClass(Object obj, Class<?> claxx, JSONObject josnObject, boolean isRoot) {
		Field[] fields = claxx.getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field field : fields) {
				field.setAccessible(true);
				try {
					// DBFieldExcluderAnnotation removes a field from output, and each field's
					// exceptions are caught so the others are still written.
					if (FilterUtils.isNotStaticOrShadow(field) && !field.isAnnotationPresent(DBFieldExcluderAnnotation.class)) {
						if (!TypeUtils.isPrimitiveOrString(field.getType())) {
							if (TypeUtils.isGenericType(field.getGenericType())) {
								parseGenericTypeClass(obj, field, josnObject, isRoot);
							} else {
								handleCommonClass(obj, field, josnObject, isRoot);
							}
						} else {
							handlePrimitiveOrStringType(obj, field, josnObject, isRoot);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null field value writes nothing. Example: an unannotated address field holding city "X"
	 * becomes {"_json_data":{"address":"{\"city\":\"X\"}"}} with the default key.
	 */
	private void handleCommonClass(Object obj, Field field, JSONObject josnObject, boolean isRoot) throws IllegalAccessException, JSONException {
		if (obj.getClass() != Object.class) {
			Object sub = field.get(obj);
			JSONObject jsonsubobj = new JSONObject();

			if (sub != null) {
				parseJavaClass(sub, sub.getClass(), jsonsubobj, false);
				if (isRoot) {
					String fieldName = field.getName();
					if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
						DBFieldAnnotation dbField = field.getAnnotation(DBFieldAnnotation.class);
						if (dbField.fieldName() != null && !dbField.fieldName().equals("")) {
							fieldName = dbField.fieldName();
							josnObject.put(fieldName, jsonsubobj.toString());
						} else {
							josnObject.put(fieldName, jsonsubobj.toString());
						}
					} else {
						pushJsonData(josnObject, fieldName, jsonsubobj.toString());
					}
				} else {
					josnObject.put(field.getName(), jsonsubobj.toString());
				}
			}
		}
	}

	/**
	 * org.json's put removes the key when value is null, so null fields leave no entry.
	 */
	private void handlePrimitiveOrStringType(Object obj, Field field, JSONObject josnObject, boolean isRoot) throws IllegalAccessException, JSONException {
		Object value = field.get(obj);

		if (isRoot) {
			String fieldName = field.getName();
			if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
				DBFieldAnnotation dbField = field.getAnnotation(DBFieldAnnotation.class);
				if (dbField.fieldName() != null && !dbField.fieldName().equals("")) {
					fieldName = dbField.fieldName();
					josnObject.put(fieldName, value);
				} else {
					josnObject.put(fieldName, value);
				}
			} else {
				pushJsonData(josnObject, fieldName, value);
			}
		} else {
			josnObject.put(field.getName(), value);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void parseGenericTypeClass(Object obj, Field field, JSONObject josnObject, boolean isRoot) throws IllegalAccessException, JSONException {
		ParameterizedType pt = (ParameterizedType) field.getGenericType();
		java.lang.reflect.Type rawType = pt.getRawType();
		String rawName = ((Class<?>) rawType).getName();
		if (rawName.equals(List.class.getName()) || rawName.equals(ArrayList.class.getName())) {

			List value = (List) field.get(obj);

			if (value != null) {

				JSONArray jarray = new JSONArray();
				for (int i = 0; i < value.size(); i++) {
					Object item = value.get(i);
					// Null items are skipped, and boxed primitives and strings go into the array
					// as they are.
					if (item != null && isPrimitiveType(item)) {
						jarray.put(item);
					} else if (item != null) {
						JSONObject jsonobj = null;
						if (TypeUtils.isPrimitiveOrString(field.getType())) {
							jsonobj = new JSONObject();
							jsonobj.put("" + i, item);
						} else {
							// Object items become flat JSON objects, and a plain Object instance
							// yields null and is dropped.
							jsonobj = elementToJson(item);
						}
						if (jsonobj != null) {
							jarray.put(jsonobj);
						}
					}
				}

				// List output is stored as a JSONArray value, while map output at the root is
				// stored as its string form.
				if (isRoot) {
					String fieldName = field.getName();
					if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
						DBFieldAnnotation ff = field.getAnnotation(DBFieldAnnotation.class);
						if (ff.fieldName() != null && !ff.fieldName().equals("")) {
							fieldName = ff.fieldName();
							josnObject.put(fieldName, jarray);
						} else {
							josnObject.put(fieldName, jarray);
						}
					} else {
						pushJsonData(josnObject, fieldName, jarray);
					}
				} else {
					josnObject.put(field.getName(), jarray);
				}
			}
		} else if (rawName.equals(Map.class.getName()) || rawName.equals(HashMap.class.getName())) {
			Map map = (Map) field.get(obj);
			if (map != null) {
				JSONArray mapArray = new JSONArray();
				Set<Object> set = map.keySet();
				// Each entry becomes its own object keyed by the key's string form, in keySet
				// iteration order. Example: {1:"a", 2:"b"} gives [{"1":"a"},{"2":"b"}]. Entries
				// with null values are skipped.
				for (Object object : set) {
					Object value = map.get(object);
					if (value != null) {
						JSONObject mapSubObject = null;
						if (TypeUtils.isPrimitiveOrString(value.getClass())) {
							mapSubObject = new JSONObject();
							mapSubObject.put("" + object, value);
						} else {
							mapSubObject = elementToJson(value);
						}
						if (mapSubObject != null) {
							mapArray.put(mapSubObject);
						}
					}
				}
				if (isRoot) {
					String fieldName = field.getName();
					String jsonStr = mapArray.toString();
					if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
						DBFieldAnnotation ff = field.getAnnotation(DBFieldAnnotation.class);
						if (ff.fieldName() != null && !ff.fieldName().equals("")) {
							fieldName = ff.fieldName();
							josnObject.put(fieldName, jsonStr);
						} else {
							josnObject.put(fieldName, jsonStr);
						}
					} else {
						pushJsonData(josnObject, fieldName, jsonStr);
					}
				} else {
					josnObject.put(field.getName(), mapArray);
				}
			}
		}
	}

	private boolean isPrimitiveType(Object item) {
		String strClass = item.getClass().getName();
		return strClass.equals(String.class.getName()) || strClass.equals(Integer.class.getName()) || strClass.equals(Long.class.getName()) || strClass.equals(Float.class.getName()) || strClass.equals(Double.class.getName()) || strClass.equals(Character.class.getName()) || strClass.equals(Boolean.class.getName()) || strClass.equals(Byte.class.getName()) || strClass.equals(Short.class.getName());
	}

	/**
	 * Returns null only for an instance of exactly Object, which has no fields to write.
	 */
	private JSONObject elementToJson(Object value) {
		JSONObject jsonsubobj = null;
		if (value.getClass() != Object.class) {
			jsonsubobj = new JSONObject();
			parseJavaClass(value, value.getClass(), jsonsubobj, false);
		}
		return jsonsubobj;
	}

	private void handleSuperClass(Object obj, Class<?> superClass, JSONObject josnObject, boolean isRoot) {
		if (superClass != null) {
			parseJavaClass(obj, superClass, josnObject, isRoot);
		}
	}

	/**
	 * An existing nested object is reused, so fields from this class and its superclasses
	 * accumulate in one object under mJson_data.
	 */
	private void pushJsonData(JSONObject josnObject, String fieldName, Object value) {
		try {
			JSONObject jdataObj = null;
			String jdataKey = mJson_data;
			if (josnObject.has(jdataKey)) {
				jdataObj = josnObject.getJSONObject(jdataKey);
			} else {
				jdataObj = new JSONObject();
			}
			jdataObj.put(fieldName, value);
			josnObject.put(jdataKey, jdataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
