/*
 * Stand-in for the Ping++ payment SDK (com.pingplusplus.android.Pingpp). There is no payment
 * channel here: createPayment opens the stand-in PaymentActivity for a result, which answers
 * the way the SDK does when the user backs out, RESULT_OK with "pay_result" = "cancel" - the
 * order stays unpaid. Only a test, through its own call to setTestPayResult, can make the
 * answer something else.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

    /** Request code the payment page answers to. */
    public static final int REQUEST_CODE_PAYMENT = 1;

    /** Intent extra holding the charge handed to the payment page. */
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    static final String RESULT_CANCEL = "cancel";

    private static String testPayResult = RESULT_CANCEL;

    private Pingpp() {
    }

    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(EXTRA_CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * For tests only (the app never calls it): the "pay_result" the payment page answers with.
     * null restores the default, "cancel".
     */
    public static void setTestPayResult(String payResult) {
        testPayResult = payResult == null ? RESULT_CANCEL : payResult;
    }

    static String payResult() {
        return testPayResult;
    }
}
