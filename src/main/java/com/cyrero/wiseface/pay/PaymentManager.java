/*
 * Reads the pay method list once from a raw JSON resource through Gson and serves lookups by name.
 * getInstance builds the single instance on its first call, reading the resource with that call's
 * context; later calls return the same instance whatever context they pass. findPayMethod scans
 * the list in file order, so with duplicate names the first one wins.
 */
package com.cyrero.wiseface.pay;

import android.content.Context;

import com.cyrero.wiseface.R;
import com.cyrero.wiseface.helper.GSONArrayWrap;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The pay methods listed in raw/pay_methods.
 */
public class PaymentManager {

	/**
	 * Gson reads PayMethod as the element type from this subclass's generic superclass.
	 */
	static class PayMethodWrap extends GSONArrayWrap<PayMethod> {
	}

	private static PaymentManager instance;

	private List<PayMethod> payMethods;

	private PaymentManager(Context ctx) {
		Reader reader = new InputStreamReader(ctx.getResources().openRawResource(R.raw.pay_methods));
		PayMethodWrap wrap = new Gson().fromJson(reader, PayMethodWrap.class);
		payMethods = wrap.getData();
	}

	public static synchronized PaymentManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new PaymentManager(ctx);
		}
		return instance;
	}

	/**
	 * Returns null when no pay method has that name.
	 */
	public PayMethod findPayMethod(String method) {
		for (PayMethod payMethod : payMethods) {
			if (payMethod.getMethod().equals(method)) {
				return payMethod;
			}
		}
		return null;
	}
}
