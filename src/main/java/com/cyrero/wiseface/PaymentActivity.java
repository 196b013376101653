/*
 * Payment screen with a custom title bar: the header_main layout is installed over
 * activity_payment and then the header is set up. It declares string keys and request code 8008
 * for use with this screen.
 */
package com.cyrero.wiseface;

import android.os.Bundle;
import android.view.Window;

/**
 * 支付页面
 */
public class PaymentActivity extends BaseActivity {
    public static final String PAYMENT_TITLE = "_title";
    public static final String PAYMENT_DESC = "_desc";
    public static final String PAYMENT_PRICE = "_price";
    public static final String PAYMENT_TRACK_ID = "_trackId";
    public static final int PAYMENT_REQUESTCODE = 8008;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_payment);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_main);
        initHeaderView();


    }
}
