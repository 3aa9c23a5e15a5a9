/*
 * Feeds a ListView with card views built from CardAdapterItem entries. Each item's integer type
 * picks the card class, and the item's data is cast to what that card binds. getView builds a card
 * the first time a type is needed and keeps it in the row view's tag. When the list hands back a
 * recycled row, the card is taken from that tag and rebound, so construction runs once per
 * recycled row. Types with no case, or any failure while binding, return the row view exactly as
 * it was passed in.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EventInfo;
import cn.ralvitor.ecalendar.tools.life.AlmanacCardView;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.FeedCardView;
import cn.ralvitor.ecalendar.tools.life.ListCardView;
import cn.ralvitor.ecalendar.tools.life.PublicNoticeItemView;
import cn.ralvitor.ecalendar.tools.life.TimelineFeedView;
import cn.ralvitor.ecalendar.tools.life.TimelineWeatherToolsView;
import cn.ralvitor.ecalendar.tools.life.TodoTimelineView;
import cn.ralvitor.ecalendar.tools.life.bean.CardData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeData;

import java.util.ArrayList;

import org.json.JSONObject;

public class LifeListAdapter extends BaseAdapter {

    /**
     * Replaced as a whole by setData and read by every adapter method; the get calls assume it is
     * non-null.
     */
    private ArrayList<CardAdapterItem> items = new ArrayList<>();

    private final Activity activity;

    public LifeListAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies the caller's list, so later changes to that list reach the adapter only through
     * another setData. Observers are not notified here; the caller must refresh the list itself.
     */
    public void setData(ArrayList<CardAdapterItem> items) {
        ArrayList<CardAdapterItem> newItems = new ArrayList<>();
        newItems.addAll(items);
        this.items = newItems;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie in 0..21 under this count, and
        // each item's type must stay within that range.
        return 22;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type doubles as the recycle bucket. A convertView passed back for a position
        // was therefore built by the same switch case, and its tag holds the matching card class.
        return this.items.get(position).type;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Positions past the end of the list skip binding and return convertView as given.
        if (position < this.items.size()) {
            // A wrong cast of item data, or an error inside a card's bind, is printed here rather
            // than thrown, leaving that row unbound.
            try {
                switch (getItemViewType(position)) {

                    // Type 0 is a zero-height TextView placeholder that binds no data.
                    case 0:
                        if (convertView == null) {
                            TextView emptyView = new TextView(this.activity);
                            emptyView.setHeight(0);
                            convertView = emptyView;
                        }
                        break;
                    case 3:
                        TimelineWeatherToolsView timelineWeatherToolsView;
                        if (convertView == null) {
                            timelineWeatherToolsView = new TimelineWeatherToolsView(this.activity);
                            convertView = timelineWeatherToolsView.getRoot();
                            convertView.setTag(timelineWeatherToolsView);
                        } else {
                            timelineWeatherToolsView = (TimelineWeatherToolsView) convertView.getTag();
                        }
                        timelineWeatherToolsView.setData((LifeData) this.items.get(position).data);
                        break;

                    case 2:

                        AlmanacCardView almanacCardView;
                        if (convertView == null) {
                            almanacCardView = new AlmanacCardView(this.activity);
                            convertView = almanacCardView.getRoot();
                            convertView.setTag(almanacCardView);
                        } else {
                            almanacCardView = (AlmanacCardView) convertView.getTag();
                        }

                        almanacCardView.setData((JSONObject) this.items.get(position).data);

                        break;
                    case 14:
                        // Types 14 and 13 both use TimelineFeedView, built with 0 and 1
                        // respectively. Because their view types differ, a row built for one is
                        // never recycled into the other.
                        CardData topFeedData = (CardData) this.items.get(position).data;
                        TimelineFeedView topFeedView;
                        if (convertView == null) {
                            topFeedView = new TimelineFeedView(this.activity, 0);
                            convertView = topFeedView.getRoot();
                            convertView.setTag(topFeedView);
                        } else {
                            topFeedView = (TimelineFeedView) convertView.getTag();
                        }
                        topFeedView.setData(topFeedData);
                        break;
                    case 13:
                        CardData forwardData = (CardData) this.items.get(position).data;
                        TimelineFeedView forwardView;
                        if (convertView == null) {
                            forwardView = new TimelineFeedView(this.activity, 1);
                            convertView = forwardView.getRoot();
                            convertView.setTag(forwardView);
                        } else {
                            forwardView = (TimelineFeedView) convertView.getTag();
                        }
                        forwardView.setData(forwardData);
                        break;
                    case 17:
                        CardData itemFeedData = (CardData) this.items.get(position).data;
                        FeedCardView feedCardView;
                        if (convertView == null) {
                            feedCardView = new FeedCardView(this.activity);
                            convertView = feedCardView.getRoot();
                            convertView.setTag(feedCardView);
                        } else {
                            feedCardView = (FeedCardView) convertView.getTag();
                        }
                        feedCardView.setData(itemFeedData);
                        break;
                    case 12:
                        ListCardView listCardView;
                        if (convertView == null) {
                            listCardView = new ListCardView(this.activity);
                            convertView = listCardView.getRoot();
                            convertView.setTag(listCardView);
                        } else {
                            listCardView = (ListCardView) convertView.getTag();
                        }
                        // Raw ArrayList cast: the element type is not checked here, only inside
                        // the card.
                        listCardView.setDataToView((ArrayList) this.items.get(position).data);
                        break;
                    case 16:
                        PublicNoticeItemView noticeItemView;
                        if (convertView == null) {
                            noticeItemView = new PublicNoticeItemView(this.activity);
                            convertView = noticeItemView.getRoot();
                            convertView.setTag(noticeItemView);
                        } else {
                            noticeItemView = (PublicNoticeItemView) convertView.getTag();
                        }
                        noticeItemView.setDataToView((EventInfo) this.items.get(position).data);
                        break;
                    case 4:
                        TodoTimelineView todoView;
                        if (convertView == null) {
                            todoView = new TodoTimelineView(this.activity);
                            convertView = todoView.getRoot();
                            convertView.setTag(todoView);
                        } else {
                            todoView = (TodoTimelineView) convertView.getTag();
                        }
                        CardAdapterItem todoItem = this.items.get(position);
                        todoView.bindTodos((ArrayList) todoItem.data, todoItem.hasMore);

                        break;

                    // Other types return the recycled view without binding.
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is dropped here and never reaches the base adapter.
        if (null != observer) {
            super.unregisterDataSetObserver(observer);
        }
    }


}
