/*
 * Runs one purchase of an item: it asks PayNetManager for an order, then pays it through "ssyw",
 * the Ping++ SDK or a page in WebViewActivity, confirms the outcome with queryPayResult and shows
 * success or failure. Network callbacks and activity results post MSG_LOADING, MSG_PAY_DONE or
 * MSG_PAY_FAILED to handler, and handlerMessage updates the views, keeping the loading state for
 * at least one second after startTime. The paying flag blocks the back key and taps outside while
 * a payment runs, paid marks an order already paid, and payOrder is kept so the retry button can
 * reuse it for fifteen minutes.
 */
package cn.ralvitor.ecalendar.tools.pay;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.TongjiData;
import cn.ralvitor.ecalendar.bean.net.PayOrderBean;
import cn.ralvitor.ecalendar.bean.net.PayResultBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.event.busEvent.BuySuccessEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.wallet.WalletActivity;

import com.pingplusplus.android.Pingpp;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class SsyPayActivity2 extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback {
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private ImageView typeIcon;
    private GifImageView payingGif;
    private TextView contentText;
    private ImageView pointIcon;
    private TextView payButton;

    private Activity activity;
    /**
     * Item to buy, from the "item_id" extra; 0 when missing, and only values above 0 trigger
     * BuySuccessEvent.
     */
    private long itemId;
    private String payMethod;
    /**
     * Last order returned by the server; null until the first successful order, and reset to null
     * when a "ssyw" order comes back with a status other than 4.
     */
    private PayOrderBean payOrder;
    private TongjiData tongjiData;
    /**
     * Set each time an order is requested; used both for the one-second minimum loading time and
     * for the fifteen-minute window in which the retry button reuses payOrder.
     */
    private long startTime;
    /**
     * While true, the back key and taps on rootLayout are swallowed and requestPayOrder does
     * nothing; failure paths and the result query clear it.
     */
    private boolean paying = false;
    /**
     * Set once the payment step reports success, so a retry only queries the result instead of
     * starting another payment.
     */
    private boolean paid = false;
    /**
     * From the "isPostEvent" extra; decides whether success is broadcast on EventBus.
     */
    private boolean postEvent = false;
    private final int MSG_LOADING = 0;
    private final int MSG_PAY_DONE = 1;
    private final int MSG_PAY_FAILED = 2;
    /**
     * Messages sent here are handled by handlerMessage, the callback this activity passes to the
     * handler.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
    private PayNetManager payNetManager;
    /**
     * Request code for the ext_url page; its result leads to a result query whatever the
     * resultCode.
     */
    private final int REQUEST_CODE_H5_PAY = 2000;
    /**
     * Request code for the signed payment page built in startPingppPayment; only RESULT_OK leads
     * to a result query.
     */
    private final int REQUEST_CODE_WEB_PAY = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssy_pay_activity2);
        activity = this;
        itemId = getIntent().getLongExtra("item_id", 0);
        payMethod = getIntent().getStringExtra("pay_method");
        tongjiData = getIntent().getParcelableExtra("KEY_PAY_SUCCESS_TONGJI_DATA");
        // A missing or empty pay_method extra falls back to "wx", so payMethod is not null from
        // here on.
        if (TextUtils.isEmpty(payMethod)) {
            payMethod = "wx";
        }
        postEvent = getIntent().getBooleanExtra("isPostEvent", false);

        payNetManager = new PayNetManager(this);

        initViews();

        // The loading state is queued before the order request, so the screen shows progress while
        // the network call runs.
        handler.sendEmptyMessage(MSG_LOADING);

        requestPayOrder();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        setThemeAttr(rootLayout);
        rootLayout.setOnClickListener(this);
        setViewSelector(getWindow().getDecorView().getRootView());
        contentLayout = (LinearLayout) findViewById(R.id.ll_root);
        // Giving contentLayout its own listener makes taps inside it consume the click, so only
        // taps outside it reach rootLayout and may close the screen.
        contentLayout.setOnClickListener(this);
        typeIcon = (ImageView) findViewById(R.id.iv_type);
        payingGif = (GifImageView) findViewById(R.id.iv_paying);

        contentText = (TextView) findViewById(R.id.tv_content);
        pointIcon = (ImageView) findViewById(R.id.iv_point);
        payButton = (TextView) findViewById(R.id.tv_btn);
        payButton.setOnClickListener(this);
    }

    private void requestPayOrder() {
        // Guards against a second order request while one is running.
        if (!paying) {
            paying = true;
            startTime = System.currentTimeMillis();
            payNetManager.requestPayOrder(itemId, payMethod, new BaseApi.BasicCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onStart(Object result) {
                }

                @Override
                public void onSuccess(Object result) {
                    payOrder = (PayOrderBean) result;
                    // For "ssyw" the order response is itself the payment: order status 4 counts
                    // as paid at once, anything else discards the order so a retry requests a new
                    // one.
                    if ("ssyw".equals(payMethod)) {
                        if (payOrder.data.order.status == 4) {
                            paid = true;
                            handler.sendEmptyMessage(MSG_PAY_DONE);
                        } else {
                            payOrder = null;
                            paying = false;
                            handler.obtainMessage(MSG_PAY_FAILED, "下单失败").sendToTarget();
                        }
                    } else {
                        String extUrl = "";
                        // payment_info is parsed as JSON only when it mentions ext_url; a parse
                        // error leaves extUrl empty and falls through to startPingppPayment.
                        if (!TextUtils.isEmpty(payOrder.data.payment_info) && payOrder.data.payment_info.contains("ext_url")) {
                            try {
                                JSONObject paymentObj = new JSONObject(payOrder.data.payment_info);
                                extUrl = paymentObj.optString("ext_url", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!TextUtils.isEmpty(extUrl)) {
                            openWebPay(extUrl);
                        } else {
                            startPingppPayment();
                        }
                    }
                }

                @Override
                public void onFail(Object result) {
                    // onFail receives an Integer status from requestPayOrder; a null result makes
                    // the cast throw, statusCode stays 0, and the case ends as a generic order
                    // failure.
                    int statusCode = 0;
                    try {
                        statusCode = (int) result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 1012: wallet balance is not enough
                    if (statusCode == 1012 && "ssyw".equals(payMethod)) {
                        CommonUtils.showToast(activity, "钱包余额不足，请先充值");
                        startActivity(new Intent(activity, WalletActivity.class));
                        close();
                    } else {
                        paying = false;
                        handler.obtainMessage(MSG_PAY_FAILED, "下单失败").sendToTarget();
                    }
                }
            });
        }
    }

    private void startPingppPayment() {
        contentLayout.setVisibility(View.GONE);
        try {
            // 0: pay through the Ping++ SDK, otherwise through the web payment page
            if (CommonUtils.getPayMode(activity) == 0) {
                if (!TextUtils.isEmpty(payOrder.data.payment_info)) {
                    // The SDK returns its outcome through onActivityResult with
                    // Pingpp.REQUEST_CODE_PAYMENT.
                    Pingpp.createPayment(activity, payOrder.data.payment_info);
                } else {
                    MLog.e("Ping++ 支付异常 payment_info 为空");
                    paying = false;
                    handler.obtainMessage(MSG_PAY_FAILED, "支付异常").sendToTarget();
                }
            } else {
                // An order_id of 0 passes this check; only a missing order or a negative id is
                // rejected.
                if (payOrder.data.order != null && payOrder.data.order.order_id >= 0) {
                    long timestamp = System.currentTimeMillis();
                    // The same timestamp goes into the signed string and into the timestamp
                    // parameter of the URL.
                    String str = "get&/payment&" + timestamp;
                    contentLayout.setVisibility(View.GONE);
                    String payUrl = "http://pay.example/payment?sign=" + CommonUtils.getSign(str.getBytes()) + "&order_no=" + payOrder.data.order.order_id + "&timestamp=" + timestamp +
                            "&pay_method=" + payMethod;
                    MLog.d("pay_url--->" + payUrl);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webUrl", payUrl);
                    intent.putExtra("isSSYWebPay", true);
                    activity.startActivityForResult(intent, REQUEST_CODE_WEB_PAY);
                } else {
                    paying = false;
                    handler.obtainMessage(MSG_PAY_FAILED, "支付异常").sendToTarget();
                }
            }
        } catch (Exception e) {
            // Any runtime error in either branch, for example a null payOrder.data, ends in the
            // same failure message instead of crashing.
            MLog.e("Ping++ 支付异常 " + e.toString());
            paying = false;
            handler.obtainMessage(MSG_PAY_FAILED, "支付异常").sendToTarget();
        }
    }

    /**
     * Used whenever payment_info carries an ext_url, both after the first order and on retry; the
     * result arrives as REQUEST_CODE_H5_PAY.
     */
    private void openWebPay(String extUrl) {
        contentLayout.setVisibility(View.GONE);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("webUrl", extUrl);
        intent.putExtra("isSSYWebPay", true);
        activity.startActivityForResult(intent, REQUEST_CODE_H5_PAY);
    }

    /**
     * Needs payOrder with data and order set; the order's own pay_method takes precedence, and the
     * activity's is used when it is empty.
     */
    private void queryPayResult() {
        if (payNetManager == null) {
            payNetManager = new PayNetManager(activity);
        }
        String payMethod = payOrder.data.order.pay_method;
        if (TextUtils.isEmpty(payMethod)) {
            payMethod = this.payMethod;
        }
        payNetManager.queryPayResult(payOrder.data.order.order_id, payMethod, new BaseApi.BasicCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onStart(Object result) {
            }

            @Override
            public void onSuccess(Object result) {
                PayResultBean payResultBean = (PayResultBean) result;
                MLog.e("检查支付结果->" + payResultBean.data.pay_status);
                // Only pay_status 1 counts as paid; the failure message carries no text, so
                // showPayFailed uses the generic tip.
                if (payResultBean.data.pay_status == 1) {
                    handler.sendEmptyMessage(MSG_PAY_DONE);
                } else {
                    handler.sendEmptyMessage(MSG_PAY_FAILED);
                }
                paying = false;
            }

            @Override
            public void onFail(Object result) {
                handler.sendEmptyMessage(MSG_PAY_FAILED);
                paying = false;
            }
        });
    }

    @Override
    public void handlerMessage(Message msg) {
        // Messages delayed past finish() are dropped, so no view is touched after the activity
        // closes.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_LOADING:
                contentText.setText(R.string.ssy_pay_loading);
                pointIcon.setVisibility(View.VISIBLE);
                // If pointIcon's background is not an AnimationDrawable the cast fails and a still
                // dot image is shown instead.
                try {
                    AnimationDrawable loadingDrawable = (AnimationDrawable) pointIcon.getBackground();
                    loadingDrawable.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    pointIcon.setBackgroundResource(R.drawable.ssy_ic_dot_3);
                }
                typeIcon.setVisibility(View.GONE);
                payingGif.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                break;
            case MSG_PAY_DONE:
                // Statistics are reported as soon as success is known, before the delayed success
                // view.
                if (tongjiData != null) {
                    submitTongjiData();
                }
                // The remaining delay keeps the loading state on screen for at least one second
                // from startTime: dt = 300 ms gives delay 700, dt = 2500 gives 0.
                long dt = System.currentTimeMillis() - startTime;
                long delay;
                if (dt <= 1000) {
                    delay = 1000 - dt;
                } else {
                    delay = 0;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPaySuccess();
                    }
                }, delay);
                break;
            case MSG_PAY_FAILED:
                dt = System.currentTimeMillis() - startTime;
                if (dt > 1000) {
                    delay = 0;
                } else {
                    delay = 1000 - dt;
                }
                // msg.obj is null when the message was sent without text, which makes
                // showPayFailed show the generic tip.
                final String failMessage = (String) msg.obj;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPayFailed(failMessage);
                    }
                }, delay);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == payButton) {
            // A retry first returns the screen to its loading state.
            handler.sendEmptyMessage(MSG_LOADING);
            // An order younger than 15 * 60 * 1000 = 900000 ms is reused; an older or missing
            // order leads to a fresh requestPayOrder, which also resets startTime.
            if (payOrder != null && (System.currentTimeMillis() - startTime) < 15 * 60 * 1000) {
                paying = true;
                String extUrl = "";
                if (!TextUtils.isEmpty(payOrder.data.payment_info) && payOrder.data.payment_info.contains("ext_url")) {
                    try {
                        JSONObject paymentObj = new JSONObject(payOrder.data.payment_info);
                        extUrl = paymentObj.optString("ext_url", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(extUrl)) {
                    openWebPay(extUrl);
                } else {
                    // A paid order is only re-checked, so retrying after a failed result query
                    // never starts a second payment.
                    if (paid) {
                        queryPayResult();
                    } else {
                        startPingppPayment();
                    }
                }
            } else {
                requestPayOrder();
            }
        } else if (v == rootLayout) {
            if (!paying) {
                close();
            }
        } else if (v == contentLayout) {

        }
    }

    private void submitTongjiData() {
        JSONObject otherJsonObject;
        try {
            // Unparsable args fall back to an empty object, so the event still carries the
            // channel.
            otherJsonObject = new JSONObject(tongjiData.args);
        } catch (JSONException e) {
            e.printStackTrace();
            otherJsonObject = new JSONObject();
        }
        try {
            // "ssyw" maps to 0, "wx" to 1, "alipay" to 2 and any other method to -1; a null
            // payMethod makes the string switch throw NullPointerException, which is caught and
            // leaves channel out of the JSON.
            int channel = -1;
            switch (payMethod) {
                case "ssyw":
                    channel = 0;
                    break;
                case "wx":
                    channel = 1;
                    break;
                case "alipay":
                    channel = 2;
                    break;
            }
            otherJsonObject.put("channel", channel);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        StatisticsUtils.reportEvent(tongjiData.event, tongjiData.id, tongjiData.module, tongjiData.type, tongjiData.position, otherJsonObject.toString());
    }

    private void showPaySuccess() {
        contentLayout.setVisibility(View.VISIBLE);
        payingGif.setVisibility(View.GONE);
        typeIcon.setVisibility(View.VISIBLE);
        typeIcon.setImageResource(R.drawable.icon_pay_success);
        contentText.setText(R.string.ssy_pay_success);
        pointIcon.clearAnimation();
        pointIcon.setVisibility(View.GONE);
        // Only callers that set isPostEvent and passed a positive item_id receive the
        // BuySuccessEvent.
        if (postEvent && itemId > 0) {
            EventBus.getDefault().post(new BuySuccessEvent(itemId));
        }
        // The success view stays visible for 500 ms before RESULT_OK is set and the screen closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                close();
            }
        }, 500);
    }

    private void showPayFailed(String failReason) {
        // An empty reason shows the plain tip; otherwise the reason is appended after a comma to
        // the other tip.
        if (TextUtils.isEmpty(failReason)) {
            contentText.setText(R.string.ssy_pay_fail_tips);
        } else {
            contentText.setText(getString(R.string.ssy_pay_fail_tips_1) + "," + failReason);
        }
        contentLayout.setVisibility(View.VISIBLE);
        pointIcon.clearAnimation();
        pointIcon.setVisibility(View.GONE);
        typeIcon.setVisibility(View.VISIBLE);
        payingGif.setVisibility(View.GONE);
        typeIcon.setImageResource(R.drawable.icon_pay_failed);
        // The button shown here is the retry path handled in onClick.
        payButton.setVisibility(View.VISIBLE);
        payButton.setText(R.string.ssy_pay_fail_btn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_H5_PAY) {
            // The ext_url page's result is not relied on by itself: whatever the resultCode, an
            // existing order is confirmed by queryPayResult.
            contentLayout.setVisibility(View.VISIBLE);
            if (payOrder != null && payOrder.data != null && payOrder.data.order != null) {
                queryPayResult();
            } else {
                handler.sendEmptyMessage(MSG_PAY_FAILED);
                paying = false;
            }
        } else if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                contentLayout.setVisibility(View.VISIBLE);
                // The SDK reports its outcome in the pay_result extra: success leads to a server
                // query, cancel, invalid and unknown each get their own message, and anything else
                // gets the generic tip.
                String result = data.getExtras().getString("pay_result");
                if (TextUtils.equals(result, "success")) {
                    paid = true;
                    queryPayResult();
                } else {
                    if (TextUtils.equals(result, "cancel")) {
                        handler.obtainMessage(MSG_PAY_FAILED, "支付取消").sendToTarget();
                    } else if (TextUtils.equals(result, "invalid")) {
                        handler.obtainMessage(MSG_PAY_FAILED, "未安装客户端").sendToTarget();
                    } else if (TextUtils.equals(result, "unknown")) {
                        handler.obtainMessage(MSG_PAY_FAILED, "支付异常").sendToTarget();
                    } else {
                        handler.sendEmptyMessage(MSG_PAY_FAILED);
                    }
                    paying = false;
                }
            } else {
                handler.sendEmptyMessage(MSG_PAY_FAILED);
                paying = false;
            }
        } else if (requestCode == REQUEST_CODE_WEB_PAY) {
            if (resultCode == RESULT_OK) {
                contentLayout.setVisibility(View.VISIBLE);
                // RESULT_OK from the signed payment page marks the order paid before the server
                // confirms it, so a later retry only queries.
                paid = true;
                queryPayResult();
            } else {
                handler.sendEmptyMessage(MSG_PAY_FAILED);
                paying = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key press is swallowed, and only while paying; every other key goes to the
        // default handling.
        boolean isBackDown = event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN;
        if (isBackDown && paying) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(-1, -1);
    }
}
