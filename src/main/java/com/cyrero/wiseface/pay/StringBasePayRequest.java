package com.cyrero.wiseface.pay;

/**
 * An order given as the signed order string the page built.
 */
public class StringBasePayRequest implements PayRequest {
	private String orderInfo;

	public StringBasePayRequest(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	@Override
	public String getOrderInfo() {
		return orderInfo;
	}
}
