/*
 * A list card that shows a thumbnail, title and play button and, when tapped, plays its video
 * through the shared ETMediaPlayer into the Surface of its TextureView. setData fills the card;
 * play or a tap registers this view as the player's only listener and starts preparation, and
 * onMediaPrepared starts playback, begins a 200 ms progress loop on the handler and fits the video
 * with a matrix. The view counts as owning playback only while ETMediaPlayer.getUrl() equals its
 * videoUrl; otherwise it shows the idle layout from prepareVideo. Switching between inline and
 * full screen changes the player's sourceType and posts a MediaViewEvent on EventBus, and
 * updateFullScreenUi redraws the controls from sourceType and state.
 */
package cn.ralvitor.ecalendar.life.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ETVideoBaseView;
import de.greenrobot.event.EventBus;

@TargetApi(14)
public class ETMediaView extends ETVideoBaseView implements
		TextureView.SurfaceTextureListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, VideoPlayerListener,
		HandlerHelper.MessageCallback {
	private RelativeLayout allLayout;
	private LinearLayout controllerLayout;
	private LinearLayout fullScreenTitleLayout;
	private ImageView fullBackButton;
	private TextureView textureView;
	private ImageView statusImage;
	private ETNetworkImageView bgImage;
	private TextView titleText;
	private TextView timeText;
	private TextView fullTitleText;
	private TextView currentTimeText;
	private TextView lengthText;
	private SeekBar progressSeekBar;
	private ProgressBar loadingProgress;
	private Surface surface;
	private ImageView smallFullscreenButton;
	private ImageView playButton;
	/**
	 * Delivers delayed messages back to handlerMessage through the MessageCallback this view
	 * implements.
	 */
	private HandlerHelper.MessageHandler handler;
	private OnJumpToDetailListener jumpListener;
	/**
	 * A value of -1 skips the matching statistics event when playback is started by a tap.
	 */
	private int playStatId = -1;
	private int cardStatId = -1;
	private String playStatTag = "";
	private String playStatSource = "";
	private String playStatSourceId = "";
	private String cardStatTag = "";
	/**
	 * An empty value makes every tap call the jump listener instead of playing.
	 */
	private String videoUrl;
	private String timeString = "";
	/**
	 * progressMessage drives the repeating progress refresh, and hideControllerMessage hides the
	 * controls 2000 ms after they are shown during playback.
	 */
	private static int progressMessage = 1000;
	private static int hideControllerMessage = 1001;

	public ETMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public ETMediaView(Context context) {
		this(context, null);
	}

	public ETMediaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initView(Context context) {
		// The handler is created before the layout, and the layout is inflated with this view as
		// root, so lookups on either view or this find the same children.
		handler = new HandlerHelper.MessageHandler(this);
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_et_media_view, this);
		textureView = (TextureView) view.findViewById(R.id.textureView);
		allLayout = (RelativeLayout) view.findViewById(R.id.rl_all);
		playButton = (ImageView) view.findViewById(R.id.img_play);
		controllerLayout = (LinearLayout) view
				.findViewById(R.id.layout_controller);
		fullScreenTitleLayout = (LinearLayout) view
				.findViewById(R.id.ll_full_screen_title);
		fullBackButton = (ImageView) view.findViewById(R.id.img_full_back);
		fullTitleText = (TextView) findViewById(R.id.tv_full_title);
		statusImage = (ImageView) view.findViewById(R.id.img_status);
		smallFullscreenButton = (ImageView) view
				.findViewById(R.id.img_small_fullscreen);
		bgImage = (ETNetworkImageView) view.findViewById(R.id.img_bg);
		titleText = (TextView) findViewById(R.id.tv_title);
		timeText = (TextView) findViewById(R.id.tv_time);
		currentTimeText = (TextView) findViewById(R.id.tv_currentTime);
		lengthText = (TextView) findViewById(R.id.tv_length);
		progressSeekBar = (SeekBar) findViewById(R.id.media_progress);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loading);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// leave room for the translucent status bar
			fullScreenTitleLayout.setPadding(
					CommonUtils.dip2px(context, 16.0F),
					CommonUtils.dip2px(context, 10.0F) + CommonUtils.getStatusBarHeight(context),
					CommonUtils.dip2px(context, 16.0F), CommonUtils.dip2px(context, 10.0F));
		} else {
			// Without the status bar offset the title bar gets even 10 dp top and bottom padding
			// and 16 dp on the sides.
			fullScreenTitleLayout.setPadding(CommonUtils.dip2px(context, 16.0F),
					CommonUtils.dip2px(context, 10.0F), CommonUtils.dip2px(context, 16.0F),
					CommonUtils.dip2px(context, 10.0F));
		}
		playButton.setOnClickListener(this);
		statusImage.setOnClickListener(this);
		textureView.setOnClickListener(this);
		fullBackButton.setOnClickListener(this);
		textureView.setSurfaceTextureListener(this);
		smallFullscreenButton.setOnClickListener(this);
		progressSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Binds the card's content; if the shared player is on another URL the card falls back to its
	 * idle look, otherwise each view keeps its current visibility so a rebound card showing the
	 * live video is not disturbed.
	 */
	public void setData(String videoUrl, String imageUrl, String title,
			String time, boolean showTitle) {
		this.videoUrl = videoUrl;
		this.timeString = time;
		titleText.setText(showTitle ? title : "");
		if (!TextUtils.isEmpty(timeString)) {
			timeText.setVisibility(View.VISIBLE);
			timeText.setText(timeString);
		} else {
			timeText.setVisibility(View.GONE);
		}
		fullTitleText.setText(title);
		bgImage.loadImage(imageUrl, -1);
		// Also covers a null videoUrl: the player's URL is never equal to it, so the idle layout
		// is shown.
		if (!ETMediaPlayer.getInstance().getUrl().equals(videoUrl)) {
			prepareVideo();
		} else {
			bgImage.setVisibility(bgImage.getVisibility());
			playButton.setVisibility(playButton.getVisibility());
			loadingProgress.setVisibility(loadingProgress.getVisibility());
			allLayout.setVisibility(allLayout.getVisibility());
			titleText.setVisibility(titleText.getVisibility());
			timeText.setVisibility(timeText.getVisibility());
		}
	}

	/**
	 * Replaces any earlier view as the player's listener, since the player keeps only one; the
	 * surface may still be null if the texture has not become available yet.
	 */
	public void play() {
		if (TextUtils.isEmpty(videoUrl)) {
			if (jumpListener != null) {
				jumpListener.onJumpToDetail();
			}
		} else {
			playButton.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			ETMediaPlayer.getInstance().setListener(this);
			ETMediaPlayer.getInstance().play(videoUrl, surface, this);
		}
	}

	@Override
	public void prepareVideo() {
		bgImage.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(timeString)) {
			timeText.setVisibility(View.VISIBLE);
			timeText.setText(timeString);
		} else {
			timeText.setVisibility(View.GONE);
		}
		allLayout.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Behaves like play() and then logs statistics; any failure while logging is caught so it
		// cannot undo the playback that was already started.
		if (v == playButton) {
			if (TextUtils.isEmpty(videoUrl)) {
				if (jumpListener != null) {
					jumpListener.onJumpToDetail();
				}
			} else {
				playButton.setVisibility(View.GONE);
				titleText.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
				ETMediaPlayer.getInstance().setListener(this);
				ETMediaPlayer.getInstance().play(videoUrl, surface, this);
				try {
					if (playStatId != -1) {
						StatisticsUtils.logExtendedEvent("play", playStatId, 1, 0,
								playStatSource, playStatSourceId, playStatTag);
					}
					if (cardStatId != -1) {
						StatisticsUtils.logEvent("card_click", cardStatId, 1, 0,
								cardStatTag, "");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (v == statusImage) {
			// Because state_playing equals state_prepared, this branch also pauses after buffering
			// ends; resuming arms the 2000 ms auto-hide again, while pausing cancels it so the
			// controls stay visible.
			if (ETMediaPlayer.getInstance().getState() == ETMediaPlayer.state_playing) {
				ETMediaPlayer.getInstance().pause();
				handler.removeMessages(hideControllerMessage);
			} else if (ETMediaPlayer.getInstance().getState() == ETMediaPlayer.state_pause) {
				ETMediaPlayer.getInstance().start();
				handler.removeMessages(hideControllerMessage);
				handler.sendEmptyMessageDelayed(hideControllerMessage, 2000);
			}
			updateFullScreenUi();
		} else if (v == textureView) {
			if (TextUtils.isEmpty(videoUrl)) {
				if (jumpListener != null) {
					jumpListener.onJumpToDetail();
				}
			} else {
				updateFullScreenUi();
				if (ETMediaPlayer.getInstance().getUrl().equals(videoUrl)) {
					if (ETMediaPlayer.getInstance().isPlayable()) {
						if (allLayout.getVisibility() == View.VISIBLE) {
							handler.removeMessages(hideControllerMessage);
							allLayout.setVisibility(View.GONE);
							titleText.setVisibility(View.GONE);
						} else {
							allLayout.setVisibility(View.VISIBLE);
							handler.removeMessages(hideControllerMessage);
							// The auto-hide timer is only armed while playing, so the controls
							// stay up when paused.
							if (ETMediaPlayer.getInstance().getState() == ETMediaPlayer.state_playing) {
								handler.sendEmptyMessageDelayed(
										hideControllerMessage, 2000);
							}
							// In full-screen mode the dedicated title bar replaces the inline
							// title.
							if (ETMediaPlayer.getInstance().getSourceType() == 1) {
								fullScreenTitleLayout
										.setVisibility(View.VISIBLE);
								titleText.setVisibility(View.GONE);
							} else {
								titleText.setVisibility(View.VISIBLE);
								fullScreenTitleLayout.setVisibility(View.GONE);
							}
						}
					}
				} else {
					playButton.setVisibility(View.GONE);
					titleText.setVisibility(View.GONE);
					loadingProgress.setVisibility(View.VISIBLE);
					ETMediaPlayer.getInstance().setListener(this);
					ETMediaPlayer.getInstance().play(videoUrl, surface, this);
					try {
						if (playStatId != -1) {
							StatisticsUtils.logExtendedEvent("play", playStatId, 1, 0,
									playStatSource, playStatSourceId,
									playStatTag);
						}
						if (cardStatId != -1) {
							StatisticsUtils.logEvent("card_click", cardStatId, 1, 0,
									cardStatTag, "");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v == smallFullscreenButton) {
			// The event carries this view and the mode it is switching to; subscribers on the
			// default EventBus receive it after the shared sourceType has already changed.
			MediaViewEvent event = new MediaViewEvent();
			event.mediaView = this;
			if (ETMediaPlayer.getInstance().getSourceType() == 0) { // 小屏改大屏
				event.state = 1;
				ETMediaPlayer.getInstance().setSourceType(1);
				fullScreenTitleLayout.setVisibility(View.VISIBLE);
				titleText.setVisibility(View.GONE);
			} else if (ETMediaPlayer.getInstance().getSourceType() == 1) { // 大屏改小屏
				event.state = 0;
				ETMediaPlayer.getInstance().setSourceType(0);
			}
			EventBus.getDefault().post(event);
			updateFullScreenUi();
		} else if (v == fullBackButton) {
			if (ETMediaPlayer.getInstance().getSourceType() == 1) { // 大屏改小屏
				MediaViewEvent event = new MediaViewEvent();
				event.mediaView = this;
				event.state = 0;
				ETMediaPlayer.getInstance().setSourceType(0);
				EventBus.getDefault().post(event);
			}
			updateFullScreenUi();
		}
	}

	/**
	 * The two modes choose the status icon differently: inline shows the play icon only when
	 * paused, full screen shows the stop icon only when playing. For example, in state_preparing
	 * (2) inline shows the stop icon and full screen shows the play icon.
	 */
	public void updateFullScreenUi() {
		if (ETMediaPlayer.getInstance().getSourceType() == 0) { // 小屏
			fullScreenTitleLayout.setVisibility(View.GONE);
			// The inline title follows the overlay, so it hides and shows together with the
			// controls.
			titleText.setVisibility(allLayout.getVisibility());
			smallFullscreenButton
					.setImageResource(R.drawable.img_news_list_small_full_screen);
			controllerLayout.setBackgroundColor(getResources().getColor(
					R.color.trans));
			if (ETMediaPlayer.getInstance().getState() == ETMediaPlayer.state_pause) {
				statusImage.setImageResource(R.drawable.img_news_list_play);
			} else {
				statusImage.setImageResource(R.drawable.img_news_list_stop);
			}
		} else if (ETMediaPlayer.getInstance().getSourceType() == 1) { // 大屏
			controllerLayout.setBackgroundColor(getResources().getColor(
					R.color.black_80));
			smallFullscreenButton.setImageResource(R.drawable.icon_fullscreen_exit);
			if (ETMediaPlayer.getInstance().getState() == ETMediaPlayer.state_playing) {
				statusImage.setImageResource(R.drawable.img_news_list_stop);
			} else {
				statusImage.setImageResource(R.drawable.img_news_list_play);
			}
		}
	}

	@Override
	public void onMediaPrepared() {
		CommonUtils.log("jdoe onMediaPrepared");
		loadingProgress.setVisibility(View.GONE);
		bgImage.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		ETMediaPlayer.getInstance().start();
		handler.removeMessages(progressMessage);
		handler.sendEmptyMessage(progressMessage);
		adjustVideoTransform();
	}

	@Override
	public void onMediaCompletion() {
		CommonUtils.log("jdoe onMediaCompletion");
		handler.removeMessages(progressMessage);
		if (ETMediaPlayer.getInstance().getSourceType() == 1) { // 大屏改小屏
			MediaViewEvent event = new MediaViewEvent();
			event.mediaView = this;
			event.state = 0;
			ETMediaPlayer.getInstance().setSourceType(0);
			EventBus.getDefault().post(event);
			updateFullScreenUi();
		}
	}

	@Override
	public void onMediaBuffering() {
		loadingProgress.setVisibility(View.VISIBLE);
		allLayout.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
	}

	@Override
	public void onMediaBufferingEnd() {
		loadingProgress.setVisibility(View.GONE);
	}

	@Override
	public void onSeekComplete() {
	}

	@Override
	public void onMediaError() {
		CommonUtils.log("jdoe onMediaError");
		ETMediaPlayer.getInstance().reset();
	}

	/**
	 * A duration of -1 means not playable, so nothing is drawn. Example: position 45000 ms with
	 * duration 180000 ms gives 25 percent, "00:45" and "03:00"; a zero duration throws
	 * ArithmeticException, which the catch absorbs.
	 */
	private void updateProgress() {
		try {
			int duration = ETMediaPlayer.getInstance().getDuration();
			if (duration != -1) {
				int position = ETMediaPlayer.getInstance().getCurrentPosition();
				currentTimeText.setText(formatTime(position));
				lengthText.setText(formatTime(duration));
				setProgress(position * 100 / duration, ETMediaPlayer
						.getInstance().getBufferPercent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps both values to 0–100, the percentage scale that updateProgress and onProgressChanged
	 * use.
	 */
	public void setProgress(int progress, int secondaryProgress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > 100) {
			progress = 100;
		}
		if (secondaryProgress < 0) {
			secondaryProgress = 0;
		}
		if (secondaryProgress > 100) {
			secondaryProgress = 100;
		}
		progressSeekBar.setProgress(progress);
		progressSeekBar.setSecondaryProgress(secondaryProgress);
	}

	/**
	 * Converts milliseconds to minutes and seconds, truncating fractions; minutes are not wrapped,
	 * so 3725000 ms gives "62:05".
	 */
	private String formatTime(long time) {
		long seconds = time / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void handlerMessage(Message msg) {
		// Reschedules itself every 200 ms, even while paused, until
		// removeMessages(progressMessage) stops it on completion or a new prepare, or the player
		// moves to another URL.
		if (msg.what == progressMessage) {
			if (ETMediaPlayer.getInstance().getUrl().equals(videoUrl)) {
				updateProgress();
				handler.sendEmptyMessageDelayed(progressMessage, 200);
			}
		} else if (msg.what == hideControllerMessage) {
			allLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek; progress set by updateProgress arrives with fromUser false and
		// would otherwise seek in a loop. Example: duration 200000 ms and progress 30 seek to
		// 60000 ms; when not playable the duration is -1 and seekTo does nothing.
		if (fromUser) {
			int duration = ETMediaPlayer.getInstance().getDuration();
			int position = duration * progress / 100;
			ETMediaPlayer.getInstance().seekTo(position);
			updateProgress();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void setOnJumpToDetailListener(OnJumpToDetailListener listener) {
		this.jumpListener = listener;
	}

	// scales the video inside the texture view while keeping its aspect ratio
	private void adjustVideoTransform() {
		try {
			int width = ETMediaPlayer.getInstance().getVideoWidth();
			int height = ETMediaPlayer.getInstance().getVideoHeight();
			int viewWidth = 0;
			int viewHeight = 0;
			// The longer side of the view is always used as the width, so a portrait-shaped view
			// is handled as if rotated.
			if (getWidth() >= getHeight()) {
				viewWidth = getWidth();
				viewHeight = getHeight();
			} else {
				viewWidth = getHeight();
				viewHeight = getWidth();
			}
			// TextureView stretches the video to fill the view; preScale undoes that to native
			// size, preTranslate centers it, and postScale by the smaller ratio fits it without
			// distortion. Example: view 1000x500 and video 800x600 give ratios 1.25 and 0.833, so
			// the video is shown at about 666x500 with bars at the sides.
			float scaleX = viewWidth / (float) width;
			float scaleY = viewHeight / (float) height;
			Matrix matrix = new Matrix();
			matrix.preTranslate((viewWidth - width) / 2,
					(viewHeight - height) / 2);
			matrix.preScale(width / (float) viewWidth, height
					/ (float) viewHeight);
			if (scaleX >= scaleY) {
				matrix.postScale(scaleY, scaleY, viewWidth / 2, viewHeight / 2);
			} else {
				matrix.postScale(scaleX, scaleX, viewWidth / 2, viewHeight / 2);
			}
			textureView.setTransform(matrix);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// A new Surface is wrapped every time the texture appears; if this card owns the current
		// playback, the player is pointed at it so the video continues in the new texture.
		this.surface = new Surface(surface);
		if (!ETMediaPlayer.getInstance().getUrl().equals(videoUrl)) {
			prepareVideo();
		} else {
			bgImage.setVisibility(bgImage.getVisibility());
			playButton.setVisibility(playButton.getVisibility());
			titleText.setVisibility(titleText.getVisibility());
			timeText.setVisibility(timeText.getVisibility());
			loadingProgress.setVisibility(loadingProgress.getVisibility());
			allLayout.setVisibility(allLayout.getVisibility());
			ETMediaPlayer.getInstance().setSurface(this.surface);
			adjustVideoTransform();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture; the Surface made from it
		// is released here. The dropped Surface means a later play() passes null until a new
		// texture arrives.
		if (this.surface != null) {
			this.surface.release();
		}
		this.surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Called instead of playing when the card has no video URL, so the host can open its detail
	 * page.
	 */
	public interface OnJumpToDetailListener {
		void onJumpToDetail();
	}


	// Names the life detail page uses for setData and play.
	public void setVideoData(String videoUrl, String imageUrl, String title, String time, boolean showTitle) {
		setData(videoUrl, imageUrl, title, time, showTitle);
	}

	public void startPlay() {
		play();
	}
}
