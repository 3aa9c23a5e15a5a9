/*
 * Shows the VIP purchase screen: a header with the user's avatar, name and membership state, a
 * list of goods fetched through GoodsRequest, and a footer that opens the VIP service page in a
 * WebView. onCreate builds the views, binds GoodsRequest to the goodsList object that the adapter
 * later shares, refreshes the stored VIP status and starts loading goods. A buy tap routes by item
 * state to the monthly-cancel dialog, SsyPayActivity2 or PayDialog. Results come back through
 * onActivityResult for login and payment, and through a BuySuccessEvent from EventBus. Each of
 * these re-reads VIP status and redraws.
 */
package cn.ralvitor.ecalendar.tools.vip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.event.busEvent.BuySuccessEvent;
import cn.ralvitor.ecalendar.bean.net.VipGoodsListBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.pay.SsyPayActivity2;
import cn.ralvitor.ecalendar.tools.wallet.PayDialog;
import cn.ralvitor.eloader.image.ETImageView;
import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.droidsonroids.gif.GifImageView;

public class VipChargeActivity extends EFragmentActivity implements View.OnClickListener {
    private ETIconButtonTextView backButton;
    private ETNetworkImageView avatarView;
    private TextView userNameView;
    private TextView tipView;
    private ImageView vipGreyIcon;
    private GifImageView vipIcon;
    private ETBaseListView listView;
    private GoodsAdapter adapter;
    private LoadingView loadingView;
    private Activity activity;
    private GoodsRequest goodsRequest;
    private DecimalFormat priceFormat;
    private PayDialog payDialog;

    private AccountManager userPrefs;
    /**
     * The one list holder shared with GoodsRequest, which refills its data list in place, and with
     * GoodsAdapter, which keeps a reference to that same list.
     */
    private VipGoodsListBean goodsList = new VipGoodsListBean();
    /**
     * Copied from AccountManager in refreshUserInfo when logged in; a value of 1 makes the buy
     * buttons read as renew rather than open.
     */
    private int vipStatus = 0;

    /**
     * Login and payment screens are started with these codes, and onActivityResult branches on
     * them.
     */
    private final int loginRequestCode = 101;
    private final int payRequestCode = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_charge);

        activity = this;
        userPrefs = AccountManager.getInstance(this);
        // "#.00" always prints two decimals and drops a zero integer part: 12.5 gives "12.50" and
        // 0.5 gives ".50".
        priceFormat = new DecimalFormat("#.00");

        // initViews must run first because the request callbacks use loadingView and listView, and
        // loadGoods needs goodsRequest to exist.
        initViews();
        initGoodsRequest();
        loadGoods();

        // Paired with the unregister in onDestroy; BuySuccessEvent arrives in onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 统计
        StatisticsUtils.logEvent("page_view", -307, 15, 0, "", "");
    }

    private void initViews() {
        setTheme((LinearLayout) findViewById(R.id.ll_root));
        backButton = (ETIconButtonTextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);

        // Inflated with no parent, so layout_* attributes on the header's root are not applied.
        View headerView = LayoutInflater.from(this).inflate(R.layout.view_vip_charge_head, null);
        ((LinearLayout) headerView.findViewById(R.id.ll_user_info)).setOnClickListener(this);
        avatarView = (ETNetworkImageView) headerView.findViewById(R.id.iv_avatar);
        userNameView = (TextView) headerView.findViewById(R.id.tv_user_name);
        tipView = (TextView) headerView.findViewById(R.id.tv_tip);
        vipGreyIcon = (ImageView) headerView.findViewById(R.id.iv_vip_grey);
        vipIcon = (GifImageView) headerView.findViewById(R.id.iv_vip);

        avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        // Leaves 133 dp beside the name; on a 1080 px wide screen at density 3 the name may use up
        // to 1080 - 399 = 681 px.
        userNameView.setMaxWidth(AppConfig.screenWidth - CommonUtils.dip2px(activity, 133.0F));

        // listview
        listView = (ETBaseListView) findViewById(R.id.lv_list);
        // The header is added here and the adapter only later in showGoods, keeping the
        // header-before-adapter order that older ListView versions require.
        listView.addHeaderView(headerView);

        TextView footerView = new TextView(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(activity, 50.0F)));
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(activity.getResources().getColor(R.color.gray3));
        footerView.setTextSize(14);
        footerView.setText(R.string.vip_server);
        listView.addFooterView(footerView);

        // Opens the VIP service page in the app's WebViewActivity, titled with the same string as
        // the footer.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VipChargeActivity.this, WebViewActivity.class);
                intent.putExtra("webTitle", getString(R.string.vip_server));
                intent.putExtra("webUrl", "http://www.vendor.example/s_html/vip_service.html#service");
                startActivity(intent);
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        CommonUtils.setupBackButton(backButton, this);
        // Shows the values already stored in AccountManager at once; the network refresh in
        // initGoodsRequest redraws them later.
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // The avatar loads whether or not the user is logged in, with person_default as the
        // default image.
        avatarView.loadImage(userPrefs.getAvatar(), R.drawable.person_default);
        if (AccountUtils.isLogin(activity)) {
            userNameView.setText(userPrefs.getNickName());
            vipStatus = userPrefs.getVipStatus();
            long expireDate = userPrefs.getVipExpireTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Status 1 with an expiry at or after now shows the animated icon and the end date.
            // Status 1 past expiry and status -1 both show the grey icon and the lapsed date. Any
            // other status reads as not a member. E.g. status 1 with an expiry yesterday lands in
            // the lapsed branch.
            if (vipStatus == 1) {
                if (expireDate >= System.currentTimeMillis()) {
                    vipIcon.setVisibility(View.VISIBLE);
                    vipGreyIcon.setVisibility(View.GONE);
                    tipView.setText(getString(R.string.vip_date_to) + simpleDateFormat.format(new Date(expireDate)));
                } else {
                    vipIcon.setVisibility(View.GONE);
                    vipGreyIcon.setVisibility(View.VISIBLE);
                    tipView.setText(getString(R.string.vip_overdate_at) + simpleDateFormat.format(new Date(expireDate)) + getString(R.string.over_date));
                }
            } else if (vipStatus == -1) {
                vipIcon.setVisibility(View.GONE);
                vipGreyIcon.setVisibility(View.VISIBLE);
                tipView.setText(getString(R.string.vip_overdate_at) + simpleDateFormat.format(new Date(expireDate)) + getString(R.string.over_date));
            } else {
                vipIcon.setVisibility(View.GONE);
                vipGreyIcon.setVisibility(View.VISIBLE);
                tipView.setText(R.string.you_are_not_vip);
            }

        } else {
            // When logged out, both icons are hidden and vipStatus keeps whatever value it last
            // had.
            userNameView.setText(R.string.please_login);
            vipIcon.setVisibility(View.GONE);
            vipGreyIcon.setVisibility(View.GONE);
            tipView.setText(R.string.login_to_buy_vip);
        }
    }

    private void initGoodsRequest() {
        // Callbacks arrive with a null argument. A failure or an empty reply keeps an already
        // filled list on screen and only hides the loader. With nothing shown, a failure offers a
        // tap-to-retry and an empty reply shows the empty state.
        goodsRequest = new GoodsRequest(activity, goodsList, new BaseApi.ProgressCallback() {

            @Override
            public void onPrepare() {
            }

            @Override
            public void onStart(Object responseMeta) {
            }

            @Override
            public void onSuccess(Object responseMeta) {
                // The adapter is built or refreshed before the loader is hidden, so the list
                // appears in place of it.
                showGoods();
                loadingView.hide();
            }

            @Override
            public void onFail(Object responseMeta) {
                if (null != goodsList && null != goodsList.data && goodsList.data.size() > 0) {
                    loadingView.hide();
                } else {
                    loadingView.showError();
                    // Retry reruns the same request; GoodsRequest refills goodsList again on
                    // success.
                    loadingView.setClicklistener(new LoadingView.ClickListener() {
                        @Override
                        public void onClick() {
                            loadGoods();
                        }
                    });
                }
            }

            @Override
            public void onEmpty(Object responseMeta) {
                if (null != goodsList && null != goodsList.data && goodsList.data.size() > 0) {
                    loadingView.hide();
                } else {
                    loadingView.showEmpty();
                }
            }

            @Override
            public void onNoMore(Object responseMeta) {
            }
        });

        // Refreshes only the header here; goods are not redrawn because loadGoods draws them when
        // they arrive.
        refreshVipState(false, true);
    }

    /**
     * VipStatusHelper stores the new status in AccountManager before calling onSuccess, so the
     * delayed run re-reads fresh values. A failure or a logged-out user produces no redraw.
     */
    private void refreshVipState(final boolean needRefreshGoods, final boolean needRefreshUser) {
        VipStatusHelper vipStatusHelper = new VipStatusHelper();
        vipStatusHelper.requestVipStatus(activity, new BaseApi.BasicCallback() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onStart(Object responseMeta) {
            }

            @Override
            public void onSuccess(Object responseMeta) {
                // The Handler binds to the looper of the thread delivering this callback, and the
                // redraw runs 100 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (needRefreshUser) {
                            refreshUserInfo();
                        }
                        if (needRefreshGoods) {
                            // Redrawing goods matters because the buy labels depend on vipStatus,
                            // which refreshUserInfo has just updated; with needRefreshUser false
                            // the old vipStatus is used.
                            showGoods();
                        }
                    }
                }, 100);

            }

            @Override
            public void onFail(Object responseMeta) {

            }
        });
    }

    private void loadGoods() {
        goodsRequest.requestGoods();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                close();
                break;
            case R.id.ll_user_info:
                // Tapping the header only opens login when logged out; a logged-in user gets no
                // action.
                if (!AccountUtils.isLogin(activity)) {
                    startActivityForResult(new Intent(activity, RegistAndLoginActivity.class), loginRequestCode);
                }
                break;
        }
    }

    private void showGoods() {
        // The adapter is created once and holds goodsList.data by reference; later calls only
        // notify, which works because GoodsRequest refills that same list.
        if (null == adapter) {
            adapter = new GoodsAdapter();
            adapter.setGoods(goodsList.data);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void buyGoods(VipGoodsListBean.Data item) {
        // An active subscription (subscribe > 0 with a non-zero order_id) leads to cancellation.
        // Otherwise a non-empty support_method goes to SsyPayActivity2, and anything else opens
        // PayDialog. E.g. subscribe 1 with order_id 0 skips the cancel branch.
        if (item.subscribe > 0 && item.order_id != 0) {
            showCancelMonthlyDialog(item.subscribe, item.order_id);
        } else if (!TextUtils.isEmpty(item.support_method)) {
            Intent intent = new Intent(activity, SsyPayActivity2.class);
            intent.putExtra("item_id", item.item_id);
            intent.putExtra("pay_method", item.support_method);
            startActivityForResult(intent, payRequestCode);
        } else {
            // One PayDialog is kept and reused, with its goods info reset on each tap.
            if (null == payDialog) {
                payDialog = new PayDialog(this);
            }
            // The price is passed as text, e.g. 30 becomes "30.00".
            payDialog.setGoodsInfo(item.name, item.item_id, priceFormat.format(item.price));
            payDialog.show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. A completed login re-fetches status and redraws
        // user info and goods. A completed payment only shows a notice that membership may not
        // take effect at once and that payment should not be resubmitted.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == loginRequestCode) {
                refreshVipState(true, true);
            } else if (requestCode == payRequestCode) {
                showPaymentNoticeDialog();
            }
        }

    }

    private void showPayResultDialog() {
        // A new dialog is built on each call.
        PayResultDialog dialog = new PayResultDialog(activity);
        dialog.show();
    }

    private void showLoginDialog() {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
        confirmDialog2.setTitleText(getString(R.string.wenxintishi));
        confirmDialog2.setMessage(getString(R.string.login_to_get_vip_privillege));
        confirmDialog2.setNegativeButton(getString(R.string.btn_cancel), null);
        confirmDialog2.setPositiveButton(getString(R.string.login_activity_10), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses loginRequestCode, so a successful login here takes the same refresh path as
                // the header tap.
                startActivityForResult(new Intent(activity, RegistAndLoginActivity.class), loginRequestCode);
            }
        });
        confirmDialog2.show();
    }

    private void showPaymentNoticeDialog() {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
        confirmDialog2.setTitleText(getString(R.string.wenxintishi));
        confirmDialog2.setMessage("话费支付可能有一定的延迟,会员不能立即生效,如果已经支付,请不要再重复提交。");
        confirmDialog2.setPositiveButton(getString(R.string.haode), null);
        confirmDialog2.show();
    }

    private void showCancelMonthlyDialog(final int subscribe, final long orderId) {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
        confirmDialog2.setTitleText(getString(R.string.wenxintishi));
        confirmDialog2.setMessage("开通连续包月，72小时内取消，将立即退还费用，并终止会员特权。\n超过72小时取消，当月仍享受会员特权，次月将不再扣费，并终止会员特权。");
        confirmDialog2.setPositiveButton(getString(R.string.cancel_pay_monthly), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry listener from a failed goods load is removed first, so tapping the
                // loader during cancellation cannot start a goods request.
                loadingView.setClicklistener(null);
                loadingView.showLoading();
                goodsRequest.cancelMonthly(orderId, new BaseApi.BasicCallback() {
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onStart(Object responseMeta) {
                    }

                    @Override
                    public void onSuccess(Object responseMeta) {
                        // If the screen is closing, no dialogs are shown. A subscribe value of 1
                        // still triggers a status fetch so the stored VIP state updates, with both
                        // redraw flags off.
                        if (activity.isFinishing()) {
                            if (subscribe == 1) {
                                refreshVipState(false, false);
                            }
                        } else {
                            loadingView.hide();
                            // subscribe is passed as the message type: 1 selects the
                            // immediate-refund text, anything else the next-month text.
                            showCancelResultDialog(true, subscribe);
                            // Goods are reloaded so the list reflects the server's state after
                            // cancellation.
                            loadGoods();
                            if (subscribe == 1) {
                                refreshVipState(true, true);
                            }
                        }
                    }

                    @Override
                    public void onFail(Object responseMeta) {
                        // A failure only shows a result when the screen is still open; the loader
                        // is hidden in that case too.
                        if (!activity.isFinishing()) {
                            loadingView.hide();
                            showCancelResultDialog(false, subscribe);
                        }
                    }
                });
            }
        });
        confirmDialog2.setNegativeButton(getString(R.string.back), null);
        confirmDialog2.show();
    }

    private void showCancelResultDialog(boolean result, int type) {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
        confirmDialog2.setTitleText(result ? getString(R.string.success) : getString(R.string.fail));
        if (result) {
            confirmDialog2.setTitleText(getString(R.string.success));
            if (type == 1) {
                confirmDialog2.setMessage("取消包月成功，将立即退还费用，并终止会员特权");
            } else {
                confirmDialog2.setMessage("取消包月成功，次月将不在扣费，并终止会员特权");
            }
        } else {
            // Any failure shows one message asking the user to check the network.
            confirmDialog2.setTitleText(getString(R.string.fail));
            confirmDialog2.setMessage("取消包月失败，请检查网络后重试");
        }
        confirmDialog2.setPositiveButton(getString(R.string.haode), null);
        confirmDialog2.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread by its method-name convention. A result of 0 or
     * more counts as success; a negative result or a null event is ignored.
     */
    public void onEventMainThread(BuySuccessEvent event) {
        if (null != event && event.result >= 0) {
            refreshVipState(true, true);
            showPayResultDialog();
        }
    }

    /**
     * Binds goodsList.data to item rows; getItem and getView assume setGoods has been called with
     * a non-null list, while getCount returns 0 until then.
     */
    private class GoodsAdapter extends BaseAdapter {
        private ArrayList<VipGoodsListBean.Data> goodsItems;

        void setGoods(ArrayList<VipGoodsListBean.Data> list) {
            goodsItems = list;
        }

        @Override
        public int getCount() {
            return null == goodsItems ? 0 : goodsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return goodsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GoodsViewHolder viewHolder;
            // Per-view setup such as theme colours and the strike-through paint flag is done only
            // at inflation; recycled views keep it.
            if (null == convertView) {
                convertView = LayoutInflater.from(VipChargeActivity.this).inflate(R.layout.view_vip_charge_item, null);
                viewHolder = new GoodsViewHolder();
                viewHolder.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
                viewHolder.unitView.setTextColor(AppConfig.themeColor);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolder.priceView.setTextColor(AppConfig.themeColor);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.recommendView = (ImageView) convertView.findViewById(R.id.iv_recommend);
                viewHolder.originPriceView = (TextView) convertView.findViewById(R.id.tv_origin_price);
                viewHolder.originPriceView.getPaint().setAntiAlias(true);
                // OR-ing the flag keeps the paint's existing flags while adding strike-through.
                viewHolder.originPriceView.getPaint().setFlags(viewHolder.originPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.buyButton = (TextView) convertView.findViewById(R.id.tv_buy);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GoodsViewHolder) convertView.getTag();
            }
            final VipGoodsListBean.Data item = goodsItems.get(position);
            viewHolder.unitView.setText(item.unit);
            viewHolder.priceView.setText(priceFormat.format(item.price));
            viewHolder.nameView.setText(item.name);
            // The struck-out original price shows only when it is non-zero and differs from the
            // price, e.g. price 18 and original 30 shows "30.00" plus unit_locale.
            if (item.original_price == 0 || item.original_price == item.price) {
                viewHolder.originPriceView.setVisibility(View.GONE);
            } else {
                viewHolder.originPriceView.setVisibility(View.VISIBLE);
                viewHolder.originPriceView.setText(priceFormat.format(item.original_price) + item.unit_locale);
            }
            // Status 4 shows the recommend badge; status 0 is the sold-out state below.
            viewHolder.recommendView.setVisibility(item.status == 4 ? View.VISIBLE : View.GONE);
            // For items on sale, a non-empty promotion text replaces the default label and gets
            // the filled theme background; otherwise the label depends on vipStatus and uses the
            // outlined style.
            if (item.status != 0) {
                if (TextUtils.isEmpty(item.promotion)) {
                    viewHolder.buyButton.setText(vipStatus == 1 ? "续费" : "开通");
                    viewHolder.buyButton.setTextColor(AppConfig.themeColor);
                    CommonUtils.setStrokeBackground(viewHolder.buyButton, CommonUtils.dip2px(activity, 1.0F), AppConfig.themeStrokeColor,
                            AppConfig.themeStrokeColor, getResources().getColor(R.color.white), getResources().getColor(R.color.color_f5f5f5),
                            CommonUtils.dip2px(activity, 15.0F));
                } else {
                    viewHolder.buyButton.setText(item.promotion);
                    viewHolder.buyButton.setTextColor(getResources().getColor(R.color.white));
                    CommonUtils.setThemeBackground(viewHolder.buyButton, 15);
                }
            } else {
                viewHolder.buyButton.setText(R.string.already_sold_out);
                viewHolder.buyButton.setTextColor(AppConfig.themeColor);
                CommonUtils.setStrokeBackground(viewHolder.buyButton, CommonUtils.dip2px(activity, 1.0F), AppConfig.themeStrokeColor,
                        AppConfig.themeStrokeColor, getResources().getColor(R.color.white), getResources().getColor(R.color.color_f5f5f5),
                        CommonUtils.dip2px(activity, 15.0F));
            }
            // A new listener is set on every bind so a recycled row acts on its current item.
            // Logged-out taps open the login dialog before the sold-out check.
            viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccountUtils.isLogin(activity)) {
                        if (item.status == 0) {
                            // 已售罄
                            CommonUtils.showToast(activity, getString(R.string.good_sold_out));
                        } else {
                            buyGoods(item);
                        }
                    } else {
                        showLoginDialog();
                    }

                }
            });
            viewHolder.buyButton.setTag(position);
            return convertView;
        }

        class GoodsViewHolder {
            TextView unitView;
            TextView priceView;
            TextView nameView;
            ImageView recommendView;
            TextView originPriceView;
            TextView buyButton;
        }

    }
}
