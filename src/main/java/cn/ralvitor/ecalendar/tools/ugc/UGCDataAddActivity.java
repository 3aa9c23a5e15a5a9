package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EGuideDataFragmentActivity;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.notebook.AudioFragment;
import cn.ralvitor.ecalendar.tools.notebook.AudioRecorderFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于日历添加:日程、记事、待办、节日、闹钟
 *
 */
public class UGCDataAddActivity extends EGuideDataFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback {
	private Activity activity;
	private ViewGroup rootLayout;
	private ETIconButtonTextView backButton;
	private ETIconButtonTextView saveButton;
	private ViewGroup indicatorLayout;
	private TextView titleView;

	/**
	 * Indexed by selectType, so slot i belongs to tab i; all three arrays hold five entries.
	 */
	private RelativeLayout[] tabLayouts = new RelativeLayout[5];
	private TextView[] tabTexts = new TextView[5];
	private ImageView[] tabIcons = new ImageView[5];

	/** 0=日程、1=记事、2=待办、3=节日、4=闹钟 */
	private int selectType;
	/**
	 * -1 means a new item; any other value puts the screen in edit mode and suppresses page-view
	 * logging.
	 */
	private int dataId = -1;
	private int dataSubCatId = 0; // 3的情况是有这个值 1003=生日 1004=纪念日 1005=倒数日
	/**
	 * When true, initData shows the plain, non-edit title and hides the tab strip.
	 */
	private boolean onlyOneStr = false;

	private int pageId = 0;// 页面id，用于统计

	// 页面统计
	private JSONObject pageParams = new JSONObject();

	/**
	 * Each fragment field is filled on first selection and reused afterwards, so edits survive tab
	 * switches.
	 */
	private AddRecordFragment recordFragment;

	private NoteEditFragment noteFragment;
	private AddTodoFragment todoFragment;
	private AddEventFragment festivalFragment;
	private AddAlarmFragment alarmFragment;

	/**
	 * Delivers the delayed messages 13 and 14 back to handlerMessage.
	 */
	private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

	/**
	 * Each of these is non-null only while its fragment is shown; null is the hidden state tested
	 * by recordCallback, showStopRecordingDialog and updateBackground.
	 */
	private AudioFragment audioPlayer = null;
	private AudioRecorderFragment audioRecorder = null;

	private RelativeLayout headLayout;
	private LinearLayout recordLayout;

	AudioFragment.PlayerListener playerListener = new AudioFragment.PlayerListener() {
		@Override
		public void onClosed() {
			// An empty path makes showRecordPlayer remove the player and restore the header.
			showRecordPlayer("");
			recordLayout.setVisibility(View.GONE);
			headLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDownloading() {
			CommonUtils.showToast(activity, getResources().getString(R.string.downloading_record));
		}

		@Override
		public void onDownloaded(String path) {
			// The player is shown only while the inherited isActive flag is set, so a download
			// that finishes late does not reopen it.
			if (isActive) {
				showRecordPlayer(path);
			}
		}
	};

	AudioRecorderFragment.RecorderListener recorderListener = new AudioRecorderFragment.RecorderListener() {
		@Override
		public void onRecordFinished(String path, int durtion) {
			// The recorder is removed first. Audio is then handed to the note fragment on tab 1 or
			// the record fragment on tab 0; other tabs ignore it.
			showRecorder(true);
			if (selectType == 1) {
				if (noteFragment != null) noteFragment.addAudio(path, durtion);
			} else if (selectType == 0) {
				if (recordFragment != null) recordFragment.addAudio(path, durtion);
			}
			updateBackground();
		}

		@Override
		public void onRecordSaved(String path, int durtion) {
			// Same handoff as onRecordFinished, but the recorder stays open.
			if (selectType == 1) {
				if (noteFragment != null) noteFragment.addAudio(path, durtion);
			} else if (selectType == 0) {
				if (recordFragment != null) recordFragment.addAudio(path, durtion);
			}
			updateBackground();
		}

		@Override
		public void onRecordCanceled() {
			showRecorder(true);
			updateBackground();
		}
	};

	/**
	 * Only three methods are abstract; each default funnels an alias onto one of them.
	 * onRecordAudio and startRecord go to onRecorderHidden, both delete events go to
	 * onPlaybackFinished, and onPlayAudio and onVoiceClick go to onRecordingReady.
	 */
	public interface RecordCallback {
		void onRecorderHidden();

		void onPlaybackFinished(String path);

		void onRecordingReady(String path);

		default void onRecordAudio() { onRecorderHidden(); }

		default void startRecord() { onRecorderHidden(); }

		default void onAudioDeleted(String path) { onPlaybackFinished(path); }

		default void onVoiceDeleted(String path) { onPlaybackFinished(path); }

		default void onPlayAudio(String path) { onRecordingReady(path); }

		default void onVoiceClick(String path) { onRecordingReady(path); }
	}

	/**
	 * Given to the record and note fragments in switchFragment, so their audio requests land here.
	 */
	private RecordCallback recordCallback = new RecordCallback() {
		@Override
		public void onRecorderHidden() {
			// Passing false adds the recorder and schedules recording to start.
			showRecorder(false);
		}

		@Override
		public void onPlaybackFinished(String path) {
			// The player closes only if it holds this exact path, playing or paused. Finishing
			// some other clip leaves it open.
			if (audioPlayer != null && TextUtils.equals(path, audioPlayer.getPath())) {
				showRecordPlayer("");
			}
		}

		@Override
		public void onRecordingReady(String path) {
			// There are three cases. While the recorder is open, only a toast is shown. If a
			// player is already open, it resumes and the new path is ignored. Otherwise the header
			// is swapped for the record area and the path is loaded.
			if (audioRecorder != null) {
				CommonUtils.showToast(activity, getResources().getString(R.string.recording_not_playing));
			} else if (audioPlayer != null) {
				audioPlayer.play();
			} else {
				headLayout.setVisibility(View.GONE);
				recordLayout.setVisibility(View.VISIBLE);
				showRecordPlayer(path);
			}
		}
	};

	private boolean needPageView = false; // 表示是否需要进行页面pageView统计

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_ugc_data_add);
		// parseIntent must come first, because initViews and initData read selectType and dataId.
		parseIntent();
		initViews();
		initData();
    }

	private void parseIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// A share intent with a MIME type opens the note tab in single-text mode. The other extras
		// are not read, so dataId stays -1 and this counts as a new item.
		if (Intent.ACTION_SEND.equals(action) && !TextUtils.isEmpty(type)) {
			// 跳转到文本记事界面
			selectType = 1;
			onlyOneStr = true;
		} else {
			// With no extra, the tab last saved by onLeave is used.
			selectType = intent.getIntExtra("selectType", preferences.getUgcSelectType());
			dataId = intent.getIntExtra("data_id", -1);
			dataSubCatId = intent.getIntExtra("data_sub_catid", 0);
			onlyOneStr = intent.getBooleanExtra("only_one_str", false);
			pageId = intent.getIntExtra("page_id", 0);
		}
	}

	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.rl_root);
		setTheme(rootLayout);
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		saveButton = (ETIconButtonTextView) findViewById(R.id.btn_save);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		indicatorLayout = (ViewGroup) findViewById(R.id.ll_indicator);
		titleView = (TextView) findViewById(R.id.tv_nav_title);
		tabLayouts[0] = (RelativeLayout) findViewById(R.id.rl_task);
		tabLayouts[1] = (RelativeLayout) findViewById(R.id.rl_note);
		tabLayouts[2] = (RelativeLayout) findViewById(R.id.rl_todo);
		tabLayouts[3] = (RelativeLayout) findViewById(R.id.rl_fes);
		tabLayouts[4] = (RelativeLayout) findViewById(R.id.rl_alarm);
		// All five tabs share this activity's onClick, which tells them apart by identity.
		for (int i = 0; i < tabLayouts.length; i++) {
			tabLayouts[i].setOnClickListener(this);
		}
		tabTexts[0] = (TextView) findViewById(R.id.text_task);
		tabTexts[1] = (TextView) findViewById(R.id.text_note);
		tabTexts[2] = (TextView) findViewById(R.id.text_todo);
		tabTexts[3] = (TextView) findViewById(R.id.text_fes);
		tabTexts[4] = (TextView) findViewById(R.id.text_alarm);

		tabIcons[0] = (ImageView) findViewById(R.id.image_task);
		tabIcons[1] = (ImageView) findViewById(R.id.image_note);
		tabIcons[2] = (ImageView) findViewById(R.id.image_todo);
		tabIcons[3] = (ImageView) findViewById(R.id.image_fes);
		tabIcons[4] = (ImageView) findViewById(R.id.image_alarm);

		// Only styles texts and paints icon backgrounds; the click listeners were attached above.
		bindListeners();

		headLayout = (RelativeLayout) findViewById(R.id.rl_head);
		recordLayout = (LinearLayout) findViewById(R.id.ll_record);
	}

	private void initData() {
		highlightTab(selectType);
		// Because && binds tighter than ||, the plain title appears when onlyOneStr is set, or
		// when the festival tab is opened from the guide with preloaded data.
		if (dataId != -1) {
			updateTitle(true);
		} else {
			if (onlyOneStr || selectType == 3 && isFromGuide && GlobalState.preloadData != null) {
				updateTitle(false);
			}

			// 页面统计参数
			try {
				// page_id is stored only for new items, the only case trackPageView logs.
				pageParams.put("page_id", pageId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		switchFragment(selectType);
	}

	private void updateTitle(boolean isEdit) {
		// A fixed title replaces the tab strip, so the tabs cannot be seen.
		indicatorLayout.setVisibility(View.GONE);
		titleView.setVisibility(View.VISIBLE);
		if (selectType == 0) {
			titleView.setText(isEdit ? "编辑日程" : "日程");
		} else if (selectType == 1) {
			titleView.setText(isEdit ? "编辑记事" : "记事");
		} else if (selectType == 2) {
			titleView.setText(isEdit ? "编辑待办" : "待办");
		} else if (selectType == 3) {
			// In edit mode, subcategories other than 1003, 1004 and 1005 leave the title text
			// unchanged.
			if (isEdit) {
				if (dataSubCatId == 1003) {
					titleView.setText("编辑生日");
				} else if (dataSubCatId == 1004) {
					titleView.setText("编辑纪念日");
				} else if (dataSubCatId == 1005) {
					titleView.setText("编辑倒数日");
				}
			} else {
				titleView.setText("节日");
			}
		} else if (selectType == 4) {
			titleView.setText(isEdit ? "编辑闹钟" : "闹钟");
		}
	}

	/**
	 * On first use the fragment is created, and tabs 0 and 1 get recordCallback. On reuse a
	 * per-type refresh runs instead; the alarm fragment has none. The fragment then replaces the
	 * container content under its tag, and the page view is logged.
	 */
	private void switchFragment(int selectType) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment fragment = null;
		String tag = "";
		if (selectType == 0) {
			if (recordFragment == null) {
				recordFragment = AddRecordFragment.newInstance();
				recordFragment.setCallback(recordCallback);
			} else {
				recordFragment.showInput();
			}
			fragment = recordFragment;
			tag = "addRecordFragment";
		} else if (selectType == 1) {
			if (noteFragment == null) {
				noteFragment = NoteEditFragment.newInstance();
				noteFragment.setCallback(recordCallback);
			} else {
				noteFragment.resetFragments();
			}
			fragment = noteFragment;
			tag = "addNoteFragment";
		} else if (selectType == 2) {
			if (todoFragment == null) {
				todoFragment = AddTodoFragment.newInstance();
			} else {
				todoFragment.focusTitle();
			}
			fragment = todoFragment;
			tag = "addTodoFragment";
		} else if (selectType == 3) {
			if (festivalFragment == null) {
				festivalFragment = AddEventFragment.newInstance();
			} else {
				festivalFragment.refresh();
			}
			fragment = festivalFragment;
			tag = "addFestivalFragment";
		} else if (selectType == 4) {
			if (alarmFragment == null) {
				alarmFragment = AddAlarmFragment.newInstance();
			}
			fragment = alarmFragment;
			tag = "addAlarmFragment";
		}

		transaction.replace(R.id.ll_contains, fragment, tag);
		transaction.addToBackStack(null);
		// Allowing state loss lets a switch fire after state is saved without an
		// IllegalStateException. The commit runs asynchronously.
		transaction.commitAllowingStateLoss();

		trackPageView(selectType);
	}

	/**
	 * Logs only for new items. Tabs 0 to 4 map to event ids -1103 to -1107, with the page_id JSON
	 * as parameters.
	 */
	private void trackPageView(int selectType) {
		if (dataId == -1) {
			if (selectType == 0) {
				StatisticsUtils.logEvent("page_view", -1103, 22, 0, "", pageParams.toString());
			} else if (selectType == 1) {
				StatisticsUtils.logEvent("page_view", -1104, 22, 0, "", pageParams.toString());
			} else if (selectType == 2) {
				StatisticsUtils.logEvent("page_view", -1105, 22, 0, "", pageParams.toString());
			} else if (selectType == 3) {
				StatisticsUtils.logEvent("page_view", -1106, 22, 0, "", pageParams.toString());
			} else if (selectType == 4) {
				StatisticsUtils.logEvent("page_view", -1107, 22, 0, "", pageParams.toString());
			}
		}
	}

	/**
	 * Applies the shared text style to both buttons, the title and every tab label, and paints
	 * each tab icon background white; no listeners are attached here.
	 */
	private void bindListeners() {
		CommonUtils.applyTextStyle(backButton, this);
		CommonUtils.applyTextStyle(saveButton, this);

		CommonUtils.applyTextStyle(titleView, this);

		for (int i = 0; i < tabTexts.length; i++) {
			CommonUtils.applyTextStyle(tabTexts[i], this);
		}

		int color = getResources().getColor(R.color.white);
		for (int i = 0; i < tabIcons.length; i++) {
			tabIcons[i].setBackgroundColor(color);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			handleBack();
		} else if (v == saveButton) {
			handleSave();
		} else if (v == tabLayouts[0]) {
			selectTab(0);
		} else if (v == tabLayouts[1]) {
			selectTab(1);
		} else if (v == tabLayouts[2]) {
			selectTab(2);
		} else if (v == tabLayouts[3]) {
			selectTab(3);
		} else if (v == tabLayouts[4]) {
			selectTab(4);
		}
	}

	/**
	 * The toolbar back button asks the current fragment to exit. On the note tab this saves the
	 * note, and on the alarm tab it closes without saving.
	 */
	private void handleBack() {
		if (selectType == 0) {
			if (recordFragment != null) {
				recordFragment.handleBack();
			}
		} else if (selectType == 1) {
			if (noteFragment != null) {
				noteFragment.saveNote();
			}
		} else if (selectType == 2) {
			if (todoFragment != null) {
				todoFragment.close2();
			}
		} else if (selectType == 3) {
			if (festivalFragment != null) festivalFragment.confirmExit();
		} else if (selectType == 4) {
			if (alarmFragment != null) alarmFragment.closeHost();
		}
	}

	/**
	 * On the alarm tab, the screen closes only if that tab's save succeeds.
	 */
	private void handleSave() {
		if (selectType == 0) {
			if (recordFragment != null) recordFragment.save();
		} else if (selectType == 1) {
			if (noteFragment != null) noteFragment.onSaveClick();
		} else if (selectType == 2) {
			if (todoFragment != null) {
				todoFragment.submit();
			}
		} else if (selectType == 3) {
			if (festivalFragment != null) festivalFragment.save();
		} else if (selectType == 4) {
			if (alarmFragment != null) alarmFragment.confirmAndClose();
		}
	}

	private boolean handleBackPress() {
		// An open recorder takes priority: a dialog is shown and the key is consumed.
		if (showStopRecordingDialog()) {
			return true;
		}

		// Only tab 0 returns its fragment's answer. Other tabs run their handler and fall through
		// to false.
		if (selectType == 0) {
			if (recordFragment != null) {
				return recordFragment.handleBackPressed();
			}
		} else if (selectType == 1) {
			if (noteFragment != null) noteFragment.onBackPressed();
		} else if (selectType == 2) {
			if (todoFragment != null) {
				todoFragment.handleExit();
			}
		} else if (selectType == 3) {
			if (festivalFragment != null) festivalFragment.onBackPressed();
		} else if (selectType == 4) {
			if (alarmFragment != null) alarmFragment.onBackPressed();
		}

		return false;
	}

	private boolean showStopRecordingDialog() {
		if (audioRecorder != null) {
			String msg;
			String btnText1;
			// The wording depends on whether audio is still being captured: stop if recording,
			// save otherwise.
			if (audioRecorder.isRecording) {
				msg = getResources().getString(R.string.note_recording_stop);
				btnText1 = getResources().getString(R.string.stop);
			} else {
				msg = getResources().getString(R.string.note_recording);
				btnText1 = getResources().getString(R.string.note_save);
			}

			ConfirmDialog2 mConfirmDialog = new ConfirmDialog2(activity);
			mConfirmDialog.setTitle(R.string.notice);
			mConfirmDialog.setMessage(msg);
			mConfirmDialog.setPositiveButton(btnText1, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (audioRecorder != null) audioRecorder.stopAndSave();
				}
			});
			mConfirmDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// While recording, cancel discards nothing here and recording continues.
					if (audioRecorder != null && !audioRecorder.isRecording) {
						audioRecorder.cancel(true);
						UGCDataAddActivity.this.showRecorder(true);
					}
				}
			});
			mConfirmDialog.show();

			return true;
		}
		return false;
	}

	public void selectTab(int index) {
		// Reselecting the current tab is a no-op; otherwise the tab is highlighted and its
		// fragment shown, which also logs a page view.
		if (selectType != index) {
			// onTabLeave runs before selectType is reassigned, so it acts on the tab being left.
			onTabLeave();

			selectType = index;
			highlightTab(selectType);
			switchFragment(selectType);
		}
	}

	/**
	 * The selected label gets 18 dip at full alpha with its icon visible; the others get 16 dip at
	 * 0.8 alpha with their icons gone.
	 */
	private void highlightTab(int tabIndex) {
		for (int i = 0; i < tabTexts.length; i++) {
			if (tabIndex == i) {
				tabTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				com.nineoldandroids.view.ViewHelper.setAlpha(tabTexts[i], 1f);
				tabIcons[i].setVisibility(View.VISIBLE);
			} else {
				tabTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				com.nineoldandroids.view.ViewHelper.setAlpha(tabTexts[i], 0.8f);
				tabIcons[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts on whatever tab selectType still names: keyboards are hidden for tabs 0 to 2 and the
	 * alarm tab, and the festival fragment's children are reset. onLeave also calls it.
	 */
	private void onTabLeave() {
		if (selectType == 0) {
			if (recordFragment != null) {
				recordFragment.hideKeyboard();
			}
		} else if (selectType == 1) {
			if (noteFragment != null) {
				noteFragment.hideKeyboard();
			}
		} else if (selectType == 2) {
			if (todoFragment != null) {
				todoFragment.hideKeyboard();
			}
		} else if (selectType == 3) {
			if (festivalFragment != null) {
				festivalFragment.resetFragments();
			}
		} else if (selectType == 4) {
			if (alarmFragment != null) {
				alarmFragment.pauseContent();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key counts as handled only when handleBackPress returns true; super is not
			// called for the back key.
			return handleBackPress();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showRecordPlayer(String path) {
		if (path.startsWith("file://")) {
			int i = path.indexOf("/sdcard");
			if (i != -1) {
				path = path.substring(i);
			} else {
				i = path.indexOf(Environment.getExternalStorageDirectory().getPath());
				if (i != -1) {
					path = path.substring(i);
				}
			}
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (audioPlayer == null) {
			audioPlayer = new AudioFragment();
			audioPlayer.setListener(playerListener);
		}
		// An empty path means close: the player is removed and dropped, and the header returns.
		if (TextUtils.isEmpty(path)) {
			transaction.remove(audioPlayer);
			transaction.commitAllowingStateLoss();
			audioPlayer = null;
			recordLayout.setVisibility(View.GONE);
			headLayout.setVisibility(View.VISIBLE);

			updateBackground();
		} else {
			// A path the player rejects drops it without adding it. On success, play is deferred
			// by message 13 after 100 ms so the asynchronous commit can run first.
			if (audioPlayer.setDataSource(path)) {
				transaction.add(R.id.ll_record, audioPlayer);
				transaction.commitAllowingStateLoss();
				handler.sendEmptyMessageDelayed(13, 100);
			} else {
				audioPlayer = null;
				recordLayout.setVisibility(View.GONE);
				headLayout.setVisibility(View.VISIBLE);

				updateBackground();
			}
		}
	}

	private void showRecorder(boolean dismiss) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (audioRecorder == null) {
			audioRecorder = new AudioRecorderFragment();
			audioRecorder.setListener(recorderListener);
		}
		// true removes and drops the recorder. false shows it and starts recording through message
		// 14 after 50 ms.
		if (dismiss) {
			transaction.remove(audioRecorder);
			transaction.commitAllowingStateLoss();
			audioRecorder = null;
			headLayout.setVisibility(View.VISIBLE);
			recordLayout.setVisibility(View.GONE);
		} else {
			headLayout.setVisibility(View.GONE);
			recordLayout.setVisibility(View.VISIBLE);
			transaction.add(R.id.ll_record, audioRecorder);
			transaction.commitAllowingStateLoss();
			handler.sendEmptyMessageDelayed(14, 50);
		}
	}

	/**
	 * The root turns dark gray while recording or playing, and the theme is restored otherwise.
	 * The note tab is told both states so it can match.
	 */
	private void updateBackground() {
		if (audioRecorder != null && audioRecorder.isRecording) {
			rootLayout.setBackgroundColor(getResources().getColor(R.color.color_4d4d4d));
		} else if (audioPlayer != null && audioPlayer.isPlaying) {
			rootLayout.setBackgroundColor(getResources().getColor(R.color.color_4d4d4d));
		} else {
			setThemeOnly(rootLayout);
		}

		if (selectType == 1 && noteFragment != null) {
			noteFragment.setAudioState(audioRecorder != null && audioRecorder.isRecording, audioPlayer != null && audioPlayer.isPlaying);
		}
	}

	@Override
	public boolean isUseGestureView() {
		return false;
	}

	@Override
	protected void onLeave() {
		super.onLeave();
		// Stores the current tab as the default for the next launch, then runs the leave hooks for
		// it.
		preferences.setUgcSelectType(selectType);
		onTabLeave();
	}

	@Override
    protected boolean isSwipeEnabled() {
        return true;
    }

    @Override
	public void handlerMessage(Message msg) {
		// 13 starts playback and 14 starts recording. Both refresh the background, even if the
		// fragment was dropped in the meantime.
		switch (msg.what) {
		case 13:
			if (audioPlayer != null) {
				audioPlayer.play();
			}
			updateBackground();
			break;
		case 14:
			if (audioRecorder != null) {
				audioRecorder.startRecording();
			}
			updateBackground();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}

	/**
	 * 从后台返回时重新进行页面pageView统计
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The flag is set only in onPause, so the first resume after onCreate does not repeat the
		// page view switchFragment already logged.
		if (needPageView) {
			needPageView = false;
			trackPageView(selectType);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 为pageView的调用做准备
		needPageView = true;
	}
}
