/*
 * Runtime-retained field annotation with one required element, type, which holds a Class value
 * that reflection on the field can read at runtime.
 */
package com.cytavex.dubbox.plugin.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * "map" "list" or pojo
 *
 * field collection type
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlElementType {

	public Class<?> type();

}
