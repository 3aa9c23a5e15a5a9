/*
 * Feeds a list of chat items and picks one of four row holders by each item's type, reusing
 * holders through the recycled view's tag. Types 0 and 1 bind the ChatItem itself. Types 2 and 3
 * use ChatItemCallbacks in modes 0 and 1, bind the item's bean, and get this adapter as their item
 * callback. When one of those holders asks to show an image, viewImage gathers every image message
 * in list order and opens the viewer at the tapped one. setKeyword and setListener take effect
 * only for holders created afterwards.
 */
package cn.ralvitor.ecalendar.tools.life.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.tools.life.message.views.ChatItemCallbacks;
import cn.ralvitor.ecalendar.tools.life.message.views.ImageItemView;
import cn.ralvitor.ecalendar.tools.life.message.views.TextItemView;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter implements ChatItemCallbacks.ItemCallback {
    private Context context;
    /**
     * Kept by reference. getCount treats null as empty, but getItem and getItemViewType need a
     * non-null list.
     */
    private ArrayList<ChatItem> items;
    private String keyword;
    private ChatItemCallbacks.ChatItemListener listener;

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public void setKeyword(String value) {
        this.keyword = value;
    }

    public void setListener(ChatItemCallbacks.ChatItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Four recycle pools, one per type. Each ChatItem.type must be 0 to 3; any other value matches
     * no case and returns convertView unbound.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatItem item = (ChatItem) getItem(position);
        // convertView comes from the pool of the same type, so casting its tag to that type's
        // holder class holds.
        switch (getItemViewType(position)) {
            case 0: {
                TextItemView holder;
                if (convertView == null) {
                    holder = new TextItemView(context);
                    convertView = holder.getView();
                    convertView.setTag(holder);
                } else {
                    holder = (TextItemView) convertView.getTag();
                }
                holder.bind(item);
                break;
            }
            case 1: {
                ImageItemView holder;
                if (convertView == null) {
                    holder = new ImageItemView(context);
                    convertView = holder.getView();
                    convertView.setTag(holder);
                } else {
                    holder = (ImageItemView) convertView.getTag();
                }
                holder.bind(item);
                break;
            }
            case 2: {
                ChatItemCallbacks holder;
                if (convertView == null) {
                    holder = new ChatItemCallbacks(context, 0);
                    holder.setItemCallback(this);
                    holder.setListener(listener);
                    convertView = holder.getView();
                    convertView.setTag(holder);
                } else {
                    holder = (ChatItemCallbacks) convertView.getTag();
                }
                // Types 2 and 3 bind item.bean, not the ChatItem.
                holder.bind(item.bean);
                break;
            }
            case 3: {
                ChatItemCallbacks holder;
                if (convertView == null) {
                    holder = new ChatItemCallbacks(context, 1);
                    holder.setItemCallback(this);
                    // The keyword is applied only when the holder is created. A recycled holder
                    // keeps the keyword it was built with.
                    holder.setKeyword(keyword);
                    holder.setListener(listener);
                    convertView = holder.getView();
                    convertView.setTag(holder);
                } else {
                    holder = (ChatItemCallbacks) convertView.getTag();
                }
                holder.bind(item.bean);
                break;
            }
        }
        return convertView;
    }

    @Override
    public void viewImage(long messageId, String localMsgId) {
        ArrayList<String> pictures = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < getCount(); i++) {
            if (getItemViewType(i) == 2 || getItemViewType(i) == 3) {
                ChatItem item = (ChatItem) getItem(i);
                if (item.bean != null && item.bean.type == 2) {
                    pictures.add(item.bean.message.content);
                    if (index == -1) {
                        // A positive messageId is matched against the bean's messageId. Otherwise
                        // a non-empty localMsgId is matched against the bean's localMsgId. Only
                        // the first match sets index.
                        if (messageId > 0) {
                            if (item.bean.messageId == messageId) {
                                index = pictures.size() - 1;
                            }
                        } else if (!TextUtils.isEmpty(localMsgId) && TextUtils.equals(localMsgId, item.bean.localMsgId)) {
                            index = pictures.size() - 1;
                        }
                    }
                }
            }
        }
        // If nothing matched, index stays -1 and no viewer opens. A failure while starting the
        // activity is caught and printed.
        if(pictures.size() > 0 && index != -1){
            try {
                Intent intent = new Intent(context, ImageViewer.class);
                intent.putExtra("pic_paths", pictures.toArray(new String[pictures.size()]));
                intent.putExtra("position", index);
                context.startActivity(intent);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
