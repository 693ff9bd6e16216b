/*
 * Fills a model object from a database JSON row. The row is first mapped by the shared JsonParser.
 * The object named by the table's jsonField is then walked over the declared fields of the class
 * and each superclass, matching JSON keys to field names. Fields carrying DBFieldAnnotation are
 * skipped in this second pass. Nested objects, lists and maps are stored as JSON text. They are
 * re-parsed here and filled by recursion through parseJson, or built by a static factory when
 * their class has ParserAnnotation.
 */
package com.evdavel.ndao.base;

import com.obvelix.nson.annotation.ParserAnnotation;
import com.obvelix.nson.base.JsonParser;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.obvelix.nson.util.TypeUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbJsonParser {
	public static final DbJsonParser DEFAULT = new DbJsonParser();

	/**
	 * Holds the key of the nested data object; it is overwritten by each annotated object and
	 * keeps the last value for objects without the annotation.
	 */
	private String mJson_data = "_json_data";

	/**
	 * The JsonParser pass runs before the nested pass, so nested values are written over anything
	 * it set for the same fields.
	 */
	public void fromJson(JSONObject jsonObject, Object obj) {
		JsonParser.DEFAULT.fromJson(obj, jsonObject);
		DBTableAnnotation table = getDBTableAnnotation(obj.getClass());
		if (table != null) {
			mJson_data = table.jsonField();
		}

		// A row without the nested key gets only the JsonParser pass.
		if (jsonObject.has(mJson_data)) {
			try {
				JSONObject jdataObj = jsonObject.getJSONObject(mJson_data);
				parseJson(obj, obj.getClass(), jdataObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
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
	 * Handles the fields of claxx, then recurses into its superclass until getSuperclass returns
	 * null, so inherited fields are filled into the same object.
	 */
	private void parseJson(Object obj, Class<?> claxx, JSONObject josnObject) {
		handleThisClass(obj, claxx, josnObject);
		handleSuperClass(obj, claxx.getSuperclass(), josnObject);
	}

	private void handleThisClass(Object obj, Class<?> claxx, JSONObject josnObject) {
		Field[] fields = claxx.getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field field : fields) {
				field.setAccessible(true);
				try {
					// Each field's exceptions are caught separately, so one bad value leaves that
					// field unchanged and the rest are still processed.
					if (FilterUtils.isNotStaticOrShadow(field) && !field.isAnnotationPresent(DBFieldAnnotation.class) && FilterUtils.excluderAnnotationFilter(field, 1)) {
						if (!TypeUtils.isPrimitiveOrString(field.getType())) {
							if (TypeUtils.isGenericType(field.getGenericType())) {
								parseGenericTypeClass(obj, josnObject, field);
							} else {
								parseClass(obj, josnObject, field, TypeUtils.isInnerClass(field.getType()));
							}
						} else {
							handlePrimitiveOrStringType(obj, field, josnObject);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void parseGenericTypeClass(Object obj, JSONObject josnObject, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
		ParameterizedType pt = (ParameterizedType) field.getGenericType();
		java.lang.reflect.Type rawType = pt.getRawType();
		java.lang.reflect.Type[] actualTypes = pt.getActualTypeArguments();
		String rawName = ((Class<?>) rawType).getName();
		if (rawName.equals(List.class.getName()) || rawName.equals(ArrayList.class.getName())) {
			List list = new ArrayList();
			// A missing key leaves the field untouched, while an empty array sets an empty list.
			if (josnObject.has(field.getName())) {
				JSONArray jsonArray = new JSONArray(josnObject.getString(field.getName()));
				for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
					Class<?> actualClass = (Class<?>) actualTypes[0];
					if (isPrimitiveType(actualClass)) {
						// Short and Integer are read through getInt, and Float and Double through
						// getDouble, each narrowed to its declared type. Character takes the first
						// character of the string, and Byte falls through to getString.
						list.add(getPrimitiveTypeValue(actualClass, jsonArray, i));
					} else {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						// If TypeUtils still reports the element type as primitive or string, the
						// element's JSONObject is added without conversion.
						if (TypeUtils.isPrimitiveOrString(actualClass)) {
							list.add(jsonObj);
						} else {
							Class<?> genericCls = (Class<?>) actualTypes[0];
							// A ParserAnnotation class is built by its own static factory rather
							// than by reflection over its fields.
							if (genericCls.isAnnotationPresent(ParserAnnotation.class)) {
								list.add(getInstanceByParserAnnotation(genericCls, jsonObj));
							} else {
								// Other element types get a fresh instance, with obj passed as the
								// outer instance for inner classes, and are filled recursively.
								Object arrayListObj = getActualTypeInstance(obj, actualTypes[0]);
								parseJson(arrayListObj, arrayListObj.getClass(), jsonObj);
								list.add(arrayListObj);
							}
						}
					}
				}
				field.set(obj, list);
			}
		} else if (rawName.equals(Map.class.getName()) || rawName.equals(HashMap.class.getName())) {
			// Each array element is read as an object holding one entry, and only its first key is
			// used. Example: [{"3":{"name":"a"}}] for Map<Integer, Foo> gives key 3 mapped to a
			// Foo filled from {"name":"a"}.
			Map map = new HashMap();
			if (josnObject.has(field.getName())) {
				JSONArray jsonArray = new JSONArray(josnObject.getString(field.getName()));
				for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					if (jsonObj != null) {
						Iterator<String> iter = jsonObj.keys();
						if (iter.hasNext()) {
							String next = iter.next();
							// A non-numeric key for an Integer-keyed map throws
							// NumberFormatException, which handleThisClass catches, so the field
							// stays unset.
							Object key = actualTypes[0] == Integer.class ? Integer.parseInt(next) : next;
							Object mapValue = jsonObj.get(next);
							if (actualTypes[1] == Integer.class) {
								mapValue = jsonObj.getInt(next);
							} else if (actualTypes[1] == Long.class) {
								mapValue = jsonObj.getLong(next);
							} else if (actualTypes[1] == Boolean.class) {
								mapValue = jsonObj.getBoolean(next);
							} else if (actualTypes[1] == Double.class) {
								mapValue = jsonObj.getDouble(next);
							} else if (actualTypes[1] != String.class) {
								Object mapObj = getActualTypeInstance(obj, actualTypes[1]);
								parseJson(mapObj, mapObj.getClass(), (JSONObject) mapValue);
								mapValue = mapObj;
							}
							map.put(key, mapValue);
						}
					}
				}
				field.set(obj, map);
			}
		}
	}

	private Object getPrimitiveTypeValue(Class<?> actualClass, JSONArray jsonArray, int index) throws JSONException {
		Object rtn = null;
		if (actualClass.getName().equals(Short.class.getName())) {
			rtn = (short) jsonArray.getInt(index);
		} else if (actualClass.getName().equals(Integer.class.getName())) {
			rtn = jsonArray.getInt(index);
		} else if (actualClass.getName().equals(Long.class.getName())) {
			rtn = jsonArray.getLong(index);
		} else if (actualClass.getName().equals(Float.class.getName())) {
			rtn = (float) jsonArray.getDouble(index);
		} else if (actualClass.getName().equals(Double.class.getName())) {
			rtn = jsonArray.getDouble(index);
		} else if (actualClass.getName().equals(Boolean.class.getName())) {
			rtn = jsonArray.getBoolean(index);
		} else if (actualClass.getName().equals(Character.class.getName())) {
			rtn = jsonArray.getString(index).charAt(0);
		} else {
			rtn = jsonArray.getString(index);
		}
		return rtn;
	}

	/**
	 * Matches the exact names of String and the eight boxed wrapper classes.
	 */
	private boolean isPrimitiveType(Class<?> actualClass) {
		String strClass = actualClass.getName();
		return strClass.equals(String.class.getName()) || strClass.equals(Integer.class.getName()) || strClass.equals(Long.class.getName()) || strClass.equals(Float.class.getName()) || strClass.equals(Double.class.getName()) || strClass.equals(Character.class.getName()) || strClass.equals(Boolean.class.getName()) || strClass.equals(Byte.class.getName()) || strClass.equals(Short.class.getName());
	}

	/**
	 * Inner classes are built with obj as the enclosing instance; other classes need a public
	 * no-argument constructor.
	 */
	private Object getActualTypeInstance(Object obj, java.lang.reflect.Type actualType) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		return TypeUtils.isInnerClass((Class<?>) actualType) ? getClassInstance(obj, (Class<?>) actualType) : getClassInstance(null, (Class<?>) actualType);
	}

	/**
	 * The field's value is JSON text and is re-parsed into an object before filling; isInnerClass
	 * decides whether obj is passed as the enclosing instance.
	 */
	private void parseClass(Object obj, JSONObject josnObject, Field field, boolean isInnerClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
		if (josnObject.has(field.getName())) {
			String jsonString = josnObject.getString(field.getName());
			JSONObject jsonObj = new JSONObject(jsonString);
			Class<?> cls = field.getType();
			if (cls.isAnnotationPresent(ParserAnnotation.class)) {
				field.set(obj, getInstanceByParserAnnotation(cls, jsonObj));
			} else {
				Object classObj = getClassInstance(isInnerClass ? obj : null, field);
				parseJson(classObj, classObj.getClass(), jsonObj);
				field.set(obj, classObj);
			}
		}
	}

	/**
	 * The factory is looked up with getDeclaredMethod, so it must be declared on claxx itself and
	 * take one JSONObject. It is invoked with a null receiver, so it must be static.
	 */
	private Object getInstanceByParserAnnotation(Class<?> claxx, JSONObject jobj) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Object classObj = null;
		ParserAnnotation parser = claxx.getAnnotation(ParserAnnotation.class);
		String methodName = parser.method();
		Method method = claxx.getDeclaredMethod(methodName, JSONObject.class);
		method.setAccessible(true);
		classObj = method.invoke(null, jobj);
		return classObj;
	}

	private Object getClassInstance(Object obj, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object classObj = null;
		// A null obj means a top-level class, built with its no-argument constructor.
		classObj = obj == null ? field.getType().newInstance() : getInnerInstance(obj, field);
		return classObj;
	}

	private Object getClassInstance(Object obj, Class<?> cls) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object classObj = null;
		classObj = obj == null ? cls.newInstance() : getInnerInstance(obj, cls);
		return classObj;
	}

	private Object getInnerInstance(Object obj, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object classObj = null;
		// The enclosing-instance constructor is matched on the class that declares the inner
		// class, so an outer object of a subclass works too.
		if (Modifier.isStatic(field.getType().getModifiers())) // 静态内部类
		{
			// A static nested class needs no enclosing instance.
			classObj = field.getType().newInstance();
		} else {
			// 构造一个新对象需要外部类的实例作为第一个参数(里面的this$0)
			Constructor<?> cons = field.getType().getDeclaredConstructor(field.getType().getEnclosingClass());
			cons.setAccessible(true);
			classObj = cons.newInstance(obj);
		}
		return classObj;
	}

	private Object getInnerInstance(Object obj, Class<?> cls) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object classObj = null;
		if (Modifier.isStatic(cls.getModifiers())) {
			// 静态内部类
			classObj = cls.newInstance();
		} else {
			// 构造一个新对象需要外部类的实例作为第一个参数(里面的this$0)
			Constructor<?> cons = cls.getDeclaredConstructor(cls.getEnclosingClass());
			cons.setAccessible(true);
			classObj = cons.newInstance(obj);
		}
		return classObj;
	}

	private void handleSuperClass(Object obj, Class<?> superClass, JSONObject josnObject) {
		if (superClass != null) {
			parseJson(obj, superClass, josnObject);
		}
	}

	/**
	 * Only int, boolean, double, long, their boxed types and String are set. Other field types
	 * such as float or char keep their current value.
	 */
	private void handlePrimitiveOrStringType(Object obj, Field field, JSONObject josnObject) {
		try {
			if (josnObject.has(field.getName())) {
				if (field.getType() == int.class || field.getType() == Integer.class) {
					field.set(obj, josnObject.getInt(field.getName()));
				} else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
					field.set(obj, josnObject.getBoolean(field.getName()));
				} else if (field.getType() == double.class || field.getType() == Double.class) {
					field.set(obj, josnObject.getDouble(field.getName()));
				} else if (field.getType() == long.class || field.getType() == Long.class) {
					field.set(obj, josnObject.getLong(field.getName()));
				} else if (field.getType() == String.class) {
					field.set(obj, josnObject.getString(field.getName()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
