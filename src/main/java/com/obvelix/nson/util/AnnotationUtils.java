package com.obvelix.nson.util;

import com.obvelix.nson.annotation.ExcluderAnnotation;

import java.lang.reflect.Field;

public class AnnotationUtils {

	/**
	 * type is 1 when parsing json into the object and 2 when writing the object to json. The
	 * excluder annotation leaves the field out in both directions.
	 */
	public static boolean isExcluderAnnotation(Field field, int type) {
		return field.isAnnotationPresent(ExcluderAnnotation.class);
	}
}
