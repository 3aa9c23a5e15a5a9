/*
 * Keeps a single audio player going in the background for a sequence of lesson sections, and
 * mirrors it in an ongoing notification with play, next and close buttons. Callers pass the
 * playlist in through the static updatePlaylist and the static getters, so this state outlives any
 * one service instance. Article details come back on the EventBus as ArticleDetailEvent, which
 * drives playback and the notification. Notification buttons, headphone unplugging, calls,
 * play-state and login events then steer the player. reportPlayback turns the played span into a
 * "play" statistics event.
 */
package cn.ralvitor.ecalendar.know.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsDataBean;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.event.busEvent.ArticleDetailEvent;
import cn.ralvitor.ecalendar.event.busEvent.PlayStateEvent;
import cn.ralvitor.ecalendar.know.net.KnowArtsLoader;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;
import cn.ralvitor.eloader.image.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class KnowMediaService extends Service {
	/**
	 * Shared with the rest of the app; the broadcast, event and call handlers all read it, and
	 * notification icons and reports branch on its getState() codes.
	 */
	public static VideoPlayer player;
	private ImageLoaderManager imageLoader;
	/**
	 * Items of the current playlist; currentPosition indexes into it. Null until the first
	 * updatePlaylist and again after onDestroy.
	 */
	private static ArrayList<TransSectionsDataBean> sectionList;
	/**
	 * -1 means no item; the same goes for topicId. When sectionList is empty, itemId is the id
	 * used for reports.
	 */
	private static long itemId = -1;
	private static long topicId = -1;
	private static int currentPosition;
	private IntentFilter intentFilter;
	/**
	 * Url of the cover most recently requested, compared in showNotification so the same cover is
	 * not loaded twice.
	 */
	private String coverUrl = "";
	private Bitmap coverBitmap;
	/**
	 * JSON form of the last section passed to updatePlaylist, kept in step with currentPosition by
	 * setCurrentPosition and handed to the detail screen as "str_content".
	 */
	private static String currentJson;
	private KnowArtsLoader artsLoader;
	/**
	 * Player positions at the start and end of the span being reported; both are divided by 1000
	 * in reportPlayback.
	 */
	private static int startPosition = -1;
	private static int endPosition = -1;

	private static KnowArtsItemDetailsBean detailsBean;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneListener;
	public static boolean manualStop = false;
	private boolean richNotificationSupported;
	private boolean pausedByCall = false;

	/**
	 * Replaces the playlist, but first reports playback of the old item when a list or item was
	 * already set and the playing id or topic differs. Example: the old list is at position 1 with
	 * id 50 and the new section's current_position points at id 51, so the old item is reported
	 * before the list is cleared.
	 */
	public static void updatePlaylist(TransSectionsBean section, long itemId,long topicId) {

		if(sectionList == null){
			sectionList = new ArrayList<>();
		}

		//服务报告播放状态
		try {
			long playId = sectionList.size() > 0 ? sectionList.get(currentPosition).id : KnowMediaService.itemId;
			// With no section, the new id is the itemId argument, matching how the old id falls
			// back to the stored itemId.
			long newPlayId = section != null ? section.dataList.get(section.current_position).id : itemId;
			if ((sectionList.size() > 0 || KnowMediaService.itemId != -1)&&(playId != newPlayId || topicId != KnowMediaService.topicId)) {
				reportPlayback(true, false);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		// Cleared even when section is null, which leaves only itemId identifying what plays.
		sectionList.clear();
		if(section != null){
			currentPosition = section.current_position;
			sectionList.addAll(section.dataList);
			currentJson = TransSectionsBean.toJson(section);
		}else {
			currentJson = "";
		}

		KnowMediaService.topicId = topicId;
		KnowMediaService.itemId = itemId;
	}

	public static String getCurrentJson() {
		return currentJson;
	}

	public static long getItemId() {
		return itemId;
	}
	public static long getTopicId() {
		return topicId;
	}

	public static int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Also rewrites "current_position" in currentJson, so a detail screen opened from the
	 * notification starts at the new item. Example: moving from 2 to 3 turns "current_position":2
	 * into 3; an empty or null currentJson is left as is.
	 */
	public static void setCurrentPosition(int currentPosition) {
		KnowMediaService.currentPosition = currentPosition;
		try {
			if(!TextUtils.isEmpty(currentJson)) {
				JSONObject object = new JSONObject(currentJson);
				object.put("current_position",KnowMediaService.currentPosition);
				currentJson = object.toString();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {

			// The null checks let onCreate keep any player or listener already set up and register
			// the receiver only once per instance.
			if (player == null) {
				player = VideoPlayer.getInstance();
			}
			if (intentFilter == null) {
				intentFilter = new IntentFilter();
				intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.PLAY");
				intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.NEXT");
				intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.CANCLE");
				intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				registerReceiver(controlReceiver, intentFilter);
			}

			// Registration is what routes ArticleDetailEvent, PlayStateEvent and LoginStateEvent
			// to the onEventMainThread methods below.
			EventBus.getDefault().register(this);

			initArtsLoader();

			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phoneListener = new PhoneCallListener();
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

			final int sdkVersion = android.os.Build.VERSION.SDK_INT;
			// Before Ice Cream Sandwich this flag stays false, and
			// onEventMainThread(ArticleDetailEvent) then treats section type 2 as type 1.
			if (sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				richNotificationSupported = true;
			} else {
				richNotificationSupported = false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Only removes the notification; the service itself is not stopped here.
		stopNotification(-90700, false);
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		richNotificationSupported = false;
		manualStop = false;
		if (player != null) {
			player = null;
		}
		if (intentFilter != null) {
			intentFilter = null;
		}

		if(sectionList != null){
			sectionList.clear();
			sectionList = null;
		}

		if (telephonyManager != null) {
			if (phoneListener != null) {
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
			telephonyManager = null;
		}

		// Static playlist state goes back to its defaults, so a later instance starts with no
		// item, topic or details.
		coverUrl = "";
		coverBitmap = null;
		currentJson = null;
		itemId = -1;
		topicId = -1;
		currentPosition = -1;
		artsLoader = null;
		endPosition = -1;
		startPosition = -1;
		detailsBean = null;
		try {
			unregisterReceiver(controlReceiver);
			stopNotification(-90700, false);
			EventBus.getDefault().unregister(this);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the notification with the given id; passing true also stops the service.
	 */
	public void stopNotification(int id, boolean stop) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
		if (stop) {
			stopSelf();
		}
	}

	public void showNotification() {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle("中华万年历")
					.setContentText("中华万年历好学通知栏");
			builder.setOngoing(true);
			builder.setAutoCancel(false);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			builder.setGroup("cn.ralvitor.ecalendar Know notification");
			Intent intent = new Intent(this, KnowClassDetailActivity.class);
			intent.putExtra("item_id", itemId);
			intent.putExtra("topic_id", topicId);
			intent.putExtra("str_content", currentJson);
			// A unique action makes each intent differ, so FLAG_UPDATE_CURRENT yields a fresh
			// PendingIntent carrying the current ids and JSON rather than reusing an older one.
			intent.setAction("" + System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_know_media_notification);
			builder.setContent(contentView);
			// The same layout serves both the collapsed and the expanded notification.
			builder.setCustomBigContentView(contentView);

			// States 3 and 2 show the pause icon, any other state the play icon.
			int playState = player.getState();
			contentView.setImageViewResource(R.id.img_play,
					playState == 3 || playState == 2 ? R.drawable.icon_notification_pause : R.drawable.icon_notification_play);
			contentView.setTextViewText(R.id.tv_title, detailsBean.data.content.title);

			// Next is enabled only when a following item exists and has the same section_type as
			// the one now shown; otherwise the button is greyed and its click cleared.
			int next = currentPosition + 1;
			if (next < sectionList.size() && next >= 0){
				if(sectionList.get(next).section_type == detailsBean.data.section_type){
					contentView.setImageViewResource(R.id.img_next, R.drawable.icon_notification_play_next);
					contentView.setOnClickPendingIntent(R.id.img_next, PendingIntent.getBroadcast(this, 0, new Intent(
							"cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
				}else {
					contentView.setImageViewResource(R.id.img_next, R.drawable.icon_notification_play_next_disabled);
					contentView.setOnClickPendingIntent(R.id.img_next, null);
				}

			}else {
				contentView.setImageViewResource(R.id.img_next, R.drawable.icon_notification_play_next_disabled);
				contentView.setOnClickPendingIntent(R.id.img_next, null);
			}

			// A new cover url starts an async load that calls this method again on success; until
			// then the notification goes out without a cover.
			if(coverUrl.equals(detailsBean.data.content.cover)){
				if(coverBitmap != null){
					contentView.setImageViewBitmap(R.id.img_cover, coverBitmap);
				}
			}else {
				loadCover(detailsBean.data.content.cover);
			}

			contentView.setOnClickPendingIntent(R.id.img_play, PendingIntent.getBroadcast(this, 0, new Intent(
					"cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.PLAY"), PendingIntent.FLAG_UPDATE_CURRENT));
			contentView.setOnClickPendingIntent(R.id.img_close, PendingIntent.getBroadcast(this, 0, new Intent(
					"cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.CANCLE"), PendingIntent.FLAG_UPDATE_CURRENT));

			builder.setPriority(Notification.PRIORITY_MAX);
			Notification notification = builder.build();

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(-90700, notification);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void loadCover(String url) {
		if (imageLoader == null) {
			imageLoader = ImageLoaderManager.getInstance(this);
		}
		// Recorded before loading so the repeat call from onSuccess finds a match and sets the
		// bitmap instead of loading again. On failure the url stays recorded, so later calls do
		// not request it again.
		coverUrl = url;
		imageLoader.getImageLoader().load(url, new ImageLoader.ImageLoadListener() {
			@Override
			public void onSuccess(ImageLoader.ImageResult imageResult, boolean fromCache) {
				coverBitmap = imageResult.getBitmap();
				showNotification();
			}

			@Override
			public void onFailure(LoadError error) {
				coverBitmap = null;
			}
		}, CommonUtils.dip2px(this, 48.0F), ImageOptions.LoadMode.AUTO, false, false);
	}


	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Close reports the played span, resets the player and removes the notification,
				// and also stops the service unless manualStop is set.
				if (intent.getAction().equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.CANCLE")) {
					reportPlayback(true, false);
					if (player != null) {
						player.reset();
					}

					if (manualStop) {
						stopNotification(-90700, false);
					} else {
						stopNotification(-90700, true);
					}
				} else if (intent.getAction().equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.PLAY")) {

					if (player == null || detailsBean == null) {
						return;
					}

					int playState = player.getState();
					String url = detailsBean.data.content.media_url;

					// A different url starts the new media; for the same url, state 3 pauses and
					// state 4 resumes, and other states do nothing.
					if(!player.getUrl().equals(url)){
						player.setPendingPlay(true);
						player.setMediaType(0);
						player.play(url, null);
					}else if(playState == 3){
						player.pause();
					}else if(playState == 4){
						player.start();
					}

				} else if (intent.getAction().equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.KNOWMEDIA.NEXT")) {
					// Next reports the finished span, then advances only within the same
					// section_type; the loaded details come back as an ArticleDetailEvent with
					// autoPlay set, which starts playback.
					reportPlayback(false, false);
					if (player != null) {
						player.reset();
					}

					int next = currentPosition + 1;
					if (next < sectionList.size() && next >= 0){
						if(sectionList.get(next).section_type == detailsBean.data.section_type){
							setCurrentPosition(next);
							TransSectionsDataBean bean = sectionList.get(currentPosition);
							requestArts(bean.id, false);
						}
					}
				} else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					// Unplugging headphones pauses anything not already in state 4.
					if (player != null && player.getState() != 4) {
						player.pause();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private void initArtsLoader() {
		artsLoader = new KnowArtsLoader();
		artsLoader.setCallback(new BaseApi.ProgressCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish(Object o) {

			}

			@Override
			public void onSuccess(Object o) {
				// Success is announced as an ArticleDetailEvent with autoPlay true, so loads made
				// here are handled like any other detail load.
				KnowArtsItemDetailsBean bean = (KnowArtsItemDetailsBean) o;
				if (bean != null) {
					ArticleDetailEvent event = new ArticleDetailEvent();
					event.bean = bean;
					event.autoPlay = true;
					EventBus.getDefault().post(event);
				}
			}

			@Override
			public void onFailure(Object o) {

			}
			@Override
			public void onProgress(Object o) {

			}

			@Override
			public void onCancel(Object o) {

			}
		});
	}

	private void requestArts(long itemId, boolean autoPlay) {
		artsLoader.loadArtsDetail(this, itemId,KnowMediaService.topicId, autoPlay);
	}

	public void onEventMainThread(ArticleDetailEvent articleEvent) {
		if (articleEvent == null || articleEvent.bean == null) {
			return;
		}

		detailsBean = articleEvent.bean;
		// Before Ice Cream Sandwich the section is handled as type 1.
		if(!richNotificationSupported && detailsBean.data.section_type == 2){
			detailsBean.data.section_type = 1;
		}
		String url = detailsBean.data.content.media_url;

		// Only a new media url triggers a reset; the same url arriving again leaves playback and
		// the notification untouched.
		if(!player.getUrl().equals(url)){
			player.reset();
			stopNotification(-90700, false);
			if (detailsBean.data.section_type == 1) {
				// Starts on its own only when the event asks for it and no manual stop is in
				// force.
				if (articleEvent.autoPlay && !manualStop) {
					player.setPendingPlay(true);
					player.setMediaType(0);
					player.play(url, null);
				}

				// The notification is shown when buy_status is 1, or when it is 0 and can_try is
				// 1; the same test is used for play-state events.
				if ((detailsBean.data.trade.buy_status == 0 && detailsBean.data.can_try == 1)
						|| detailsBean.data.trade.buy_status == 1) {
					showNotification();
				}
			}
		}
	}

	public void onEventMainThread(PlayStateEvent playEvent) {
		if (detailsBean == null) {
			return;
		}

		// Event state 0 refreshes the notification and either marks where a span begins or, once
		// the player is in state 4, reports the span with completed set.
		if(detailsBean.data.section_type == 1 && playEvent.state == 0
				&& ((detailsBean.data.trade.buy_status == 0 && detailsBean.data.can_try == 1)
				   || detailsBean.data.trade.buy_status == 1)) {
			showNotification();
			int playState = player.getState();
			if(playState == 2 || playState == 3){
				startPosition = player.getCurrentPosition();
			}else if(playState == 4){
				reportPlayback(false, true);
			}
		}
	}

	public void onEventMainThread(LoginStateEvent event) {
		// Login state 1 reports, resets the player and removes the notification.
		if(event.state == 1){
			try {
				reportPlayback(false, false);
				player.reset();
				stopNotification(-90700, false);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * With the first flag false, nothing is sent while manualStop is set. A report needs
	 * completed, or a player state other than 1 and 4, plus a positive played time and duration.
	 * Example: start 12500 ms and end 73400 ms give s_t 12, p_t 73 - 12 = 61, e_t 73, and a 300000
	 * ms duration gives t_t 300.
	 */
	private static void reportPlayback(boolean punchCardQiniu, boolean completed) {
		try {
			if (!punchCardQiniu && manualStop) {
				return;
			}
			int playState = player.getState();
			if(completed || (playState != 1 && playState != 4)) {
				endPosition = player.getCurrentPosition();
				JSONObject object = new JSONObject();
				if (topicId != -1) {
					object.put("topic_id", topicId);
				}
				int hasBeenPlayTime = startPosition / 1000;
				int playTime = endPosition / 1000 - hasBeenPlayTime;
				if (playTime > 0) {
					int totalTime = player.getDuration() / 1000;
					if (totalTime > 0) {
						object.put("p_t", playTime + "");
						object.put("s_t", hasBeenPlayTime + "");
						object.put("e_t", (playTime + hasBeenPlayTime) + "");
						object.put("t_t", totalTime + "");
						// buy_status 0 is reported as a try, any other value as not.
						if (detailsBean.data.trade.buy_status == 0) {
							object.put("try", "1");
						} else {
							object.put("try", "0");
						}
						// The playlist item at currentPosition supplies the id when the list is
						// not empty, otherwise itemId; either is cast to int.
						StatisticsUtils.onEvent("play", sectionList.size() > 0?(int) sectionList.get(currentPosition).id:(int) itemId, 27, 0, "", object.toString());
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (player == null) {
				return;
			}
			// The state is read once, before the switch, so each case acts on the player as it was
			// when the call state changed.
			int mediaState = player.getState();
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// pausedByCall is set only when the call itself paused playback. A player
					// already in state 4, or reset with nothing loaded (state 1), is left alone,
					// so it is not resumed afterwards.
					if (mediaState != 4 && mediaState != 1) {
						pausedByCall = true;
						player.pause();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (mediaState != 4 && mediaState != 1) {
						pausedByCall = true;
						player.pause();
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// Resumes only what the call paused. The flag clears when the call ends
					// either way, so it never outlives its call.
					if (pausedByCall && mediaState == 4) {
						player.start();
					}
					pausedByCall = false;
					break;
				default:
					break;
			}
		}
	}
}
