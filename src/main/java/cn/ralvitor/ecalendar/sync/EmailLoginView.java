/*
 * Builds the email-and-password login page from a layout and keeps its controls in step with the
 * typed text. One TextWatcher on both fields runs after every edit. It posts 4001 or 4002 so
 * handlerMessage shows or hides the clear icon, and it enables and undims the login button only
 * when both trimmed fields hold text. A login press is validated in onClick, and the trimmed
 * account and password go to the EmailLoginListener given to setListener. The other taps clear the
 * account, switch the host RegistAndLoginActivity to its SMS page, or open password recovery.
 */
package cn.ralvitor.ecalendar.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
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
import cn.ralvitor.ecalendar.common.EmailAutoCompleteTextView;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;

public class EmailLoginView implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;

    private EmailAutoCompleteTextView accountEdit;
    private EditText passwordEdit;
    private ImageView clearIcon;
    private TextView smsLoginText, forgetPasswordText;
    private Button loginButton;

    private EmailLoginListener listener;

    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    private View rootView;

    /**
     * Registered on both accountEdit and passwordEdit, so an edit in either field re-checks both.
     */
    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            // Only the account field decides the clear icon; the password field affects just the
            // login button below.
            String phone = accountEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(phone)) {
                handler.sendEmptyMessage(4001);
            } else {
                handler.sendEmptyMessage(4002);
            }
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                loginButton.setClickable(false);
                // setAlpha exists from API level 11, so older devices only lose clickability, not
                // the dimmed look.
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

    public EmailLoginView(Activity activity, ViewGroup root) {
        this.activity = activity;

        if (rootView == null) {
            // attachToRoot is false, so root only supplies layout parameters; the caller must add
            // getView() to a parent itself.
            rootView = LayoutInflater.from(this.activity).inflate(R.layout.view_ssy_login, root, false);
        }

        initViews();
    }

    private void initViews() {
        accountEdit = (EmailAutoCompleteTextView) rootView.findViewById(R.id.autocompletetv_account);
        accountEdit.addTextChangedListener(watcher);
        accountEdit.enableSuggestions();
        accountEdit.setupDropDown();
        clearIcon = (ImageView) rootView.findViewById(R.id.iv_clear_name);
        smsLoginText = (TextView) rootView.findViewById(R.id.sms_login);
        smsLoginText.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        clearIcon.setVisibility(View.INVISIBLE);
        passwordEdit = (EditText) rootView.findViewById(R.id.edt_password);
        passwordEdit.addTextChangedListener(watcher);
        forgetPasswordText = (TextView) rootView.findViewById(R.id.text_forget_password);
        forgetPasswordText.setOnClickListener(this);
        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        // setOnClickListener above makes the button clickable, so this call must come after it for
        // the button to start disabled until the watcher sees both fields filled.
        loginButton.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loginButton.setAlpha(0.3f);
        }
        CommonUtils.setButtonBackground(loginButton, CommonUtils.dip2px(activity, 1.0f), AppConfig.themeColorSecondary, AppConfig.themeColor);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login: {
                String name = accountEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                // The account is checked before the password; only the first empty field gets the
                // error and focus, so with both empty only the account shows an error.
                if (TextUtils.isEmpty(name)) {
                    // The message is wrapped in a black font tag so it renders in black inside the
                    // error popup.
                    accountEdit.setError(Html.fromHtml("<font color=\"#000000\">"
                            + activity.getResources().getString(R.string.canNotNull) + "</font>"));
                    accountEdit.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordEdit.setError(Html.fromHtml("<font color=\"#000000\">"
                            + activity.getResources().getString(R.string.canNotNull) + "</font>"));
                    passwordEdit.requestFocus();
                } else {
                    // The keyboard is hidden before the listener runs; with no listener set, a
                    // valid press only hides the keyboard.
                    CommonUtils.hideKeyboard(passwordEdit);
                    if (listener != null) {
                        listener.onLogin(name, password);
                    }
                }

                // Logged on every press, including presses that fail validation.
                StatisticsUtils.logEvent("click", -102, 15, 0, "-2.1.2", "");
                break;
            }
            case R.id.iv_clear_name: {
                // Clearing the text also runs the watcher, which posts 4002; hiding the icon here
                // makes it disappear at once rather than after that message.
                accountEdit.setText("");
                clearIcon.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.sms_login: {
                ((RegistAndLoginActivity) activity).showSmsPage();
                break;
            }
            case R.id.text_forget_password: {
                Intent intentForget = new Intent(activity, GetBackPswWithEmailActivity.class);
                // The trimmed account is passed under the key "uesrName", which
                // GetBackPswWithEmailActivity has to read with that exact key.
                intentForget.putExtra("uesrName", accountEdit.getText().toString().trim());
                activity.startActivity(intentForget);
                break;
            }
        }
    }

    // 4001 shows the clear icon, 4002 hides it
    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 4001: {
                clearIcon.setVisibility(View.VISIBLE);
                break;
            }
            case 4002: {
                clearIcon.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * A null or empty account changes nothing and shows no keyboard; otherwise setText also runs
     * the watcher, and the icon is shown right away.
     */
    public void setAccount(String account, boolean focusPassword) {
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
            clearIcon.setVisibility(View.VISIBLE);
            if (focusPassword) {
                CommonUtils.showKeyboard(passwordEdit);
            }
        }
    }

    public interface EmailLoginListener {
        void onLogin(String account, String password);
    }

    public View getView() {
        return rootView;
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboard(accountEdit);
    }

    public void setListener(EmailLoginListener listener) {
        this.listener = listener;
    }

    public void clearPassword() {
        // Emptying the password makes the watcher disable the login button again, and focus moves
        // to the password field for another try.
        passwordEdit.setText("");
        passwordEdit.requestFocus();
    }

    public void onShow() {
        // Puts the cursor after any prefilled account text and logs a page view each time the page
        // is shown.
        accountEdit.setSelection(accountEdit.getText().toString().length());
        StatisticsUtils.logEvent("page_view", -21, 15, 0, "", "");
    }

    public void clearErrors() {
        // Null for both message and icon removes any error left by a failed login press.
        accountEdit.setError(null, null);
        passwordEdit.setError(null, null);
    }

    public String getAccount() {
        // Trims, removes all spaces and every "+86", then returns the result only if
        // CommonUtils.isPhoneNumber accepts it, else "". E.g. "+86 123 456" becomes "+86123456"
        // and then "123456" before the check.
        String phoneNum = accountEdit.getText().toString().trim().replaceAll(" ", "").replaceAll("\\+86", "");
		/*验证是否为手机号*/
        if (!CommonUtils.isPhoneNumber(phoneNum)) {
            return "";
        }
        return phoneNum;
    }
}
