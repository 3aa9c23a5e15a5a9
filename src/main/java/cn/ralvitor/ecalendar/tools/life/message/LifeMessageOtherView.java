/*
 * Builds one row of a message list and fills it from a MessageBean. The constructor inflates the
 * layout and caches its child views once, and bind rewrites those views for each item, so a
 * recycled row shows only what the latest bind set. The title's maximum width starts from a width
 * worked out once per holder and shrinks for each badge shown and for the edit checkbox.
 * setListeners wires the root layout; a click calls reportClick while checkHidden is false, then
 * forwards to the caller's listener.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.MessageBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.eloader.image.ETImageView;

import pl.droidsonroids.gif.GifImageView;

public class LifeMessageOtherView extends MessageItemHolder {
    private Context context;
    private View rootView;
    private ETADLayout adLayout;
    /**
     * Labels for message types 1 to 8. bind reads index type minus one and falls back to
     * item.typeName outside that range.
     */
    private String[] messageTypes;
    private RelativeLayout checkTrueLayout;
    private CustomCircleView checkCircle;
    private ImageView checkFalseView;
    private ImageView redPoint;
    private ETNetworkImageView userImage;
    private TextView titleView;
    private TextView descView;
    private TextView tagView;
    private TextView timeView;
    private ImageView daRenView;
    private GifImageView vipView;
    private TextView focusView;

    /**
     * Screen width minus 88dp, set once in initViews. bind copies it per item and subtracts badge
     * and checkbox widths from the copy.
     */
    private int contentWidth;
    /**
     * Starts false. While it is false, the click wrapper calls reportClick before forwarding the
     * click.
     */
    private boolean checkHidden = false;

    public LifeMessageOtherView(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.life_msg_listview_other, null);
        adLayout = (ETADLayout) rootView.findViewById(R.id.ll_et_root);
        messageTypes = new String[]{context.getString(R.string.msg_type_life), context.getString(R.string.msg_type_lizhi),
                context.getString(R.string.msg_type_remind), context.getString(R.string.msg_type_weather),
                context.getString(R.string.msg_type_festival), context.getString(R.string.msg_type_credit),
                context.getString(R.string.msg_type_shop), context.getString(R.string.msg_type_private_message)};

        checkTrueLayout = (RelativeLayout) rootView.findViewById(R.id.rl_check_true);
        checkCircle = (CustomCircleView) rootView.findViewById(R.id.ccv_check);
        // The theme colour is read once here, so a holder keeps the colour that was current when
        // it was built.
        checkCircle.setRoundColor(AppConfig.themeColor);
        checkFalseView = (ImageView) rootView.findViewById(R.id.iv_check_false);
        redPoint = (ImageView) rootView.findViewById(R.id.iv_red_point);
        userImage = (ETNetworkImageView) rootView.findViewById(R.id.en_image_user);
        userImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        titleView = (TextView) rootView.findViewById(R.id.text_title);
        descView = rootView.findViewById(R.id.tv_desc);
        tagView = (TextView) rootView.findViewById(R.id.tv_message_tag);
        timeView = (TextView) rootView.findViewById(R.id.text_msg_time);
        daRenView = rootView.findViewById(R.id.iv_daren);
        vipView = rootView.findViewById(R.id.iv_vip);
        focusView = rootView.findViewById(R.id.tv_focus);

        // Only the screen width is used here, so every holder on the same screen gets the same
        // base width.
        contentWidth = AppConfig.screenWidth - CommonUtils.dip2px(context, 88f);
    }

    /**
     * Stores the item in messageItem, then rewrites each cached view. editStatus both shows the
     * check state and narrows the title.
     */
    public void bind(MessageBean item, boolean editStatus) {
        this.messageItem = item;

        // A negative id skips setAdInfo, so the layout keeps the ad info from the previous bind of
        // this recycled row.
        if (item.id >= 0) {
            adLayout.setAdInfo(item.id, 8, 0);
        }

        // Only readStatus 1 and 2 are handled. Any other value leaves the dot as the previous bind
        // set it.
        if (item.readStatus == 1) {
            redPoint.setVisibility(View.VISIBLE);
        } else if (item.readStatus == 2) {
            redPoint.setVisibility(View.INVISIBLE);
        }
// 显示头像
        if (!TextUtils.isEmpty(item.avatarUrl)) {
            userImage.loadImage(item.avatarUrl, R.drawable.person_default);
        } else {
            switch (item.type) {
                case 1:
                    userImage.setImageResource(R.drawable.icon_msg_life);
                    break;
                case 2:
                    userImage.setImageResource(R.drawable.icon_msg_lizhi);
                    break;
                case 3:
                    userImage.setImageResource(R.drawable.icon_msg_remind);
                    break;
                case 4:
                    userImage.setImageResource(R.drawable.icon_msg_weather);
                    break;
                case 5:
                    userImage.setImageResource(R.drawable.icon_msg_festival);
                    break;
                case 6:
                    userImage.setImageResource(R.drawable.icon_msg_credit);
                    break;
                default:
                    userImage.setImageResource(R.drawable.person_default);
            }
        }
        // Type 8 with subType 10 takes its text from title and content. Every other item uses
        // nickName and desc, so nickName must be non-null on that path.
        if (item.type == 8 && item.subType == 10) {
            titleView.setText(item.title);
            if (!TextUtils.isEmpty(item.content)) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(item.content.trim());
            } else {
                descView.setVisibility(View.GONE);
            }
            focusView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(item.desc)) {
                descView.setVisibility(View.VISIBLE);
                descView.setText(item.desc.trim());
            } else {
                descView.setVisibility(View.GONE);
            }
            // sourceType is turned into text before it is compared with "personal", so only that
            // exact text shows the focus marker.
            if (TextUtils.equals(String.valueOf(item.sourceType), "personal")) {//个人关注的用户
                focusView.setVisibility(View.VISIBLE);
                // Personal-source names lose their last four characters, untrimmed. For example, a
                // ten-character nickName shows its first six, while a name of four or fewer
                // characters shows whole.
                if (item.nickName.length() > 4) {
                    titleView.setText(item.nickName.substring(0, item.nickName.length() - 4));
                } else {
                    titleView.setText(item.nickName);
                }
            } else {
                focusView.setVisibility(View.GONE);
                titleView.setText(item.nickName.trim());
            }
        }
        // Example: with both badges and edit mode on, the limit is contentWidth minus 33dp, 23dp
        // and 18dp, which is contentWidth minus 74dp.
        int availableWidth = contentWidth;
        if (item.daRen == 1) {
            daRenView.setVisibility(View.VISIBLE);
            availableWidth -= CommonUtils.dip2px(context, 33f);
        } else {
            daRenView.setVisibility(View.GONE);
        }
        if (item.vip == 1) {
            vipView.setVisibility(View.VISIBLE);
            availableWidth -= CommonUtils.dip2px(context, 23f);
        } else {
            vipView.setVisibility(View.GONE);
        }
        if (editStatus) {
            availableWidth -= CommonUtils.dip2px(context, 18f);
        }
        titleView.setMaxWidth(availableWidth);
        // 显示时间
        timeView.setText(item.timeText);
        // 显示类别标签
        if (item.type > 0 && item.type <= messageTypes.length) {
            tagView.setText(messageTypes[item.type - 1]);
        } else {
            tagView.setText(item.typeName);
        }
        // 选择状态
        if (editStatus) {
            if (item.checked) {
                checkTrueLayout.setVisibility(View.VISIBLE);
                checkFalseView.setVisibility(View.GONE);
            } else {
                checkTrueLayout.setVisibility(View.GONE);
                checkFalseView.setVisibility(View.VISIBLE);
            }
        } else {
            checkFalseView.setVisibility(View.GONE);
            checkTrueLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * listener must be non-null, because the wrapper calls it on every click. The long-click
     * listener is attached directly, with no wrapper.
     */
    public void setListeners(final View.OnClickListener listener, View.OnLongClickListener longListener) {
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkHidden) {
                    adLayout.reportClick();
                }
                listener.onClick(adLayout);
            }
        });
        adLayout.setOnLongClickListener(longListener);
    }
}
