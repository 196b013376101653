package com.cyrero.wiseface.pay;

/**
 * An order handed to a pay method.
 */
public interface PayRequest {
	String getOrderInfo();
}
