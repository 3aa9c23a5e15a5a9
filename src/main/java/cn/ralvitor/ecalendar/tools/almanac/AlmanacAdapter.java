/*
 * Feeds a list from LifeItemBean items. Every getView builds a new row from scratch, convertView
 * ignored: a weighted text column on the left and, only when the item has an image url, a picture
 * on the right. setData swaps the list without notifying, so the caller must call
 * notifyDataSetChanged afterwards; getData returns the same list object.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

/**
 * Rows of the almanac news feed (LifeItemBean): title, source line and the first picture when
 * there is one. A tap opens the item's url in the web page.
 */
public class AlmanacAdapter extends BaseAdapter {
    protected Activity activity;
    /** Statistics page id and position prefix of the rows (e.g. "-1.5." + position). */
    protected int pageId;
    protected String posPrefix = "";
    private ArrayList<LifeItemBean> data = new ArrayList<LifeItemBean>();

    public AlmanacAdapter(Activity activity) {
        // Page id 0 and an empty position prefix.
        this(activity, 0, "");
    }

    public AlmanacAdapter(Activity activity, int pageId, String posPrefix) {
        this.activity = activity;
        this.pageId = pageId;
        // A null prefix is stored as an empty string.
        this.posPrefix = posPrefix == null ? "" : posPrefix;
    }

    public void setData(ArrayList<LifeItemBean> items) {
        // null becomes an empty list; no refresh is triggered here.
        data = items == null ? new ArrayList<LifeItemBean>() : items;
    }

    public ArrayList<LifeItemBean> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public LifeItemBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LifeItemBean item = data.get(position);
        int pad = CommonUtils.dip2px(activity, 15);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(item.title);
        title.setTextSize(16);
        title.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        texts.addView(title);
        TextView source = new TextView(activity);
        // Falls back to the subtitle when the item has no source.
        source.setText(TextUtils.isEmpty(item.source) ? item.subtitle : item.source);
        source.setTextSize(12);
        source.setTextColor(Color.GRAY);
        texts.addView(source);
        // Width 0 with weight 1 lets the texts take all the space the picture leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!TextUtils.isEmpty(item.imageUrl)) {
            ETNetworkImageView image = new ETNetworkImageView(activity);
            image.loadImage(item.imageUrl, -1);
            int w = CommonUtils.dip2px(activity, 100);
            // The picture is 100 dp wide and two thirds as tall by integer division; if 100 dp is
            // 300 px, the height is 200 px.
            row.addView(image, new LinearLayout.LayoutParams(w, w * 2 / 3));
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty urls do nothing; handleUrlScheme gets the url first, and only when it
                // returns false does WebViewActivity open with webUrl and webTitle.
                if (!TextUtils.isEmpty(item.url) && !CommonUtils.handleUrlScheme(activity, item.url)) {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webUrl", item.url);
                    intent.putExtra("webTitle", item.title);
                    activity.startActivity(intent);
                }
            }
        });
        return row;
    }
}
