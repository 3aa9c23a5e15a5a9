/*
 * Builds one list row for an article or topic from the view_item_know_arts layout and fills it
 * from an ArticleBean. The constructor inflates the layout and caches the child views once, and
 * bindArticle can then run many times on the same instance. Each branch therefore sets text and
 * visibility explicitly, so values from the previous bean do not linger. Two ETADLayout wrappers
 * carry event data: adLayout holds the whole row's data, keyed by article id and a position string
 * built from listType, and tongjiView holds the comment button's data. onClick reads the bound
 * bean and the strContent/topicId pair that setContentInfo stored earlier.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleAuthorBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleContentBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleTradeBean;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.know.home.CommentEditActivity;
import cn.ralvitor.ecalendar.know.home.KnowClassDetailActivity;
import cn.ralvitor.ecalendar.know.home.KnowTopicDetailsActivity;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.eloader.image.ETImageView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百科活动文章/课程一条数据View
 */
public class KnowArticleItemView implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    /**
     * Wraps the comment area. Its event data is set at the end of bindArticle, and its click is
     * reported when the comment button is tapped.
     */
    private ETADLayout tongjiView;
    /**
     * Event wrapper for the whole row. bindArticle sets its data and position string, and onClick
     * reports its click before navigating.
     */
    private ETADLayout adLayout;
    /**
     * Holds the last non-null bean passed to bindArticle. It stays null until then, and row
     * navigation in onClick is skipped while it is null.
     */
    private ArticleBean article = null;
    /**
     * Set only through setContentInfo. It is forwarded to the class detail screen only for rows
     * whose section_type is nonzero.
     */
    private String strContent = "";
    /**
     * Stays -1 until setContentInfo is called, and is sent as the topic_id extra when a class row
     * is opened.
     */
    private long topicId = -1;
    /**
     * Chooses the position prefix in bindArticle. Values 2 and 3 also hide the price block, and
     * value 3 also hides the label for non-topic rows.
     */
    private int listType = 0;

    private ImageView sectionTypeIcon;
    private ImageView recommendIcon;
    private ETNetworkImageView coverImage;
    private CustomCircleView purchasedDot;
    private TextView titleView;
    private TextView authorView;
    private TextView releaseTimeView;
    private TextView readNumView;
    private TextView labelView;
    private TextView commentButton;

    private View divider;
    private LinearLayout priceLayout;
    private TextView originPriceView;
    private TextView priceView;

    /**
     * Set on every bind and cleared when the row is clicked, so the purchased dot disappears once
     * the row has been opened.
     */
    private boolean showPurchasedDot;

    private Resources resources;

    /**
     * @param listType 列表类型
     */
    public KnowArticleItemView(Activity context, int listType) {
        activity = context;
        this.listType = listType;

        // Inflated without a parent, so the container that later adds this view supplies its
        // layout params.
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_item_know_arts, null);

        adLayout = (ETADLayout) rootView.findViewById(R.id.et_ad);
        // The row and the comment button share this listener, and onClick tells them apart by
        // comparing view identity.
        rootView.setOnClickListener(this);
        resources = rootView.getResources();

        coverImage = (ETNetworkImageView) rootView.findViewById(R.id.iv_pic);
        tongjiView = (ETADLayout) rootView.findViewById(R.id.comment_tongji_view);
        coverImage.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
        // Rounds the cover corners by 4dp, converted to pixels for the current screen density.
        coverImage.setImageRoundedPixel(CommonUtils.dip2px(context, 4));

        sectionTypeIcon = (ImageView) rootView.findViewById(R.id.iv_section_type);
        recommendIcon = (ImageView) rootView.findViewById(R.id.iv_rcmd);
        purchasedDot = (CustomCircleView) rootView.findViewById(R.id.item_know_purchased_dot);
        commentButton = (TextView) rootView.findViewById(R.id.btn_comment);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        authorView = (TextView) rootView.findViewById(R.id.tv_author_nick);
        releaseTimeView = (TextView) rootView.findViewById(R.id.tv_release_time);

        readNumView = (TextView) rootView.findViewById(R.id.tv_read_num);
        labelView = (TextView) rootView.findViewById(R.id.label_view);
        originPriceView = (TextView) rootView.findViewById(R.id.tv_origin_price);
        priceView = (TextView) rootView.findViewById(R.id.tv_price);
        divider = rootView.findViewById(R.id.div);
        priceLayout = (LinearLayout) rootView.findViewById(R.id.ll_price);
        commentButton.setOnClickListener(this);
    }

    public View getItemView() {
        return rootView;
    }

    /**
     * Uses entryPos 0 and no purchased dot. entryPos only affects the position string for listType
     * 4 and 5.
     */
    public void bindArticle(ArticleBean articleBean, int pos, int totalCount, String extraJson) {
        bindArticle(articleBean, pos, totalCount, extraJson, 0, false);
    }

    public void bindArticle(ArticleBean articleBean, int pos, int totalCount, String extraJson, int entryPos) {
        bindArticle(articleBean, pos, totalCount, extraJson, entryPos, false);
    }

    /**
     * If the bean is null, nothing is changed, and the row keeps whatever the previous bind
     * showed. totalCount is not read here.
     */
    public void bindArticle(ArticleBean articleBean, int pos, int totalCount, String extraJson, int entryPos, boolean showPurchasedDot) {
        if (articleBean != null) {
            this.showPurchasedDot = showPurchasedDot;
            article = articleBean;

            String contentModel = "";
            if (articleBean.content_model != null) {
                contentModel = articleBean.content_model.toString();
            }
            // The long id is narrowed to int for the event data.
            adLayout.setAdEventData((int) articleBean.id, 27, 0);
            String posStr = "";
            int listPos = pos + 1;
            // 统计位置: 列表类型 + 入口位置 + 列表内位置
            switch (listType) {
                case 0:
                    posStr = "-1.4." + listPos;
                    break;
                case 1:
                    posStr = "-2" + "." + articleBean.cat_id + "." + listPos;
                    break;
                case 2:
                    posStr = "-3." + listPos;
                    break;
                case 3:
                    posStr = "-1.5." + listPos;
                    break;
                case 4:
                    posStr = "-1.3." + entryPos + "." + listPos;
                    break;
                case 5:
                    posStr = "-1.2." + entryPos + "." + listPos;
                    break;
                case 6:
                    posStr = "-4." + listPos;
                    break;
                case 7:
                    posStr = "-1.7." + listPos;
                    break;
                case 8:
                    posStr = "-5." + listPos;
                    break;
                default:
                    posStr = "";
                    break;
            }

            adLayout.setAdEventParams(contentModel, posStr, extraJson);

            // section_type 1 shows the audio icon and 2 shows the video icon. Every other value,
            // including 0, falls back to the read icon.
            if (articleBean.section_type == 1) {
                sectionTypeIcon.setImageResource(R.drawable.icon_listen);
            } else if (articleBean.section_type == 2) {
                sectionTypeIcon.setImageResource(R.drawable.icon_video);
            } else {
                sectionTypeIcon.setImageResource(R.drawable.icon_read);
            }

            if (articleBean.is_recommend == 1) {
                recommendIcon.setVisibility(View.VISIBLE);
            } else {
                recommendIcon.setVisibility(View.GONE);
            }

            // A count of zero or less clears the text, so a reused row does not keep the previous
            // article's count.
            if (articleBean.reader_num > 0) {
                readNumView.setText(CommonUtils.formatCount((long) articleBean.reader_num) + resources.getString(R.string.format_know_read_num));
            } else {
                readNumView.setText("");
            }

            // Topics (level_type 0) always show the topic label, even when listType is 3.
            // Otherwise listType 3 hides the label. Otherwise a row with can_try 1 shows the text,
            // audio or video trial label for section_type 0, 1 or 2, and hides it for any other
            // section type.
            if (articleBean.level_type == 0) {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.know_topic);
            } else if (listType == 3) {
                labelView.setVisibility(View.GONE);
            } else if (articleBean.can_try == 1) {
                labelView.setVisibility(View.VISIBLE);
                if (articleBean.section_type == 0) {
                    labelView.setText(R.string.try_text);
                } else if (articleBean.section_type == 1) {
                    labelView.setText(R.string.try_audio);
                } else if (articleBean.section_type == 2) {
                    labelView.setText(R.string.try_video);
                } else {
                    labelView.setVisibility(View.GONE);
                }
            } else {
                labelView.setVisibility(View.GONE);
            }

            String authorName = "";
            ArticleAuthorBean author = articleBean.author;
            // The author name is left empty when there is no author or the nick is empty.
            if (author != null && !TextUtils.isEmpty(author.nick)) {
                authorName = author.nick;
            }
            authorView.setText(authorName);

            String coverUrl = "";
            String titleText = "";
            ArticleContentBean content = articleBean.content;
            if (content != null) {
                // The cover URL is taken from the bean without a check. The title is trimmed, and
                // a null title becomes empty.
                coverUrl = content.cover;
                if (content.title != null) {
                    titleText = content.title.trim();
                }
            }
            titleView.setText(titleText);

            String timePrice = "";
            if (content != null) {
                if (articleBean.level_type == 0) {
                    // Topics show an update count formatted from content.total. Other rows show a
                    // duration only when media_time is nonzero. media_time is treated as seconds
                    // and scaled to milliseconds for formatDuration, so 125 becomes "时长 02:05".
                    timePrice = activity.getString(R.string.update_number, content.total);
                } else if (content.media_time != 0) {
                    timePrice = formatDuration(content.media_time * 1000L);
                }
            }
            releaseTimeView.setText(timePrice);
            // The divider beside the time text is shown only when that text is not empty.
            divider.setVisibility(TextUtils.isEmpty(timePrice) ? View.GONE : View.VISIBLE);

            coverImage.loadImage(coverUrl, -1);

            //Price
            if (listType == 3 || listType == 2) {
                // INVISIBLE rather than GONE, so the price block keeps its space in the layout.
                priceLayout.setVisibility(View.INVISIBLE);
            } else {
                priceLayout.setVisibility(View.VISIBLE);
                ArticleTradeBean trade = articleBean.trade;
                // The original price is hidden first and shown again only for trade_status 2 with
                // a positive origin_price, with strike-through added to its existing paint flags.
                originPriceView.setVisibility(View.GONE);
                if (trade != null) {
                    if (trade.trade_status == 2 && trade.origin_price > 0) {
                        originPriceView.setVisibility(View.VISIBLE);
                        originPriceView.getPaint().setFlags(originPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        originPriceView.setText("¥" + trade.origin_price);
                    }

                    // A positive price is shown as "¥" plus the value at 13dp, in red for
                    // trade_status 2 and gray otherwise. A price of zero or less shows the free
                    // text at 12dp in gray.
                    if (trade.price > 0) {
                        priceView.setText("¥" + trade.price);
                        priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);

                        if (trade.trade_status == 2) {
                            priceView.setTextColor(activity.getResources().getColor(R.color.color_d44429));
                        } else {
                            priceView.setTextColor(activity.getResources().getColor(R.color.gray2));
                        }
                    } else {
                        priceView.setText(R.string.free);
                        priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                        priceView.setTextColor(activity.getResources().getColor(R.color.gray2));
                    }
                } else {
                    // When there is no trade data, only the text is cleared, and the size and
                    // color from an earlier bind are kept.
                    priceView.setText("");
                }
            }

            purchasedDot.setVisibility(showPurchasedDot ? View.VISIBLE : View.GONE);

            // The comment event carries topic_id for topics and item_id for everything else. If
            // put throws, the error is only printed and the JSON stays empty.
            JSONObject json = new JSONObject();
            try {
                if (articleBean.level_type == 0) {
                    json.put("topic_id", articleBean.id);
                } else {
                    json.put("item_id", articleBean.id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tongjiView.setAdEventData(-401, 27, 0);
            tongjiView.setAdEventParams("", "", json.toString());
        }
    }

    /**
     * These values are read only when the row is clicked, and bindArticle does not reset them.
     */
    public void setContentInfo(String strContent, long topicId) {
        this.strContent = strContent;
        this.topicId = topicId;
    }

    /**
     * A row click reports the ad click first. Then level_type 0 opens topic details, level_type 1
     * opens class details, and any other level type only reports the click. The purchased dot is
     * hidden after every row click.
     */
    @Override public void onClick(View v) {
        if (v == rootView) {
            adLayout.reportClick();
            if (article != null) {
                if (article.level_type == 0) {
                    Intent intent = new Intent(activity, KnowTopicDetailsActivity.class);
                    intent.putExtra("item_id", article.id);
                    activity.startActivity(intent);
                } else if (article.level_type == 1) {
                    Intent intent = new Intent(activity, KnowClassDetailActivity.class);
                    intent.putExtra("item_id", article.id);
                    intent.putExtra("topic_id", topicId);
                    intent.putExtra("cat_id", article.cat_id);
                    if (article.section_type != 0) {
                        intent.putExtra("str_content", strContent);
                    }

                    activity.startActivity(intent);
                }
            }

            showPurchasedDot = false;
            purchasedDot.setVisibility(showPurchasedDot ? View.VISIBLE : View.GONE);
        } else if (v == commentButton) {
            // Opens the comment editor for the bound article's id, then reports the click on the
            // comment wrapper.
            CommentEditActivity.start(activity, article.id);
            tongjiView.reportClick();
        }
    }

    /**
     * Formats milliseconds as minutes:seconds. Minutes go on past an hour, so 3725 s gives
     * "时长 62:05".
     */
    private String formatDuration(long time) {
        long totalSeconds = time / 1000;
        return String.format(Locale.US, "时长 %02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * GONE removes the comment wrapper from the layout entirely, not just from view.
     */
    public void setTongjiVisible(boolean visible) {
        tongjiView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
