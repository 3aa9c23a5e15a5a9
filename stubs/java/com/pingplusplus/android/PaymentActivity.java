/*
 * Stand-in for the Ping++ payment SDK's payment page (com.pingplusplus.android.PaymentActivity).
 * With no payment channel it takes no payment: it answers at once with RESULT_OK and
 * "pay_result" = "cancel" (see Pingpp) and closes. Needs a manifest entry.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", Pingpp.payResult());
        result.putExtra("error_msg", "");
        result.putExtra("extra_msg", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
