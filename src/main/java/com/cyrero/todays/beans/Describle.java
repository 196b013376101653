/*
 * Method annotation describing a field's numeric ID, caption and display order.
 */
package com.cyrero.todays.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention keeps it readable by reflection; value has no default, so every use must
 * supply it.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target ( ElementType.METHOD )
public @interface Describle {
	/**
	 * 字段显示名称
	 */
	String caption() default "";
	/**
	 * 字段ID的定义
	 */
	int value();
	/**
	 * 显示顺序
	 */
	int order() default 0;
}
