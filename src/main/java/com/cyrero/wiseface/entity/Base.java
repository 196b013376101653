/*
 * Abstract Serializable base that entity classes such as ImageData extend.
 */
package com.cyrero.wiseface.entity;

import java.io.Serializable;

/**
 * ほかのEntityクラスの基底クラスとして利用。
 */
public abstract class Base<T> implements Serializable {
	private static final long serialVersionUID = 1l;
}
