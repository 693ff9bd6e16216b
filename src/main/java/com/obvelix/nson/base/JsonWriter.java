/*
 * Builds a JSONObject from a Java object by reflection, mirroring JsonParser. Each class's
 * declared fields are written, then its superclass's, into the same flat JSONObject. Fields
 * TypeUtils treats as primitive or string go in as raw values. List fields become JSON arrays, Map
 * fields become arrays of one-key objects, and other objects recurse through toJson. A failure on
 * one field is printed, and that field is left out while the rest are still written.
 */
package com.obvelix.nson.base;

import com.evdavel.ndao.util.FilterUtils;
import com.obvelix.nson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对象转成json对象
 */
public class JsonWriter {
	public static final JsonWriter DEFAULT = new JsonWriter();
	
	public JSONObject toJson(Object obj){
		JSONObject jsonObject = null;
		// A null input gives null here; Nson.toJson turns that into an empty JSONObject.
		if(obj != null){
			jsonObject = new JSONObject();
			parseJavaClass(obj, obj.getClass(), jsonObject);
		}
		return jsonObject;
	}
	
	/**
	 * 转换java类
	 * @param obj	java对象
	 * @param javaClass	java类
	 * @param jsonObject	用于转换成json对象
	 */
	private void parseJavaClass(Object obj, Class<?> javaClass, JSONObject jsonObject){
		//把当前类转换
		handleThisClass(obj, javaClass, jsonObject);
		//把父类解析完毕
		handleSuperClass(obj, javaClass.getSuperclass(), jsonObject);
	}
	
	/**
	 * 处理当前类
	 * @param obj
	 * @param javaClass
	 * @param jsonObject	转换为json对象
	 */
	private void handleThisClass(Object obj, Class<?> javaClass, JSONObject jsonObject) {
		Field[] declaredFields = javaClass.getDeclaredFields();
		if(declaredFields == null || declaredFields.length <= 0){
			return;
		}
		
		for (Field field : declaredFields) {
			field.setAccessible(true);
			try {
				//过滤解析类型和解析注解，在黑名单里面的不解析
				if(!FilterUtils.excluderAnnotationFilter(field, 2)){
					continue;
				}
				
				if(TypeUtils.isPrimitiveOrString(field.getType())){
					//基本类型或者字符串
					handlePrimitiveOrStringType(obj, field, jsonObject);
				}else{
				
					if(TypeUtils.isGenericType(field.getGenericType())){
						/*
						 * 泛型，可能的类型：List
						 * 1.List里面的类型为基本类型
						 * 2.List里面的类型为对象
						 */
						parseGenericTypeClass(obj, field, jsonObject);
					}else{
						//普通的类，可能有继承关系
						handleCommonClass(obj, field, jsonObject);
						
					}
				}
			} catch(Exception e){ 
				e.printStackTrace();			
			}
		}
	}
	
	/**
	 * 处理普通类
	 * @param obj	当前对象
	 * @param field
	 * @param jsonObject
	 * @throws IllegalAccessException
	 * @throws JSONException
	 */
	private void handleCommonClass(Object obj, Field field, JSONObject jsonObject) throws IllegalAccessException, JSONException{
		// Checks the owning object, not the field value.
		if(obj.getClass() == Object.class){
			return;
		}
		
		//把变量的值转换成json对象
		JSONObject json = toJson(field.get(obj));
		
		if(json == null)
			return;
		
		jsonObject.put(field.getName(), json);
	}
	
	private void handlePrimitiveOrStringType(Object obj, Field field, JSONObject json) throws IllegalAccessException, JSONException{
		// Written as the raw boxed value, so the JSON type follows the Java value.
		Object value = field.get(obj);
		
		json.put(field.getName(), value);
	}
	
	/**
	 * 处理泛型
	 * @param obj	当前对象
	 * @param field	泛型的变量域
	 * @param jsonObject	泛型对应的jsonObject
	 * @throws IllegalAccessException
	 * @throws JSONException
	 */
	@SuppressWarnings("rawtypes")
	private void parseGenericTypeClass(Object obj, Field field, JSONObject jsonObject) throws IllegalAccessException, JSONException{
		//泛型的类型，可能为List，也可能Map
		ParameterizedType pt = (ParameterizedType) field.getGenericType();
		//获取泛型类型
		Type rawType = pt.getRawType();
		String typeStr = ((Class<?>)rawType).getName();
		
		if(typeStr.equals(List.class.getName()) || typeStr.equals(ArrayList.class.getName())){
			//List类型
			List list = (List) field.get(obj);
			if(list == null)
				return;
			
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				Object listItem = list.get(i);
				//判断是否是基本类型
				if(listItem != null && isPrimitiveType(listItem)){
					jsonArray.put(listItem);
				}else{
					// Null elements are dropped, so later elements shift down; [a, null, b] writes
					// two entries.
					if(listItem == null)
						continue;
					
					JSONObject json;
					if(TypeUtils.isPrimitiveOrString(field.getType())){
						//以下标作为key
						json = new JSONObject();
						// Uses the list index as the key, for example {"2":item} for the third
						// element.
						json.put("" + i, listItem);
					}else{
						json = elementToJson(listItem);
					}
					
					if(json == null)
						continue;
					
					jsonArray.put(json);
				}
			}
			// Even an empty list writes [], so the key is always present when the list is
			// non-null.
			jsonObject.put(field.getName(), jsonArray);
		}else if(typeStr.equals(Map.class.getName()) || typeStr.equals(HashMap.class.getName())){
			//Map类型
			Map map = (Map) field.get(obj);
			if(map != null){
				JSONArray array = new JSONArray();
				Set keys = map.keySet();
				// Entries follow the map's keySet order.
				for (Object key : keys) {
					JSONObject json;
					Object object = map.get(key);
					if(object == null)
						continue;
					
					if(TypeUtils.isPrimitiveOrString(object.getClass())){
						//基本类型或者字符串，转换成{"key":value}的形式
						json = new JSONObject();
						// String concatenation turns any key into text, for example 7 becomes "7",
						// matching the one-key form JsonParser reads back.
						json.put(key + "", object);
					}else{
						// Non-plain values are written as their own object, without the map key.
						json = elementToJson(object);
					}
					if(json == null)
						continue;
					
					array.put(json);
				}
				jsonObject.put(field.getName(), array);
			}
		}
	}
	
	/** 是否为基本类型
	 * @param model
	 * @return
	 */
	private boolean isPrimitiveType(Object model) {
		return model.getClass().getName().equals(String.class.getName()) || model.getClass().getName().equals(Integer.class.getName()) ||
		model.getClass().getName().equals(Long.class.getName()) || model.getClass().getName().equals(Float.class.getName()) ||
		model.getClass().getName().equals(Double.class.getName()) || model.getClass().getName().equals(Character.class.getName()) ||
		model.getClass().getName().equals(Boolean.class.getName()) || model.getClass().getName().equals(Byte.class.getName()) ||
		model.getClass().getName().equals(Short.class.getName());
	}

	/**
	 * 处理普通类(第二种)
	 * @param obj	待转换的对象
	 * @return	json对象，obj的类型为Object时返回null
	 */
	private JSONObject elementToJson(Object obj) {
		// Bare java.lang.Object instances have no fields to write, so they are skipped by the
		// callers' null checks.
		if(obj.getClass() == Object.class){
			return null;
		}
		
		return toJson(obj);
	}
	
	/**
	 * 转换父类
	 * @param obj	当前对象
	 * @param superClass	父类
	 * @param jsonObject	对应父类的json对象
	 */
	private void handleSuperClass(Object obj, Class<?> superClass, JSONObject jsonObject) {
		if(superClass != null){
			// Walks up until java.lang.Object's null superclass, adding each level's fields to the
			// same jsonObject.
			parseJavaClass(obj, superClass, jsonObject);
		}
	}
}
