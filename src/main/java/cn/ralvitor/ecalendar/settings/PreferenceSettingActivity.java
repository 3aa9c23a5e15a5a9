/*
 * Lets the user pick a gender and at least one interest topic, then submits them. On create, it
 * lays the window out under the status bar and styles the controls with the theme accent color.
 * When a network is available, it asks TopicLoader for tags; the load callback binds the first two
 * gender tags to the male and female labels and the topic list to a four-column grid. The gender
 * comes from the saved user profile if there is one, otherwise it stays -1. Taps on topics add or
 * remove ids in selectedIds. The finish button copies them, appends the chosen gender's tag id and
 * hands the list to TopicLoader, whose submit callback posts TopicsSavedEvent and closes the
 * screen.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.TagBean;
import cn.ralvitor.ecalendar.bean.gson.TagCollectionBean;
import cn.ralvitor.ecalendar.bean.gson.TagResponseBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.settings.loader.TopicLoader.ProgressCallback;
import cn.ralvitor.ecalendar.event.busEvent.TopicsSavedEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.loader.TopicLoader;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacData;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceSettingActivity extends EFragmentActivity implements View.OnClickListener {
	/**
	 * These colors are resolved once in onCreate and shared by applyTextColor and every
	 * TopicHolder. borderWidth is 2dp in pixels and is read when holders are created.
	 */
	int accentColor, grayColor, whiteColor, transparentColor, borderWidth;
	private View finishButton;
	private View closeButton;
	private LoadingView loadingView;
	private TextView selectedTopicText;
	private ImageView maleIcon, femaleIcon;
	private TextView maleText, femaleText;
	private View selectedCountContainer;
	private RecyclerView topicsView;
	private TopicAdapter topicAdapter;
	private TopicLoader topicLoader;
	/**
	 * Holds the topic ids the user ticked. The gender tag id is added to a copy just before submit.
	 */
	private List<Integer> selectedIds = new ArrayList<>();
	/**
	 * 1 means male, 0 means female and -1 means none chosen. Only the saved profile or a tap on
	 * one of the two gender icons changes it.
	 */
	private int gender = -1;
	/**
	 * The number of columns in the topic grid.
	 */
	private int spanCount = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference_setting);

		setupStatusBar();

		accentColor = AppConfig.themeColor;
		grayColor = getResources().getColor(R.color.color_BABABA);
		whiteColor = getResources().getColor(R.color.white);
		transparentColor = getResources().getColor(R.color.trans);

		finishButton = findViewById(R.id.btn_finish);
		closeButton = findViewById(R.id.btn_close);
		maleIcon = (ImageView) findViewById(R.id.male_icon_view);
		femaleIcon = (ImageView) findViewById(R.id.female_icon_view);
		maleText = (TextView) findViewById(R.id.male_text_view);
		femaleText = (TextView) findViewById(R.id.female_text_view);
		loadingView = (LoadingView) findViewById(R.id.loading_view);
		selectedTopicText = (TextView) findViewById(R.id.selected_topic_tv);
		topicsView = (RecyclerView) findViewById(R.id.topics_view);
		selectedCountContainer = findViewById(R.id.selected_count_container);

		finishButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		maleIcon.setOnClickListener(this);
		femaleIcon.setOnClickListener(this);

		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
		// The content is laid out under the status bar (see setupStatusBar), so the close button
		// is pushed down by the status-bar height.
		lp.topMargin = CommonUtils.getStatusBarHeight(getApplicationContext());
		
		topicsView.setLayoutManager(new GridLayoutManager(this, spanCount){
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		});
		topicAdapter = new TopicAdapter();
		topicsView.setAdapter(topicAdapter);

		// The counter starts at zero. TopicHolder clicks rewrite it with selectedIds.size().
		selectedTopicText.setText(getString(R.string.pattern_selected_topic, 0));

		final int drawableColor = accentColor;
		// 25dp and 2dp are converted to pixels for the device density. b5 is passed for all four
		// trailing size arguments of both gender backgrounds.
		final int b5 = CommonUtils.dip2px(this, 25.0F);
		borderWidth = CommonUtils.dip2px(this, 2.0F);
		CommonUtils.applyStateBackground(maleIcon, 1, grayColor, drawableColor, transparentColor, drawableColor, b5, b5, b5, b5);
		CommonUtils.applyStateBackground(femaleIcon, 1, grayColor, drawableColor, transparentColor, drawableColor, b5, b5, b5, b5);
		applyTextColor(maleText);
		applyTextColor(femaleText);
		selectedCountContainer.setBackgroundColor(drawableColor);

		topicLoader = new TopicLoader();
		topicLoader.setLoadCallback(new ProgressCallback() {
			@Override
			public void onStart(Object initData) {
				loadingView.showLoading();
			}

			@Override
			public void onSuccess(Object obj) {
				loadingView.hideLoading();
				if (obj != null) {
					// The response's data holds both the gender tags and the topic list. A null
					// response only hides the spinner.
					bindTags(((TagResponseBean) obj).data);
				}
			}

			@Override
			public void onFail(Object initData) {
				loadingView.hideLoading();
				Toast.makeText(PreferenceSettingActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDoing(Object doingData) {
				
			}

			@Override
			public void onComplete(Object obj) {
				
			}

			@Override
			public void onCancel() {

			}
		});
		topicLoader.setSubmitCallback(new ProgressCallback() {
			@Override
			public void onStart(Object initData) {
				loadingView.showLoading();
			}

			@Override
			public void onSuccess(Object obj) {
				StatisticsUtils.track("click", -404, 25, 0, "", "");
				loadingView.hideLoading();
				EventBus.getDefault().post(new TopicsSavedEvent());
				// TopicsSavedEvent is posted and the screen closed only on success. A failed
				// submit shows a toast and keeps the screen open with the selection intact.
				close();
			}

			@Override
			public void onFail(Object initData) {
				loadingView.hideLoading();
				Toast.makeText(PreferenceSettingActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDoing(Object doingData) {
				
			}

			@Override
			public void onComplete(Object obj) {
				
			}

			@Override
			public void onCancel() {

			}
		});

		// Without a network nothing is loaded and the grid stays empty; nothing on this screen
		// retries the load later.
		if (CommonUtils.isNetworkAvailable(this)) {
			topicLoader.loadTopics(this);
		} else {
			Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
		}

		String profile = SettingsPrefs.getUserProfile();
		if (!TextUtils.isEmpty(profile)) {
			AlmanacData almanacData = new AlmanacData();
			almanacData.parse(profile);
			// Restores the saved gender without calling trackGenderSelection, so only user taps
			// produce a tracking event.
			gender = almanacData.gender;
			updateGenderSelection();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtils.track("page_view", -4, 25, 0, "", "");
	}

	private void setupStatusBar() {
		// From Lollipop on, the window draws its own gray3 status-bar background and lays content
		// out beneath it. Older versions only make the status bar translucent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.gray3));

		} else {
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(attributes);
		}
	}

	private void updateGenderSelection() {
		// Both stay false for -1, so neither option looks selected until one is chosen.
		boolean male = (gender == 1);
		boolean female = (gender == 0);
		
		maleIcon.setSelected(male);
		maleText.setSelected(male);
		femaleIcon.setSelected(female);
		femaleText.setSelected(female);
	}

	private void bindTags(TagCollectionBean tags) {
		if (tags != null) {
			if (tags.properties != null) {
				if (tags.properties.size() >= 1) {
					// Index 0 is bound to the male label and index 1 to the female label. Each
					// label keeps the tag's id as its view tag for onClick, and a missing or empty
					// name keeps the layout's default text.
					TagBean tag = tags.properties.get(0);
					if (tag != null){
						if (!TextUtils.isEmpty(tag.name)) {
							maleText.setText(tag.name);
						}
						maleText.setTag(tag.id);	
					}
					
				}
				if (tags.properties.size() >= 2) {
					TagBean tag = tags.properties.get(1);
					if (tag != null){
						if (!TextUtils.isEmpty(tag.name)) {
							femaleText.setText(tag.name);
						}
						femaleText.setTag(tag.id);	
					}
				}
			}
			// likes may be null; the adapter then reports zero items.
			topicAdapter.setTags(tags.likes);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_close:
			StatisticsUtils.track("close", -401, 25, 0, "", "");
			close();
			break;
		case R.id.btn_finish:
			// An empty selection is refused before anything is sent, so a gender alone cannot be
			// submitted.
			if (selectedIds.size() == 0) {
				Toast.makeText(this, "请至少选择一个感兴趣的主题", Toast.LENGTH_SHORT).show();
			} else {
				Object gt = null;
				if (gender == 1){
					gt = maleText.getTag();
				} else if (gender == 0){
					gt = femaleText.getTag();
				}
				// A label without a stored id (gender -1, or fewer than two properties loaded)
				// yields 0, which is treated as no gender tag. Example: gender 0, femaleText
				// tagged 12 and topics [3, 7] submit [3, 7, 12].
				int genderTag = (gt != null) ? (Integer) gt : 0;
				// Copied, so the gender id never enters selectedIds and repeated submits do not
				// stack it.
				List<Integer> submitIds = new ArrayList<>(selectedIds);
				if (genderTag != 0){
					submitIds.add(genderTag);
				}
				
				if (CommonUtils.isNetworkAvailable(this)) {
					topicLoader.submitTopics(this, submitIds);
				} else {
					Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case R.id.male_icon_view:
			// Tapping the option that is already selected does nothing and logs no event.
			if (gender != 1){
				gender = 1;
				updateGenderSelection();
				trackGenderSelection();
			}

			break;

		case R.id.female_icon_view:
			if (gender != 0){
				gender = 0;
				updateGenderSelection();
				trackGenderSelection();
			}
			break;
		default:
			break;

		}
	}

	private void trackGenderSelection() {
		// The reported sex is the inverse of gender: gender 1 sends 0 and gender 0 sends 1. This
		// is only called after gender has been set to one of those two values.
		int sex = 1;
		if (gender == 1){
			sex = 0;
		}
		JSONObject extra = new JSONObject();
		try {
			extra.put("sex", sex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StatisticsUtils.track("click", -402, 25, 0, "", extra.toString());
	}

	/**
	 * ColorStateList takes the first state set that matches. The text is gray only when the view
	 * is neither selected nor pressed, and uses the accent color otherwise.
	 */
	private void applyTextColor(TextView tagBtn) {
		// 定义文字颜色的状态选择器
		int[][] states = new int[][] { new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, // 未选中
				new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed }, // 选中
				new int[] { -android.R.attr.state_pressed }, // 未按下
				new int[] { android.R.attr.state_pressed } // 按下
		};
		int[] colors = new int[] { grayColor, accentColor, accentColor, accentColor };
		tagBtn.setTextColor(new ColorStateList(states, colors));
	}

	/**
	 * Raw RecyclerView.Adapter whose onCreateViewHolder and onBindViewHolder forward to the typed
	 * createHolder and bindHolder.
	 */
	class TopicAdapter extends RecyclerView.Adapter {
		private List<TagBean> tags;

		public TopicHolder createHolder(ViewGroup parent, int viewType) {
			View itemView = getLayoutInflater().inflate(R.layout.item_preference, parent, false);
			return new TopicHolder(itemView);
		}

		public void bindHolder(TopicHolder holder, int position) {
			// Only called for positions below getItemCount, which is 0 while tags is null.
			holder.bind(tags.get(position));
		}

		@Override
		public int getItemCount() {
			return tags == null ? 0 : tags.size();
		}

		public void setTags(List<TagBean> tags) {
			this.tags = tags;
			// Full refresh; each holder re-reads its selection from selectedIds when it is bound.
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder u, int i) {
			bindHolder((TopicHolder) u, i);

		}
	}

	class TopicHolder extends RecyclerView.ViewHolder {
		private TextView tagButton;
		private TagBean tag;

		public TopicHolder(View itemView) {
			super(itemView);
			tagButton = (TextView) itemView.findViewById(R.id.tag_btn);
			applyTextColor(tagButton);

			CommonUtils.applyStateBackground(tagButton, 1, grayColor, accentColor, transparentColor, CommonUtils.blendColor(0.1f, accentColor), borderWidth, borderWidth, borderWidth, borderWidth);

			// The listener is attached once per holder and reads the tag field. After recycling,
			// it acts on whichever tag bind set last.
			tagButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean selected = selectedIds.contains(tag.id);
					if (selected) {
						// The cast selects remove(Object). A bare int would call remove(int
						// index), so removing id 5 would drop position 5 instead of the value 5.
						selectedIds.remove((Integer) tag.id);
					} else {
						selectedIds.add(tag.id);
						JSONObject extra = new JSONObject();
						try {
							extra.put("topic_id", tag.id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only additions are tracked, with the topic id in the extra JSON.
						StatisticsUtils.track("click", -403, 25, 0, "", extra.toString());
					}
					tagButton.setSelected(!selected);
					selectedTopicText.setText(getString(R.string.pattern_selected_topic, selectedIds.size()));
				}
			});
		}

		public void bind(TagBean tag) {
			this.tag = tag;
			tagButton.setText(tag.name);
			// Selection is taken from selectedIds rather than kept in the view, so a recycled
			// holder never shows another topic's state.
			tagButton.setSelected(selectedIds.contains(tag.id));
		}

	}
}
