/*
 * Runtime-retained field annotation with an optional name element that has a default value.
 */
package com.cytavex.dubbox.plugin.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlAttribute {
	
	public String name() default "" ;

}
