/*
 * Each cell is an ETADLayout wrapping a centred vertical column: a 40dp square icon over a 12sp
 * title, all built in code. Binding loads the icon, sets the title, and hands the layout the
 * entry's id and a position string. Clicks go to the layout's openAd with the bound entry. The
 * list given to the constructor is used as is, and a null list counts as zero entries.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import java.util.List;

/**
 * The entry icons over the knowledge home (ad slot entries): an icon with its title each; a tap
 * opens the entry's action the way every ad of the app is opened (ETADLayout.openAd), and each
 * shown entry is reported once.
 */
public class TopicEntryAdapter extends RecyclerView.Adapter<TopicEntryAdapter.EntryHolder> {

    private final List<AdBean> entries;

    public TopicEntryAdapter(List<AdBean> entries) {
        // Held by reference and may be null; getItemCount turns null into 0.
        this.entries = entries;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        ETADLayout layout = new ETADLayout(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // One pixel size from 40dp is used for both icon width and height.
        int size = CommonUtils.dip2px(context, 40);
        ETNetworkImageView icon = new ETNetworkImageView(context);
        content.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(content);
        // The cell wraps its content, so its width follows the wider of icon and title.
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new EntryHolder(layout, icon, title);
    }

    @Override
    public void onBindViewHolder(final EntryHolder holder, int position) {
        // Only called for positions below getItemCount, so entries is non-null here.
        final AdBean entry = entries.get(position);
        holder.icon.loadImage(entry.iconUrl, -1);
        holder.title.setText(entry.title);
        holder.layout.setAdEventData(entry.id, 27, 0);
        // The position part is "-1.2." plus the 1-based index. Position 0 gives "-1.2.1" and
        // position 3 gives "-1.2.4".
        holder.layout.setPosInfo("", "-1.2." + (position + 1), "");
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click goes through the holder's layout, the same ETADLayout that was just
                // given this entry's event and position data.
                holder.layout.openAd(entry);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows instead of throwing.
        return entries == null ? 0 : entries.size();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        final ETADLayout layout;
        final ETNetworkImageView icon;
        final TextView title;

        EntryHolder(ETADLayout layout, ETNetworkImageView icon, TextView title) {
            super(layout);
            this.layout = layout;
            this.icon = icon;
            this.title = title;
        }
    }
}
