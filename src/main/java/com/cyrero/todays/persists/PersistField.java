/*
 * Runtime-visible method annotation read by DatabaseHelper: value false keeps a getter out of the
 * table, and autoincrement marks the key column.
 */
package com.cyrero.todays.persists;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PersistField {
	boolean value() default true;
	boolean autoincrement() default false;
}
