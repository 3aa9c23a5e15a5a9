/*
 * Builds the topic detail header and fills it from an ArticleBean: a cover image at 16:9 of the
 * screen width, a circular author avatar, title, subtitle, section count and reader count. Any
 * field that is missing or zero has its view hidden rather than left blank.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;

public class TopicHeadHolder {
    private Activity activity;
    private View rootView;
    private ETNetworkImageView coverImage, authorAvatar;
    private TextView titleText, authorName, sectionsText, descText, studyNumText;
    private ArticleBean article;
    public TopicHeadHolder(Activity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_topic_detail_head, null);
        initViews();
    }

    /**
     * The cover height is the screen width * 9 / 16 using integer division, so a 1080px width
     * gives 607px.
     */
    private void initViews() {
        coverImage = (ETNetworkImageView) rootView.findViewById(R.id.iv_cover);
        ((LinearLayout.LayoutParams)coverImage.getLayoutParams()).height = AppConfig.screenWidth * 9 / 16;
        authorAvatar = (ETNetworkImageView) rootView.findViewById(R.id.et_image_author);
        authorAvatar.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        titleText = (TextView) rootView.findViewById(R.id.text_title);
        authorName = (TextView) rootView.findViewById(R.id.text_author);
        sectionsText = (TextView) rootView.findViewById(R.id.text_sections);
        descText = (TextView) rootView.findViewById(R.id.text_desc);
        studyNumText = (TextView) rootView.findViewById(R.id.text_study_num);
    }

    public View getView() {
        return rootView;
    }

    public ETNetworkImageView getCoverImage() {
        return coverImage;
    }

    /**
     * A null bean changes nothing, so the header keeps whatever it showed from the last bind.
     */
    public void bind(ArticleBean articleBean) {
        if (articleBean != null) {
            this.article = articleBean;

            if (article.content != null) {
                coverImage.loadImage(article.content.detail_banner_url, -1);
                if (!TextUtils.isEmpty(article.content.title)) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(article.content.title);
                } else {
                    titleText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(article.content.subtitle)) {
                    descText.setVisibility(View.VISIBLE);
                    descText.setText(article.content.subtitle);
                } else {
                    descText.setVisibility(View.GONE);
                }
            } else {
                // Without content the cover gets an empty URL and the title and subtitle are hidden.
                coverImage.loadImage("", -1);
                titleText.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);
            }

            // The section count is shown only when arts exists and total is positive, formatted
            // into the know_topic_update string.
            if (article.arts != null && article.arts.total > 0) {
                sectionsText.setVisibility(View.VISIBLE);
                sectionsText.setText(activity.getResources().getString(R.string.know_topic_update, CommonUtils.formatNumber((long) article.arts.total)));
            } else {
                sectionsText.setVisibility(View.GONE);
            }

            if (article.author != null) {
                // The avatar load passes person_default as its second argument, where the cover
                // load above passes -1.
                authorAvatar.loadImage(article.author.avatar, R.drawable.person_default);
                if (!TextUtils.isEmpty(article.author.nick)) {
                    authorName.setVisibility(View.VISIBLE);
                    authorName.setText(article.author.nick);
                } else {
                    authorName.setVisibility(View.GONE);
                }
            } else {
                // With no author, the name is hidden and the avatar is set straight to the default
                // drawable.
                authorName.setVisibility(View.GONE);
                authorAvatar.setImageResource(R.drawable.person_default);
            }

            // The formatted reader count is followed by the format_know_read_num string; a zero or
            // negative count hides the row.
            if (article.reader_num > 0) {
                studyNumText.setVisibility(View.VISIBLE);
                studyNumText.setText(CommonUtils.formatNumber((long) article.reader_num) + activity.getResources().getString(R.string.format_know_read_num));
            } else {
                studyNumText.setVisibility(View.GONE);
            }
        }
    }
}
