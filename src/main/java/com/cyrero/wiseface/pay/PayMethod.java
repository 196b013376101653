package com.cyrero.wiseface.pay;

import android.app.Activity;
import android.widget.Toast;

import com.cyrero.wiseface.R;

import pay.gateway.PayGateway;

/**
 * One pay method of raw/pay_methods ("method" names the provider). It hands the order to the
 * provider's gateway and tells the user the result.
 */
public class PayMethod {
	private String method;

	transient PayGateway gateway = new PayGateway();

	public String getMethod() {
		return method;
	}

	public void doPayRequest(final Activity activity, PayRequest request) {
		final String result = gateway.pay(method, request.getOrderInfo());
		// called from the page's script thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int msg = PayGateway.RESULT_PAID.equals(result) ? R.string.pay_result_callback_msg
						: R.string.pay_result_tip;
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
