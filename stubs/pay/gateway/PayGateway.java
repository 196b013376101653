/*
 * Stand-in for the payment providers' SDKs (WeChat Pay, Alipay), which can't be had here. It takes
 * the pay method and the signed order and always answers that the order was not paid; nothing
 * makes it answer paid.
 */
package pay.gateway;

public class PayGateway {

	/**
	 * The order was paid. This stand-in never answers it.
	 */
	public static final String RESULT_PAID = "paid";

	/**
	 * The order was not paid.
	 */
	public static final String RESULT_NOT_PAID = "not_paid";

	/**
	 * Pays orderInfo through the provider named by method and answers a RESULT_ code.
	 */
	public String pay(String method, String orderInfo) {
		return RESULT_NOT_PAID;
	}
}
