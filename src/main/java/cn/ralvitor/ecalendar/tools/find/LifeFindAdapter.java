/*
 * Shows the "Mine" tab's groups as list rows, one card per group. Each row's view carries its
 * FindCard in the tag. New rows get a TopRollPicCard for STYLE_TOP_ROLL groups and a ScrollAdCard
 * otherwise. Recycled rows rebind their existing card to the group at the new position.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** The "Mine" tab's card list: a paged grid card or a four-picture row per group. */
public class LifeFindAdapter extends BaseAdapter {
    private final Activity activity;
    private final ListView listView;
    private ArrayList<FindAdGroup> groups = new ArrayList<>();

    public LifeFindAdapter(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    /** The list is shared, so later changes show on notifyDataSetChanged. */
    public void setData(ArrayList<FindAdGroup> groups) {
        // A null list becomes an empty one, so getCount and getItem never meet null.
        this.groups = groups == null ? new ArrayList<FindAdGroup>() : groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Groups carry no numeric id, so the position serves as one.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a four-picture card's view to a grid group or
        // the reverse; getItemViewType must stay within 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return groups.get(position).style == FindAdGroup.STYLE_TOP_ROLL ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FindCard card;
        if (convertView == null) {
            // Only the grid card receives the ListView.
            card = getItemViewType(position) == 1 ? new TopRollPicCard(activity) : new ScrollAdCard(activity, listView);
            convertView = card.getCardView();
            convertView.setTag(card);
        } else {
            // The list recycles only views of the same type, so the tag set at creation is a card
            // of the right kind.
            card = (FindCard) convertView.getTag();
        }
        card.bindData(groups.get(position), position);
        return convertView;
    }
}
