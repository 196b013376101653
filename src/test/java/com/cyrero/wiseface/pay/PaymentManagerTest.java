/*
 * Checks that directPay, called through the page's script bridge, hands the order to the wxpay
 * PayMethod's gateway and that a paid answer ends in the payment-result toast. The test swaps the
 * gateway field for one that records each call and answers RESULT_PAID, then restores the saved
 * one.
 */
package com.cyrero.wiseface.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrero.wiseface.MapPayShareTest;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.TestServers;
import com.cyrero.wiseface.WebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pay.gateway.PayGateway;

/**
 * directPay with a provider that answers paid: only this test's own gateway does.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	@Test
	public void directPayHandsTheOrderToTheNamedMethod() {
		WebViewActivity page = MapPayShareTest.openPage();
		PayMethod wxpay = PaymentManager.getInstance(page).findPayMethod("wxpay");
		final List<String> asked = new ArrayList<String>();
		PayGateway standIn = wxpay.gateway;
		wxpay.gateway = new PayGateway() {
			@Override
			public String pay(String method, String orderInfo) {
				asked.add(method + " " + orderInfo);
				return RESULT_PAID;
			}
		};
		// The finally puts standIn back whether directPay returns or throws, so the recording
		// gateway does not stay on the wxpay PayMethod.
		try {
			MapPayShareTest.script(page).directPay("wxpay", "T-100", "Order 100", "Two lessons", "prepay_id=wx1&sign=y");
			// Runs the work queued on the main looper during the call before anything is asserted.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			wxpay.gateway = standIn;
		}
		// Only the method name and the last argument reach the gateway; the id, title and
		// description arguments do not.
		assertEquals(Arrays.asList("wxpay prepay_id=wx1&sign=y"), asked);
		assertEquals(page.getString(R.string.pay_result_callback_msg), ShadowToast.getTextOfLatestToast());
	}
}
