package com.evdavel.ndao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class stored in the table tableName; its DAO is "&lt;package&gt;.&lt;tableName&gt;_Dao".
 * Fields without DBFieldAnnotation are kept as JSON text in the column jsonField.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTableAnnotation {
	String tableName();

	String jsonField() default "_json_data";
}
