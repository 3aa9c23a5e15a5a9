/*
 * A list adapter for night-talk history rows that keeps its own copy of the items. Each row is
 * bound from a RadioItemBean: title, start date as month-day, and the play, like and comment
 * counts, each hidden when not positive. The row whose index equals
 * NightModeHelper.playingPosition is highlighted, and its status GIF runs or stops according to
 * the playing flag. Views are recycled through a tag-held holder.
 */
package cn.ralvitor.ecalendar.night;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class NightTalkHistoryAdapter extends BaseAdapter {
	/**
	 * Owned copy of the caller's list; setItems replaces its contents rather than the reference.
	 */
	private ArrayList<RadioItemBean> items;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
	/**
	 * Used only by the highlighted row and applied on the next getView call; setPlaying itself
	 * does not refresh the list.
	 */
	private boolean playing = false;

	public NightTalkHistoryAdapter() {
		super();
		this.items = new ArrayList<>();
	}

	@Override
	public Object getItem(int position) {
		return getRadioItem(position);
	}

	public void setItems(ArrayList<RadioItemBean> list) {
		// A null or empty list is ignored, so the previous rows stay shown and are not cleared.
		if (list != null && list.size() > 0) {
			items.clear();
			items.addAll(list);
			notifyDataSetChanged();
		}
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public RadioItemBean getRadioItem(int position) {
		// Positions outside 0..getCount()-1 throw from ArrayList.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids are not stable across setItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RadioItemBean item = getRadioItem(position);

		HistoryItemHolder holder;
		// A fresh row is inflated and its holder stored in the tag only when there is no view to
		// recycle. Recycled rows reuse that holder.
		if (convertView == null) {
			holder = new HistoryItemHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_night_talk_history_item, null);
			holder.adLayout = (ETADLayout) convertView.findViewById(R.id.layout);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.authorView = (TextView) convertView.findViewById(R.id.tv_author);
			holder.statusView = (GifImageView) convertView.findViewById(R.id.img_status);
			holder.playCountView = (TextView) convertView.findViewById(R.id.tv_play_count);
			holder.clickCountView = (TextView) convertView.findViewById(R.id.tv_click_count);
			holder.commentCountView = (TextView) convertView.findViewById(R.id.tv_discuss_count);
			convertView.setTag(holder);
		} else {
			holder = (HistoryItemHolder) convertView.getTag();
		}

		// Both branches reset color, icon and GIF visibility, so a recycled row never keeps a
		// stale highlight.
		if (NightModeHelper.playingPosition == position) {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setImageResource(R.drawable.night_talk_gif);
			holder.titleView.setTextColor(parent.getContext().getResources().getColor(R.color.color_d03d3d));
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shouyinji_hong, 0, 0, 0);

			NightUtils.setGifPlaying(holder.statusView, playing);
		} else {
			holder.titleView.setTextColor(parent.getContext().getResources().getColor(R.color.color_333333));
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shouyinji_hei, 0, 0, 0);
			holder.statusView.setVisibility(View.GONE);
		}

		holder.titleView.setText(item.title);
		// startTime is read as epoch milliseconds and shown with the default locale's "MM-dd"
		// pattern, e.g. "03-07".
		holder.authorView.setText(dateFormat.format(new Date(item.startTime)));
		holder.playCountView.setText(CommonUtils.formatCount(item.playerCount));
		holder.playCountView.setVisibility(item.playerCount > 0 ? View.VISIBLE : View.GONE);
		holder.clickCountView.setText(CommonUtils.formatCount(item.prises));
		holder.clickCountView.setVisibility(item.prises > 0 ? View.VISIBLE : View.GONE);
		holder.commentCountView.setText(CommonUtils.formatCount(item.commentCount));
		holder.commentCountView.setVisibility(item.commentCount > 0 ? View.VISIBLE : View.GONE);
		try {
			// Any failure in the tracking setup is only logged, and the row is still returned.
			// Source 0 here separates these rows from the dialog list, which sends 1.
			holder.adLayout.setAdInfo(item.id, 10, 0);
			JSONObject object = new JSONObject();
			object.put("source", 0);
			holder.adLayout.setPosInfo(item.contentModel, "", object.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class HistoryItemHolder {
		public ETADLayout adLayout;
		public TextView titleView;
		public TextView authorView;
		public GifImageView statusView;
		TextView playCountView;
		TextView clickCountView;
		TextView commentCountView;
	}
}
