/*
 * Fills an existing Java object from a JSONObject by reflection: the object's own declared fields
 * are read first, then each superclass's in turn, all from the same JSONObject, until
 * getSuperclass returns null. For each field that FilterUtils lets through, handleThisClass picks
 * a path. Fields TypeUtils treats as primitive or string are set from the JSON value under the
 * field's name. List and Map fields are rebuilt from JSON arrays. Other object fields get a new
 * instance, which a recursive parseJson call fills. New instances come from a static factory named
 * by ParserAnnotation, or from a constructor that gets the outer object for non-static inner
 * classes.
 */
package com.obvelix.nson.base;

import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.obvelix.nson.util.TypeUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析jsonObject转成对象
 */
public class JsonParser {
	/**
	 * Shared instance; the parser has no fields, so calls through it share no state.
	 */
	public static JsonParser DEFAULT = new JsonParser();
	
	public void fromJson(Object obj, String json) throws JSONException{
		// The text must be a JSON object at the top level, otherwise the JSONObject constructor
		// throws JSONException.
		fromJson(obj, new JSONObject(json));
	}
	
	public void fromJson(Object obj, JSONObject json){
		// A null obj throws NullPointerException here from getClass.
		parseJson(obj, obj.getClass(), json);
	}
	
	
	/**
	 * 转换这个类
	 * @param obj	java对象
	 * @param javaClass	java对象的类mObject.getClass()
	 * @param json	对应的json对象
	 */
	private void parseJson(Object obj, Class<?> javaClass, JSONObject json){
		//把当前类解析完毕
		handleThisClass(obj, javaClass, json);
		//把父类解析完毕
		handleSuperClass(obj, javaClass.getSuperclass(), json);
	}
	
	/**
	 * 转换当前类
	 * @param obj	当前对象
	 * @param javaClass	当前类
	 * @param json	对应当前类的json对象
	 */
	private void handleThisClass(Object obj, Class<?> javaClass, JSONObject json){
		// Only this class's own fields, including private and static ones; inherited fields are
		// handled when handleSuperClass calls parseJson again with the superclass.
		Field[] declaredFields = javaClass.getDeclaredFields();
		if(declaredFields == null || declaredFields.length <= 0){
			return;
		}
		
		for (Field field : declaredFields) {
			// Needed so private fields can be read and set below.
			field.setAccessible(true);
			try {
				//过滤解析类型和解析注解，在黑名单里面的不解析
				if(!FilterUtils.excluderAnnotationFilter(field, 1)){
					// Fields for which the filter returns false are neither read nor written.
					continue;
				}
				
				// Plain values are checked before generics, so a field whose type TypeUtils counts
				// as primitive or string never reaches the List/Map branch.
				if(TypeUtils.isPrimitiveOrString(field.getType())){
					//基本类型或者字符串,直接赋值
					handlePrimitiveOrStringType(obj, field, json);
				}else{
					if(TypeUtils.isGenericType(field.getGenericType())){
						/*
						 * 泛型，可能的类型：List
						 * 1.List里面的类型为基本类型
						 * 2.List里面的类型为对象
						 */
						parseGenericTypeClass(obj, json, field);
					}else{
						//对象,普通的类，可能有继承关系
						parseClass(obj, json, field, TypeUtils.isInnerClass(field.getType()));
					}
				}
			} catch(Exception e){ 
				// Any failure on one field is only printed, so the loop goes on with the remaining
				// fields and the object ends up partly filled.
				e.printStackTrace();			
			}
		}
	}
	
	/**
	 * 处理泛型
	 * @param obj	当前对象
	 * @param json	泛型对应的jsonObject
	 * @param field	泛型的变量域
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws JSONException
	 */
	private void parseGenericTypeClass(Object obj, JSONObject json, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException{
		//泛型的类型，可能为List，也可能Map
		ParameterizedType pt = (ParameterizedType) field.getGenericType();
		//获取泛型类型
		Type rawType = pt.getRawType();
		//获取泛型里面的实际类型	List的话可以获取String,int等，Map的话可以获取2个，有int，String
		Type[] actualTypes = pt.getActualTypeArguments();
		// Raw types from ParameterizedType are Class objects, so the name can be matched against
		// List, ArrayList, Map and HashMap; any other raw type falls through both branches and the
		// field is left unchanged.
		String typeStr = ((Class)rawType).getName();
		
		if(typeStr.equals(List.class.getName()) || typeStr.equals(ArrayList.class.getName())){
			//List类型
			List<Object> list = new ArrayList<Object>();
			// A missing key leaves the field as it was, while a present but empty array sets it to
			// an empty list.
			if(json.has(field.getName())){
				JSONArray array = json.getJSONArray(field.getName());
				for(int i = 0; array != null && i < array.length(); i++){
					// The type argument is cast to Class; a wildcard or nested generic argument
					// fails the cast, and the catch in handleThisClass reports it, skipping the
					// field.
					Class<?> cls = (Class<?>) actualTypes[0];
					// Wrapper and String elements are read straight from the array by index; every
					// other element type must be a JSON object.
					if(isPrimitiveType(cls)){
						//基本类型
						list.add(getPrimitiveTypeValue(cls, array, i));
					}else{
						//普通的类
						JSONObject jsonObject = array.getJSONObject(i);
						
						if(TypeUtils.isPrimitiveOrString(cls)){
							//字符串、基本类型
							list.add(jsonObject);
						}else{
							Class<?> typeClass = (Class<?>) actualTypes[0];	//List<UserBean>的UserBean.class
							// A class carrying ParserAnnotation builds itself through its own
							// static factory instead of being filled field by field.
							if(typeClass.isAnnotationPresent(ParserAnnotation.class)){
								//解析类型的注解
								list.add(getInstanceByParserAnnotation(typeClass, jsonObject));
							}else{
								//获取外部对象或者静态内部类的实例
								Object typeInstance = getActualTypeInstance(obj, actualTypes[0]);
								//解析json
								parseJson(typeInstance, typeInstance.getClass(), jsonObject);
								// Elements are added in array order, so list index i matches JSON
								// index i.
								list.add(typeInstance);
							}
						}
					}
				}
				//反射Field的set(obj, value)方法，给obj对象赋值value
				field.set(obj, list);
			}
		}else if(typeStr.equals(Map.class.getName()) || typeStr.equals(HashMap.class.getName())){
			//Map类型
			Map<Object, Object> map = new HashMap<Object, Object>();
			// The expected input is an array of one-key objects, for example
			// [{"1":"a"},{"2":"b"}], which gives a Map<Integer,String> holding 1 to "a" and 2 to
			// "b".
			if(json.has(field.getName())){
				JSONArray array = json.getJSONArray(field.getName());
				if(array != null){
					for(int i = 0; array != null && i < array.length(); i++){
						//{"k":v}的形式,可以获取key作为map的key
						JSONObject jsonObject = array.getJSONObject(i);
						if(jsonObject == null)
							continue;
						//获取json的key，然后封装到java对象的key
						Iterator keys = jsonObject.keys();
						Object mapKey = null;
						Object mapValue = null;
						//只取第一个key
						while(keys.hasNext()){
							String keyStr = (String) keys.next();
							
							// Keys become Integer only when the declared key type is Integer; a
							// non-numeric key such as "x" then throws NumberFormatException and
							// the whole field is skipped.
							if(actualTypes[0] == Integer.class){
								mapKey = Integer.parseInt(keyStr);
							}else{
								mapKey = keyStr;
							}
							
							// For String values this raw value is kept as it is, so a JSON number
							// stored there stays a Number in the map.
							mapValue = jsonObject.get(keyStr);
							
							Class<?> typeClass = (Class<?>) actualTypes[1];	//Map<String, UserBean>的UserBean.class
							if(typeClass == Integer.class){
								mapValue = jsonObject.getInt(keyStr);
							}else if(typeClass == Long.class){
								mapValue = jsonObject.getLong(keyStr);
							}else if(typeClass == Boolean.class){
								mapValue = jsonObject.getBoolean(keyStr);
							}else if(typeClass == Double.class){
								mapValue = jsonObject.getDouble(keyStr);
							}else if(typeClass == String.class){
								//默认就是字符串
							}else{
								if(typeClass.isAnnotationPresent(ParserAnnotation.class)){
									// The factory receives the value stored under the key.
									mapValue = getInstanceByParserAnnotation(typeClass, (JSONObject) mapValue);
								}else{
									//获取外部对象或者静态内部类的实例
									Object typeInstance = getActualTypeInstance(obj, actualTypes[1]);
									//解析json
									parseJson(typeInstance, typeInstance.getClass(), (JSONObject) mapValue);
									mapValue = typeInstance;
								}
							}
							
							// A later element with the same key replaces the earlier value, since
							// HashMap.put overwrites.
							map.put(mapKey, mapValue);
							// Only the first key the iterator yields is used; in {"a":1,"b":2} one
							// entry is taken and the other is ignored.
							break;
						}
					}
				}
				//反射Field的set(obj, value)方法，给obj对象赋值value
				field.set(obj, map);
			}
		}
	}
	
	/**
	 * Each element comes back as its declared wrapper type. String is read as a string.
	 */
	private Object getPrimitiveTypeValue(Class<?> cls, JSONArray array, int i) throws JSONException{
		if(cls.getName().equals(Short.class.getName())){
			// Narrowing keeps only the low 16 bits, for example 70000 becomes 4464.
			return (short) array.getInt(i);
		}else if(cls.getName().equals(Integer.class.getName())){
			return array.getInt(i);
		}else if(cls.getName().equals(Long.class.getName())){
			return array.getLong(i);
		}else if(cls.getName().equals(Float.class.getName())){
			return (float) array.getDouble(i);
		}else if(cls.getName().equals(Double.class.getName())){
			return array.getDouble(i);
		}else if(cls.getName().equals(Boolean.class.getName())){
			return array.getBoolean(i);
		}else if(cls.getName().equals(Character.class.getName())){
			// Only the first character is kept; an empty string throws
			// StringIndexOutOfBoundsException.
			return array.getString(i).charAt(0);
		}else if(cls.getName().equals(Byte.class.getName())){
			return (byte) array.getInt(i);
		}
		// Reached for String and for any other class.
		return array.getString(i); 
	}
	
	private boolean isPrimitiveType(Class<?> cls){
		// Compares class names against String and the eight wrapper classes only.
		return cls.getName().equals(String.class.getName()) || cls.getName().equals(Integer.class.getName()) ||
		cls.getName().equals(Long.class.getName()) || cls.getName().equals(Float.class.getName()) ||
		cls.getName().equals(Double.class.getName()) || cls.getName().equals(Character.class.getName()) ||
		cls.getName().equals(Boolean.class.getName()) || cls.getName().equals(Byte.class.getName()) ||
		cls.getName().equals(Short.class.getName());
	}

	private Object getActualTypeInstance(Object obj, Type type) throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		//获取List里面的对象
		Object typeInstance = null;
		//List<UserBean>，UserBean可能是静态内部类或者普通类，获取实例，传obj为null
		//获取内部类。内部类的话，List<B>A的外部类是B，A的外部对象是this
		if(TypeUtils.isInnerClass((Class<?>) type)){
			// Inner classes get obj as their possible enclosing instance; getInnerInstance still
			// checks for static.
			typeInstance = getClassInstance(obj, (Class<?>) type);
		}else{
			//普通类new一个
			typeInstance = getClassInstance(null, (Class<?>) type);
		}
		return typeInstance;
	}
	
	/**
	 * 解析java类（不是Object和String这种编译的类）
	 * @param obj	当前对象
	 * @param json	json对象
	 * @param field	java对象的属性
	 * @param isInner 是否内部类（包括静态内部类）
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws JSONException
	 */
	private void parseClass(Object obj, JSONObject json, Field field, boolean isInner) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException{
		//判断是否存在该变量
		if(!json.has(field.getName())){
			// A missing key leaves the field's current value untouched.
			return;
		}
		
		// Throws JSONException when the value is not a JSON object, and handleThisClass then skips
		// the field.
		JSONObject jsonObject = json.getJSONObject(field.getName());
		
		//如果为自定义的解析类类型，需要添加一个静态方法
		Class<?> fieldType = field.getType();
		if(fieldType.isAnnotationPresent(ParserAnnotation.class)){
			//普通类有注解
			field.set(obj, getInstanceByParserAnnotation(fieldType, jsonObject));
		}else{
			//内部类传外部对象
			Object o = isInner ? obj : null;
			// With no outer object, Class.newInstance needs an accessible no-argument constructor.
			o = getClassInstance(o, field);
			
			// Recursion follows the nesting of the JSON, one level per object-typed field.
			parseJson(o, o.getClass(), jsonObject);
			
			//反射Field的set(obj, value)方法，给obj对象赋值value
			field.set(obj, o);
		}
	}
	
	/**
	 * 获取带注解的类的对象
	 * @param fieldType
	 * @param jsonObject
	 * @return
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private Object getInstanceByParserAnnotation(Class<?> fieldType, JSONObject jsonObject) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		ParserAnnotation annotation = (ParserAnnotation) fieldType.getAnnotation(ParserAnnotation.class);
		//获取方法
		Method method = fieldType.getDeclaredMethod(annotation.method(), JSONObject.class);
		method.setAccessible(true);
		// The null receiver means the factory must be static.
		return method.invoke(null, jsonObject);
	}
	
	/**
	 * 获取本类实例
		普通类直接new
		非static内部类，包括匿名内部类，局部内部类，包含内部对象引用，用类名.new Temp()
		static内部类，跟普通类一样 
	 * @param obj | null	注意是哪个实例的对象
	 * @param field	待初始化的变量
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private Object getClassInstance(Object obj, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException{
		if(obj == null){
			// Used for top-level classes and static nested classes, through the no-argument
			// constructor.
			return field.getType().newInstance();
		}else{
			//内部类
			return getInnerInstance(obj, field);
		}
	}
	
	private Object getClassInstance(Object obj, Class<?> type) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException{
		if(obj == null){
			return type.newInstance();
		}else{
			//内部类
			return getInnerInstance(obj, type);
		}
	}

	/**
	 * 获取内部类实例
	 * @param obj	外部对象
	 * @param field	信息
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	private Object getInnerInstance(Object obj, Field field) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		//static判断
		int modifiers = field.getType().getModifiers();
		// Static nested classes have no hidden outer parameter, so they are built like top-level
		// classes.
		if(Modifier.isStatic(modifiers)){
			return field.getType().newInstance();
		}
		//包含内部对象引用，外部类的实例（外部类对象用外部类的类型传进去）
		Constructor<?> constructor = field.getType().getDeclaredConstructor(field.getType().getEnclosingClass());
		constructor.setAccessible(true);
		return constructor.newInstance(obj);
	}
	
	private Object getInnerInstance(Object obj, Class<?> type) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		//static判断
		int modifiers = type.getModifiers();
		if(Modifier.isStatic(modifiers)){
			return type.newInstance();
		}
		//包含内部对象引用，外部类的实例（外部类对象用外部类的类型传进去）
		Constructor<?> constructor = type.getDeclaredConstructor(type.getEnclosingClass());
		//构造方法可能不可访问，需要setAccessible一下
		constructor.setAccessible(true);
		// obj must be an instance of the enclosing class, or newInstance throws
		// IllegalArgumentException.
		return constructor.newInstance(obj);
	}

	/**
	 * 转换父类
	 * @param obj	当前对象
	 * @param superClass	父类
	 * @param json	对应父类的json对象
	 */
	private void handleSuperClass(Object obj, Class<?> superClass, JSONObject json) {
		// Recursion ends once java.lang.Object's null superclass is reached.
		if(superClass != null){
			parseJson(obj, superClass, json);
		}
	}
	
	/**
	 * 处理基本类型或者字符串，把json里的值set到obj里面去
	 * @param obj	对象
	 * @param field	变量
	 * @param json	json
	 */
	private void handlePrimitiveOrStringType(Object obj, Field field, JSONObject json){
		try{
			// Missing keys leave the field at its current value.
			if(!json.has(field.getName())){
				return;
			}
			
			if(field.getType() == int.class || field.getType() == Integer.class){
				try{
					// A failed int read or set is ignored without printing, unlike the other
					// types.
					field.set(obj, json.getInt(field.getName()));
				}catch(Exception e){
					//忽略int类型赋值失败
				}
			}else if(field.getType() == boolean.class || field.getType() == Boolean.class){
				field.set(obj, json.getBoolean(field.getName()));
			}else if(field.getType() == double.class || field.getType() == Double.class){
				field.set(obj, json.getDouble(field.getName()));
			}else if(field.getType() == long.class || field.getType() == Long.class){
				field.set(obj, json.getLong(field.getName()));
			}else if(field.getType() == String.class){
				// Any field type outside these five cases is not written here.
				field.set(obj, json.getString(field.getName()));
			}
		}catch(Exception e){
			// Failures here are printed and only this field is skipped.
			e.printStackTrace();
		}
	}
}
