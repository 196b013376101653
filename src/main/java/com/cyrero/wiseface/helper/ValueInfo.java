/*
 * Mutable holder for one captioned value plus a sort position; it has only accessors, so callers
 * set every field and do any sorting or lookup by valueKey themselves.
 */
package com.cyrero.wiseface.helper;

/**
 * One caption/value row; valueKey is the getter name without "get".
 */
public class ValueInfo {
	private String valueKey;
	private String caption;
	private String value;
	/**
	 * Stays 0 until set, so rows never given an order all share the same position.
	 */
	private int order;

	public String getValueKey() {
		return valueKey;
	}

	public void setValueKey(String valueKey) {
		this.valueKey = valueKey;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
