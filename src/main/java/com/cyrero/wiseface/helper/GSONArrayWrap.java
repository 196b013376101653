package com.cyrero.wiseface.helper;

import java.util.List;

/**
 * Gson target for a JSON object wrapping one array under "data". Subclass it with the element
 * type so Gson can resolve T.
 */
public class GSONArrayWrap<T> {
	private List<T> data;

	public List<T> getData() {
		return data;
	}
}
