/*
 * Shows the user's weather cities in a drag-sortable list where they can pick a city, reorder,
 * delete, add new ones through ChooseCityActivity and refresh their weather. The city list comes
 * from the WeatherManager singleton and is re-read after each change made through it. The
 * WeatherLoader singleton fetches weather and reports back through weatherCallback, which fills
 * each CityItem and redraws the adapter. The flags refreshing and refreshIndex track the running
 * fetch, and setCancelled on the loader stops its results when the user backs out or picks that
 * city. Edit mode defers saving a new order until it is left, and resultChanged decides in
 * onFinish whether the caller, the event bus or the widget hear about changes.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.event.busEvent.CityChangedEvent;
import cn.ralvitor.ecalendar.event.busEvent.WeatherRefreshEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.WeatherLoader;
import cn.ralvitor.ecalendar.manager.WeatherManager;
import cn.ralvitor.ecalendar.view.dragsort.DragController;
import cn.ralvitor.ecalendar.view.dragsort.DragSortListView;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class AddCityActivity extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback {
	private LinearLayout rootLayout;
	private ETIconButtonTextView backButton, addButton, editButton;
	private DragSortListView cityListView;
	private PullToRefreshRelativeLayout refreshLayout;
	/**
	 * Holds this activity for use inside the anonymous listeners.
	 */
	private Activity activity;
	private DBManager cityDbManager;
	private WeatherManager cityManager;
	private WeatherLoader weatherManager;
	private ArrayList<CityItem> cityList;
	private CityListAdapter adapter;
	private DragController dragController;
	/**
	 * Set by onDrop and read by toggleEditMode, which saves the city order only when leaving edit
	 * mode after a drop.
	 */
	private boolean editMode = false;
	private boolean cityOrderChanged = false;
	/**
	 * Guards against starting a second refresh while one runs; cleared by onComplete, onError,
	 * back and the back key.
	 */
	private boolean refreshing = false;
	/**
	 * List position of the city being refreshed on its own, or -1 when none; a tap on that
	 * position cancels the fetch.
	 */
	private int refreshIndex = -1;
	public int selectedIndex = -1;
	/**
	 * Set after adding a city so onComplete tells the manager the cities changed.
	 */
	private boolean pendingWeatherRefresh = false;
	private boolean resultChanged = false;
	private boolean fromLocalTab = false;

	private boolean fromWidgetCityChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed to selectCity and, after adding a city, makes the activity flag the calendar for
		// reload and send the weather-updated broadcast.
		fromLocalTab = getIntent().getBooleanExtra("isFromLocalTab", false);

		// When set, onFinish notifies the widget instead of setting a result, and picking a city
		// keeps resultChanged.
		fromWidgetCityChange = getIntent().getBooleanExtra("isFromWidgetChangeCity", false);

		setContentView(R.layout.activity_add_city);
		activity = this;
		initViews();
	}

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.linear);
		setThemeAttr(rootLayout);
		updateBackground();

		cityManager = WeatherManager.getInstance(getApplicationContext());
		// loadCities must run before getCityList so the list reflects the stored cities.
		cityManager.loadCities();
		cityList = cityManager.getCityList();
		weatherManager = WeatherLoader.getInstance(getApplicationContext());
		initListView();

		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		addButton = (ETIconButtonTextView) findViewById(R.id.btn_add);
		addButton.setOnClickListener(this);
		editButton = (ETIconButtonTextView) findViewById(R.id.btn_city_edit);
		editButton.setOnClickListener(this);

		refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pull_to_refresh_layout);
		refreshLayout.setTextColorType(1);
		refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// The header is reset at once; refresh progress is tracked by the refreshing flag,
				// not by the header.
				refreshLayout.resetHeader();
				if (!CommonUtils.isNetworkAvailable(activity)) {
					CommonUtils.showToast(activity, R.string.syn_nonetwork);
				} else if (!refreshing) {
					// Leaving edit mode first saves any new order before the refresh uses
					// cityList.
					if (editMode) {
						toggleEditMode();
					}
					refreshing = true;
					// Clears a cancel flag left by an earlier back press or selection; onLoaded
					// ignores data while the loader is cancelled.
					weatherManager.setCancelled(false);
					refreshWeather(true, "", "");
				}
			}

			@Override
			public void onPullReset() {

			}
		});
	}

	private void updateBackground() {
		int backgoundImage = getBackgoundImage();

		// Background choice: 0 uses the default bitmap; any other value uses the custom image file
		// if it exists; without the file, 2 falls back to the default and other values to the
		// theme color. setBackground needs Jelly Bean, so older versions use
		// setBackgroundDrawable.
		if (backgoundImage == 0) {
			if (AppConfig.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
				rootLayout.setBackground(new BitmapDrawable(backgroundManager.getDefaultBackground()));
			} else {
				rootLayout.setBackgroundDrawable(new BitmapDrawable(backgroundManager.getDefaultBackground()));
			}
		} else {
			String bgImage = AppSettings.getInstance(getApplicationContext()).getBackgroundPath();
			if (!TextUtils.isEmpty(bgImage) && new File(bgImage).exists()) {
				Bitmap backgroundBitmap = backgroundManager.getCustomBackground();
				// The custom image is decoded once and cached in backgroundManager for later
				// screens.
				if (backgroundBitmap == null) {
					Drawable drawable = Drawable.createFromPath(bgImage);
					if (drawable != null)
						backgroundBitmap = ((BitmapDrawable) drawable).getBitmap();
					backgroundManager.setCustomBackground(backgroundBitmap);
				}
				if (AppConfig.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
					rootLayout.setBackground(new BitmapDrawable(backgroundBitmap));
				} else {
					rootLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
				}
			} else if (backgoundImage == 2) {
				if (AppConfig.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
					rootLayout.setBackground(new BitmapDrawable(backgroundManager.getDefaultBackground()));
				} else {
					rootLayout.setBackgroundDrawable(new BitmapDrawable(backgroundManager.getDefaultBackground()));
				}
			} else {
				rootLayout.setBackgroundColor(backgroundManager.getThemeColor());
			}
		}
	}

	private void initListView() {
		cityListView = (DragSortListView) findViewById(R.id.lv_city);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Taps do nothing in edit mode, and a position beyond the list is ignored.
				if (!editMode) {
					if (cityList.size() > i) {
						// Picking the city whose weather is still loading cancels that fetch so
						// its results are dropped.
						if (refreshing && i == refreshIndex) {
							weatherManager.setCancelled(true);
							refreshing = false;
						}
						cityManager.selectCity(i, fromLocalTab);
						Intent result = new Intent();
						result.putExtra("cityname", cityList.get(i).cityName);
						result.putExtra("citykey", cityList.get(i).cityKey);
						result.putExtra("province", "");
						settingsPrefs.setCurrentCityId(cityList.get(i).id);
						AddCityActivity.this.setResult(RESULT_OK, result);
						CityChangedEvent event = new CityChangedEvent();
						event.type = 0;
						EventBus.getDefault().post(event);
						// Picking a city already set the result and posted the event, so
						// resultChanged is cleared to keep onFinish from sending a second, empty
						// result; the widget case keeps it so the widget is still notified.
						if (!fromWidgetCityChange) {
							resultChanged = false;
						}
						close();
					}
				}
			}
		});

		cityListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				toggleEditMode();
				return true;
			}
		});

		// The adapter is built when the handler processes message 0, so adapter can still be null
		// right after initViews.
		messageHandler.sendEmptyMessage(0);

		dragController = new DragController(cityListView);
		dragController.setRemoveEnabled(false);
		dragController.setDragInitMode(0);
		dragController.setDragHandleId(R.id.iv_drag);
		dragController.setSortEnabled(true);
		dragController.setBackgroundColor(getResources().getColor(R.color.white_40));
		// the location city stays pinned at the top of the list
		if (cityManager.hasLocationCity) {
			dragController.setFixedItemCount(1);
		} else {
			dragController.setFixedItemCount(0);
		}
		cityListView.setFloatViewManager(dragController);
		cityListView.setOnTouchListener(dragController);
		cityListView.setDragEnabled(true);
		cityListView.setDropListener(new DragSortListView.DragSortListener() {
			@Override
			public void onDrag(int from, int to) {
			}

			@Override
			public void onDrop(int from, int to) {
				// The new order lives only in the manager until toggleEditMode saves it on leaving
				// edit mode.
				cityOrderChanged = true;
				cityManager.moveCity(from, to);
				// cityList is re-read so positions match the manager after the move.
				cityList = cityManager.getCityList();

				adapter.notifyDataSetChanged();
			}

			@Override
			public void onRemove(int i) {
			}
		});
		cityListView.setDivider(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Cancelling the loader first keeps late weather results from touching this screen.
			weatherManager.setCancelled(true);
			close();
			break;
		case R.id.btn_add:
			// At most nine cities, the location city included.
			if (cityList.size() >= 9) {
				CommonUtils.showToast(activity, getString(R.string.city_too_much));
			} else {
				ArrayList<String> keys = new ArrayList<>();
				String localKey = "";
				// The location city's key is sent apart from the others so the chooser can tell
				// the two apart.
				for (CityItem item : cityList) {
					if (item.isLocation) {
						localKey = item.cityKey;
					} else {
						keys.add(item.cityKey);
					}
				}

				Intent intent = new Intent(this, ChooseCityActivity.class);
				intent.putStringArrayListExtra("cityKeyList", keys);
				intent.putExtra("locationCityKey", localKey);
				// Request code 4001 is the one onActivityResult accepts.
				startActivityForResult(intent, 4001);
			}
			break;
		case R.id.btn_city_edit:
			toggleEditMode();
			break;
		}
	}

	@Override
	protected void onFinish() {
		// A refresh still running when the screen closes is cancelled with a toast.
		if (refreshing) {
			refreshing = false;
			refreshIndex = -1;
			CommonUtils.showToast(getApplicationContext(), R.string.cancal_refresh);
			weatherManager.setCancelled(true);
		}
		if (resultChanged) {

			if (fromWidgetCityChange) {
				Intent result = new Intent();
				result.putExtra("isFromWidgetChangeCity", true);
				CommonUtils.notifyWidget(activity, result);
			} else {
				setResult(RESULT_OK, new Intent());
				CityChangedEvent event = new CityChangedEvent();
				event.type = 0;
				EventBus.getDefault().post(event);
			}
		}
		super.onFinish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves edit mode (adapter mode 1), then cancels a running refresh, and only
		// then closes; the key is always consumed.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (adapter != null && adapter.getMode() == 1) {
				toggleEditMode();
			} else if (refreshing) {
				refreshing = false;
				refreshIndex = -1;
				CommonUtils.showToast(getApplicationContext(), R.string.cancal_refresh);
				weatherManager.setCancelled(true);
			} else {
				close();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void toggleEditMode() {
		// Saving happens only when leaving edit mode after a drop, and WeatherRefreshEvent lets
		// other screens pick up the new order.
		if (editMode && cityOrderChanged) {
			cityManager.saveCities();
			cityList = cityManager.getCityList();
			EventBus.getDefault().post(new WeatherRefreshEvent());
		}
		editMode = !editMode;
		// Pull-to-refresh is off while editing so a refresh cannot run during reordering.
		refreshLayout.setIsCanPullToRefresh(!editMode);

		editButton.setButtonType(editMode ? 16 : 15);

		if (adapter != null) {
			if (editMode) {
				cityListView.setDragEnabled(true);
				adapter.setMode(1);
			} else {
				cityListView.setDragEnabled(false);
				adapter.setMode(0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 4001) {
			String cityname = data.getStringExtra("cityname");
			String citykey = data.getStringExtra("citykey");
			String province = data.getStringExtra("province");
			boolean isFromGPS = data.getBooleanExtra("isFromGPS", false);

			CityItem addItem = new CityItem();
			addItem.cityName = cityname;
			addItem.cityKey = citykey;
			addItem.province = province;

			cityDbManager = DBManager.getInstance(getApplicationContext());
			Cursor weather;
			// A GPS city is saved as current weather and looked up with "1"; a chosen city is
			// saved with the list size as its position and looked up with "0".
			if (isFromGPS) {
				cityDbManager.saveCurrentWeather(citykey, cityname, "", 0L);
				weather = cityDbManager.queryWeatherCacheByLocation(citykey, "1");
			} else {
				cityDbManager.saveWeatherCache(citykey, cityname, "", 0L, cityList.size());
				weather = cityDbManager.queryWeatherCacheByLocation(citykey, "0");
			}

			// The first matching row's first column becomes the item's id and the current city id.
			if (weather != null && weather.moveToNext()) {
				addItem.id = weather.getInt(0);
				settingsPrefs.setCurrentCityId(addItem.id);
			}

			if (weather != null) {
				weather.close();
			}

			// When opened from the local tab, the calendar is flagged for reload and the
			// weather-updated broadcast is sent.
			if (fromLocalTab) {
				CalendarFragment.needsDataRefresh = true;
				sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE"));
			}
			cityRecorder.recordAddedCity(cityname, citykey);

			resultChanged = true;

			// cityList and the manager's weather list are kept aligned by index, so the old
			// location entry is removed from both before the new one goes in at position 0.
			if (isFromGPS) {
				// a new location city replaces the old one and goes to the top
				int localIndex = -1;
				for (int i = 0, size = cityList.size(); i < size; i++) {
					if (cityList.get(i).isLocation) {
						localIndex = i;
						break;
					}
				}
				CommonUtils.logD("devuser xxx " + localIndex);
				if (localIndex != -1 && localIndex < cityList.size()) {
					cityList.remove(localIndex);
					if (localIndex < cityManager.getWeatherList().size()) {
						cityManager.getWeatherList().remove(localIndex);
					}
				}

				addItem.isLocation = true;
				cityManager.hasLocationCity = true;
				// The new location city occupies row 0, so one fixed row is restored even if none
				// existed.
				dragController.setFixedItemCount(1);
				cityList.add(0, addItem);
			} else {
				addItem.isLocation = false;
				cityList.add(addItem);
			}

			WeatherData weatherData = new WeatherData();
			weatherData.city = cityname;
			weatherData.cityKey = citykey;
			// A GPS city is refreshed at index 0 and saved at once; a chosen city goes last, e.g.
			// with three cities before adding it sits at index 3 and refreshIndex is 3.
			if (isFromGPS) {
				cityManager.getWeatherList().add(0, weatherData);
				refreshIndex = 0;
				cityManager.saveCities();
			} else {
				cityManager.getWeatherList().add(weatherData);
				refreshIndex = cityList.size() - 1;
			}
			// refreshIndex must be set before refreshWeather, which passes it to the loader for a
			// single-city fetch.
			pendingWeatherRefresh = true;
			refreshing = true;
			refreshWeather(false, citykey, cityname);

			// The adapter may not exist yet if message 0 has not been handled.
			if (adapter == null) {
				adapter = new CityListAdapter(activity);
				adapter.setData(cityList, addItem.id);
				cityListView.setAdapter(adapter);
			} else {
				adapter.setData(cityList, addItem.id);
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Receives WeatherLoader results; each result is written into the CityItem at the reported
	 * index, and indexes outside cityList are ignored.
	 */
	WeatherLoader.Callback weatherCallback = new WeatherLoader.Callback() {
		@Override
		public void onStart(String cityKey, int index) {

		}

		@Override
		public void onLoaded(String cityKey, int index, WeatherData data) {
			if (index >= 0 && index < cityList.size()) {
				CityItem item = cityList.get(index);
				// Null data or a cancelled loader leaves the item unchanged, but the list is still
				// redrawn.
				if (data != null && !weatherManager.isCancelled()) {
					item.currentTemp = data.temp;
					int todayIndex = data.getTodayIndex();
					// A today index outside the forecast list skips all forecast-based fields,
					// including the current temperature's companions.
					if (todayIndex < data.forecasts.size()) {
						DailyWeather2 dailyWeather = data.forecasts.get(todayIndex);
						boolean isDay = CommonUtils.isDaytime(dailyWeather);
						item.isDay = isDay;
						item.highTemp = dailyWeather.high;
						item.lowTemp = dailyWeather.low;
						// A current description wins; otherwise the day or night forecast is used
						// depending on isDaytime for today's entry.
						if (!TextUtils.isEmpty(data.weatherDesc)) {
							item.weatherType = data.weatherDesc;
							// The icon is looked up by the id that resolveWeatherIconId returns,
							// used as an index into fifteenWeatherIcons.
							item.weatherIcon = WeatherIconUtil.fifteenWeatherIcons[WeatherIconUtil.resolveWeatherIconId(data.weatherType, data.weatherDesc, isDay)];
						} else {
							item.weatherType = isDay ? dailyWeather.dayWeather : dailyWeather.nightWeather;
							item.weatherIcon = WeatherIconUtil.fifteenWeatherIcons[WeatherIconUtil.resolveWeatherIconId(isDay ? dailyWeather.dayType : dailyWeather.nightType, item.weatherType, isDay)];
						}
						// Air quality falls back to today's forecast aqi when the live reading is
						// missing or empty.
						if (data.airQuality != null) {
							if (!TextUtils.isEmpty(data.airQuality.quality)) {
								item.airQuality = data.airQuality.quality;
							} else {
								item.airQuality = dailyWeather.aqi;
							}
						} else {
							item.airQuality = dailyWeather.aqi;
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onComplete(String cityKey, int index) {
			refreshing = false;
			refreshIndex = -1;
			// Only a refresh started by adding a city notifies the manager, and only once.
			if (pendingWeatherRefresh) {
				pendingWeatherRefresh = false;
				cityManager.notifyCityChanged(-1, 1);
			}
		}

		@Override
		public void onError(String cityKey, int index) {
			refreshing = false;
			refreshIndex = -1;
			// After an error the cancel flag is cleared so the next refresh is not ignored.
			selectedIndex = -1;
			weatherManager.setCancelled(false);
		}
	};

	/**
	 * all refreshes every city in cityList; otherwise only cityKey is fetched and reported at
	 * refreshIndex.
	 */
	public void refreshWeather(boolean all, String cityKey, String cityName) {
		if (all) {
			weatherManager.refreshAll(cityList, weatherCallback);
		} else {
			weatherManager.refreshCity(cityKey, cityName, refreshIndex, weatherCallback);
		}
	}

	HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);

	@Override
	public void handlerMessage(Message message) {
		switch (message.what) {
		// Builds the adapter once, marking the stored current city id, and only redraws on later
		// messages.
		case 0:
			if (adapter == null) {
				adapter = new CityListAdapter(AddCityActivity.this);
				int currentIndex = settingsPrefs.getCurrentCityId();
				adapter.setData(cityList, currentIndex);
				adapter.setOnDeleteListener(new CityListAdapter.OnDeleteListener() {
					@Override
					public void onDelete(int position) {
						// The last remaining city cannot be deleted.
						if (cityList.size() == 1) {
							CommonUtils.showToast(AddCityActivity.this, R.string.oneCityCantBeDel);
						} else {
							try {
								cityDbManager = DBManager.getInstance(getApplicationContext());
								if (position < cityList.size()) {
									// Deleting the location city also unpins the first row and
									// records that the user removed it.
									if (cityList.get(position).isLocation) {
										cityManager.hasLocationCity = false;
										dragController.setFixedItemCount(0);
										cityDbManager.deleteLocationCity();
										settingsPrefs.setLocationCityRemoved(true);
									} else {
										cityDbManager.deleteCity(cityList.get(position).cityKey);
									}

									// removeCity updates the manager first, then cityList is
									// re-read so both agree.
									cityManager.removeCity(position);
									cityList = cityManager.getCityList();
								}
							} catch (Exception e) {
								// Errors are only printed; resultChanged and saveCities still run
								// afterwards.
								e.printStackTrace();
							}
							resultChanged = true;
							cityManager.saveCities();
						}

					}
				});
				cityListView.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();
			break;
		}
	}
}
