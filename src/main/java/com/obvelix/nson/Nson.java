package com.obvelix.nson;

import com.obvelix.nson.base.JsonParser;
import com.obvelix.nson.base.JsonWriter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个方便操作JSON的工具,支持基本数据、集合、泛型、内部类、继承的解析.
 */
public class Nson implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * json字符串转成对象
	 * @param obj 待赋值的对象，通过反射给它的成员变量赋值
	 * @param jsonStr json字符串
	 * @throws JSONException jsonStr格式错误等
	 */
	public static void fromJson(Object obj, String jsonStr) throws JSONException{
		// The given instance is filled in place by reflection and nothing is returned, so obj must
		// already be constructed and must not be null.
		JsonParser.DEFAULT.fromJson(obj, jsonStr);
	}
	
	/**
	 * json对象转成对象
	 * @param obj 待赋值的对象，通过反射给它的成员变量赋值
	 * @param json json对象
	 */
	public static void fromJson(Object obj, JSONObject json){
		JsonParser.DEFAULT.fromJson(obj, json);
	}
	
	/**
	 * 对象转成json对象
	 * @param obj 待转换的对象
	 * @return 返回一个json对象
	 */
	public static JSONObject toJson(Object obj){
		// A null object gives an empty JSON object here, whereas toJsonString returns null for the
		// same input.
		if(obj == null){
			return new JSONObject();
		}
		return JsonWriter.DEFAULT.toJson(obj);
	}
	
	/**
	 * 把java对象转换成json字符串
	 * @param obj	待转换的对象
	 * @return	返回json字符串
	 */
	public static String toJsonString(Object obj){
		if(obj == null){
			return null;
		}
		return JsonWriter.DEFAULT.toJson(obj).toString();
	}
}
