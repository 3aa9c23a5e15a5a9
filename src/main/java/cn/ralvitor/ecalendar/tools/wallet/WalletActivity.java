/*
 * Wallet screen: shows the stored balance and credit score, loads a grid of charge amounts and
 * lets a logged-in user buy one through PayDialog. onCreate builds the views, sets up the goods
 * loader, starts loading and registers for bus events, which onDestroy unregisters. Tapping an
 * amount stores its price in pendingAmount; a later BuySuccessEvent adds that amount to the shown
 * balance, saves the result and resets it. Login screens opened with requestCode report back
 * through onActivityResult, which drops goodList and reloads.
 */
package cn.ralvitor.ecalendar.tools.wallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.BuySuccessEvent;
import cn.ralvitor.ecalendar.bean.net.WalletGoodListBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.UserProtocolActivity;
import cn.ralvitor.ecalendar.sign.CreditActivity;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.event.SyncEvent;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.alarm.RepeatStatusCircleView;
import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class WalletActivity extends EFragmentActivity implements View.OnClickListener {
    private Activity activity;
    private TextView balanceText;
    private TextView scoreText;
    private LoadingView loadingView;
    private RepeatStatusCircleView wxCheck, aliCheck;
    private ImageView wxFlag, aliFlag;
    private LinearLayout contentLayout;
    private LinearLayout payItemsLayout;
    private LinearLayout chargeTipsLayout;
    private TextView userServiceText;
    private TextView walletServiceText;
    /**
     * Holds only "wx" or "alipay" on this page; it drives the check marks here but is not passed
     * to PayDialog, which gets its own method in buyClickListener.
     */
    private String payMethod;
    private WalletGoodListLoader goodsLoader;
    private WalletGoodListBean goodList;
    private DecimalFormat decimalFormat;
    /**
     * Price of the amount tapped last; BuySuccessEvent adds it to the balance and resets it to
     * zero, and it is null until the first tap.
     */
    private BigDecimal pendingAmount;
    /**
     * Both login launches use this code, so onActivityResult can tell their results apart from
     * others.
     */
    private final int requestCode = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        activity = this;
        // Two fixed decimals, used when saving the new balance.
        decimalFormat = new DecimalFormat("0.00");
        initViews();
        initLoader();
        loadData();
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        setTheme((ViewGroup) findViewById(R.id.ll_root));
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_payment_record).setOnClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        loadingView.showLoading();
        payItemsLayout = (LinearLayout) findViewById(R.id.ll_pay_items);
        chargeTipsLayout = (LinearLayout) findViewById(R.id.ll_charge_tips);
        ((LinearLayout) findViewById(R.id.ll_wx_pay)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.ll_ali_pay)).setOnClickListener(this);
        userServiceText = (TextView) findViewById(R.id.tv_user_service);
        userServiceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        walletServiceText = (TextView) findViewById(R.id.tv_wallet_service);
        walletServiceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userServiceText.setOnClickListener(this);
        walletServiceText.setOnClickListener(this);

        balanceText = (TextView) findViewById(R.id.tv_money);
        ((LinearLayout) findViewById(R.id.ll_score)).setOnClickListener(this);
        scoreText = (TextView) findViewById(R.id.tv_score);
        wxCheck = (RepeatStatusCircleView) findViewById(R.id.iv_wx_checked);
        wxFlag = (ImageView) findViewById(R.id.iv_wx_flag);
        aliCheck = (RepeatStatusCircleView) findViewById(R.id.iv_ali_checked);
        aliFlag = (ImageView) findViewById(R.id.iv_ali_flag);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        // Starts on "wx" when CommonUtils.isWxPayAvailable allows it and on "alipay" otherwise;
        // refreshPayMethod then draws the matching check marks.
        payMethod = CommonUtils.isWxPayAvailable(activity) ? "wx" : "alipay";
        refreshPayMethod();
    }

    private void initLoader() {
        goodsLoader = new WalletGoodListLoader();
        goodsLoader.setListener(new BaseApi.ProgressCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Object o) {
                // The empty state appears only on the first load; once goods are shown the grid
                // stays.
                if (goodList == null) {
                    loadingView.showNoData();
                    loadingView.setClicklistener(null);
                }
            }

            @Override
            public void onFinish(Object o) {

            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onFailure(Object o) {
                // This callback carries the goods bean, which is stored before refresh because
                // refresh does nothing while goodList is null.
                goodList = (WalletGoodListBean) o;
                loadingView.hideLoading();
                payItemsLayout.setVisibility(View.VISIBLE);
                chargeTipsLayout.setVisibility(View.VISIBLE);
                refresh();
            }

            @Override
            public void onCancel(Object o) {
                // As with the empty state, the error view and its retry handler appear only while
                // nothing is shown yet.
                if (goodList == null) {
                    loadingView.showError();
                    loadingView.setClicklistener(new LoadingView.ClickListener() {
                        @Override
                        public void onRetryClick() {
                            loadingView.showLoading();
                            loadData();
                        }
                    });
                }
            }
        });
    }

    private void loadData() {
        // Hidden during loading and shown again by the callback that stores the goods.
        payItemsLayout.setVisibility(View.GONE);
        chargeTipsLayout.setVisibility(View.GONE);
        goodsLoader.loadGoodList(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.logEvent("page_view", -117, 15, 0, "", "");
        // Balance and score are read from settings again each time the screen resumes.
        refreshBalance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                close();
                break;
            case R.id.tv_payment_record:
                // Logged-out users go to login with requestCode, so a successful login reloads
                // this page instead of opening the records.
                if(AccountUtils.isLoggedIn(activity)) {
                    startActivity(new Intent(activity, PaymentRecordActivity.class));
                } else {
                    startActivityForResult(new Intent(activity, RegistAndLoginActivity.class), requestCode);
                }
                StatisticsUtils.logEvent("click", -1171, 15, 0, "", "");
                break;
            case R.id.ll_score:
                startActivity(new Intent(activity, CreditActivity.class));
                break;
            case R.id.ll_wx_pay:
                payMethod = "wx";
                refreshPayMethod();
                break;
            case R.id.ll_ali_pay:
                payMethod = "alipay";
                refreshPayMethod();
                break;
            case R.id.tv_user_service:
                startActivity(new Intent(this, UserProtocolActivity.class));
                break;
            case R.id.tv_wallet_service:
                Intent intent = new Intent(this, UserProtocolActivity.class);
                intent.putExtra("url", "http://www.calendar-app.example/s_html/service.html#wallet");
                startActivity(intent);
                break;
        }
    }

    private void refreshPayMethod() {
        if ("wx".equals(payMethod)) {
            wxCheck.setIsChecked(true);
            wxFlag.setVisibility(View.VISIBLE);
            aliCheck.setIsChecked(false);
            aliFlag.setVisibility(View.GONE);
        } else {
            wxCheck.setIsChecked(false);
            wxFlag.setVisibility(View.GONE);
            aliCheck.setIsChecked(true);
            aliFlag.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        if(goodList != null) {
            refreshBalance();
            renderGoods();
        }
    }

    private void refreshBalance() {
        balanceText.setText(settingsPrefs.getWalletBalance());
        scoreText.setText(String.valueOf(settingsPrefs.getCreditScore()));
    }

    private void renderGoods() {
        contentLayout.removeAllViews();
        // Three columns share the width left after 60dp; for example, on a 1080px screen where
        // 60dp converts to 180px, each cell is 300px wide and 60dp high, with 15dp between cells.
        int width = (AppConfig.screenWidth - CommonUtils.dip2px(activity, 60)) / 3;
        int height = CommonUtils.dip2px(activity, 60);
        int columnNum = 3;
        // Rows are rounded up: 7 items give 7 / 3 + 1 = 3 rows with a single cell in the last one,
        // while 6 items give exactly 2.
        int lineNum = (goodList.data.items.size() % columnNum == 0) ? (goodList.data.items.size() / columnNum) : (goodList.data.items.size() / columnNum + 1);
        for (int i = 0; i < lineNum; i++) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = CommonUtils.dip2px(activity, 15);
            for (int j = 0; j < columnNum; j++) {
                int idx = i * columnNum + j;
                // The last row may hold fewer than three cells; the missing slots are simply not
                // added.
                if (idx < goodList.data.items.size()) {
                    TextView view = createGoodView(idx);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                    // Only cells after the first in a row get the left gap.
                    if (j != 0) {
                        layoutParams.leftMargin = CommonUtils.dip2px(activity, 15);
                    }
                    layout.addView(view, layoutParams);
                }
            }
            contentLayout.addView(layout, params);
        }
    }

    private TextView createGoodView(int index) {
        TextView view = new TextView(activity);
        view.setTextSize(27);
        view.setTextColor(getResources().getColor(R.color.gray5));
        view.setGravity(Gravity.CENTER);
        applyButtonStyle(view);
        // buyClickListener reads this index back to find the tapped amount.
        view.setTag(index);
        view.setOnClickListener(buyClickListener);
        view.setOnTouchListener(touchListener);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(CommonUtils.dip2px(activity, 12));
        // The price is cast to int, so 9.9 shows as 9; the span covers only the first character,
        // which shrinks a one-character unit to 12dp beside the 27sp amount.
        SpannableString ss = new SpannableString(goodList.data.items.get(index).unit + (int)goodList.data.items.get(index).price);
        ss.setSpan(ass, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        view.setText(ss);
        return view;
    }

    // Highlights the price while pressed and restores it on release or when the finger leaves the view
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    ((TextView) view).setTextColor(getResources().getColor(R.color.color_e04d31));
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();
                    if(x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()){
                        ((TextView) view).setTextColor(getResources().getColor(R.color.gray5));
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    ((TextView) view).setTextColor(getResources().getColor(R.color.gray5));
                    break;
                default:
            }
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the colour change.
            return false;
        }
    };

    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A logged-out user gets the login screen with requestCode and nothing is bought; the
            // goods reload after a successful login.
            if(!AccountUtils.isLoggedIn(activity)) {
                startActivityForResult(new Intent(activity, RegistAndLoginActivity.class), requestCode);
            } else if (goodList != null) {
                int index = (int) view.getTag();
                // Guards against an index outside the current list.
                if (index >= 0 && index < goodList.data.items.size()) {
                    pendingAmount = BigDecimal.valueOf(goodList.data.items.get(index).price);
                    PayDialog dialog = new PayDialog(activity);
                    // "#.00" always prints two decimals but drops a leading zero: 30 becomes
                    // "30.00" and 0.5 becomes ".50".
                    DecimalFormat df = new DecimalFormat("#.00");
                    // The empty name only satisfies setItem; setTitle on the next line replaces
                    // that title with the charge_title text.
                    dialog.setItem("", goodList.data.items.get(index).item_id, df.format(goodList.data.items.get(index).price));
                    dialog.setTitle(getString(R.string.charge_title, pendingAmount));
                    // Because a method is set before show, show keeps that method instead of
                    // falling back to the now hidden wallet row.
                    dialog.hideWalletOption();
                    dialog.setPayMethod(CommonUtils.isWxPayAvailable(activity) ? "wx" : "alipay");
                    dialog.show();
                }
            }
        }
    };

    private void applyButtonStyle(View view) {
        CommonUtils.setSelectorBackground(view, CommonUtils.dip2px(this, 1), getResources().getColor(R.color.color_f4f4f4),
                getResources().getColor(R.color.color_e04d31),
                getResources().getColor(R.color.color_fdfdfd),
                getResources().getColor(R.color.color_fff8f6),
                CommonUtils.dip2px(this, 10));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from a login launched here triggers a reload.
        if (resultCode == Activity.RESULT_OK && this.requestCode == requestCode) {
            loadingView.showLoading();
            // Clearing goodList makes the progress and cancel callbacks treat the reload as a
            // first load again.
            goodList = null;
            loadData();
        }
    }

    public void onEvent(final SyncEvent event) {
        if (event != null) {
            setTheme((ViewGroup) findViewById(R.id.ll_root));
        }
    }

    // Adds the charged amount to the shown balance and stores the new balance
    public void onEvent(BuySuccessEvent event) {
        if (event != null) {
            try {
                // The balance is read back from the text view; for example "12.50" plus a pending
                // 30 gives 42.50, saved as "42.50". A balance text that is not a number, or a null
                // pendingAmount, throws before anything is saved, and the catch leaves the balance
                // unchanged.
                BigDecimal balance = new BigDecimal(balanceText.getText().toString());
                BigDecimal surplus = balance.add(pendingAmount);
                settingsPrefs.setWalletBalance(decimalFormat.format(surplus));
                refreshBalance();
                // Reset so that a repeated event adds nothing more.
                pendingAmount = BigDecimal.ZERO;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
