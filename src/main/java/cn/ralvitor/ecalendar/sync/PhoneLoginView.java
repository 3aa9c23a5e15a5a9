/*
 * Builds the phone-number and SMS-code login page and runs the code request. A shared watcher
 * keeps the clear icon and the login button in step with both fields. The identify button
 * validates the number, encrypts it with EcalendarLib and starts requestIdentifyCode on a worker
 * thread. That thread reports only through handler: 4003 for a handled reply (status "1000" only
 * on success), or 4004 (obj 0 for an empty response, 1 for other statuses or bad JSON).
 * handlerMessage then starts the 60-second IdentifyCountDownTimer or re-enables the button. A
 * valid login press passes the normalized number and code to the PhoneLoginListener.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginView implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;

    private EditText phoneEdit, codeEdit;
    private ImageView clearIcon;
    private TextView identifyButton, pwdLoginText;
    private Button loginButton;

    private PhoneLoginListener listener;

    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
    private View rootView;

    /**
     * Registered on both phoneEdit and codeEdit, so an edit in either field re-checks both.
     */
    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            String phone = phoneEdit.getText().toString().trim();
            // Here 4001 hides the icon and 4002 shows it, so empty phone text hides the clear
            // icon.
            if (TextUtils.isEmpty(phone)) {
                handler.sendEmptyMessage(4001);
            } else {
                handler.sendEmptyMessage(4002);
            }
            // The login button takes clicks only when both trimmed fields hold text; e.g. phone
            // "123" with an empty code keeps it disabled at 0.3 alpha.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
                loginButton.setClickable(false);
                // setAlpha needs API level 11, so older devices only lose clickability.
                if (AppConfig.sdkVersion >= 11) {
                    loginButton.setAlpha(0.3f);
                }
            } else {
                loginButton.setClickable(true);
                if (AppConfig.sdkVersion >= 11) {
                    loginButton.setAlpha(1.0f);
                }
            }
        }
    };

    public PhoneLoginView(Activity activity, ViewGroup root) {
        this.activity = activity;
        if (rootView == null) {
            // attachToRoot is false; the caller must add getView() to a parent.
            rootView = LayoutInflater.from(activity).inflate(R.layout.view_phone_login, root, false);
        }
        initViews();
    }

    private void initViews() {
        identifyButton = (TextView) rootView.findViewById(R.id.btn_identify);
        identifyButton.setOnClickListener(this);
        pwdLoginText = (TextView) rootView.findViewById(R.id.pwd_login);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phone);
        phoneEdit.addTextChangedListener(watcher);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        codeEdit = (EditText) rootView.findViewById(R.id.et_identify_code);
        // The code field also uses the phone input type, so both fields bring up the phone keypad.
        codeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        codeEdit.addTextChangedListener(watcher);
        clearIcon = (ImageView) rootView.findViewById(R.id.iv_clear_name);
        clearIcon.setOnClickListener(this);
        clearIcon.setVisibility(View.INVISIBLE);
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        pwdLoginText.setOnClickListener(this);
        // Must follow setOnClickListener, which makes a view clickable; otherwise the button would
        // start active with empty fields.
        loginButton.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loginButton.setAlpha(0.3f);
        }
        CommonUtils.setButtonBackground(loginButton, CommonUtils.dip2px(activity, 1.0f), AppConfig.themeColorSecondary, AppConfig.themeColor);
    }

    private void requestIdentifyCode(final String phone, final String type) {
        // Runs the network call off the calling thread; every outcome comes back as a 4003 or 4004
        // message, so view changes happen in handlerMessage.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("usr", phone);
                    params.put("app_key", "YOUR_APP_KEY");
                    params.put("type", type);
                    // Common parameters are added to the same table before it is sent to
                    // verifyCodeGetUrl.
                    CommonParams.appendCommonParams(ApplicationManager.sContext, params);
                    String result = CommonParams.getInstance().request(ApiUrls.verifyCodeGetUrl, params);

                    // An empty result counts as a connection failure (4004 with 0). A reply is
                    // sorted by its status field, and optInt gives 0 when status is absent.
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        int status = object.optInt("status");
                        if (status == 1000) {
                            Message message = handler.obtainMessage(4003);
                            // Only this branch adds status "1000"; handlerMessage uses it to start
                            // the countdown instead of re-enabling the button.
                            message.getData().putString("status", "1000");
                            message.getData().putString("content", activity.getString(R.string.identify_send_ok));
                            handler.sendMessage(message);
                        } else if (status == 1002) {
                            Message message = handler.obtainMessage(4003);
                            message.getData().putString("content", activity.getString(R.string.errorPhoneNum));
                            handler.sendMessage(message);
                        } else if (status == 1005) {
                            Message message = handler.obtainMessage(4003);
                            message.getData().putString("content", activity.getString(R.string.phone_has_regist));
                            handler.sendMessage(message);
                        } else {
                            // Any other status, including a missing one, is reported as a server
                            // error (obj 1).
                            handler.obtainMessage(4004, 1).sendToTarget();
                        }
                    } else {
                        handler.obtainMessage(4004, 0).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON is also reported as a server error, so the button becomes
                    // clickable again.
                    handler.obtainMessage(4004, 1).sendToTarget();
                }
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_identify: {
                // Normalizes the number: trim, drop every space, drop every "+86"; e.g. "+86 123
                // 456" becomes "123456".
                String phoneNum = phoneEdit.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
				/*验证是否为手机号*/
                if (!TextUtils.isEmpty(phoneNum)) {
                    if (CommonUtils.isPhoneNumber(phoneNum)) {
                        // Disabled before the request starts so repeated taps cannot send
                        // overlapping requests; handlerMessage or the timer turns it back on.
                        identifyButton.setClickable(false);
                        identifyButton.setText(R.string.identify_ing);
                        // The encrypted string, not the typed number, becomes the "usr" parameter
                        // of the request.
                        String encryptedStr = EcalendarLib.getInstance().doTheEncrypt(activity, phoneNum, 1);
                        requestIdentifyCode(encryptedStr, "sms");
                    } else {
                        phoneEdit.setError(CommonUtils.getErrorText(activity, R.string.errorPhoneNum));
                        phoneEdit.requestFocus();
                    }
                } else {
                    phoneEdit.setError(CommonUtils.getErrorText(activity, R.string.canNotNull));
                    phoneEdit.requestFocus();
                }
                // Logged on every tap, whether or not a request was sent.
                StatisticsUtils.logEvent("click", -101, 15, 0, "-2.1.1", "");
                break;
            }
            case R.id.btn_login: {
                String phoneNum = phoneEdit.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
                String code = codeEdit.getText().toString().trim();
                // Checks run as empty phone, empty code, then phone format, and only the first
                // failure sets an error. E.g. phone "12" with an empty code reports the code, not
                // the number.
                if (TextUtils.isEmpty(phoneNum)) {
                    phoneEdit.setError(CommonUtils.getErrorText(activity, R.string.canNotNull));
                    phoneEdit.requestFocus();
                } else if (TextUtils.isEmpty(code)) {
                    codeEdit.setError(CommonUtils.getErrorText(activity, R.string.canNotNull));
                    codeEdit.requestFocus();
                } else {
                    if (CommonUtils.isPhoneNumber(phoneNum)) {
                        if (listener != null) {
                            // The listener gets the normalized number, not the raw field text.
                            listener.onLogin(phoneNum, code);
                        }
                    } else {
                        phoneEdit.setError(CommonUtils.getErrorText(activity, R.string.errorPhoneNum));
                        phoneEdit.requestFocus();
                    }
                }
                StatisticsUtils.logEvent("click", -102, 15, 0, "-2.1.2", "");
                break;
            }
            case R.id.iv_clear_name: {
                // Clearing runs the watcher, which posts 4001; hiding the icon here makes it
                // vanish at once.
                phoneEdit.setText("");
                clearIcon.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.pwd_login: {
                ((RegistAndLoginActivity) activity).showPasswordPage();
                break;
            }
        }
    }

    // 4001/4002 hide/show the clear icon, 4003/4004 report the code request result
    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 4001: {
                clearIcon.setVisibility(View.INVISIBLE);
                break;
            }
            case 4002: {
                clearIcon.setVisibility(View.VISIBLE);
                break;
            }
            case 4003: {
                // Only the success reply carries status "1000"; it starts a new countdown of 60000
                // ms ticking every 1000 ms and moves focus to the code field.
                if (msg.getData().containsKey("status") && "1000".equals(msg.getData().getString("status"))) {
                    IdentifyCountDownTimer timer = new IdentifyCountDownTimer(60000, 1000);
                    timer.start();
                    codeEdit.requestFocus();
                } else {
                    // A rejected number brings the button back with the retry label and returns
                    // focus to the phone field.
                    identifyButton.setClickable(true);
                    identifyButton.setText(R.string.identify_again);
                    phoneEdit.requestFocus();
                }
                break;
            }
            case 4004: {
                // requestIdentifyCode posts only 0 or 1 here: 0 shows the connection-failure
                // toast, 1 shows the server-error toast.
                Integer object = (Integer) msg.obj;
                if (object == 0) {
                    CommonUtils.showToast(activity, activity.getString(R.string.connectServerFailed));
                } else if (object == 1) {
                    CommonUtils.showToast(activity, activity.getString(R.string.server_error));
                }
                // Both failure kinds end with the button clickable again under the retry label.
                identifyButton.setClickable(true);
                identifyButton.setText(R.string.identify_again);
                break;
            }
        }
    }

    public void setPhone(String phone) {
        // A null or empty phone is ignored; otherwise a 4002 message makes the clear icon visible.
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            handler.sendEmptyMessage(4002);
        }
    }

    public void setCode(String code) {
        // Null or empty codes are ignored; otherwise the code field gets focus with the cursor
        // after the last character.
        if (!TextUtils.isEmpty(code)) {
            codeEdit.setText(code);
            codeEdit.requestFocus();
            codeEdit.setSelection(code.length());
        }
    }

    public void setListener(PhoneLoginListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootView;
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboard(phoneEdit);
    }

    public void focusPhone() {
        phoneEdit.requestFocus();
    }

    public void focusCode() {
        codeEdit.requestFocus();
    }

    public void onShow() {
        // Puts the cursor after any prefilled number and logs a page view each time the page is
        // shown.
        phoneEdit.setSelection(phoneEdit.getText().toString().length());
        StatisticsUtils.logEvent("page_view", -2, 15, 0, "", "");
    }

    public void clearErrors() {
        // Null for both message and icon removes errors left by a failed press.
        phoneEdit.setError(null, null);
        codeEdit.setError(null, null);
    }

    public interface PhoneLoginListener {
        void onLogin(String phone, String code);
    }

    public String getPhone() {
        // Uses the same normalization as onClick, then returns "" when CommonUtils.isPhoneNumber
        // rejects the result, so callers get either a checked number or an empty string.
        String phoneNum = phoneEdit.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
		/*验证是否为手机号*/
        if (!CommonUtils.isPhoneNumber(phoneNum)) {
            return "";
        }
        return phoneNum;
    }

    /**
     * Drives the identify button while a code is pending: the button is disabled and counts down
     * once per second, then is re-enabled with the retry label.
     */
    class IdentifyCountDownTimer extends CountDownTimer {
        public IdentifyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the retry label and turns back on both the clickable and enabled states
            // that onTick turned off.
            identifyButton.setText(R.string.identify_again);
            identifyButton.setClickable(true);
            identifyButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled on every tick, not just once, so the button stays inactive for the whole
            // countdown.
            identifyButton.setClickable(false);
            identifyButton.setEnabled(false);
            // Shows whole seconds left followed by the re_jihuoma text; integer division drops the
            // remainder, so 59400 ms shows 59.
            identifyButton.setText((millisUntilFinished / 1000) + activity.getString(R.string.re_jihuoma));
        }
    }
}
