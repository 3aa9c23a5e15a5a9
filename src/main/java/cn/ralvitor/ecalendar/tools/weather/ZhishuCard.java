/*
 * Builds the life-index section of the weather page. bindData fills two LinearLayouts, firstColumn
 * and secondColumn, taking turns, with up to eight tiles. One tile can be a highlighted entry
 * taken from the ads list. A see-more row appears when a more-index URL exists. onClick acts on
 * the tapped view: the highlighted entry opens a web page or LifeDetailsActivity, the more row
 * opens the stored URL, and an index tile opens its link or shows ZhishuDetailDialog. Clicks read
 * weatherDetail as the latest bindData left it, and adjustLayoutHeight reports exposure of both
 * containers and the more row.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.IndexAdBean;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.bean.IndexItem;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;

/**
 * 生活指数
 * 
 */
public class ZhishuCard implements View.OnClickListener {
    private Context context;
    private View rootView;
    private LinearLayout zhishuLayout;
    
    private ETADLayout detailLayout;
    /**
     * Inflated on first use and reused across binds; removeAllViews detaches it from firstColumn
     * before each rebuild.
     */
    private View expandedView;
    private ETADLayout expandedLayout;
    private TextView expandedText;
    /**
     * Not cleared between binds, so a bind with no valid highlighted entry keeps the previous one
     * here.
     */
    private IndexAdBean expandedItem;

    private LinearLayout.LayoutParams itemParams;
    private LinearLayout firstColumn;
    private LinearLayout secondColumn;
    private String detailUrl = "";
    private ZhishuDetailDialog detailDialog;
    private WeatherData weatherDetail;

    public ZhishuCard(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_weather_zhishu_new, null);
        initViews();
    }

    public View getView() {
        return rootView;
    }

    private void initViews() {
        zhishuLayout = (LinearLayout) rootView.findViewById(R.id.ll_zhishu);
        firstColumn = (LinearLayout) rootView.findViewById(R.id.ll_zhishu1);
        secondColumn = (LinearLayout) rootView.findViewById(R.id.ll_zhishu2);
        detailLayout = (ETADLayout) rootView.findViewById(R.id.rl_see_detail);
        detailLayout.setAdInfoWithEvents(-105, 13, 0, "view", "");
        detailLayout.setOnClickListener(this);
        // One dialog is created up front and reused for every tile that has no link.
        detailDialog = new ZhishuDetailDialog(context);
    }

    /**
     * With null data or null indexes only the section is hidden. The old tiles stay in the
     * containers, and detailUrl is left unchanged.
     */
    public void bindData(final WeatherData data) {
        this.weatherDetail = data;
        if (data != null && data.indexes != null) {
            // When moreIndex is null, detailUrl is cleared.
            if (this.weatherDetail.weatherUrls != null) {
                detailUrl = this.weatherDetail.weatherUrls.lifeIndexMoreUrl;
            } else {
                detailUrl = "";
            }
            if (TextUtils.isEmpty(detailUrl)) {
                detailLayout.setVisibility(View.GONE);
            } else {
                detailLayout.setVisibility(View.VISIBLE);
            }
            // Both containers are cleared first, so repeated binds rebuild the tiles instead of
            // appending to them.
            firstColumn.removeAllViews();
            secondColumn.removeAllViews();

            // index picks the container for the next tile: 0 means firstColumn and 1 means
            // secondColumn.
            int index = 0;

            if (data.ads != null && data.ads.size() > 0) {
                // getXianxingIndex gives the position in ads of the highlighted entry. A value
                // outside the list skips the entry.
                index = this.weatherDetail.getXianxingIndex();
                if (index > -1 && index < this.weatherDetail.ads.size()) {
                    expandedItem = data.ads.get(index);
                    if (expandedView == null) {
                        expandedView = LayoutInflater.from(context).inflate(R.layout.view_weather_xianxing, null);
                        expandedLayout = (ETADLayout) expandedView.findViewById(R.id.et_layout);
                        expandedText = (TextView) expandedView.findViewById(R.id.tv_xianxing_logo);
                    }
                    expandedLayout.setAdInfo(-1051, 13, 0);
                    // A comma-separated content shows only its first two parts joined by a space,
                    // so A,B,C becomes A B. If split yields fewer than two parts, as for A
                    // followed by a trailing comma, the text is not updated.
                    if (expandedItem.content.contains(",")) {
                        String[] content = expandedItem.content.split(",");
                        if (content.length >= 2) {
                            expandedText.setText(content[0] + " " + content[1]);
                        }
                    } else {
                        expandedText.setText("" + expandedItem.content);
                    }
                    itemParams = new LinearLayout.LayoutParams(getItemWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    expandedView.setOnClickListener(this);
                    firstColumn.addView(expandedView, itemParams);
                    // Math.abs(1) is 1, so the first index tile goes to secondColumn after the
                    // highlighted tile has taken the first slot of firstColumn.
                    index = Math.abs(1);
                } else {
                    index = 0;
                }
            } else {
                index = 0;
            }

            if (data.indexes != null && data.indexes.size() > 0) {
                // Keeps the total at eight tiles: seven index tiles when getXianxingIndex is
                // non-negative, eight otherwise. The limit depends only on that value, not on
                // whether the highlighted tile was added. With an empty ads list and a
                // non-negative value, only seven tiles appear.
                int size = this.weatherDetail.getXianxingIndex() >= 0 ? 7 : 8;
                for (int i = 0; i < data.indexes.size() && i < size; i++) {
                    IndexItem item = data.indexes.get(i);
                    View view = LayoutInflater.from(context).inflate(R.layout.view_weather_zhishu_item, null);
                    // A freshly inflated tile normally has no tag, so a holder is built and stored
                    // here. position records the index in data.indexes that onClick looks up
                    // later.
                    ZhishuViewHolder holder = (ZhishuViewHolder) view.getTag();
                    if (holder == null) {
                        holder = new ZhishuViewHolder();
                        holder.adLayout = (ETADLayout) view.findViewById(R.id.et_layout);
                        holder.iconView = (ETNetworkImageView) view.findViewById(R.id.iv_logo);
                        holder.titleView = (TextView) view.findViewById(R.id.tv_text);
                        holder.position = i;
                        view.setTag(holder);
                    }
                    // statsKey is parsed as an ad id; a non-numeric key or a key of 0 leaves the
                    // tile without ad info.
                    if (!TextUtils.isEmpty(item.statsKey)) {
                        int ad_id = 0;
                        try {
                            ad_id = Integer.valueOf(item.statsKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ad_id != 0)
                            holder.adLayout.setAdInfo(ad_id, 13, 0);
                    }
                    // getIconRes picks a local drawable from the index name, which is passed to
                    // loadImage together with the remote icon URL.
                    holder.iconView.loadImage(item.icon, getIconRes(item.name));
                    if (TextUtils.isEmpty(item.value)) {
                        // Writes desc into the bean itself, so the item keeps that value for later
                        // binds of the same data.
                        item.value = item.desc;
                    }
                    holder.titleView.setText(item.value);
                    view.setOnClickListener(this);
                    itemParams = new LinearLayout.LayoutParams(getItemWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (index == 0) {
                        firstColumn.addView(view, itemParams);
                    } else {
                        secondColumn.addView(view, itemParams);
                    }
                    // Switches container after each tile. With a highlighted tile, index tiles 0,
                    // 2, 4 and 6 go to secondColumn and 1, 3 and 5 follow it in firstColumn, four
                    // tiles each. Without one, tiles 0, 2, 4 and 6 go to firstColumn and 1, 3, 5
                    // and 7 to secondColumn.
                    index = Math.abs(1 - index);
                }
            }
            // Each empty container is hidden, and the whole section is hidden when both are empty.
            if (firstColumn.getChildCount() == 0) {
                firstColumn.setVisibility(View.GONE);
            } else {
                firstColumn.setVisibility(View.VISIBLE);
            }
            if (secondColumn.getChildCount() == 0) {
                secondColumn.setVisibility(View.GONE);
            } else {
                secondColumn.setVisibility(View.VISIBLE);
            }
            if (firstColumn.getChildCount() == 0 && secondColumn.getChildCount() == 0) {
                zhishuLayout.setVisibility(View.GONE);
            } else {
                zhishuLayout.setVisibility(View.VISIBLE);
            }

        } else {
            zhishuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity: the highlighted tile, the more row, and otherwise an
        // index tile found through its tag.
        if (v == expandedView) {
            if(expandedItem != null){
                if (expandedLayout != null)
                    expandedLayout.reportClick();
                // equals is called on actionType, so a highlighted entry must carry one.
                if (expandedItem.actionType.equals("webview")) {//打开webview
                    // handleSchemeUrl is tried first. The web page opens only when the URL is not
                    // empty and that call returns false.
                    if (!TextUtils.isEmpty(expandedItem.url) && !CommonUtils.handleSchemeUrl(context, expandedItem.url)) {
                        Intent webpageIntent = new Intent(context, WebViewActivity.class);
                        webpageIntent.putExtra("webTitle", expandedItem.title);
                        webpageIntent.putExtra("webUrl", expandedItem.url);
                        try {
                            // A non-numeric itemId only drops this extra; the page still opens.
                            webpageIntent.putExtra("ad_item_id", Integer.parseInt(expandedItem.itemId));
                        } catch (Exception e) {

                        }
                        webpageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(webpageIntent);
                    }
                } else if (expandedItem.actionType.equals("post")) {// 打开post
                    Intent intent = new Intent(context, LifeDetailsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        intent.putExtra("ad_item_id", Integer.parseInt(expandedItem.itemId));
                    } catch (Exception e) {

                    }
                    intent.putExtra("tid", expandedItem.tid);
                    intent.putExtra("title", expandedItem.title);
                    context.startActivity(intent);
                }
            }

        } else if (v == detailLayout) {
            if (!TextUtils.isEmpty(detailUrl)) {
                StatisticsUtils.reportEvent("click", -105, 13, 0, "", "");
                Intent webpageIntent = new Intent(context, WebViewActivity.class);
                webpageIntent.putExtra("webUrl", detailUrl);
                webpageIntent.putExtra("webTitle", "");
                webpageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(webpageIntent);
            }
            MLog.d("webView:show more index webView");
        } else {
            // The size check guards against a tile whose position is past the end of a shorter
            // list from a later bind.
            ZhishuViewHolder holder = (ZhishuViewHolder) v.getTag();
            if (holder != null && holder.position < weatherDetail.indexes.size()) {
                IndexItem item = weatherDetail.indexes.get(holder.position);
                // A tile with no link shows the shared detail dialog. Otherwise the link opens in
                // WebViewActivity, titled with the index name.
                if (TextUtils.isEmpty(item.link)) {
                    detailDialog.setData(item);
                    detailDialog.show();
                } else {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("webTitle", item.name);
                    intent.putExtra("webUrl", item.link);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                holder.adLayout.reportClick();
            }
        }
    }

    /**
     * A quarter of the screen width after removing 10dp on each side. For a 1080-pixel screen
     * where dip2px returns 30, this is (1080 - 60) / 4 = 255 pixels.
     */
    private int getItemWidth() {
        return (context.getResources().getDisplayMetrics().widthPixels
                - CommonUtils.dip2px(context, 10.0f) * 2) / 4;
    }

    /**
     * Checks the name in the listed order, by prefix and in some later branches by substring, and
     * the first match wins. Names that hit an empty branch or match nothing keep zs_ic_unknown.
     */
    private int getIconRes(String title) {
        int resId = R.drawable.zs_ic_unknown;

        if (title.startsWith("感冒")) {
            resId = R.drawable.zs_ic_ganmao;
        } else if (title.startsWith("紫外线")) {
            resId = R.drawable.zs_ic_ziwaixian;
        } else if (title.startsWith("穿衣")) {
            resId = R.drawable.zs_ic_chuanyi;
        } else if (title.startsWith("舒适")) {
            resId = R.drawable.zs_ic_shushi;
        } else if (title.startsWith("洗车")) {
            resId = R.drawable.zs_ic_xiche;
        } else if (title.startsWith("旅游")) {
            resId = R.drawable.zs_ic_lvyou;
        } else if (title.startsWith("运动")) {
            // these indexes keep the default icon
        } else if (title.startsWith("晨练")) {
            resId = R.drawable.zs_ic_chenlian;
        } else if (title.startsWith("购物") || title.startsWith("逛街")) {

        } else if (title.startsWith("晾晒")) {
            resId = R.drawable.zs_ic_liangshai;
        } else if (title.startsWith("雨伞") || title.contains("伞") || title.startsWith("约会")
                || title.contains("空气污染") || title.contains("钓鱼")) {

        } else if (title.contains("化妆")) {

        }
        return resId;
    }

    /**
     * Uses the same status bar plus 44dp offset as the weather ad card. The more row is tracked
     * only while a more URL is set.
     */
    public void adjustLayoutHeight() {
        int layoutHeight = CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 44.0f);
        ExposureTracker.trackExposure(firstColumn, layoutHeight, AppConfig.screenHeight);
        ExposureTracker.trackExposure(secondColumn, layoutHeight, AppConfig.screenHeight);
        if (!TextUtils.isEmpty(detailUrl))
            ExposureTracker.trackExposure(detailLayout, layoutHeight, AppConfig.screenHeight);
    }

    /**
     * Holds a tile's views and its position in indexes, stored as the view tag for onClick.
     */
    private class ZhishuViewHolder {
        ETADLayout adLayout;
        ETNetworkImageView iconView;
        TextView titleView;
        int position;
    }
}
