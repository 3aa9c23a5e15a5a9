package cn.ralvitor.ecalendar.tools.life.message.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.PrivateMessageItemBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

/**
 * The row holder of one chat message: side 0 = my message (right), side 1 = the other user's
 * (left). Text or picture, plus a state mark for my messages: "..." while sending (status 100),
 * "!" when sending failed (any status but 1); tapping "!" asks to resend.
 */
public class ChatItemCallbacks implements View.OnClickListener, View.OnLongClickListener {

    /** What a tap on a row does; position 0 = the state mark, 1 = the content. */
    public interface ChatItemListener {
        void onChatItemClick(View contentView, int position, PrivateMessageItemBean bean);
    }

    /** The adapter's part: open the chat's pictures at this message. */
    public interface ItemCallback {
        void viewImage(long messageId, String localMsgId);
    }

    private final Context context;
    private final int side;
    private final LinearLayout root;
    private final TextView nameView;
    private final TextView textView;
    private final ETNetworkImageView imageView;
    private final TextView stateView;
    private ChatItemListener listener;
    private ItemCallback itemCallback;
    private String keyword;
    private PrivateMessageItemBean bean;

    public ChatItemCallbacks(Context context, int side) {
        this.context = context;
        this.side = side;
        int pad = CommonUtils.dip2px(context, 8);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, pad / 2);
        root.setGravity(side == 0 ? Gravity.RIGHT : Gravity.LEFT);
        nameView = new TextView(context);
        nameView.setTextSize(11);
        nameView.setTextColor(Color.GRAY);
        root.addView(nameView);
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL | (side == 0 ? Gravity.RIGHT : Gravity.LEFT));
        stateView = new TextView(context);
        stateView.setPadding(pad, 0, pad, 0);
        stateView.setOnClickListener(this);
        textView = new TextView(context);
        textView.setTextSize(15);
        textView.setPadding(pad, pad, pad, pad);
        textView.setBackgroundColor(side == 0 ? Color.parseColor("#cfe6ff") : Color.WHITE);
        textView.setOnClickListener(this);
        textView.setOnLongClickListener(this);
        imageView = new ETNetworkImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(this);
        int size = CommonUtils.dip2px(context, 120);
        if (side == 0) {
            line.addView(stateView);
        }
        line.addView(textView);
        line.addView(imageView, new LinearLayout.LayoutParams(size, size));
        root.addView(line);
    }

    public void setListener(ChatItemListener listener) {
        this.listener = listener;
    }

    public void setItemCallback(ItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    /** The other user's key; their name line is shown only with one. */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public View getView() {
        return root;
    }

    public void bind(PrivateMessageItemBean bean) {
        this.bean = bean;
        if (bean == null) {
            return;
        }
        String name = bean.userInfo == null ? "" : bean.userInfo.name;
        nameView.setText(name);
        nameView.setVisibility(side == 1 && !TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(name)
                ? View.VISIBLE : View.GONE);
        String content = bean.message == null ? "" : bean.message.content;
        if (bean.type == 2) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            if (content != null && content.startsWith("http")) {
                imageView.loadImage(content, R.drawable.blank);
            } else {
                imageView.loadImageFromFile(content, R.drawable.blank);
            }
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(content);
        }
        if (bean.status == 100) {
            stateView.setText("...");
            stateView.setTextColor(textView.getTextColors());
        } else if (bean.status != 1 && side == 0) {
            stateView.setText("!");
            stateView.setTextColor(Color.RED);
        } else {
            stateView.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (bean == null) {
            return;
        }
        if (v == stateView) {
            if (listener != null) {
                listener.onChatItemClick(v, 0, bean);
            }
        } else if (v == imageView) {
            if (itemCallback != null) {
                itemCallback.viewImage(bean.messageId, bean.localMsgId);
            }
        } else if (listener != null) {
            listener.onChatItemClick(v, 1, bean);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null && bean != null) {
            listener.onChatItemClick(v, 1, bean);
            return true;
        }
        return false;
    }
}
