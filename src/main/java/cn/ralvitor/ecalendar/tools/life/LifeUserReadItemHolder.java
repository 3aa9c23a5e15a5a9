/*
 * Builds one row that shows a reply's author avatar, nickname, optional time, text and first
 * picture, plus a count when there are several pictures. The constructor inflates the layout and
 * sizes the picture box once. bindData stores the item, hands its id, position and extra data to
 * the ETADLayout, then refresh fills or hides the views from item.reply. The two click listeners
 * read the item field from the latest bindData, so a tap always acts on whatever item is bound at
 * that moment.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.LifeReplyBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.eloader.image.ETImageView;

public class LifeUserReadItemHolder {
    private Activity activity;
    private View view;
    private ETADLayout adLayout;
    private ETNetworkImageView avatarView;
    private TextView nickText;
    private TextView timeText;
    private TextView descText;
    private ETNetworkImageView pictureView;
    private TextView picNumText;
    private LifeItemBean item;

    public LifeUserReadItemHolder(Activity activity){
        this.activity = activity;
        initView();
    }

    private void initView(){
        view = LayoutInflater.from(activity).inflate(R.layout.life_user_read_item, null);
        adLayout = (ETADLayout) view.findViewById(R.id.et_layout);
        avatarView = (ETNetworkImageView) view.findViewById(R.id.iv_avatar);
        avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        nickText = (TextView) view.findViewById(R.id.tv_nick);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        descText = view.findViewById(R.id.tv_desc);
        pictureView = (ETNetworkImageView) view.findViewById(R.id.imageView);
        picNumText = (TextView) view.findViewById(R.id.tv_picNum);
        // The picture gets a third of the screen width after 36dp is taken off, e.g. a 1080px
        // screen at density 3 gives (1080 - 108) / 3 = 324px.
        int itemWidth = (AppConfig.screenWidth - CommonUtils.dip2px(activity, 36.0F)) / 3;
        // The cast needs the picture's parent in life_user_read_item to be a RelativeLayout; the
        // params are edited in place and take effect at the next layout pass.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
        params.width = itemWidth;
        // Keeps a 113:74 aspect with integer division, e.g. 324 * 74 / 113 = 212px.
        params.height = itemWidth * 74 / 113;
    }

    public void bindData(LifeItemBean item, int pos){
        this.item = item;
        // The list position is passed as the second argument of setAdInfo.
        adLayout.setAdInfo(item.id, pos, item.adExtra);
        refresh();
    }

    public void setTongjiParams(String posId, String pos, String cardPos) {
        adLayout.setPosInfo(posId, pos, cardPos);
    }

    public void setNeedTongji(boolean need){
        adLayout.setIsNeedTongji(need);
    }

    /**
     * Every branch sets the views' state from the current item, because a reused holder would
     * otherwise keep the previous row's text, pictures and visibility.
     */
    private void refresh(){
        if (item == null){
            view.setVisibility(View.GONE);
            return;
        }
        // gdt items are left untouched
        if (item.sdkType.equals("gdt")){
            return;
        }
        if (item.reply != null){
            LifeReplyBean replyBean = item.reply;
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(itemClickListener);
            avatarView.loadImage(replyBean.avatar, R.drawable.person_default);
            avatarView.setOnClickListener(avatarClickListener);
            nickText.setText(replyBean.nick);
            // Only a showTime of exactly 1 shows the time; any other value hides it.
            if (replyBean.showTime == 1){
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(replyBean.time);
            }else {
                timeText.setVisibility(View.GONE);
            }
            descText.setText(replyBean.content);
            if (replyBean.pics != null && replyBean.pics.length > 0){
                pictureView.setVisibility(View.VISIBLE);
                // Only the first picture is loaded, whatever the array length.
                pictureView.loadImage(replyBean.pics[0], -1);
                // The count badge appears only for two or more pictures, e.g. three pictures show
                // "3"; a single picture hides it.
                if (replyBean.pics.length > 1){
                    picNumText.setVisibility(View.VISIBLE);
                    picNumText.setText("" +replyBean.pics.length);
                }else {
                    picNumText.setVisibility(View.GONE);
                }
            }else {
                pictureView.setVisibility(View.GONE);
                picNumText.setVisibility(View.GONE);
            }
        }else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Set on the row only when a reply is bound, but it checks the item again because the holder
     * may have been rebound since. The tid is sent as a string extra.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (item != null && !item.sdkType.equals("gdt") && item.reply != null){
                Intent intent = new Intent(activity, LifeDetailsActivity.class);
                intent.putExtra("tid", "" + item.reply.tid);
                intent.putExtra("isFromLifeCircle", true);
                activity.startActivity(intent);
            }
        }
    };

    /**
     * Opens ImageViewer on a one-element array that holds only the avatar, starting at index 0.
     * Any exception from building or starting the intent is printed and the tap is ignored.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (item != null && item.reply != null && !TextUtils.isEmpty(item.reply.avatar)){

                try {
                    String[] pics = new String[1];
                    pics[0] = item.reply.avatar;
                    Intent intent = new Intent(activity, ImageViewer.class);
                    intent.putExtra("pic_paths", pics);
                    intent.putExtra("position", 0);
                    activity.startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    public View getView() {
        return view;
    }
}
