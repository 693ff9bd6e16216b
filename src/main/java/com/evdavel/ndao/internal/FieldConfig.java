package com.evdavel.ndao.internal;

/**
 * One column of a DAO's table: the field it holds and that field's type, e.g. "int" or
 * "java.lang.String".
 */
public class FieldConfig {
	public final String fieldName;
	public final String typeCanonicalName;
	public final boolean isUnique;
	public final boolean isInternal;

	/**
	 * isInternal marks the columns the DAO adds itself (_id and the JSON data column).
	 */
	public FieldConfig(String fieldName, String typeCanonicalName, boolean isUnique, boolean isInternal) {
		this.fieldName = fieldName;
		this.typeCanonicalName = typeCanonicalName;
		this.isUnique = isUnique;
		this.isInternal = isInternal;
	}
}
