/*
 * A bottom sheet dialog that lists the shared NightModeHelper history. It covers two thirds of the
 * screen, with a blurred, cropped copy of a cover image behind it. Tapping a row broadcasts the
 * row's position and closes the dialog. When the list becomes idle, and shortly after show, the
 * visible rows are passed to exposure tracking. On focus, a red dot marks row 0 when it is not the
 * current item, and the shared playing position is reset. The inner adapter reads
 * NightModeHelper.historyItems directly, so refreshList must be called after that list or the
 * playing flag changes.
 */
package cn.ralvitor.ecalendar.night;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.tools.life.BitmapBlurUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.view.BaseDialog;
import cn.ralvitor.eloader.image.ETNetCustomView;

import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class NightTalkHistoryDialog extends BaseDialog implements View.OnClickListener {
	private HistoryListAdapter adapter;
	private Context              context;
	private View                 contentView;
	private TextView             closeView;
	private ListView             listView;
	/**
	 * Affects only the highlighted row's GIF and takes effect on the next refreshList.
	 */
	private boolean              playing = false;

	private ETNetworkCustomView bgImage;

	public NightTalkHistoryDialog(Context context) {
		super(context, R.style.no_background_dialog);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		this.context = context;
		// The layout is inflated before initViews looks up children in it, and only then set as
		// content.
		contentView = LayoutInflater.from(context).inflate(R.layout.layout_night_talk_history_dialog, null);
		initViews();
		setContentView(contentView);

	}

	/**
	 * Skipped for an empty cover or a missing image view. shape_night_bg shows until the load
	 * finishes.
	 */
	public void loadBackground(String cover) {
		if (!TextUtils.isEmpty(cover) && bgImage != null) {

			bgImage.loadImage(cover, R.drawable.shape_night_bg, new ETNetCustomView.ImageStateListener() {
				@Override
				public void onImageLoaded(ETNetCustomView imgView) {
					try {
						Bitmap oldBM = imgView.getImageBitmap();

						// Keeps the bottom two thirds of the bitmap: for a 300 px tall image the
						// crop starts at y = 100 and is 200 px high.
						Bitmap cutBM = Bitmap.createBitmap(oldBM, 0, oldBM.getHeight() / 3,
								oldBM.getWidth(), oldBM.getHeight() * 2 / 3);
						applyBlur(bgImage, cutBM);
					} catch (Exception e) {
						// Any failure in cropping or blurring falls back to a solid black_80
						// background.
						bgImage.setImageResource(R.color.black_80);
						e.printStackTrace();
					}
				}

				@Override
				public void onImageLoadFailed(ETNetCustomView imgView, String errorInfo) {
				}

			});

		}
	}

	/**
	 * Scales the crop down and blurs it with the arguments shown, then shows it at 20% opacity so
	 * the list stays readable. Errors are only logged.
	 */
	private void applyBlur(ETNetCustomView imageView, Bitmap oldBM) {
		try {
			Bitmap newBM = BitmapBlurUtils.scaleDown(oldBM, 10);
			newBM = BitmapBlurUtils.blur(newBM, 8, true);
			imageView.setImageBitmap(newBM);
			ViewHelper.setAlpha(imageView, 0.2f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		// Gives BaseDialog its root layout.
		setRootLayout((ViewGroup) contentView.findViewById(R.id.fl_root));
		listView = (ListView) contentView.findViewById(R.id.listView);
		bgImage = (ETNetworkCustomView) contentView.findViewById(R.id.img_bg);
		closeView = (TextView) contentView.findViewById(R.id.tv_close);

		adapter = new HistoryListAdapter();
		listView.setAdapter(adapter);
		closeView.setOnClickListener(this);
		// The bottom button closes the dialog by clicking the close view.
		contentView.findViewById(R.id.fl_bottom_button).setOnClickListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Exposure is measured only once scrolling stops, not on every scroll frame.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					adjustListHeight();
				}
			}

			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position goes out in a broadcast whose action and extra key are the
				// same string; the dialog then closes.
				Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK");
				intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK", position);
				listView.getContext().sendBroadcast(intent);
				dismiss();
			}
		});
	}

	@Override public void show() {
		// Window attributes are changed after super.show so they apply to the window being shown.
		super.show();
		Window window = getWindow();
		if (window != null) {
			window.setDimAmount(0.3f);
			WindowManager.LayoutParams params = window.getAttributes();
			// For a 1920 px screen height the window is 1280 px tall and pinned to the bottom.
			params.height = 2 * AppConfig.screenHeight / 3;
			params.gravity = Gravity.BOTTOM;
			window.setAttributes(params);
		}

		// The 200 ms delay gives the list time to lay out rows before exposure is measured.
		listView.postDelayed(new Runnable() {
			@Override public void run() {
				adjustListHeight();
			}
		}, 200);
	}

	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Each time the dialog gains focus, row 0 is checked for the red dot.
			showRedCircle(0);
		}
	}

	/**
	 * Returns early when there is no current item (id 0), no history, or the first history item is
	 * already current. Otherwise it marks row start if that row is on screen. The shared playing
	 * position is reset whether or not the row was visible.
	 */
	public void showRedCircle(int start) {

		if (NightModeHelper.getCurrentItemId() == 0 || NightModeHelper.historyItems == null || NightModeHelper
				.historyItems.size() == 0 || NightModeHelper.historyItems.get(0).id == NightModeHelper
				.getCurrentItemId()) {
			return;
		}

		if (adapter != null) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			int lastVisiblePosition = listView.getLastVisiblePosition();
			if (start >= firstVisiblePosition && start <= lastVisiblePosition) {
				// Children are indexed from the first visible row: with first visible 2 and start
				// 3, child 1 is used.
				View child = listView.getChildAt(start - firstVisiblePosition);
				View redView = child.findViewById(R.id.red_circle);
				redView.setVisibility(View.VISIBLE);
			}
		}
		NightModeHelper.resetPlayingPosition();
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fl_bottom_button:
			closeView.performClick();
			break;
		case R.id.tv_close:
			dismiss();
			break;
		}

	}

	private void adjustListHeight() {
		try {
			// With 48 dp rows at 3x density (144 px) and a 1920 px screen height, the value passed
			// is 640 + 144 = 784, along with the full screen height.
			int eachItemHeight = CommonUtils.dip2px(context, 48.0f);
			int adaptHeight = AppConfig.screenHeight / 3 + eachItemHeight;
			ExposureTracker.trackExposure(listView, adaptHeight, AppConfig.screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class HistoryListAdapter extends BaseAdapter {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());

		@Override public int getCount() {
			// Count and items come from the shared static list, not from a copy.
			return NightModeHelper.historyItems.size();
		}

		@Override public Object getItem(int position) {
			return NightModeHelper.historyItems.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final RadioItemBean item = NightModeHelper.historyItems.get(position);

			HistoryListItemHolder holder;
			if (convertView == null) {
				holder = new HistoryListItemHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_night_talk_history_item2, null);
				holder.adLayout = (ETADLayout) convertView.findViewById(R.id.layout);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.authorView = (TextView) convertView.findViewById(R.id.tv_author);
				holder.statusView = (GifImageView) convertView.findViewById(R.id.img_status);
				holder.redCircleView = convertView.findViewById(R.id.red_circle);
				holder.playCountView = (TextView) convertView.findViewById(R.id.tv_play_count);
				holder.clickCountView = (TextView) convertView.findViewById(R.id.tv_click_count);
				holder.commentCountView = (TextView) convertView.findViewById(R.id.tv_discuss_count);
				convertView.setTag(holder);
			} else {
				holder = (HistoryListItemHolder) convertView.getTag();
			}

			// The dot is cleared on every bind, so only showRedCircle sets it and any rebind
			// removes it.
			holder.redCircleView.setVisibility(View.GONE);

			if (NightModeHelper.playingPosition == position) {
				holder.statusView.setImageResource(R.drawable.night_talk_gif);
				holder.statusView.setVisibility(View.VISIBLE);
				holder.titleView.setTextColor(context.getResources().getColor(R.color.color_d03d3d));
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shouyinji_hong, 0, 0, 0);

				NightUtils.setGifPlaying(holder.statusView, playing);

			} else {
				holder.statusView.setVisibility(View.GONE);
				// Rows that are not playing use white text and the plain icon, suited to the dark
				// dialog background.
				holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
				holder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shouyinji, 0, 0, 0);
			}

			try {
				holder.adLayout.setAdInfo(item.id, 10, 0);
				JSONObject object = new JSONObject();
				// Source 1 marks rows shown in this dialog.
				object.put("source", 1);
				holder.adLayout.setPosInfo(item.contentModel, "", object.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.playCountView.setText(CommonUtils.formatCount(item.playerCount));
			holder.playCountView.setVisibility(item.playerCount > 0 ? View.VISIBLE : View.GONE);
			holder.clickCountView.setText(CommonUtils.formatCount(item.prises));
			holder.clickCountView.setVisibility(item.prises > 0 ? View.VISIBLE : View.GONE);
			holder.commentCountView.setText(CommonUtils.formatCount(item.commentCount));
			holder.commentCountView.setVisibility(item.commentCount > 0 ? View.VISIBLE : View.GONE);

			holder.titleView.setText(item.title);
			holder.authorView.setText(dateFormat.format(new Date(item.startTime)));
			return convertView;
		}

		private class HistoryListItemHolder {
			public ETADLayout adLayout;
			public TextView   titleView;
			public TextView   authorView;
			public GifImageView statusView;
			public View         redCircleView;
			private TextView    playCountView;
			private TextView    clickCountView;
			private TextView    commentCountView;
		}
	}
}
