package com.obvelix.nson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义解析类：类上标注后，解析时调用该类的静态方法 method(JSONObject) 生成对象。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserAnnotation {
	/**
	 * Name of a static method declared on the annotated class that takes one JSONObject.
	 */
	String method() default "";
}
