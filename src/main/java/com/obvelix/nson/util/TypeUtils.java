package com.obvelix.nson.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeUtils {

	/**
	 * Primitives, their wrapper classes and String.
	 */
	public static boolean isPrimitiveOrString(Class<?> cls) {
		return cls.isPrimitive() || cls == String.class || cls == Integer.class || cls == Long.class
				|| cls == Short.class || cls == Byte.class || cls == Float.class || cls == Double.class
				|| cls == Boolean.class || cls == Character.class;
	}

	/**
	 * A parameterized type such as List&lt;String&gt; or Map&lt;String, Item&gt;.
	 */
	public static boolean isGenericType(Type type) {
		return type instanceof ParameterizedType;
	}

	/**
	 * Member, local and anonymous classes, static or not.
	 */
	public static boolean isInnerClass(Class<?> cls) {
		return cls.getEnclosingClass() != null;
	}
}
