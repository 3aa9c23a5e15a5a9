/*
 * Shows one swipeable weather page per saved city and keeps the selected city in sync with
 * settings, the database and other screens. A horizontal flow view holds three WeatherView pages
 * (previous, current, next). Flips move cityIndex and reload the neighbouring page, so only three
 * pages exist for any number of cities. loadCityList rebuilds cityList from DBManager and picks
 * cityIndex; refreshCurrentCity then loads the centre page and, 400 ms later, its neighbours.
 * Callbacks from the pages update the title, feed the share view, drive text-to-speech and fade in
 * a page background. City choices come back through onActivityResult, onResume and a
 * WeatherRefreshEvent, and each of these paths reloads the list and refreshes. onPause stores the
 * selection.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.event.busEvent.WeatherRefreshEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.ActivityHelper;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.manager.PeacockHelper;
import cn.ralvitor.ecalendar.remind.DailyRemindActivity;
import cn.ralvitor.ecalendar.settings.WeatherNotificationSettingActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherMainActivity extends EFragmentActivity implements View.OnClickListener,
		HandlerHelper.MessageCallback {

	private Context appContext;
	private ETIconButtonTextView moreButton;
	private ETIconButtonTextView homeButton;
	private TextView dateText;
	private RelativeLayout cityLayout;
	private TextView cityText;
	private MyFlowViewHorizontal flowView;
	private IndicatorView indicator;
	private ShareDialog shareDialog;
	private AppSettings prefs;
	private DBManager dbHelper;
	/**
	 * Cities in the order the database query returns them, skipping rows with an empty key;
	 * cityIndex is a position in this list.
	 */
	private ArrayList<CityItem> cityList = new ArrayList<CityItem>();
	private String cityName = "";
	private String cityKey = "";
	private int cityIndex = 0;
	/**
	 * City key at the time the screen opened or last broadcast; saveSelectedCity compares against
	 * it to decide whether to notify other screens.
	 */
	private String previousCityKey = "";
	boolean fromNotification = false;
	private boolean fromHome = false;
	private boolean fromWidget = false;
	/**
	 * Gates the stay-time tracking and logging; cleared when the screen exits without a chosen
	 * city.
	 */
	private boolean stayEnabled = true;
	/**
	 * Holds at most one ad per slot name, filled by loadAds and handed to every WeatherView page.
	 */
	private HashMap<String, AdBean> adBeanMap = new HashMap<String, AdBean>();
	private boolean fromMsgCenter = false;
	/**
	 * Set by the TTS init callback and pushed to each page after every flip, so a page only offers
	 * speech once a usable Chinese voice is found.
	 */
	private boolean speechEnabled = false;
	private TextToSpeech tts;
	private RelativeLayout rootLayout;
	private RelativeLayout shareLayout;
	private WeatherShareView shareView;
	private ImageLoaderManager imageLoader;
	/**
	 * Compared with appManager.getActivityCount(); a count of 0 means MainActivity gets started
	 * before this screen closes.
	 */
	private final int defaultPageType = 0;
	/**
	 * Stays -1 until loadBackground stores the result of getBackgoundImage(); while it is 0,
	 * page-supplied backgrounds are ignored.
	 */
	private int backgroundType = -1;
	public static String cityChangedAction = "ACTION_WEATHERACT_CITYNUMCHANGED";
	private ConfirmDialog confirmDialog;
	/**
	 * Elapsed-realtime timestamp of the last resume, recorded only when opened from home.
	 */
	private long resumeTimeMillis;
	/**
	 * Sum of visible time across pause/resume cycles, logged in onDestroy. For example, resuming
	 * at 10,000 ms and pausing at 13,500 ms adds 3,500.
	 */
	private int stayDurationMillis = 0;
	
	/**
	 * Stops anything tied to the visible page before the screen leaves the foreground. It releases
	 * the share dialog, tells the current page its scroll has ended, stops speech and saves the
	 * selected city. When opened from home, it adds this visit's time to the stay total.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (shareDialog != null) {
			shareDialog.release();
		}
		((WeatherView) flowView.getNowSelectView()).onScrollFinished();
		if (tts != null) {
			if (tts.isSpeaking()) {
				tts.stop();
			}
		}
		saveSelectedCity();
		if (fromHome && stayEnabled) {
        	stayDurationMillis += (int)(SystemClock.elapsedRealtime() - resumeTimeMillis);
        }
		
	}

	/**
	 * Delivers delayed messages to handlerMessage; message 0 loads the neighbouring pages.
	 */
	private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);

	/**
	 * Receives events from all three WeatherView pages.
	 */
	WeatherView.RefreshListener refreshListener = new WeatherView.RefreshListener() {
		@Override
		public void onWeatherLoaded(final WeatherData data) {
			if (data != null) {
				// Creates the share view lazily on the first non-null weather data and refreshes
				// its data 50 ms later; onClick only shares when this copy matches the visible
				// city.
				messageHandler.postDelayed(new Runnable() {
					public void run() {
						if (shareView == null) {
							initShareView();
						}
						shareView.setWeatherData(data);
					}

				}, 50);
			}
		}

		public void onCityChanged(final String city) {
			// Hops to the UI thread before touching cityText, and skips the update when the name
			// is unchanged.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!TextUtils.equals(cityName, city)) {
						cityName = city;
						cityText.setText(cityName);
					}
				}
			});
		}

		@Override
		public void onDetailClick() {
			// With no other activity counted, MainActivity is started first, so closing does not
			// leave the user without the main screen.
			if (appManager.getActivityCount() == defaultPageType) {
				Intent i = new Intent(WeatherMainActivity.this, MainActivity.class);
				startActivity(i);
			}
			close();
		}
		
		@Override
		public void onSpeechText(String text) {
			// Acts as a toggle: a second tap while speaking stops speech. The utterance id is
			// passed so the progress or completion listener set in onCreate fires when speech
			// ends.
			if (tts != null) {
				if (tts.isSpeaking()) {
					tts.stop();
				} else {
					HashMap<String, String> myHashAlarm = new HashMap<String, String>();
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
				}
			}
		}

		@Override
		public void onStopSpeech() {
			if (tts != null && tts.isSpeaking()) {
				tts.stop();
			}
		}
		
		@Override
		public void onVisibilityChanged(Boolean visible, final String url) {
			if (backgroundType == 0) {
				return;
			}
			// A non-empty URL is loaded into bgImage. If the image cache resolves it to a local
			// path rather than an http URL, the bitmap becomes the stored custom background and is
			// saved to disk. Either way, the layer then fades in.
			if (visible) {
				backgroundUrl = url;
				if (!TextUtils.isEmpty(backgroundUrl)) {
					bgImage.setVisibility(View.VISIBLE);
					bgImage.loadImage(backgroundUrl, R.drawable.blank, new ETNetImageView.LoadListener() {
						
						@Override
						public void onLoadSuccess(ETNetImageView imageView) {
							if (imageLoader == null) {
								imageLoader = ImageLoaderManager.getInstance(getApplicationContext());
							}
							String localPath = imageLoader.getCachedPath(backgroundUrl, -1);
							if (!localPath.startsWith("http")) {
								appManager.setCustomBackground(bgImage.getImageBitmap());
								AppSettings.getInstance(getApplicationContext()).setBackgroundPath(localPath);
								CommonUtils.saveBitmap(bgImage.getImageBitmap(), url);
							}
							AlphaAnimation anim0 = new AlphaAnimation(0.1f, 1.0f);
							anim0.setDuration(600);
							anim0.setAnimationListener(animationListener);
							bgImage.startAnimation(anim0);
						}
						
						@Override
						public void onLoadFailed(ETNetImageView imageView, String imageUrl) {
						}
					});
				} else {
					// An empty URL falls back to the configured background: the default bitmap for
					// types 0 and 2, otherwise a blank image over the theme colour.
					bgImage.loadImage("", R.drawable.blank);
					int type = getBackgoundImage();
					if (type == 0 || type == 2) {
						bgImage.setImageBitmap(appManager.getDefaultBackground());
					} else {
						bgImage.setImageResource(R.drawable.blank);
						bgImage.setBackgroundColor(appManager.getThemeColor());
					}
					bgImage.setVisibility(View.VISIBLE);
					// Fades from 0.1 to full opacity over 600 ms; animationListener then copies
					// the same image to the lower layer.
					AlphaAnimation anim0 = new AlphaAnimation(0.1f, 1.0f);
					anim0.setDuration(600);
					anim0.setAnimationListener(animationListener);
					bgImage.startAnimation(anim0);
				}
			}
		}
	};
	private RelativeLayout mainLayout;
	/**
	 * Upper layer that fades in a new background.
	 */
	private ETNetworkImageView bgImage;
	/**
	 * Lower layer that receives the same background once the fade ends, so both layers match
	 * afterwards.
	 */
	private ETNetworkImageView bgNetImage;
	/**
	 * Last background URL from a page; shared by the fade listener and the share flow.
	 */
	private String backgroundUrl = "";
	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Mirrors the choice just made for bgImage, using the same empty and non-empty URL
			// cases.
			if (!TextUtils.isEmpty(backgroundUrl)) {
				bgNetImage.loadImage(backgroundUrl, R.drawable.blank);
			} else {
				bgNetImage.loadImage("", R.drawable.blank);
				int type = getBackgoundImage();
				if (type == 0 || type == 2) {
					bgNetImage.setImageBitmap(appManager.getDefaultBackground());
				} else {
					bgNetImage.setImageResource(R.drawable.blank);
					bgNetImage.setBackgroundColor(appManager.getThemeColor());
				}
			}
		}
	};
	private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			try {
				if (status == TextToSpeech.SUCCESS) {
					if (tts.isLanguageAvailable(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE) {
						tts.setLanguage(Locale.CHINA);
						speechEnabled = true;
					} else if (tts.isLanguageAvailable(Locale.CHINESE) >= TextToSpeech.LANG_AVAILABLE) {
						tts.setLanguage(Locale.CHINESE);
						speechEnabled = true;
					} else if (tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE) >= TextToSpeech.LANG_AVAILABLE) {
						tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
						speechEnabled = true;
					} else if (tts.isLanguageAvailable(Locale.TRADITIONAL_CHINESE) >= TextToSpeech.LANG_AVAILABLE) {
						tts.setLanguage(Locale.TRADITIONAL_CHINESE);
						speechEnabled = true;
					} else {
						speechEnabled = false;
					}
					if(speechEnabled){
						tts.setSpeechRate((float) 0.9);
                    	tts.setPitch((float) 0.9);
					}
				} else {
					speechEnabled = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				speechEnabled = false;
			}

			((WeatherView) flowView.getNowSelectView()).setSpeech(speechEnabled);
			((WeatherView) flowView.getPreView()).setSpeech(speechEnabled);
			((WeatherView) flowView.getNextView()).setSpeech(speechEnabled);
		}
	};
	private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
		@Override
		public void onFlip(boolean isNext) {
			int type = 1;
			if (isNext) {
				// 下一个城市
				type = 1;
				cityIndex++;
				// After the move, the page beyond the new current city is preloaded. For example,
				// going from index 2 to 3 loads city 4 into the next view.
				loadNextCity();
			} else {
				// 上一个城市
				type = 2;
				cityIndex--;
				loadPreCity();
			}
			updateFlipState();
			// Title, indicator and page flags are only updated when the new index is inside the
			// list.
			if (cityIndex >= 0 && cityIndex < cityList.size()) {
				// 设置城市名字
				int cityNow = cityIndex;// 当前所在城市的位置
				CityItem item = cityList.get(cityNow);
				cityText.setText(item.name);

				indicator.setIndex(cityNow);

				((WeatherView) flowView.getNowSelectView()).setIsCurrent(true);
				((WeatherView) flowView.getNowSelectView()).setSpeech(speechEnabled);
				((WeatherView) flowView.getPreView()).setIsCurrent(false);
				((WeatherView) flowView.getPreView()).setSpeech(speechEnabled);
				((WeatherView) flowView.getNextView()).setIsCurrent(false);
				((WeatherView) flowView.getNextView()).setSpeech(speechEnabled);

				// Speech for the page just left is stopped so it does not continue over the new
				// city.
				if (tts != null) {
					if (tts.isSpeaking()) {
						tts.stop();
					}
				}
			}
			// Builds the swipe event payload; a JSON failure is only printed and the event is
			// still sent.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("path", WeatherMainActivity.class.getName());
				jsonObject.put("orient", type);
				jsonObject.put("components", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			CommonUtils.log("peacock---->args:" + jsonObject);
			PeacockManager.getInstance(WeatherMainActivity.this, AppConfig.PEACOCK_APP_KEY).onEvent(
					WeatherMainActivity.this, "scr-swipe", jsonObject);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String className = getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME);
		// Opened from a daily reminder, the window may show over the lock screen.
		if (DailyRemindActivity.class.getName().equals(className)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		setContentView(R.layout.activity_weather);
		EventBus.getDefault().register(this);
		appContext = this.getApplicationContext();
		Intent intent = getIntent();
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("notification", false);
			fromHome = intent.getBooleanExtra("isFromHome", false);
			fromWidget = intent.getBooleanExtra("isFromWidgetChangeCity", false);
			fromMsgCenter = intent.getBooleanExtra("isFromMsgCenterOrNotification", false);
			// When the notification tip dialog is about to be shown, fromMsgCenter is cleared so
			// the first load is not treated as coming from the message centre.
			if (fromMsgCenter && fromNotification && settingsPrefs.isShowWeatherNotificationTip()) {
				fromMsgCenter = false;
			}
		}

		prefs = AppSettings.getInstance(this);
		cityName = prefs.getCityName();
		cityKey = prefs.getCityKey();
		dbHelper = DBManager.getInstance(getApplicationContext());

		// On a restart request, the city in the intent is added to the database: GPS cities
		// through addGpsCity and queried with "1", others with "0". The queried row id then
		// becomes the saved current city id.
		if (intent != null && intent.getBooleanExtra("isNeedRestartActivity", false)) {
			cityName = intent.getStringExtra("cityname");
			cityKey = intent.getStringExtra("citykey");
			Cursor cursor;
			if (intent.getBooleanExtra("isFromGPS", false)) {
				dbHelper.addGpsCity(cityKey, cityName, "", 0);
				cursor = dbHelper.queryCity(cityKey, "1");
			} else {
				dbHelper.addCity(cityKey, cityName, "", 0, 0);
				cursor = dbHelper.queryCity(cityKey, "0");
			}
			if (cursor != null && cursor.moveToNext()) {
				settingsPrefs.setCurrentCityId(cursor.getInt(0));
			}
			if (cursor != null) {
				cursor.close();
			}
			prefs.setCity(cityName, cityKey);
		} else {
			// Without a restart request, the key at opening is kept for change detection in
			// saveSelectedCity.
			previousCityKey = cityKey;
		}
		// With no city key the screen cannot show weather, so it opens the city chooser with
		// request 4001, disables stay tracking and finishes.
		if (TextUtils.isEmpty(cityKey)) {
			stayEnabled = false;
			Intent intentChangeCity = new Intent(WeatherMainActivity.this, ChooseCityActivity.class);
			intentChangeCity.putExtra("isNeedRestartActivity", true);
			startActivityForResult(intentChangeCity, 4001);
			finish();
		} else {

			initViews();
			PeacockManager peacockManager = PeacockManager.getInstance(getApplicationContext(),
					AppConfig.PEACOCK_APP_KEY);
			PeacockHelper.getInstance(this).init(peacockManager, 3);
			initAfterCreate();

			// Re-checks the activity count after 1.5 s. The date label and home button type 13 are
			// shown only when the count equals defaultPageType; otherwise the label is hidden and
			// type 2 is used.
			messageHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (appManager.getActivityCount() == defaultPageType) {
						int day = Calendar.getInstance().get(Calendar.DATE);
						dateText.setVisibility(View.VISIBLE);
						dateText.setText(CommonUtils.getDayText(day));
						homeButton.setButtonType(13);
					} else {
						dateText.setVisibility(View.GONE);
						homeButton.setButtonType(2);
					}
				}
			}, 1500);
			// Built with the application context; onInitListener runs asynchronously and sets
			// speechEnabled.
			tts = new TextToSpeech(getApplicationContext(), onInitListener);
			// API 15 and later get the progress listener, older versions the completion listener.
			// Both end the page's speaking state on the UI thread when speech finishes, and the
			// progress listener does so on error too.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					
					@Override
					public void onStart(String utteranceId) {
					}
					
					@Override
					public void onError(String utteranceId) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								((WeatherView) flowView.getNowSelectView()).onScrollFinished();
							}

						});
					}
					
					@Override
					public void onDone(String utteranceId) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								((WeatherView) flowView.getNowSelectView()).onScrollFinished();
							}

						});
					}
				});
			} else {
				tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

					@Override
					public void onUtteranceCompleted(String utteranceId) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								((WeatherView) flowView.getNowSelectView()).onScrollFinished();
							}

						});
					}
				});
			}
		}
	}

	/**
	 * Picks the startup background in three cases. Type 0 uses the default bitmap for both layers
	 * and the root. Otherwise a saved path that exists on disk is used: its bitmap comes from the
	 * appManager cache, or is decoded from the file and cached there. If the path is missing, type
	 * 2 falls back to the default bitmap and any other type to the theme colour.
	 */
	private void loadBackground() {
		backgroundType = getBackgoundImage();
		if (backgroundType == 0) {
			Bitmap bg = appManager.getDefaultBackground();
			bgNetImage.setImageBitmap(bg);
			bgImage.setImageBitmap(bg);
			if (AppConfig.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				rootLayout.setBackground(new BitmapDrawable(bg));
			} else {
				rootLayout.setBackgroundDrawable(new BitmapDrawable(bg));
			}
		} else {
			String background = AppSettings.getInstance(getApplicationContext()).getBackgroundPath();
			if (!TextUtils.isEmpty(background) && new File(background).exists()) {
				Bitmap bg = appManager.getCustomBackground();
				if (bg == null) {
					Drawable d = Drawable.createFromPath(background);
					if (d != null) {
						bg = ((BitmapDrawable) d).getBitmap();
					}
					appManager.setCustomBackground(bg);
				}
				bgNetImage.setImageBitmap(bg);
				bgImage.setImageBitmap(bg);
			} else {
				if (backgroundType == 2) {
					Bitmap bg = appManager.getDefaultBackground();
					bgNetImage.setImageBitmap(bg);
					bgImage.setImageBitmap(bg);
					if (AppConfig.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						rootLayout.setBackground(new BitmapDrawable(bg));
					} else {
						rootLayout.setBackgroundDrawable(new BitmapDrawable(bg));
					}
				} else {
					int bg = appManager.getThemeColor();
					bgNetImage.setImageResource(R.drawable.blank);
					bgImage.setImageResource(R.drawable.blank);
					rootLayout.setBackgroundColor(bg);
				}
			}
		}
	}

	/**
	 * Order matters here: loadCityList sets cityIndex before the indicator reads it, loadAds fills
	 * adBeanMap before initFlowView hands it to the pages, and the background is applied last.
	 */
	private void initViews() {

		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		mainLayout = (RelativeLayout) findViewById(R.id.weather_main_layout);
		bgNetImage = (ETNetworkImageView) findViewById(R.id.et_bg);
		bgImage = (ETNetworkImageView) findViewById(R.id.et_bg_image);
		setThemeAttr(mainLayout);
		indicator = (IndicatorView) findViewById(R.id.indicatorView);
		moreButton = (ETIconButtonTextView) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(this);
		homeButton = (ETIconButtonTextView) findViewById(R.id.btn_home);
		homeButton.setOnClickListener(this);
		dateText = (TextView) findViewById(R.id.tv_date);
		// Initial state of the date label and home button; the delayed check in onCreate may
		// change it.
		if (appManager.isMainActivityRunning() == false) {
			int day = Calendar.getInstance().get(Calendar.DATE);
			dateText.setVisibility(View.VISIBLE);
			dateText.setText(CommonUtils.getDayText(day));
			homeButton.setButtonType(13);
		} else {
			dateText.setVisibility(View.GONE);
			homeButton.setButtonType(2);
		}

		cityLayout = (RelativeLayout) findViewById(R.id.layout_city);
		cityLayout.setOnClickListener(this);
		cityText = (TextView) findViewById(R.id.tv_city);

		loadCityList();
		int count = cityList.size();
		indicator.setCount(count);
		indicator.setIndex(cityIndex);
		cityText.setText(cityName);

		loadAds();
		initFlowView();

		// 如果是被通知启动的,判断是否需要show提示
		if (fromNotification && settingsPrefs.isShowWeatherNotificationTip()) {
			settingsPrefs.setShowWeatherNotificationTip(false);
			showNotificationSettingDialog();
		}
		
		loadBackground();

		shareLayout = (RelativeLayout) findViewById(R.id.rl_weather_share);
	}
	
	private void initShareView() {
		shareView = new WeatherShareView(this);
		shareLayout.addView(shareView.getView());
	}

	/**
	 * Fetches five ad slots and keeps only the first ad of each non-empty list; an empty or
	 * unparsed slot leaves its key absent from adBeanMap.
	 */
	private void loadAds() {
		PeacockManager peacockManager = PeacockManager.getInstance(getApplicationContext(),
				AppConfig.PEACOCK_APP_KEY);
		AdList icon_up = AdList.parse(
				peacockManager.getCommonADJSONData(this, 29, "weather_icon_up"), settingsPrefs);
		AdList icon_down = AdList.parse(
				peacockManager.getCommonADJSONData(this, 29, "weather_icon_down"),
				settingsPrefs);
		AdList banner = AdList.parse(
				peacockManager.getCommonADJSONData(this, 29, "weather_banner"), settingsPrefs);
		AdList bottomAd = AdList.parse(
				peacockManager.getCommonADJSONData(this, 30, ""), settingsPrefs);
		AdList oneAdList = AdList.parse(
				peacockManager.getCommonADJSONData(this, 29, "dsp"), settingsPrefs);

		if (icon_up != null && icon_up.ads.size() > 0) {
			adBeanMap.put("weather_icon_up", icon_up.ads.get(0));
		}
		if (icon_down != null && icon_down.ads.size() > 0) {
			adBeanMap.put("weather_icon_down", icon_down.ads.get(0));
		}
		if (banner != null && banner.ads.size() > 0) {
			adBeanMap.put("weather_banner", banner.ads.get(0));
		}
		if (bottomAd != null && bottomAd.ads.size() > 0) {
			adBeanMap.put("bottomAd", bottomAd.ads.get(0));
		}
		if (oneAdList != null && oneAdList.ads.size() > 0) {
			adBeanMap.put("oneAd", oneAdList.ads.get(0));
		}
	}

	/**
	 * Offers a shortcut to the weather notification settings; the negative button only dismisses.
	 */
	private void showNotificationSettingDialog() {
		confirmDialog = new ConfirmDialog(this);
		confirmDialog.setPositiveButton(ApplicationManager.sContext.getString(R.string.go2set),
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WeatherMainActivity.this, WeatherNotificationSettingActivity.class));
			}
		});
		confirmDialog.setNegativeButton(ApplicationManager.sContext.getString(R.string.iknow), null);
		confirmDialog.show();
	}

	/**
	 * Wires up the three pages that the flow view rotates through. Each gets the shared listener
	 * and ad map, and the first city load is posted 10 ms later.
	 */
	private void initFlowView() {
		flowView = (MyFlowViewHorizontal) findViewById(R.id.myflowview);
		flowView.setMyFlowViewHorizontalListener(flowListener);
		flowView.setIsUseAnimationWhenScroll(false);
		WeatherView pre = new WeatherView(this);
		pre.setRefreshWeatherListener(refreshListener);
		pre.setAdBeanMap(adBeanMap);
		WeatherView now = new WeatherView(this);
		now.setRefreshWeatherListener(refreshListener);
		now.setAdBeanMap(adBeanMap);
		WeatherView next = new WeatherView(this);
		next.setRefreshWeatherListener(refreshListener);
		next.setAdBeanMap(adBeanMap);

		flowView.setViews(pre, now, next);
		messageHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshCurrentCity();
			}
		}, 10);
	}

	/**
	 * Loads the current city into the centre page and consumes fromMsgCenter, so only this first
	 * load sees it as true. isToday follows the date label's visibility. It also updates flip
	 * limits and current flags, then schedules message 0 after 400 ms to fill the neighbours.
	 * Removing any pending message 0 first means quick repeated refreshes load the neighbours only
	 * once.
	 */
	private void refreshCurrentCity() {
		// 设置本张图
		WeatherView nowView = (WeatherView) flowView.getNowSelectView();
		int count = cityList.size();
		if (cityIndex >= 0 && cityIndex < count) {
			CityItem item = cityList.get(cityIndex);
			boolean isToday = dateText.getVisibility() == View.VISIBLE ? true : false;
			nowView.loadWeather(item.name, item.key, fromMsgCenter, isToday);
			fromMsgCenter = false;
		}
		updateFlipState();

		try {
			((WeatherView) flowView.getNowSelectView()).setIsCurrent(true);
			((WeatherView) flowView.getPreView()).setIsCurrent(false);
			((WeatherView) flowView.getNextView()).setIsCurrent(false);
			messageHandler.removeMessages(0);
			messageHandler.sendEmptyMessageDelayed(0, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadPreCity() {
		// 设置旧的图
		WeatherView preView = (WeatherView) flowView.getPreView();
		int count = cityList.size();
		// At the first city (index 0) there is no previous city, so the previous page keeps its
		// old content.
		if (cityIndex - 1 >= 0 && cityIndex - 1 < count) {
			CityItem item = cityList.get(cityIndex - 1);
			boolean isToday = dateText.getVisibility() == View.VISIBLE ? true : false;
			preView.loadWeather(item.name, item.key, fromMsgCenter, isToday);
		}
	}

	private void loadNextCity() {
		// 设置新的图
		WeatherView next = (WeatherView) flowView.getNextView();
		int count = cityList.size();
		// At the last city the next page keeps its old content.
		if (cityIndex + 1 >= 0 && cityIndex + 1 < count) {
			CityItem item = cityList.get(cityIndex + 1);
			boolean isToday = dateText.getVisibility() == View.VISIBLE ? true : false;
			next.loadWeather(item.name, item.key, fromMsgCenter, isToday);
		}
	}

	/**
	 * The gesture view is enabled only on the first city when appManager reports more activities
	 * than defaultPageType. Flips are allowed by default: right is blocked at index 0, left at the
	 * last index. For example, with 3 cities at index 2 only the right flip stays on. With one
	 * city both are blocked.
	 */
	public void updateFlipState() {
		if (cityIndex <= 0 && appManager.getActivityCount() > defaultPageType) {
			setIsGestureViewEnable(true);
		} else {
			setIsGestureViewEnable(false);
		}
		flowView.setIsCanFlip(true, true);
		if (cityIndex <= 0) {
			flowView.setIsCanRightFlip(false);
		}

		if (cityIndex >= cityList.size() - 1) {
			flowView.setIsCanLeftFlip(false);
		}
	}

	/**
	 * Rebuilds cityList from the database. Column 0 is the id, 1 the key and 2 the name; sort is
	 * read only when the column exists. Rows with an empty key are deleted instead of listed, and
	 * i counts only kept rows, so cityIndex matches list positions. The first match wins: by saved
	 * city id when it is not -1, otherwise by cityKey. With no match, cityIndex keeps its previous
	 * value. Exceptions are printed and leave whatever was added so far.
	 */
	private void loadCityList() {
		cityList.clear();
		try {
			Cursor citys = dbHelper.queryCities();
			if (citys != null && citys.moveToFirst()) {

				boolean flag = false;
				int i = 0;
				
				
				int pre_cityNum =  settingsPrefs.getCurrentCityId();

				do {
					String a_key = citys.getString(1);
					
					if (!TextUtils.isEmpty(a_key)) {
						CityItem item = new CityItem();
						item.name = citys.getString(2);
						item.key = a_key;
						item.id = citys.getInt(0);
						
						int sort_index = citys.getColumnIndex("sort");
						if(sort_index != -1){
							item.sort = citys.getInt(sort_index);
						}

						if (!flag) {
							if (pre_cityNum != -1) {
								if(item.id == pre_cityNum){
									cityIndex = i;
									flag = true;
								}
							} else {
								if (item.key.equals(cityKey)) {
									// 当前城市
									// 缓存当前城市的位置
									cityIndex = i;
									flag = true;
								}
							}
						}
						i++;
						cityList.add(item);
					} else {
						dbHelper.deleteCity(citys.getInt(0));
					}
				} while (citys.moveToNext());
				
				citys.close();
			} else if (citys != null) {
				citys.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces "city today weather low~high°C;" followed by tomorrow, taken as the forecast right
	 * after today's index. When today is found and indexes has more than two entries, the third
	 * entry's value is added on a new line. For example, with today at index 1 of 5 forecasts,
	 * entries 1 and 2 are used. trim drops the trailing space.
	 */
	private String buildShareDescription(WeatherData weatherData) {
		if (weatherData == null) {
			return "";
		}

		StringBuffer weatherToday = new StringBuffer();
		weatherToday.append(weatherData.city + " ");
		String limitString = "";
		int count = weatherData.forecasts.size();
		int index = weatherData.getTodayIndex();
		if (weatherData != null && count > 0 && index >= 0 && index < count) {
			DailyWeather2 daily = weatherData.forecasts.get(index);
			weatherToday.append(getString(R.string.today) + " ");
			weatherToday.append(CommonUtils.isDaytime(daily) ? daily.dayWeather : daily.nightWeather).append(" ");
			weatherToday.append(daily.low).append("~").append(daily.high).append("°C;");

			if (weatherData.indexes.size() > 0 && weatherData.indexes.size() > 2) {
				limitString = weatherData.indexes.get(2).value;
			}
		}
		index = index + 1;
		if (weatherData != null && weatherData.forecasts.size() > 0 && index < weatherData.forecasts.size()) {
			DailyWeather2 daily = weatherData.forecasts.get(index);
			weatherToday.append(getString(R.string.tomorrow) + " ");
			weatherToday.append(daily.dayWeather).append(" ");
			weatherToday.append(daily.low).append("~").append(daily.high).append("°C;");
		}
		if (limitString.equals("") == false) {
			weatherToday.append("\n" + limitString);
		}
		return weatherToday.toString().trim();
	}

	/**
	 * Builds the topic line for sharing: city, then the weather description, falling back to the
	 * day or night forecast. Then low~high, the AQI level name when the level is below 6 (the
	 * levels used as array positions), and day or night wind direction and power. Without a today
	 * forecast only the topic tag is returned.
	 */
	private String buildShareTopicText(WeatherData weatherData) {
		StringBuffer weatherToday = new StringBuffer();
		weatherToday.append("#示例日历#");

		int count = weatherData.forecasts.size();
		int index = weatherData.getTodayIndex();
		if (index >= 0 && index < count) {
			weatherToday.append(weatherData.city).append(",");
			DailyWeather2 daily = weatherData.forecasts.get(index);
			boolean isDay = CommonUtils.isDaytime(daily);
			if (!TextUtils.isEmpty(weatherData.weatherDesc)) {
				weatherToday.append(weatherData.weatherDesc).append(",");
			} else {
				weatherToday.append(isDay ? daily.dayWeather : daily.nightWeather).append(",");
			}
			weatherToday.append(daily.low).append("~").append(daily.high).append(",");
			int status = CommonUtils.getAqiLevel(daily.aqi);
			if (status < 6) {
				weatherToday.append(appContext.getResources().getStringArray(R.array.weather_enviroment_level)[status])
						.append(",");
			}
			weatherToday.append(isDay ? daily.dayWindDirection : daily.nightWindDirection)
					.append(isDay ? daily.dayWindPower : daily.nightWindPower).append("。");
		}

		return weatherToday.toString();
	}
	

	/**
	 * Returns the icon file for today's day or night weather type, or "" when the data is null or
	 * has no today forecast; onClick then falls back to the screenshot path.
	 */
	private String getWeatherIconPath(WeatherData weatherData) {
		if (weatherData == null) {
			return "";
		}
		String path = "";
		int index = weatherData.getTodayIndex();
		if (index >= 0 && index < weatherData.forecasts.size()) {
			DailyWeather2 daily = weatherData.forecasts.get(index);
			boolean isDay = CommonUtils.isDaytime(daily);
			int num = CommonUtils.getDayNightType(daily);
			int climateIndex = WeatherIconUtil.getIconIndex(isDay ? daily.dayType : daily.nightType, num);
			path = WeatherIconUtil.getIconPath(this, WeatherIconUtil.ICON_NAMES[climateIndex]);
		}
		return path;
	}

	@Override
	public void handlerMessage(Message msg) {
		// Message 0 is sent by refreshCurrentCity to load both neighbours.
		switch (msg.what) {
		case 0:
			loadPreCity();
			loadNextCity();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Sharing only proceeds when the share view holds data for the same city as the visible
		// page, so the shared card matches the screen. The current background bitmap is copied
		// into the share view before the dialog is built.
		if (v == moreButton) {
			// 分享
			WeatherData weatherData = ((WeatherView) flowView.getNowSelectView()).getWeatherData();
			if (shareView != null) {
    			WeatherData data = shareView.getWeatherData();
    			if(weatherData != null && data != null && TextUtils.equals(weatherData.city, data.city)) {
    				Bitmap bg = bgImage.getImageBitmap();
    				if (bg != null) {
    					shareView.setBackgroundImage(bg, backgroundUrl);
    				}
        			shareDialog = new ShareDialog(this);
                    shareDialog.setStatisticsParams("share", -1, 13);
        		    String title = String.format(getString(R.string.weather_share_title), cityName);
        		    String shareDate = getWeatherIconPath(weatherData);
        		    
        		    // Uses the weather icon as the share image when one was found, otherwise the
        		    // screenshot file.
        		    if(!TextUtils.isEmpty(shareDate)){
        		        shareDialog.setShareContent(title, buildShareDescription(weatherData), shareDate,
        		                weatherData.htmlUrl);
        		    }else{
        		        shareDialog.setShareContent(title, buildShareDescription(weatherData),
        		                AppConfig.IMAGE_DIR + "shot.jpg", weatherData.htmlUrl);
        		    }
        		    shareDialog.setScreenshotPath(AppConfig.IMAGE_DIR + "shot.jpg");
        		    // Marks the moments and weibo platforms with value 1 for the dialog.
        		    Hashtable<String, Integer> sharePlatforms = new Hashtable<String, Integer>();
        		    sharePlatforms.put("pyq", 1);
        		    sharePlatforms.put("weibo", 1);
        		    shareDialog.setPlatforms(sharePlatforms);
        		    shareDialog.setTopicText(buildShareTopicText(weatherData));
        		    shareDialog.show();
        		    // The share view's bottom drawable is set 120 ms after the dialog shows.
        		    messageHandler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            ShareUtils.setDrawable(shareView.getBottomView(), R.drawable.weather_share_bottom);
                        }
                    }, 120);
    			}
			}
		} else if (v == homeButton) {
			if (appManager.getActivityCount() == defaultPageType) {
				Intent i = new Intent(WeatherMainActivity.this, MainActivity.class);
				startActivity(i);
			}
			close();
		} else if (v == cityLayout) {
			Intent intent = new Intent(this, AddCityActivity.class);
			startActivityForResult(intent, 4002);
			StatisticsUtils.onEvent("change", -1, 13, 0, "", "");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 4001 comes from the chooser launched when no city existed. An empty key closes
		// the screen. Otherwise the city is stored the same way as in onCreate's restart path, and
		// the list and page are rebuilt.
		if (resultCode == RESULT_OK) {
			String name = "";
			String key = "";
			boolean isFromGps = false;
			if (data != null) {
				isFromGps = data.getBooleanExtra("isFromGPS", false);
				name = data.getStringExtra("cityname");
				key = data.getStringExtra("citykey");
			}
			switch (requestCode) {
			case 4001:
				if (TextUtils.isEmpty(key)) {
					stayEnabled = false;
					close();
				} else {
					stayEnabled = true;
					cityName = name;
					cityKey = key;
					Cursor c;
					if (isFromGps) {
						dbHelper.addGpsCity(cityKey, cityName, "", 0);
						c = dbHelper.queryCity(cityKey, "1");
					} else {
						dbHelper.addCity(cityKey, cityName, "", 0, 0);
						c = dbHelper.queryCity(cityKey, "0");
					}
					if (c != null && c.moveToNext()) {
						settingsPrefs.setCurrentCityId(c.getInt(0));
					}
					if (c != null) {
						c.close();
					}
					prefs.setCity(cityName, cityKey);
					cityText.setText(cityName);
					loadCityList();
					indicator.setCount(cityList.size());
					indicator.setIndex(cityIndex);

					refreshCurrentCity();
				}
				break;

			case 4002:
				// Reads the city back from prefs rather than the result intent, then reloads the
				// list so cityIndex follows the saved current city.
				cityName = prefs.getCityName();
				cityKey = prefs.getCityKey();
				cityText.setText(cityName);
				loadCityList();
				indicator.setCount(cityList.size());
				indicator.setIndex(cityIndex);

				refreshCurrentCity();
				break;

			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED && requestCode == 2) {
			stayEnabled = false;
			finish();
		}
	}

	@Override
	protected void onSceneReady() {
		super.onSceneReady();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through close() rather than the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			close();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean isGotoSlideGuide() {
		return false;
	}

	/**
	 * Stores the city of the visible page as the current city. When the screen came from the
	 * widget, or the key differs from previousCityKey, it flags CalendarFragment for a data
	 * refresh and broadcasts a weather update. An out-of-range cityIndex, such as with an empty
	 * list, throws inside the try and nothing is saved.
	 */
	private void saveSelectedCity() {
		try {
			CityItem item = cityList.get(cityIndex);
			settingsPrefs.setCurrentCityId(item.id);
			if (!item.name.equals(cityKey)) {
				cityName = item.name;
				cityKey = item.key;
				prefs.setCity(cityName, cityKey);
			}
			if (fromWidget || !previousCityKey.equals(cityKey)) {
				previousCityKey = cityKey;
				CalendarFragment.needsDataRefresh = true;
				messageHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
						sendBroadcast(intent);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the launcher to add a weather shortcut with duplicates disallowed; the success toast
	 * follows the broadcast without any reply from the launcher.
	 */
	private void createShortcut() {
		try {
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name_weather));
			intent.putExtra("duplicate", false);
			Intent finalIntent = new Intent(Intent.ACTION_MAIN);
			CommonUtils.fillLauncherIntent(appContext, finalIntent, false);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, finalIntent);
			Intent.ShortcutIconResource shortCutIcon = Intent.ShortcutIconResource.fromContext(this,
					R.drawable.app_ic_weather);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortCutIcon);
			sendBroadcast(intent);
			CommonUtils.showToast(getApplicationContext(), getString(R.string.create_short_success));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.weather_shorcut, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		// item01 in the weather_shorcut menu is the only handled item; every selection returns
		// true.
		if (id == R.id.item01) {
			createShortcut();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A city name that differs from prefs means another screen changed the city, so the list,
		// title and page are rebuilt.
		if (!cityName.equals(prefs.getCityName())) {
			cityKey = prefs.getCityKey();
			loadCityList();
			indicator.setIndex(cityIndex);
			if (cityIndex >= 0 && cityIndex < cityList.size()) {
				CityItem item = cityList.get(cityIndex);
				cityText.setText(item.name);
			}
			refreshCurrentCity();
		}
		if (fromHome) {
        	// Start of the visible interval that onPause adds to stayDurationMillis.
        	resumeTimeMillis = SystemClock.elapsedRealtime();
        }
		StatisticsUtils.onEvent("page_view", -1, 13, 0, "", "");
	}

	@Override
	protected void onDestroy() {
		ActivityHelper.removeActivity(this);
		try {
			// Stay time and the return event are logged only when opened from home with tracking
			// still on; md defaults to 1 and c_id to -1 when absent.
			if (fromHome && stayEnabled) {
				UmengStats.logFeedStart(this, "weather", "click2Stay", stayDurationMillis);
				int md = getIntent().getIntExtra("md", 1);
				int c_id = getIntent().getIntExtra("c_id", -1);
	            String pos = getIntent().getStringExtra("pos");
	            StatisticsUtils.onEvent("return", c_id, md, 0, TextUtils.isEmpty(pos) ? "" : pos, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Pairs with the register in onCreate.
		EventBus.getDefault().unregister(this);
		// tts is null when onCreate exited early for lack of a city, hence the check.
		if(tts != null){
            tts.shutdown();
        }
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread; it reloads the city list and refreshes the visible
	 * page the same way onResume does.
	 */
	public void onEventMainThread(WeatherRefreshEvent event) {
		if (event != null) {
			loadCityList();
			indicator.setIndex(cityIndex);
			if (cityIndex >= 0 && cityIndex < cityList.size()) {
				CityItem item = cityList.get(cityIndex);
				cityText.setText(item.name);
			}
			refreshCurrentCity();
		}
	}

}
