/*
 * Runtime-retained field annotation with one required name element, which reflection on the field
 * can read.
 */
package com.cytavex.dubbox.plugin.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlNode {
	
	public String name() ;

}
