/*
 * Edits one calendar note: its title, its HTML content with images and voice recordings, its
 * category, its date and weather, and its paper background. onCreateView reads the launch extras
 * and wires the views. It then either builds a new note from extras and the clock, or loads a
 * stored note on a worker thread. Background work reports to handlerMessage through numbered
 * messages, and handlerMessage updates the editor and the loading view on the UI thread. Saving
 * compares noteData with the original* snapshot and the dirty flag. Depending on the result it
 * inserts, updates, flags the note as deleted, or just closes, and every write is followed by a
 * broadcast and a RefreshManager notification.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AudioItem;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer2;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.notebook.PaperBackgroundActivity;
import cn.ralvitor.ecalendar.tools.notebook.RichTextEditor;
import cn.ralvitor.ecalendar.tools.notebook.NoteDatePopup;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.notebook.StationeryManager;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.ralvitor.ecalendar.view.ETScrollView;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements MessageCallback so that messageHandler delivers to handlerMessage. noteData is
 * written both by background runnables (loadNote, loadDayInfo) and by UI code.
 */
public class NoteEditFragment extends Fragment implements HandlerHelper.MessageCallback {
	private final int defaultId = -1;
	/**
	 * Launch mode from the intent. Value 3 sets the last argument of processImage, and values 1
	 * and 4 make the source image file be deleted after processing.
	 */
	private int actionType = 0;
	private View rootView = null;
	private Activity activity = null;
	private AppPreferences2 categoryManager;
	private AppSettings settings;
	/**
	 * Snapshot fields are filled by loadNote and compared in isNoteUnchanged. For a new note they
	 * keep these defaults, which is harmless because isNoteUnchanged is only reached when
	 * noteData.id is not -1.
	 */
	public String originalContent = "";
	public String originalTag = "";
	public int originalCatId = -1;
	private int originalYear = 0;
	private int originalMonth = 0;
	private int originalDay = 0;
	private int originalHour = 0;
	private int originalMinute = 0;
	private String originalTitle = "";
	private EditText titleEdit;
	private TextView groupText;
	private StationeryManager paperBgManager;
	/**
	 * Set whenever an image or voice is added or removed, so isNoteUnchanged reports a change even
	 * when the text and fields match.
	 */
	private boolean dirty = false;
	/**
	 * The single record being edited. The save paths treat id -1 as a note not yet stored.
	 */
	private CalendarRecord noteData = new CalendarRecord();
	/**
	 * Created lazily on the first info click and reused afterwards. syncNoteFromPopup copies from
	 * it only once it exists.
	 */
	private NoteDatePopup notePopup = null;
	private String initialTitle = "";
	private String initialText = "";
	/**
	 * Paired by index with orientations. When orientations is shorter, the last orientation read
	 * is reused for the remaining images.
	 */
	private ArrayList<String> imageUrls = null;
	private ArrayList<Integer> orientations = null;
	private Animation showAnimation;
	private Animation hideAnimation;
	private ImageView noteBgView, paperButton, noteBgSecondView;
	private Bitmap bgBitmap;
	private BitmapDrawable bgDrawable;
	private Bitmap skinBitmap;
	/**
	 * Shared by the show and hide animations, so a request to start either one while the other
	 * runs is dropped.
	 */
	boolean animating;
	private RelativeLayout recordLayout;
	private ImageView recordImage;
	private View transArea;
	private LinearLayout bottomLayout;
	private LoadingView loadingView;
	private LinearLayout groupLayout;
	private int lastScrollY;
	private ImageView infoButton;
	private ImageView imageButton;
	/**
	 * Host recording callback. It may be null, and every use checks it.
	 */
	private UGCDataAddActivity.RecordCallback callback;
	private boolean isRecording;
	private boolean isWidgetAdd;
	private RichTextEditor contentEditor;

	public static NoteEditFragment newInstance() {
		return new NoteEditFragment();
	}

	public NoteEditFragment() {
	}

	public void setCallback(UGCDataAddActivity.RecordCallback callback) {
		this.callback = callback;
	}

	/**
	 * The view is inflated and initialized only once. On later calls the cached rootView is
	 * detached from its old parent, because a view cannot be added to a second parent. readIntent
	 * must run before initData (categoryManager), and initViews before initData (groupText,
	 * contentEditor).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			activity = getActivity();
			rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_note, null);
			readIntent();
			initViews();
			initData();
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with unregister in onDestroy, and it lets onEvent receive
		// RecordTag events.
		EventBus.getDefault().register(this);
	}

	/**
	 * Missing extras give null strings and lists. The later uses check them with TextUtils.isEmpty
	 * or null tests.
	 */
	private void readIntent() {
		initialTitle = activity.getIntent().getStringExtra("title");
		initialText = activity.getIntent().getStringExtra("textContent");
		imageUrls = activity.getIntent().getStringArrayListExtra("imageUrls");
		orientations = activity.getIntent().getIntegerArrayListExtra("orientation");
		actionType = activity.getIntent().getIntExtra("actionType", 0);
		isRecording = activity.getIntent().getBooleanExtra("isRecording", false);
		isWidgetAdd = activity.getIntent().getBooleanExtra("isWidgetAdd", false);
		categoryManager = AppPreferences2.getInstance(activity);
	}

	/**
	 * A data_id of -1 means a new note and is built here on the UI thread. Any other id is loaded
	 * asynchronously, and the share and intent content is applied after bindNoteData, once the
	 * load is done.
	 */
	private void initData() {
		// Only the exact value -1 selects a new note.
		int noteId = activity.getIntent().getIntExtra("data_id", -1);
		if (noteId == -1) {
			int year = activity.getIntent().getIntExtra("year", 0);
			int month = activity.getIntent().getIntExtra("month", 0);
			int date = activity.getIntent().getIntExtra("date", 0);
			// A new note is a note (lineType 1) whichever path saves it.
			noteData.dataType = 1;
			// Worked cases: catId 0 or below becomes -1 and is replaced by the stored default. A
			// positive catId is kept and also saved as the new default.
			noteData.catId = activity.getIntent().getIntExtra("catId", -1);
			if (noteData.catId <= 0) {
				noteData.catId = -1;
			}
			if (noteData.catId == -1) {
				noteData.catId = categoryManager.getNoteCatId();
			} else {
				categoryManager.setNoteCatId(noteData.catId);
			}
			updateGroupName();
			Calendar c = Calendar.getInstance();
			// All three extras must be nonzero. If any one is zero, the whole date falls back to
			// today. Month is 1-based here, so month 3 becomes Calendar index 2 in c.set.
			if (year != 0 && month != 0 && date != 0) {
				noteData.year = year;
				noteData.month = month;
				noteData.date = date;
			} else {
				noteData.year = c.get(Calendar.YEAR);
				noteData.month = c.get(Calendar.MONTH) + 1;
				noteData.date = c.get(Calendar.DATE);
			}
			// Hour and minute always come from the current time, even when the date was given in
			// the extras.
			noteData.hour = c.get(Calendar.HOUR_OF_DAY);
			noteData.minute = c.get(Calendar.MINUTE);
			// Calendar.set with five fields leaves seconds and milliseconds at their current
			// values, so startTime carries the current seconds.
			c.set(noteData.year, noteData.month - 1, noteData.date, noteData.hour, noteData.minute);
			noteData.startTime = c.getTimeInMillis();

			// Runs in the background and writes the weather fields into noteData later.
			loadDayInfo(noteData.year, noteData.month, noteData.date);
			applyBackground();
			// A new note has no load pending, so the share and extra content is applied right
			// away.
			applyIntentContent();
		} else {
			loadNote(noteId);
		}
		// Recording starts for both branches. For a stored note this can happen before the
		// background load finishes.
		if (isRecording && callback != null) {
			callback.startRecord();
		}
	}

	/**
	 * The share text is applied first and the extra text second, so when both are present the
	 * extra text is what the editor ends with.
	 */
	private void applyIntentContent() {
		handleShareIntent();
		setContentAndImages(initialText, imageUrls);
		if (!TextUtils.isEmpty(initialTitle)) {
			titleEdit.setText(initialTitle);
		}
	}

	private void updateGroupName() {
		if (noteData.catId == -1) {
			groupText.setText(R.string.defaultgroup);
		} else {
			groupText.setText(AdvanceFormatter.getGroupName(activity, noteData.catId));
		}
	}

	/**
	 * Non-empty text goes to title and to the editor, and content gets the first 20 characters: a
	 * 30-character text leaves content with characters 0 to 19. Images are processed in the
	 * background. Message 11 shows the loading view, each processed image posts message 10 with
	 * its AudioItem, and message 12 hides the loading view.
	 */
	private void setContentAndImages(String initialText, final ArrayList<String> imageUrls) {
		if (!TextUtils.isEmpty(initialText)) {
			noteData.title = initialText;
			if (noteData.title.length() > 20) {
				noteData.content = noteData.title.substring(0, 20);
			} else {
				noteData.content = noteData.title;
			}
			contentEditor.setText(noteData.title);
		}
		if (imageUrls != null) {
			if (noteData.images == null) {
				noteData.images = new ArrayList<>();
			}
			loadingView.setText(R.string.progress_image);
			ApplicationManager.getInstance().executeInBackground(new Runnable() {
				@Override
				public void run() {
					BitmapLoader loader = new BitmapLoader();
					messageHandler.sendEmptyMessage(11);
					int orientation = 0;
					for (int i = 0; i < imageUrls.size(); i++) {
						final String path = imageUrls.get(i);
						// Orientation carries over: with three images and one orientation, images
						// 2 and 3 reuse the first value.
						if (orientations != null && i < orientations.size()) {
							orientation = orientations.get(i);
						}

						AudioItem save = new AudioItem();
						// A null result skips the message, so that image is never added.
						save.path = loader.processImage(path, orientation, actionType == 3);
						if (save.path != null) {
							File imgFile = new File(save.path);
							save.size = String.valueOf(imgFile.length());
							save.action = "A";
							Message msg = messageHandler.obtainMessage();
							msg.what = 10;
							msg.obj = save;
							messageHandler.sendMessage(msg);
						}
						// The source file is deleted for actionType 1 or 4 whether or not
						// processing succeeded.
						if (actionType == 1 || actionType == 4) {
							File temp = new File(path);
							if (temp.isFile() && temp.exists())
								temp.delete();
						}
					}
					messageHandler.sendEmptyMessage(12);
				}
			});
		}
	}

	private void handleSharedImage(Uri imageUri) {
		if (imageUri != null) {
			String sharedImagePath = "";
			if (imageUri.toString().startsWith("file://")) {
				sharedImagePath = imageUri.getPath();
			} else if (imageUri.toString().startsWith("content://")) {

				String filePath = imageUri.getPath();
				String imageId = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
				Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Images.Media._ID + "=?", new String[] { imageId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					String image_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					if (!TextUtils.isEmpty(image_path)) {
						// If decodeTextWithBom throws on a path shorter than three bytes, it
						// returns an empty string and no activity is launched.
						sharedImagePath = decodeTextWithBom(image_path);
					}
				}
				// The cursor is closed whether or not a row was found.
				if (cursor != null) {
					cursor.close();
				}

			}
			if (!TextUtils.isEmpty(sharedImagePath)) {
				Intent intent = new Intent(activity, DealImageActivity.class);
				intent.putExtra("photoUrl", sharedImagePath);
				intent.putExtra("actionType", 3);
				startActivityForResult(intent, 100);
			}
		}
	}

	/**
	 * Only ACTION_SEND is handled. Its text gets the same 20-character content rule as
	 * setContentAndImages.
	 */
	private void handleShareIntent() {
		Intent intent = activity.getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			String textContent = intent.getStringExtra(Intent.EXTRA_TEXT);
			MLog.d("textContent--->" + textContent);
			if (!TextUtils.isEmpty(textContent)) {
				noteData.title = textContent;
				if (noteData.title.length() > 20) {
					noteData.content = noteData.title.substring(0, 20);
				} else {
					noteData.content = noteData.title;
				}
				contentEditor.setText(noteData.title);
			}
			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			MLog.d("imageUri--->" + imageUri);
			if (imageUri != null) {
				if (!TextUtils.isEmpty(imageUri.toString())) {
					handleSharedImage(imageUri);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread after loadNote's message 3. The editor receives messageHandler so that
	 * it can post its own messages while it loads the HTML and voices.
	 */
	private void bindNoteData(CalendarRecord data) {
		applyBackground();
		if (!TextUtils.isEmpty(data.content)) {
			loadingView.setText(R.string.loading);
			contentEditor.loadHtml(data.content, messageHandler, data.voices);
		}

		if (!TextUtils.isEmpty(data.title)) {
			titleEdit.setText(data.title);
		}
		updateGroupName();
	}

	/**
	 * Each call to createClickListener returns a new listener. The listener dispatches on view
	 * identity, so every clickable view shares the same logic.
	 */
	public void initViews() {
		groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
		groupLayout.setOnClickListener(createClickListener());

		groupText = (TextView) rootView.findViewById(R.id.text_my_book);
		titleEdit = (EditText) rootView.findViewById(R.id.editText_title);
		settings = AppSettings.getInstance(activity);
		infoButton = (ImageView) rootView.findViewById(R.id.Button_info);

		titleEdit.setOnClickListener(createClickListener());
		imageButton = (ImageView) rootView.findViewById(R.id.Button_image);
		imageButton.setOnClickListener(createClickListener());
		recordLayout = (RelativeLayout) rootView.findViewById(R.id.rl_record);
		recordImage = (ImageView) rootView.findViewById(R.id.iv_record);
		recordLayout.setOnClickListener(createClickListener());

		noteBgView = (ImageView) rootView.findViewById(R.id.iv_note_bg);
		noteBgSecondView = (ImageView) rootView.findViewById(R.id.iv_note_bg_second);

		bottomLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
		contentEditor = (RichTextEditor) rootView.findViewById(R.id.et_new_content);
		contentEditor.setRichEditTextListener(richEditListener);
		transArea = rootView.findViewById(R.id.iv_trans_area);
		transArea.setOnClickListener(createClickListener());
		infoButton.setOnClickListener(createClickListener());
		loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
		paperButton = (ImageView) rootView.findViewById(R.id.btn_paper);
		paperButton.setOnClickListener(createClickListener());
		// lastScrollY skips repeated callbacks for the same position. The bar expands only at the
		// top (y <= 0) and collapses only when it is visible.
		contentEditor.setScrollViewListener(new ETScrollView.ScrollListener() {
			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {
				// Shows the bottom bar at the top of the content, hides it once scrolled
				if (lastScrollY != y) {
					if (y <= 0 && bottomLayout.getVisibility() == View.GONE) {
						expandView(bottomLayout);
					} else if (y > 0 && bottomLayout.getVisibility() == View.VISIBLE) {
						collapseView(bottomLayout);
					}
					lastScrollY = y;
				}
			}
		});
		refreshEditor();
	}

	public void resetFragments() { refreshEditor(); }

	/**
	 * Forwards its two flags positionally to updateRecordButton.
	 */
	public void setAudioState(boolean isRecording, boolean isPlaying) { updateRecordButton(isRecording, isPlaying); }

	public void refreshEditor() {
		if (contentEditor != null) {
			contentEditor.requestContentFocus();
		}
	}

	/**
	 * Explicit save: it applies the title length check and saves directly, without the confirm
	 * dialog that saveNote uses.
	 */
	public void onSaveClick() {
		syncNoteFromPopup();
		checkTitleAndSave();
	}

	/**
	 * Back-press path. A stored note that is empty asks before deleting (dialog 1), one that is
	 * unchanged just closes, and one that changed asks before saving (dialog 2). A new note closes
	 * when empty and otherwise asks before saving.
	 */
	public void saveNote() {
		syncNoteFromPopup();
		noteData.content = contentEditor.getHtmlText().trim();
		noteData.title = titleEdit.getText().toString().trim();
		noteData.data = noteData.buildData();
		if (noteData.id != -1) {
			if (isNoteEmpty()) {
				showSaveDialog(1);
			} else if (isNoteUnchanged()) {
				closeActivity();
			} else {
				showSaveDialog(2);
			}
		} else {
			if (isNoteEmpty()) {
				closeActivity();
			} else {
				showSaveDialog(2);
			}
		}
	}

	/**
	 * Always returns true so the host treats the back press as consumed. When the popup is open,
	 * the first press only dismisses it.
	 */
	public boolean onBackPressed() {
		if (notePopup != null && notePopup.isShowing()) {
			notePopup.dismiss();
		} else {
			saveNote();
		}
		return true;
	}

	/**
	 * Copies date, hour, minute and weather from the popup, and startTime is rebuilt from these
	 * fields.
	 */
	private void syncNoteFromPopup() {
		if (notePopup != null) {
			CalendarRecord popupNote = notePopup.getData();
			noteData.year = popupNote.year;
			noteData.month = popupNote.month;
			noteData.date = popupNote.date;
			noteData.hour = popupNote.hour;
			noteData.minute = popupNote.minute;
			noteData.weather = popupNote.weather;
			noteData.cityKey = popupNote.cityKey;
			noteData.tempHigh = popupNote.tempHigh;
			noteData.tempLow = popupNote.tempLow;
			Calendar c = Calendar.getInstance();
			c.set(noteData.year, noteData.month - 1, noteData.date, noteData.hour, noteData.minute);
			noteData.startTime = c.getTimeInMillis();
		}
	}

	public View.OnClickListener createClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == infoButton) {
					// The keyboard is hidden first and the popup shows 200 ms later. setData
					// passes the current noteData on every open.
					if (notePopup == null || !notePopup.isShowing()) {
						hideKeyboard();
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (notePopup == null) {
									notePopup = new NoteDatePopup(activity);
								}
								notePopup.setData(noteData);
								notePopup.show(infoButton);
							}
						}, 200);
					} else {
						notePopup.dismiss();
					}
				} else if (v == groupLayout) {
					Intent i = new Intent(activity, NoteBookGroupActivity.class);
					i.putExtra("isAdd", true);
					// The chosen category returns through onActivityResult under request 7.
					startActivityForResult(i, 7);
				} else if (v == titleEdit) {
					titleEdit.setFocusable(true);
					titleEdit.setFocusableInTouchMode(true);
					titleEdit.requestFocus();
				} else if (v == imageButton) {
					Intent intent = new Intent(activity, DealImageActivity.class);
					// imagesNum gives the picker the current image count. The picked images return
					// under request 100.
					intent.putExtra("actionType", 2);
					if (noteData != null && noteData.images != null) {
						intent.putExtra("imagesNum", noteData.images.size());
					}
					intent.putExtra("canselectPicNums", -1);
					startActivityForResult(intent, 100);
					hideKeyboard();
				} else if (v == recordLayout) {
					if (callback != null) {
						callback.startRecord();
					}
				} else if (v == paperButton) {
					Intent intent = new Intent(activity, PaperBackgroundActivity.class);
					intent.putExtra("note_bg", noteData.noteBg);
					// The current background key is passed in, and the chosen key returns under
					// request 106.
					startActivityForResult(intent, 106);
					hideKeyboard();
				} else if (v == transArea) {
					refreshEditor();
				}
			}
		};
	}

	/**
	 * The recording is stored in voices with type 2, and its duration holds colNum. If the size
	 * string does not parse, size stays 0.
	 */
	public void addAudio(String imgPath, int colNum) {
		AudioItem data = new AudioItem();
		data.path = imgPath;
		data.name = AdvanceFormatter.getFileName(imgPath);
		File temp = new File(imgPath);
		// File.length returns 0 for a missing file, so size is "0" and still parses.
		data.size = String.valueOf(temp.length());
		data.action = "A";
		data.type = 2;
		data.duration = colNum;
		// Setting dirty makes isNoteUnchanged false even when the text is identical.
		noteData.voices.add(data);
		dirty = true;
		long size = 0;
		try {
			size = Long.valueOf(data.size);
		} catch (Exception e) {
		}
		contentEditor.insertVoice(data.path, data.name, data.duration, "", size);
	}

	/**
	 * Called from the editor's onDelete. An image is removed from the list only (fromEditor
	 * false), because the editor has already removed it. Voice removal stops at the first path
	 * match, and onVoiceDeleted fires only if something was removed.
	 */
	private void removeAttachment(String evImage, String evVoice) {
		if (!TextUtils.isEmpty(evImage)) {
			if (noteData.images != null) {
				removeImage(evImage, false);
			}

		}
		if (!TextUtils.isEmpty(evVoice)) {
			if (noteData.voices != null) {
				boolean removed = false;
				for (int i = noteData.voices.size() - 1; i >= 0; i--) {
					AudioItem temp = noteData.voices.get(i);
					if (temp.path.equals(evVoice)) {
						// Attachments already synced are kept as deletions for the server
						if (!"".equals(temp.url) && !"".equals(noteData.sid)) {
							temp.action = "D";
							noteData.deletedVoices.add(temp);
							noteData.voices.remove(i);
						} else {
							noteData.voices.remove(i);
						}
						dirty = true;
						removed = true;
						break;
					}
				}
				if (removed && callback != null) {
					callback.onVoiceDeleted(evVoice);
				}

			}
		}
	}

	/**
	 * Marks the note with flag 7 and syncState 0 through updateFlag rather than going through
	 * updateNote. It then broadcasts, marks notes as changed, and notifies RefreshManager. The
	 * parameter shadows the field of the same name.
	 */
	public void deleteNote(CalendarRecord noteData) {
		DBManager dbManager = DBManager.getInstance(activity);
		noteData.flag = 7;
		noteData.syncState = 0;
		dbManager.updateFlag(noteData.id, noteData.flag, noteData.syncState, true);
		activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED"));
		AppSettings.getInstance(activity).setNoteChanged(true);
		RefreshManager.getInstance(activity).notifyDataChanged(noteData.id, 7, noteData.dataType, noteData.subType);
	}

	private void checkTitleAndSave() {
		// A title of 100 or more characters blocks the save: 99 characters save, 100 characters
		// show the error with the cursor at the end and the keyboard open.
		int length = titleEdit.getText().toString().length();
		if (length >= 100) {
			titleEdit.setError(CommonUtils.getResString(activity, R.string.notice_title_err));
			titleEdit.setSelection(length);
			titleEdit.requestFocus();
			CommonUtils.showKeyboard(titleEdit);
		} else {
			doSave();
		}
	}

	/**
	 * Forces dataType 1 and subType 0, so a loaded note of another subType is saved as subType 0.
	 * A stored note that is empty is flagged deleted and returns isDelete. A new note that is
	 * empty shows a toast and stays open. Otherwise the note is saved unless nothing changed.
	 */
	private void doSave() {
		noteData.dataType = 1;
		noteData.subType = 0;
		noteData.content = contentEditor.getHtmlText();
		noteData.title = titleEdit.getText().toString().trim();
		noteData.data = noteData.buildData();
		if (noteData.id != -1) {
			if (isNoteEmpty()) {
				deleteNote(noteData);
				Intent intent = new Intent();
				intent.putExtra("isDelete", true);
				activity.setResult(Activity.RESULT_OK, intent);
				((EFragmentActivity) activity).close();
			} else {
				if (isNoteUnchanged()) {
					closeActivity();
				} else {
					saveNoteToDb(noteData);
					activity.setResult(Activity.RESULT_OK);
					((EFragmentActivity) activity).close();
				}
				hideKeyboard();
			}
		} else {
			if (isNoteEmpty()) {
				CommonUtils.showToast(activity, "请添加内容后进行保存");
			} else {
				hideKeyboard();
				saveNoteToDb(noteData);
				activity.setResult(Activity.RESULT_OK);
				((EFragmentActivity) activity).close();
			}
		}
	}

	// True when the note has no title, tag, text, images or voices
	private boolean isNoteEmpty() {
		// Tags and newlines are stripped before the text test, so content "<p>\n</p>" counts as
		// empty. Content containing "inputs" never counts as empty.
		return TextUtils.isEmpty(noteData.title) && TextUtils.isEmpty(noteData.tag)
				&& (TextUtils.isEmpty(noteData.content)
						|| TextUtils.isEmpty(noteData.content.replaceAll("(<.*?>)|\n", "").trim()))
				&& !noteData.content.contains("inputs") && (noteData.images == null || noteData.images.size() == 0)
				&& (noteData.voices == null || noteData.voices.size() == 0);
	}

	// True when nothing differs from the note as it was loaded
	private boolean isNoteUnchanged() {
		// Content is compared with tags and newlines stripped: "<b>hi</b>" equals an original
		// "hi", so a formatting-only edit counts as unchanged.
		return noteData.title.equals(originalTitle) && noteData.tag.equals(originalTag) && noteData.year == originalYear
				&& noteData.month == originalMonth && noteData.date == originalDay && noteData.hour == originalHour
				&& noteData.minute == originalMinute
				&& noteData.content.replaceAll("(<.*?>)|\n", "").trim()
						.equals(originalContent.replaceAll("(<.*?>)|\n", "").trim())
				&& noteData.catId == originalCatId && !dirty && noteData.noteBg.equals(originalNoteBg);
	}

	/**
	 * Closes without saving.
	 */
	public void closeActivity() {
		((EFragmentActivity) activity).close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only RESULT_OK results are handled. A cancelled picker leaves the note as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 6) {
				if (data != null) {
					boolean isDeleteAll = data.getBooleanExtra("isDeleteAll", false);
					ArrayList<Integer> deletedPositions = data.getIntegerArrayListExtra("positionArray");
					// isDeleteAll without positions clears every image without recording any
					// deletions. Positions are removed one at a time, each against the list as it
					// stands after the previous removal.
					if (isDeleteAll && deletedPositions == null) {
						noteData.images.clear();
					} else if (deletedPositions != null) {
						int position;
						for (int i = 0; i < deletedPositions.size(); i++) {
							position = deletedPositions.get(i);
							AudioItem delAudio = noteData.images.get(position);
							// Synced images, meaning non-empty url and sid, are kept in
							// deletedImages with action "D".
							if (!"".equals(delAudio.url) && !"".equals(noteData.sid)) {
								delAudio.action = "D";
								noteData.deletedImages.add(delAudio);
								noteData.images.remove(position);
							} else {
								noteData.images.remove(position);
							}
						}
					}
					messageHandler.sendEmptyMessage(7);
				}
			} else if (requestCode == 7) {
				if (data != null) {
					// catid 0 becomes -1 and is stored as the default. updateGroupName runs even
					// when data is null.
					noteData.catId = data.getIntExtra("catid", -1);
					if (noteData.catId == 0) {
						noteData.catId = -1;
					}
					categoryManager.setNoteCatId(noteData.catId);
				}
				updateGroupName();
			} else if (requestCode == 100) {
				if (data != null) {
					// Same processing as setContentAndImages, but it also sets dirty and takes
					// actionType from the result rather than from the launch intent.
					final ArrayList<String> pictures = data.getStringArrayListExtra("pictures");
					final ArrayList<Integer> orientationList = data.getIntegerArrayListExtra("orientation");
					final int type = data.getIntExtra("actionType", 0);
					if (pictures != null && pictures.size() > 0) {
						dirty = true;
						if (noteData.images == null) {
							noteData.images = new ArrayList<>();
						}
						loadingView.setText(R.string.progress_image);
						ApplicationManager.getInstance().executeInBackground(new Runnable() {
							@Override
							public void run() {
								BitmapLoader loader = new BitmapLoader();
								messageHandler.sendEmptyMessage(11);
								int orientation = 0;
								for (int i = 0; i < pictures.size(); i++) {
									if (orientationList != null && i < orientationList.size()) {
										orientation = orientationList.get(i);
									}
									String picPath = pictures.get(i);
									AudioItem save = new AudioItem();
									long bs = System.currentTimeMillis();
									save.path = loader.processImage(picPath, orientation, type == 3);
									long be = System.currentTimeMillis();
									// Each image takes at least 150 ms
									if (be - bs < 150) {
										try {
											Thread.sleep(150 - (be - bs));
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

									if (save.path != null) {
										File imgFile = new File(save.path);
										save.size = String.valueOf(imgFile.length());
										save.action = "A";
										Message msg = messageHandler.obtainMessage();
										msg.what = 10;
										msg.obj = save;
										messageHandler.sendMessage(msg);
									}

									if (type == 1 || type == 4) {
										File temp = new File(picPath);
										if (temp.isFile() && temp.exists())
											temp.delete();
									}

								}
								messageHandler.sendEmptyMessage(12);
							}
						});
					}
				}
			} else if (requestCode == 105) {// imageViewer
				if (data != null) {
					// Each returned position is resolved to a path and removed from both the list
					// and the editor.
					ArrayList<Integer> delList = data.getIntegerArrayListExtra("DelPositionArray");
					for (int i = 0; i < delList.size(); i++) {
						removeImage(noteData.images.get(delList.get(i)).path, true);
					}
				}
			} else if (requestCode == 106) {// paperBgActivity
				if (data != null) {
					// The new background key is applied immediately. isNoteUnchanged compares it
					// with originalNoteBg.
					noteData.noteBg = data.getStringExtra("note_bg");
					applyBackground();
				}
			}

		}
	}

	/**
	 * An id of 0 or more updates the note with flag 6. Any other id inserts it with flag 5 and
	 * stores the returned row id (cast to int), so a later save in the same session updates that
	 * row. buildData runs after updateTime is set, so data reflects the final fields.
	 */
	public void saveNoteToDb(final CalendarRecord noteData) {
		DBManager dbManager = DBManager.getInstance(activity);
		if (noteData.id >= 0) {
			noteData.flag = 6;
			noteData.syncState = 0;
			noteData.updateTime = System.currentTimeMillis();
			noteData.data = noteData.buildData();
			dbManager.updateNote(noteData);
		} else {
			noteData.flag = 5;
			noteData.syncState = 0;
			noteData.updateTime = System.currentTimeMillis();
			noteData.data = noteData.buildData();
			noteData.id = (int) dbManager.insertNote(noteData);
			if (isWidgetAdd) {
				CommonUtils.showToastRes(activity, R.string.add_data);
			}
		}

		// The broadcast, setNoteChanged and notifyDataChanged follow every write, with the flag
		// chosen above.
		activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED"));
		settings.setNoteChanged(true);
		RefreshManager.getInstance(activity).notifyDataChanged(noteData.id, noteData.flag, noteData.dataType,
				noteData.subType);
	}

	/**
	 * Reads columns by fixed index, which must match the column order of queryNote's cursor.
	 * Message 3 is sent even when no row is found, so bindNoteData then runs on the untouched
	 * noteData.
	 */
	public void loadNote(final int dataId) {
		ApplicationManager.getInstance().executeInBackground(new Runnable() {
			@Override
			public void run() {
				DBManager dbManager = DBManager.getInstance(activity);
				Cursor c = dbManager.queryNote(dataId);
				if (c != null && c.moveToFirst()) {
					noteData.id = c.getInt(0);
					noteData.sid = c.getString(1);
					noteData.flag = c.getInt(2);
					noteData.syncState = c.getInt(3);
					noteData.syncTime = c.getLong(4);
					noteData.dataType = c.getInt(5);
					noteData.subType = c.getInt(28);
					// This sub type keeps title and content in swapped columns
					if (noteData.subType == 8002) {
						noteData.content = c.getString(7);
						// Plain newlines become <br> so the HTML editor keeps the line breaks.
						noteData.content = noteData.content.replace("\n", "<br>");
						noteData.title = c.getString(6);
					} else {
						noteData.content = c.getString(6);
						noteData.title = c.getString(7);
					}

					if (noteData.content.contains("<style")) {
						noteData.content = noteData.content.replaceAll("<style.*?</style>", "");
					}
					noteData.catId = c.getInt(8);
					noteData.ringType = c.getInt(9);
					noteData.dateType = c.getInt(11);
					noteData.year = c.getInt(12);
					noteData.month = c.getInt(13);
					noteData.date = c.getInt(14);
					noteData.hour = c.getInt(15);
					noteData.minute = c.getInt(16);
					noteData.endYear = c.getInt(17);
					noteData.endMonth = c.getInt(18);
					noteData.endDate = c.getInt(19);
					noteData.endHour = c.getInt(20);
					noteData.endMinute = c.getInt(21);
					noteData.advance = c.getInt(22);
					noteData.cycle = c.getInt(23);
					noteData.cycleWeek = c.getInt(24);
					noteData.data = c.getString(25);
					noteData.otherData = c.getString(26);
					noteData.startTime = c.getLong(27);
					noteData.status = c.getInt(29);
					noteData.updateTime = c.getLong(30);
					noteData.extraType = c.getInt(31);

					// The snapshot is taken after parseData, so the fields it fills, such as tag
					// and noteBg, are part of the comparison.
					noteData.parseData(noteData.data);

					originalTag = noteData.tag;
					originalCatId = noteData.catId;
					originalYear = noteData.year;
					originalMonth = noteData.month;
					originalDay = noteData.date;
					originalHour = noteData.hour;
					originalMinute = noteData.minute;
					originalNoteBg = noteData.noteBg;
					// A null or empty content becomes "", which lets isNoteUnchanged call
					// replaceAll on originalContent.
					if (!TextUtils.isEmpty(noteData.content)) {
						originalContent = noteData.content;
					} else {
						originalContent = "";
					}

					if (!TextUtils.isEmpty(noteData.title)) {
						originalTitle = noteData.title;
					} else {
						originalTitle = "";
					}
				}
				if (c != null)
					c.close();

				messageHandler.sendEmptyMessage(3);
			}
		});

	}

	/**
	 * With type 1 the positive button deletes the note, and with type 2 it saves after a title
	 * check. That check does not move the cursor or open the keyboard, unlike checkTitleAndSave.
	 * The negative button discards all edits and closes.
	 */
	private void showSaveDialog(final int type) {
		ConfirmDialog2 dialog = new ConfirmDialog2(activity);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(getResources().getString(R.string.save_note));
		dialog.setPositiveButton(activity.getString(R.string.note_save), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 1) {
					deleteNote(noteData);
					Intent intent = new Intent();
					intent.putExtra("isDelete", true);
					activity.setResult(Activity.RESULT_OK, intent);
					((EFragmentActivity) activity).close();
				} else {
					if (titleEdit.getText().toString().length() >= 100) {
						titleEdit.setError(CommonUtils.getResString(activity, R.string.notice_title_err));
						titleEdit.requestFocus();
					} else {
						saveNoteToDb(noteData);
						activity.setResult(Activity.RESULT_OK);
						((EFragmentActivity) activity).close();
					}
				}
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.giveUp), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		dialog.show();
	}

	private Hashtable<String, String> extractImagePaths(String html) {
		Hashtable<String, String> outputPathArrays = new Hashtable<>();
		String imgPath = "";
		if (!TextUtils.isEmpty(html)) {
			// img标签
			Pattern pimg = Pattern.compile("<img.*?>", Pattern.CASE_INSENSITIVE);
			// src
			Pattern psrc = Pattern.compile("src=\".*?\"");
			Matcher mimg = pimg.matcher(html);
			while (mimg.find()) {
				String strImg = mimg.group();
				Matcher msrc = psrc.matcher(strImg);
				if (msrc.find()) {
					imgPath = msrc.group();
					imgPath = imgPath.substring(5, imgPath.length() - 1);
					imgPath = imgPath.replace("file://", "");
					// Example: /x/a.jpg.w600.jpg becomes /x/a.jpg, and a.jpg!w600.jpg becomes
					// a.jpg on the next line.
					imgPath = imgPath.replaceAll("\\.w.*?\\.jpg", "");// 去除过滤的图片的后缀
					imgPath = imgPath.replaceAll("!w.*?\\.jpg", "");
					String imgPathTemple = imgPath;
					outputPathArrays.put(imgPathTemple, imgPathTemple);
				}
			}
		}
		return outputPathArrays;
	}

	// Re-decodes the text with the charset named by its leading bytes
	public String decodeTextWithBom(String path) {
		String decodedText = "";
		// Uses the platform default encoding. A path of fewer than three bytes throws inside the
		// try block and returns "". Any other leading bytes return the path unchanged.
		byte[] data = path.getBytes();
		try {

			byte[] head = new byte[3];
			for (int i = 0; i < 3; i++) {
				head[i] = data[i];
			}
			if (head[0] == -1 && head[1] == -2) {
				CommonUtils.printLog("unicode");
				decodedText = new String(path.getBytes("unicode"), "unicode");
			} else if (head[0] == -2 && head[1] == -1) {
				CommonUtils.printLog("utf-16be");
				decodedText = new String(path.getBytes("utf-16be"), "utf-16be");
			} else if (head[0] == -1 && head[1] == -1) {
				CommonUtils.printLog("utf-16be");
				decodedText = new String(path.getBytes("utf-16le"), "utf-16le");
			} else if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
				CommonUtils.printLog("utf-8");
				decodedText = new String(path.getBytes("utf-8"), "utf-8");
			} else {
				CommonUtils.printLog("GBK");
				decodedText = path;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedText;
	}

	@Override
	public void onDestroy() {
		// Unregistering here pairs with the registration in onCreate. The last background bitmap
		// is recycled.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (bgBitmap != null) {
			bgBitmap.recycle();
			bgBitmap = null;
		}
	}

	/**
	 * Only events for the current category matter. Position 2 resets the category to the default
	 * -1 and persists it. Any other position only refreshes the shown name.
	 */
	public void onEvent(RecordTag recordTag) {
		if (recordTag != null) {
			if (recordTag.id == noteData.catId) {
				if (recordTag.position == 2) {
					noteData.catId = -1;
					categoryManager.setNoteCatId(noteData.catId);
				}
				updateGroupName();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The weather fields are cleared first. The forecast is used only when the note's month equals
	 * the current month, and the day or night text is chosen by CommonUtils.isDaytime. For
	 * example, a note in an earlier month keeps weather "". Exceptions are swallowed, leaving the
	 * cleared values in place.
	 */
	private void loadDayInfo(final int year, final int month, final int day) {
		ApplicationManager.getInstance().executeInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					noteData.cityKey = settings.getCityKey();
					noteData.tempHigh = "";
					noteData.tempLow = "";
					noteData.weather = "";

					int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
					WeatherData data = WeatherLoader.getWeather(activity, noteData.cityKey, settings.getCityName());
					if (data.forecasts.size() > 0 && month == currentMonth) {
						int pos = data.indexOf(year, month, day);
						if (pos != -1 && pos < data.forecasts.size()) {
							DailyWeather2 dw = data.forecasts.get(pos);
							if (!TextUtils.isEmpty(dw.low)) {
								noteData.tempLow = dw.low;
							}

							if (!TextUtils.isEmpty(dw.high)) {
								noteData.tempHigh = dw.high;
							}
							if (CommonUtils.isDaytime(dw)) {
								if (!TextUtils.isEmpty(dw.dayWeather)) {
									noteData.weather = dw.dayWeather;
								}
							} else {
								if (!TextUtils.isEmpty(dw.nightWeather)) {
									noteData.weather = dw.nightWeather;
								}
							}
						}
					}

				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Created as a field initializer, so it exists before initViews attaches it to the editor.
	 */
	private RichTextEditor.RichTextListener richEditListener = new RichTextEditor.RichTextListener() {

		@Override
		public void onDelete(String pathName, String path) {
			removeAttachment(pathName, path);
		}

		@Override
		public void onImageClick(String imagepath) {
			if (!TextUtils.isEmpty(imagepath) && noteData != null && noteData.images != null
					&& noteData.images.size() > 0) {
				try {
					String[] pathArray = new String[noteData.images.size()];
					int len = pathArray.length;
					int targetIndex = -1;
					// A match is by substring, and the last matching image wins. The viewer's
					// result returns under imageViewerRequest (105).
					for (int i = 0; i < len; i++) {
						pathArray[i] = noteData.images.get(i).path;
						if (pathArray[i].contains(imagepath)) {
							targetIndex = i;
						}

					}
					if (targetIndex != -1) {
						Intent intent = new Intent(activity, ImageViewer2.class);
						intent.putExtra("pic_paths", pathArray);
						intent.putExtra("isAddData", true);
						intent.putExtra("position", targetIndex);
						startActivityForResult(intent, imageViewerRequest);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVoiceClick(String imagePath) {
			if (callback != null) {
				callback.onVoiceClick(imagePath);
			}
		}
	};

	/**
	 * Keeps the images list in the same order as the editor. At the start the image goes first, at
	 * or past the last index it goes last, and otherwise the number of images before the cursor
	 * gives its index. For example, a cursor after two images inserts at index 2.
	 */
	private void insertImageAtCursor(AudioItem data) {
		try {
			int cursorIndex = contentEditor.getCurrentCursorIndex();
			if (cursorIndex <= 0) {
				noteData.images.add(0, data);
			} else if (cursorIndex >= contentEditor.getLastIndex()) {
				noteData.images.add(data);
			} else {
				int dataInsertIndex = contentEditor.countImages(0, cursorIndex);
				if (dataInsertIndex >= noteData.images.size()) {
					noteData.images.add(data);
				} else {
					noteData.images.add(dataInsertIndex, data);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Removes every entry with the path, with no early break, unlike voice removal. fromEditor
	 * also removes the image from the editor.
	 */
	private void removeImage(String path, boolean fromEditor) {
		for (int i = noteData.images.size() - 1; i >= 0; i--) {
			AudioItem attach = noteData.images.get(i);
			if (attach.path.equals(path)) {
				if (!"".equals(attach.url) && !"".equals(noteData.sid)) {
					attach.action = "D";
					noteData.deletedImages.add(attach);
					noteData.images.remove(i);
				} else {
					noteData.images.remove(i);
				}
				dirty = true;
			}
		}
		if (fromEditor) {

			contentEditor.removeImage(path);
		}
	}

	/**
	 * The tinted bitmap is decoded once and cached. If either flag is true, it is shown and clicks
	 * are disabled. Only when both flags are false does the record icon return with a click
	 * listener.
	 */
	public void updateRecordButton(boolean isLimited, boolean isLoggedIn) {
		if (skinBitmap == null) {
			skinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.skin_tab_accout);
			skinBitmap = CommonUtils.tintBitmap(skinBitmap, AppConfig.themeColor);
		}
		if (isLimited) {
			recordImage.setImageBitmap(skinBitmap);
			recordLayout.setOnClickListener(null);
		} else {
			if (isLoggedIn) {
				recordImage.setImageBitmap(skinBitmap);
				recordLayout.setOnClickListener(null);
			} else {
				recordImage.setImageResource(R.drawable.add_tool_record);
				recordLayout.setOnClickListener(createClickListener());
			}
		}
	}

	/**
	 * Resolves the style from noteBg. A resource background is tiled in both directions and may
	 * carry an overlay image, while a missing resource falls back to a solid color. Each call
	 * decodes a new bitmap into bgBitmap.
	 */
	private void applyBackground() {
		if (paperBgManager == null) {
			paperBgManager = StationeryManager.getInstance();
		}
		StationeryManager.StationeryStyle info = paperBgManager.getStyle(activity, noteData.noteBg);
		if (info.bgResId != 0) {
			bgBitmap = BitmapFactory.decodeResource(getResources(), info.bgResId);
			bgDrawable = new BitmapDrawable(bgBitmap);
			bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			bgDrawable.setDither(true);
			noteBgView.setBackgroundDrawable(bgDrawable);
			if (info.overlayResId != 0) {
				noteBgSecondView.setVisibility(View.VISIBLE);
				noteBgSecondView.setImageResource(info.overlayResId);
			} else {
				noteBgSecondView.setVisibility(View.GONE);
			}

		} else {
			noteBgSecondView.setVisibility(View.GONE);
			noteBgView.setBackgroundColor(info.bgColor);
		}
		// The style named note_bg_0 uses fixed grey hints. Other styles use their text colors at
		// half alpha.
		if (TextUtils.equals(info.name, "note_bg_0")) {
			titleEdit.setHintTextColor(getResources().getColor(R.color.color_cfcfcf));
			contentEditor.setHintTextColor(getResources().getColor(R.color.color_cfcfcf));
		} else {
			titleEdit.setHintTextColor(CommonUtils.getAlphaColor(0.5f, info.titleColor));
			contentEditor.setHintTextColor(CommonUtils.getAlphaColor(0.5f, info.contentColor));
		}
		titleEdit.setTextColor(info.titleColor);
		contentEditor.setTextColor(info.contentColor);
	}

	private void expandView(final View view) {
		// If 60 dp maps to 120 px, the bar grows from 0 to 121 px over 400 ms and is about 60 px
		// halfway through. The animation is built once and keeps the first view it was given.
		final int addHeight = CommonUtils.dip2px(activity, 60f) + 1;

		if (showAnimation == null) {
			showAnimation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if (interpolatedTime == 0) {
						view.getLayoutParams().height = 0;
						view.setVisibility(View.VISIBLE);
						view.requestLayout();
					} else {
						view.getLayoutParams().height = (int) (addHeight * interpolatedTime);
						view.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			showAnimation.setDuration(400);
			showAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}
			});
		}
		if (!animating) {
			view.startAnimation(showAnimation);
		}
	}

	private void collapseView(final View view) {
		final int addHeight = CommonUtils.dip2px(activity, 60f) + 1;
		// Keep the bar when the content is too short to scroll without it
		if (contentEditor.getAllLayout() != null
				&& contentEditor.getHeight() + addHeight >= contentEditor.getAllLayout().getHeight()) {
			return;
		}
		if (hideAnimation == null) {
			hideAnimation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Visibility is set to GONE only on the last frame, and the height is left at
					// its last value. expandView sets the height back to 0 when it starts.
					if (interpolatedTime == 1) {
						view.setVisibility(View.GONE);
					} else {
						view.getLayoutParams().height = (int) (addHeight - addHeight * interpolatedTime);
						view.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			hideAnimation.setDuration(400);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}
			});
		}
		if (!animating) {
			view.startAnimation(hideAnimation);
		}
	}

	/**
	 * Delivers messages to handlerMessage. The fields below are initialized at construction, like
	 * the ones at the top.
	 */
	private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);
	private final int imageViewerRequest = 105;
	private final int paperRequest = 106;
	/**
	 * Set only by loadNote. For a new note it stays null.
	 */
	private String originalNoteBg;

	/**
	 * Messages are ignored once the activity is finishing. Codes: 3 means the load is done, 10
	 * means a processed image is ready, 11 and 12 show and hide the loading view, and 15 adds
	 * attached images that are missing from the content.
	 */
	@Override
	public void handlerMessage(Message msg) {
		if (activity.isFinishing())
			return;
		switch (msg.what) {
		case 3:
			if (noteData != null) {
				bindNoteData(noteData);
				// Runs after bindNoteData, so shared or extra content is applied on top of the
				// loaded note, and extra text replaces the editor text.
				applyIntentContent();
			}
			break;
		case 10:
			AudioItem save = (AudioItem) msg.obj;
			// The list insert runs before the editor insert, so the cursor index still reflects
			// the position before the new image.
			insertImageAtCursor(save);
			contentEditor.insertImage(save.path);
			break;
		case 11:
			loadingView.setVisibility(View.VISIBLE);
			break;
		case 12:
			loadingView.setVisibility(View.GONE);
			break;
		case 15:
			// Appends images that are attached but missing from the loaded html
			if (noteData != null) {
				int count = noteData.images == null ? 0 : noteData.images.size();
				if (count > 0) {
					Hashtable<String, String> images = extractImagePaths(noteData.content);
					String item = "";
					for (int i = 0; i < count; i++) {
						// Items marked "D" are skipped. Paths are compared with the keys from
						// extractImagePaths, and any path not found is appended at the editor's
						// end.
						if (!noteData.images.get(i).action.equals("D")) {
							item = noteData.images.get(i).path;
							if (!images.containsKey(item)) {
								contentEditor.insertImageAt(contentEditor.getLastIndex(), item);
							}
						}

					}
				}

			}
			loadingView.setVisibility(View.GONE);
		default:
			break;
		}
	}

	public void hideKeyboard() {
		if (titleEdit != null) {
			CommonUtils.hideKeyboard(titleEdit);
		}
		if (contentEditor != null) {
			contentEditor.hideKeyboard();
		}
	}
}
