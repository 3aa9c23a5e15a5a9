/*
 * Builds a dialog that lets the user mark a content item as unwanted and sends the choice to a
 * server. setData fills a list with two fixed reasons, an optional source reason and any tags
 * parsed from the item's extend JSON. Tapping a row selects it, and the row's back view deselects
 * it; each change redraws the list through refreshAdapter. Confirm turns the selected rows into
 * two flags, a source title and a tag id array, posts them on a background thread, then shows a
 * toast and closes. The list stays empty until setData runs, because the adapter is only created
 * on the first refreshAdapter call.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean.DislikeItem;
import cn.ralvitor.ecalendar.view.BaseDialog;
import cn.ralvitor.ecalendar.tools.notice.MyListView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dislike dialog
 */

public class DislikeDialog extends BaseDialog implements View.OnClickListener {
	private View contentView;

	private TextView confirmView;
	private LinearLayout skipLayout;
	private MyListView listView;

	/**
	 * Rows in display order. Ids -1000, -1001 and -1002 are reserved for the two fixed reasons and
	 * the source reason; every other id is a tag id sent to the server.
	 */
	private ArrayList<DislikeItem> dislikeItems = new ArrayList<>();
	private DislikeAdapter adapter;

	/**
	 * Id of the item being disliked, kept from setData and sent as item_id.
	 */
	private int itemId;
	private Context context;

	/**
	 * The views are inflated and wired before setContentView, so the fields used by setData and
	 * onClick are set as soon as the dialog exists.
	 */
	public DislikeDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.dialog_post_details_dislike, null);
		// Inflating with a null parent applies no layout params from the layout root, so full-size
		// params are set here by hand.
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		initViews();
		setContentView(contentView);
	}

	private void initViews() {
		setRootLayout((android.widget.LinearLayout) contentView.findViewById(R.id.ll_root));
		skipLayout = (LinearLayout) contentView.findViewById(R.id.ll_skip);
		skipLayout.setOnClickListener(this);
		confirmView = (TextView) contentView.findViewById(R.id.text_ok);
		confirmView.setOnClickListener(this);
		listView = (MyListView) contentView.findViewById(R.id.listView);
		// A tap only selects a row. Deselecting goes through the row's back view in
		// DislikeAdapter, so tapping a row that is already selected does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (dislikeItems != null && position >= 0 && position < dislikeItems.size()) {
					DislikeItem item = dislikeItems.get(position);
					if (!item.selected) {
						item.selected = true;
						refreshAdapter();
					}
				}
			}

		});
	}

	/**
	 * Rebuilds the rows from scratch on each call, which discards earlier selections. For example,
	 * a wrapper with a non-empty dislikeExtra and three tags gives six rows: the two fixed
	 * reasons, the extra, then the three tags.
	 */
	public void setData(String extend, int itemId) {
		this.itemId = itemId;
		dislikeItems.clear();
		DislikeItem item1 = new DislikeItem();
		item1.title = context.getString(R.string.str_already_seen);
		item1.id = -1000;
		dislikeItems.add(item1);

		DislikeItem item2 = new DislikeItem();
		item2.title = context.getString(R.string.str_dislike_content);
		item2.id = -1001;
		dislikeItems.add(item2);

		// If extend is empty, or fromJson2 returns null for it, only the two fixed rows remain.
		if (!TextUtils.isEmpty(extend)) {
			LifeDataWrapper wrapper = LifeDataWrapper.fromJson2(extend);
			if (wrapper != null) {
				if (!TextUtils.isEmpty(wrapper.dislikeExtra)) {
					DislikeItem item3 = new DislikeItem();
					item3.title = wrapper.dislikeExtra;
					item3.id = -1002;
					dislikeItems.add(item3);
				}
				if (wrapper.dislikeTags != null && wrapper.dislikeTags.size() > 0) {
					dislikeItems.addAll(wrapper.dislikeTags);
				}
			}
		}
		refreshAdapter();
	}

	/**
	 * The adapter reads dislikeItems directly, so after the first call only a notify is needed to
	 * show changes to selection or contents.
	 */
	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new DislikeAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Skip closes the dialog without sending anything.
		if (v == skipLayout) {
			dismiss();
		} else if (v == confirmView) {
			// Each reserved id sets its own field, and all other selected ids go into the tag
			// array. For example, selecting the first fixed row and a tag with id 12 gives hadLook
			// 1, badContent 0 and array [12].
			String source = "";
			JSONArray array = new JSONArray();
			int hadLook = 0;
			int badContent = 0;
			for (int i = 0; i < dislikeItems.size(); i++) {
				DislikeItem item = dislikeItems.get(i);
				if (item.selected) {
					if (item.id == -1000) {
						// had look
						hadLook = 1;
					} else if (item.id == -1001) {
						// bad content
						badContent = 1;
					} else if (item.id == -1002) {
						// source
						source = item.title;
					} else {
						// tags
						array.put(item.id);
					}
				}
			}
			// The request runs asynchronously, so the toast and dismiss follow at once without
			// waiting for its result.
			submitDislike(hadLook, badContent, source, array);
			CommonUtils.showToast(context, R.string.str_del_item_toast);
			dismiss();
		}

	}

	/**
	 * The network post runs on a new thread, away from the UI thread. Any exception from building
	 * or sending the request is only printed, so the user sees no error.
	 */
	private void submitDislike(final int hadLook, final int badContent,final String source,final JSONArray array) {
		new Thread() {
			@Override
			public void run() {
				try {
					AccountManager2 accountManager = AccountManager2.getInstance(context);
					Hashtable<String, String> hashtable = new Hashtable<String, String>();
					hashtable.put("app_key", "YOUR_APP_KEY");
					hashtable.put("app_ts", System.currentTimeMillis() + "");
					hashtable.put("acctk", accountManager.getAccessToken());
					hashtable.put("up", "android");
					hashtable.put("auth_token", CommonUtils.getAuthToken());
					hashtable.put("device", accountManager.getDevice());
					hashtable.put("local_svc_version", new ChannelUtils(context).getVersionCode() + "");
					CommonParams.addCommonParams(ApplicationManager.sContext, hashtable);
					// app_sign is generated from the table as it stands at this point, so it is
					// added after all the other parameters.
					hashtable.put("app_sign", CommonUtils.generateSign(hashtable));

					JSONObject sourceObj = new JSONObject();
					sourceObj.put("item_id", itemId);
					sourceObj.put("had_look", hadLook);
					sourceObj.put("bad_content", badContent);
					sourceObj.put("source", source);
					sourceObj.put("tags", array);

					// The server's reply is only logged; nothing in the dialog depends on it.
					String result = CommonParams.getInstance().post(ApiUrls.dislikeUrl, hashtable, sourceObj.toString());
					MLog.d("详情中的不喜欢操作结果--》" + result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows at most six rows from dislikeItems. Entries past the sixth stay in the list but never
	 * get a row.
	 */
	class DislikeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (dislikeItems == null) {
				return 0;
			} else if (dislikeItems.size() > 6) {
				return 6;
			}
			return dislikeItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return dislikeItems == null ? null : dislikeItems.get(pos);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; click handling works from the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// Inflation and the back view colour happen only when a new row view is created;
			// recycled views reuse the holder kept in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.dialog_post_dislike_item, null);
				holder = new ItemViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
				holder.backView = (TextView) convertView.findViewById(R.id.text_back);
				holder.backView.setTextColor(AppConfig.backTextColor);
				holder.lineView = (ImageView) convertView.findViewById(R.id.image_line);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			DislikeItem item = dislikeItems.get(position);
			// A new listener is attached on every bind, so a recycled view always points at the
			// position it is currently showing.
			if (item.selected) {
				holder.backView.setVisibility(View.VISIBLE);
				holder.backView.setOnClickListener(new ItemClickListener(holder, position));
				holder.titleView.setTextColor(context.getResources().getColor(R.color.color_999999));
			} else {
				holder.backView.setVisibility(View.GONE);
				holder.titleView.setTextColor(context.getResources().getColor(R.color.color_333333));
			}

			// The two fixed reasons show their title as is; the source and tag rows get a fixed
			// text label in front of it.
			if (item.id == -1000 || item.id == -1001) {
				holder.titleView.setText(item.title);
			} else {
				holder.titleView.setText("不想看：" + item.title);
			}
			// The last displayed row is judged against the capped count. With eight entries, the
			// row at position 5 has no separator.
			if (position == getCount() - 1) {
				holder.lineView.setVisibility(View.GONE);
			} else {
				holder.lineView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ItemViewHolder {
			TextView titleView;
			TextView backView;
			ImageView lineView;
		}

		/**
		 * Clears the selection of the row at its captured position and redraws the list, which
		 * hides the back view again.
		 */
		class ItemClickListener implements View.OnClickListener {
			ItemViewHolder holder;
			int position;

			public ItemClickListener(ItemViewHolder holder, int position) {
				this.holder = holder;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				if (holder != null && v == holder.backView) {
					if (dislikeItems != null && position >= 0 && position < dislikeItems.size()) {
						DislikeItem item = dislikeItems.get(position);
						item.selected = false;
						refreshAdapter();
					}
				}
			}

		}

	}
}
