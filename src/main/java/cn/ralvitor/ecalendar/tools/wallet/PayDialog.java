/*
 * Bottom sheet where the user picks how to pay for one item: the wallet row ("ssyw"), "wx" or
 * "alipay". Callers configure it with setItem or the single setters, and optionally with
 * setStatInfo, setTongjiData and setPayMethod, and then call show. The chosen method lives in
 * payMethod, and updateCheckState redraws the three rows from it; show falls back to the wallet
 * method only when none was set beforehand. Confirming opens the pay activity when the user is
 * logged in and the login screen otherwise, and dismisses the dialog in both cases.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.TongjiData;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.alarm.RepeatStatusCircleView;
import cn.ralvitor.ecalendar.tools.pay.SsyPayActivity2;

public class PayDialog extends Dialog implements View.OnClickListener {
    private TextView titleText;
    private ETIconButtonTextView closeButton;
    private LinearLayout walletLayout;
    private LinearLayout wxLayout;
    private LinearLayout aliLayout;
    private RepeatStatusCircleView walletCheck, wxCheck, aliCheck;
    private ImageView walletIcon;
    private ImageView wxIcon;
    private ImageView aliIcon;
    private TextView confirmText;
    private String payMethod;
    private long itemId;
    private TongjiData tongjiData;
    private int statModule;
    /**
     * -1 means no statistics were configured; show and the confirm click log events only when
     * setStatInfo has supplied another position.
     */
    private int statPosition = -1;
    private String statRef = "";

    public PayDialog(Context context) {
        super(context, R.style.no_background_bottom_in_dialog);
        initViews();
    }

    private void initViews() {
        Window window = getWindow();
        ViewGroup views = (ViewGroup) window.findViewById(android.R.id.content);
        // Inflating against the window's content view with attachToRoot false lets the layout's
        // root attributes resolve against that parent, and setContentView attaches the view at the
        // end of initViews.
        View pay = LayoutInflater.from(getContext()).inflate(R.layout.dialog_payment, views, false);
        // Written straight into the window attributes so the sheet spans the full screen width.
        window.getAttributes().width = AppConfig.screenWidth;
        titleText = (TextView) pay.findViewById(R.id.tv_title);
        closeButton = (ETIconButtonTextView) pay.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        walletLayout = (LinearLayout) pay.findViewById(R.id.ll_wallet);
        walletLayout.setOnClickListener(this);
        wxLayout = (LinearLayout) pay.findViewById(R.id.ll_wx);
        wxLayout.setOnClickListener(this);
        aliLayout = (LinearLayout) pay.findViewById(R.id.ll_ali);
        aliLayout.setOnClickListener(this);
        walletCheck = (RepeatStatusCircleView) pay.findViewById(R.id.iv_wallet_checked);
        wxCheck = (RepeatStatusCircleView) pay.findViewById(R.id.iv_wx_checked);
        aliCheck = (RepeatStatusCircleView) pay.findViewById(R.id.iv_ali_checked);
        walletIcon = (ImageView) pay.findViewById(R.id.iv_wallet);
        wxIcon = (ImageView) pay.findViewById(R.id.iv_wx);
        aliIcon = (ImageView) pay.findViewById(R.id.iv_ali);
        confirmText = (TextView) pay.findViewById(R.id.tv_confirm_pay);
        confirmText.setOnClickListener(this);
        CommonUtils.setSelectorBackground(confirmText, 0, 0, 0, getContext().getResources().getColor(R.color.color_e04d31), getContext().getResources().getColor(R.color.color_d44429), 0);

        setCanceledOnTouchOutside(true);
        setContentView(pay);
    }

    public void setItemName(String itemName) {
        // Wraps the name in the buy_ format string, so a later setTitle call replaces this text
        // entirely.
        setTitle(getContext().getString(R.string.buy_, itemName));
    }

    /**
     * Takes a String, so String arguments bind to this overload rather than
     * Dialog.setTitle(CharSequence); it writes the custom title view, not the window title.
     */
    public void setTitle(String itemName) {
        titleText.setText(itemName);
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setConfirmPrice(String confirmPrice) {
        confirmText.setText(getContext().getString(R.string.confirm_buy, confirmPrice));
    }

    /**
     * Alias of setItem with the same argument order.
     */
    public void setGoodsInfo(String name, long id, String price) { setItem(name, id, price); }

    public void setItem(String name, long id, String price) {
        setItemName(name);
        setItemId(id);
        setConfirmPrice(price);
    }

    public void setTongjiData(TongjiData tongjiData) {
        this.tongjiData = tongjiData;
    }

    /**
     * ref becomes the last argument of both logged events; any position other than -1 turns
     * logging on.
     */
    public void setStatInfo(int position, int module, String ref) {
        statPosition = position;
        statModule = module;
        statRef = ref;
    }

    @Override
    public void show() {
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
        }
        // The wallet method is filled in only when nothing was chosen yet, so a method given
        // through setPayMethod before show survives.
        if (TextUtils.isEmpty(payMethod)) {
            payMethod = "ssyw";
            updateCheckState();
        }

        // Checked again on every show, so the "wx" row is hidden whenever
        // CommonUtils.isWxPayAvailable reports false.
        wxLayout.setVisibility(CommonUtils.isWxPayAvailable(getContext()) ? View.VISIBLE : View.GONE);

        if (statPosition != -1) {
            StatisticsUtils.logEvent("view", statModule, statPosition, 0, "", statRef);
        }
        super.show();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference against the fields set in initViews; tapping a row only
        // changes the selection.
        if (view == closeButton) {
            dismiss();
        } else if (view == walletLayout) {
            payMethod = "ssyw";
            updateCheckState();
        } else if (view == wxLayout) {
            payMethod = "wx";
            updateCheckState();
        } else if (view == aliLayout) {
            payMethod = "alipay";
            updateCheckState();
        } else if (view == confirmText) {
            // The pay activity receives the method, item id and statistics bean as extras; a
            // logged-out user gets the login screen instead, and nothing is paid.
            if (AccountUtils.isLoggedIn(getContext())) {
                Intent intent = new Intent(getContext(), SsyPayActivity2.class);
                intent.putExtra("pay_method", payMethod);
                intent.putExtra("item_id", itemId);
                intent.putExtra("isPostEvent", true);
                intent.putExtra("KEY_PAY_SUCCESS_TONGJI_DATA", tongjiData);
                getContext().startActivity(intent);
            } else {
                getContext().startActivity(new Intent(getContext(), RegistAndLoginActivity.class));
            }
            // Dismissed in both branches, and the click event is logged after dismissal.
            dismiss();
            if (statPosition != -1) {
                StatisticsUtils.logEvent("click", statModule, statPosition, 0, "", statRef);
            }
        }
    }

    /**
     * Only hides the row and leaves payMethod as it is, so callers also call setPayMethod with
     * another method, as the wallet screen does.
     */
    public void hideWalletOption() {
        if(walletLayout != null) {
            walletLayout.setVisibility(View.GONE);
        }
    }

    private void updateCheckState() {
        // Exactly one row ends up checked with its icon visible; any value other than "ssyw" or
        // "wx", null included, selects the "alipay" row.
        if (TextUtils.equals(payMethod, "ssyw")) {
            walletCheck.setIsChecked(true);
            walletIcon.setVisibility(View.VISIBLE);
            wxCheck.setIsChecked(false);
            wxIcon.setVisibility(View.GONE);
            aliCheck.setIsChecked(false);
            aliIcon.setVisibility(View.GONE);
        } else if (TextUtils.equals(payMethod, "wx")) {
            walletCheck.setIsChecked(false);
            walletIcon.setVisibility(View.GONE);
            wxCheck.setIsChecked(true);
            wxIcon.setVisibility(View.VISIBLE);
            aliCheck.setIsChecked(false);
            aliIcon.setVisibility(View.GONE);
        } else {
            walletCheck.setIsChecked(false);
            walletIcon.setVisibility(View.GONE);
            wxCheck.setIsChecked(false);
            wxIcon.setVisibility(View.GONE);
            aliCheck.setIsChecked(true);
            aliIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calling this before show also stops show from defaulting to the wallet method.
     */
    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
        updateCheckState();
    }
}
