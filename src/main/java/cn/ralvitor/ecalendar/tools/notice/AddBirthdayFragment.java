/*
 * Drives a form for adding or editing a birthday entry, backed by a FestivalItemBean whose
 * birthdayData holds the reminder offsets, leap-month flag and contact role. onCreateView inflates
 * the layout once, then runs initArguments, initViews and initData in that order, because the fill
 * methods read the parsed arguments and write into views that must already be looked up. initData
 * picks one of three sources: preload data from GlobalState in guide mode, a fresh entry when no
 * data_id was passed, or a stored bean loaded by id. Dialog and activity results update the bean
 * and their labels in place, and the host calls saveBirthday, getUnsavedWarning, isNameEmpty and
 * isPhoneValid to finish or abandon the edit.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EditFlags;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.RoleItem;
import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.settings.ImportBirthdayActivity;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.NoticeSelectedDialog;
import cn.ralvitor.ecalendar.tools.task.SelectContactActivity;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBirthdayFragment extends Fragment implements View.OnClickListener {

    private View rootView = null;
    private Activity activity = null;
    private EditText nameEdit;
    private TextView importContactText;
    private TextView timeText;
    private TextView noticeText;
    private TextView remindRoleText;
    private EditText phoneEdit;
    private RelativeLayout findBirthLayout;
    private RelativeLayout remindRoleLayout;
    private EditText remarkEdit;
    private TextView calendarTypeText;
    private TextView findBirthText;
    /**
     * The bean being edited; after initData its birthdayData normally refers to the same object as
     * festivalData, so edits to either are seen by the other.
     */
    private FestivalItemBean event;
    private DBManager eventManager;
    private DataFestival4BirBean festivalData;
    /**
     * Contact role whose phone the phone field's watcher keeps current; fillRole replaces it with
     * the stored role when one exists, and saveBirthday attaches it only when is_sms is 1.
     */
    private RoleItem role = new RoleItem();
    private ViewGroup selectTimeLayout;
    private ViewGroup selectNoticeLayout;
    /**
     * Relation labels indexed by role.relation minus one, read from resources in initArguments.
     */
    private String[] relationNames;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            activity = getActivity();
            rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_birthday, null);
            initArguments();
            initViews();
            initData();
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Set only in guide mode from GlobalState.preloadData and read by fillFromPreload.
     */
    private RecordGuideNetBean.PreloadData preloadData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean guideAdd = false;
    /**
     * -1 means a new birthday; any other value is the id passed to UgcBeanLoader and switches
     * saving to an update.
     */
    private int dataId = -1;
    /**
     * Must run before initData, which branches on guideAdd and dataId, and before fillRole, which
     * indexes relationNames.
     */
    private void initArguments() {
        Bundle bundle = getArguments();
        if(bundle != null) {
            guideAdd = bundle.getBoolean("isGuideAdd", false);
            dataId = bundle.getInt("data_id", -1);
        }
        relationNames = activity.getResources().getStringArray(R.array.bir_remind_relation_array);
        eventManager = DBManager.getInstance(activity);
    }

    private void initViews() {
        nameEdit = (EditText)rootView.findViewById(R.id.et_birthday_name);
        focusNameField();
        importContactText = (TextView)rootView.findViewById(R.id.tv_import_contact);
        importContactText.setOnClickListener(this);
        selectTimeLayout = (ViewGroup)rootView.findViewById(R.id.ll_select_time_birthday);
        selectTimeLayout.setOnClickListener(this);
        selectNoticeLayout = (ViewGroup)rootView.findViewById(R.id.ll_select_notice_birthday);
        selectNoticeLayout.setOnClickListener(this);
        timeText = (TextView)rootView.findViewById(R.id.text_time_birthday);
        noticeText = (TextView)rootView.findViewById(R.id.text_notice_birthday);
        remindRoleLayout = (RelativeLayout)rootView.findViewById(R.id.rl_remind_role);
        remindRoleLayout.setOnClickListener(this);
        phoneEdit = (EditText)rootView.findViewById(R.id.et_phone);
        // Each edit copies the text into role.phone and clears EditFlags.phoneChecked, so an
        // earlier phone check no longer counts after the number changes.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                role.phone = s.toString();
                EditFlags.phoneChecked = false;
            }
        });
        remindRoleText = (TextView)rootView.findViewById(R.id.tv_remind_role);

        findBirthLayout = (RelativeLayout)rootView.findViewById(R.id.rl_find_birth);
        findBirthLayout.setOnClickListener(this);
        remarkEdit = (EditText)rootView.findViewById(R.id.et_remark);
        calendarTypeText = (TextView)rootView.findViewById(R.id.tv_gongli_nongli);
        findBirthText = (TextView)rootView.findViewById(R.id.tv_find_birth);
        initStyles();
    }

    private void initStyles() {
        findBirthText.setTextColor(AppConfig.themeColor);

        // The 3 dp corner radius is converted to pixels once and applied to all four corners of
        // the import button's shape.
        int radius = CommonUtils.dip2px(ApplicationManager.sContext, 3.0F);
        CommonUtils.setBackgroundShape(importContactText, 1, AppConfig.themeColor, AppConfig.themeColor, -1, -1, radius, radius, radius, radius);
        importContactText.setTextColor(AppConfig.themeColor);
    }

    /**
     * Creates an empty bean and links festivalData to it only when no bean exists yet;
     * loadEventFromDb may then replace event, and fillFromEvent relinks festivalData from it.
     */
    private void initData() {
        if(event == null) {
            event = new FestivalItemBean();
            festivalData = new DataFestival4BirBean();
            event.birthdayData = festivalData;
        }
        // Guide mode wins only when preload data is present; otherwise the entry is treated as new
        // or stored depending on dataId.
        if(guideAdd && GlobalState.preloadData != null) {
            preloadData = GlobalState.preloadData;
            fillFromPreload();
        } else if(dataId == -1) {
            fillNewBirthday();
        } else {
            loadEventFromDb();
            fillFromEvent();
            // The snapshot is taken after the fields are filled, so getUnsavedWarning reports
            // changes only relative to what was loaded; new and guide entries keep the empty
            // snapshot.
            originalText = buildSnapshot();
        }
    }

    /**
     * Handles the reminder dialog; each branch resets event.advance to 0 and redraws the reminder
     * label via refreshNoticeText.
     */
    private NoticeSelectedDialog.OnNoticeSelectListener advanceListener = new NoticeSelectedDialog.OnNoticeSelectListener() {

        @Override
        public void onFlagsSelected(long[] flags) {
            // A non-empty selection becomes the offset list with isRing 2; an empty one restores
            // the default offsets 0 and 86400 seconds and turns ringing off with isRing 0.
            if(flags.length > 0) {
                festivalData.advances = flags;
                event.isRing = 2;
            } else {
                festivalData.advances = new long[]{0, 86400};
                event.isRing = 0;
            }
            event.advance = 0;
            refreshNoticeText();
        }

        @Override
        public void onDelaySelected(long delay) {
            // Only the sign of the delay is used: negative turns ringing off, zero or positive
            // sets isRing 2, and the offsets always return to the default pair.
            if(delay < 0) {
                event.isRing = 0;
            } else {
                event.isRing = 2;
            }
            festivalData.advances = new long[]{0, 86400};
            event.advance = 0;
            refreshNoticeText();
        }

        @Override
        public void onCancel() {

        }
    };
    /**
     * Fills the form from guide preload data; any field that is empty or fails to parse keeps its
     * prior value, and the time falls back to the current moment.
     */
    private void fillFromPreload() {
        Calendar calendar = Calendar.getInstance();
        nameEdit.setText(preloadData.title);
        nameEdit.setSelection(preloadData.title.length());
        if(!TextUtils.isEmpty(preloadData.start_time)) {
            try {
                // start_time is read as epoch milliseconds; a parse failure is only logged,
                // leaving the calendar at now.
                calendar.setTimeInMillis(Long.parseLong(preloadData.start_time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        event.year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based while the bean stores one-based months, hence the plus
        // one here and the minus one when saveBirthday builds its calendar.
        event.month = calendar.get(Calendar.MONTH) + 1;
        event.date = calendar.get(Calendar.DATE);
        event.shour = calendar.get(Calendar.HOUR_OF_DAY);
        event.sminute = calendar.get(Calendar.MINUTE);

        if(!TextUtils.isEmpty(preloadData.is_normal)) {
            try {
                event.isNormal = Integer.parseInt(preloadData.is_normal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A parsed advance becomes the only offset; a negative value also sets isRing 0 and makes
        // the label below show the no-notice text.
        if(!TextUtils.isEmpty(preloadData.advance)) {
            try {
                event.advance = Integer.parseInt(preloadData.advance);
                if(event.advance < 0) {
                    event.isRing = 0;
                }
                festivalData.advances = new long[]{event.advance};
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            event.advance = 0;
            festivalData.advances = new long[]{0, 86400};
        }

        // The negative check runs even when parsing failed, in which case event.advance still
        // holds its earlier value.
        if(event.advance < 0) {
            noticeText.setText(R.string.noNotice);
        } else {
            noticeText.setText(AdvanceFormatter.formatAdvances(festivalData.advances));
        }
        timeText.setText(AdvanceFormatter.formatDate(event.year, event.month, event.date, event.isNormal == 1, true, festivalData.isLeapMonth) + " " + CommonUtils.formatTime(event.shour, event.sminute));
        if(event.isNormal == 1) {
            calendarTypeText.setText(R.string.gongli);
        } else {
            calendarTypeText.setText(R.string.nongli);
        }

    }

    /**
     * Starts a new birthday from the date passed in arguments, or from today when any part is
     * missing or the date lies ahead of today.
     */
    private void fillNewBirthday() {
        int[] date = CommonUtils.getCurrentDateTime();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int year = args.getInt("year", 0);
        int month = args.getInt("month", 0);
        int day = args.getInt("date", 0);

        if (year == 0 || month == 0 || day == 0){
            year = date[0];
            month = date[1];
            day = date[2];
        } else {
            // a date after today falls back to today
            int dateTime = date[0] * 10000 + date[1] * 100 + date[2];
            int newDate = year * 10000 + month * 100 + day;
            if (dateTime < newDate) {
                year = date[0];
                month = date[1];
                day = date[2];
            }
        }
        // The chosen date is converted through calGongliToNongli; elements 0, 1 and 2 become year,
        // month and day, element 6 the leap-month flag, and isNormal is set to 0 to match.
        CnNongLiManager manager = new CnNongLiManager();
        long[] solar = manager.calGongliToNongli(year, month, day);
        event.year = (int) solar[0];
        event.month = (int) solar[1];
        event.date = (int) solar[2];
        festivalData.isLeapMonth = (int) solar[6];
        // The hour comes from index 3 of the current date and time, and minutes are reset to 0.
        event.shour = date[3];
        event.sminute = 0;
        event.isNormal = 0;
        event.advance = 0;
        festivalData.advances = new long[]{0, 86400};

        noticeText.setText(AdvanceFormatter.formatAdvances(festivalData.advances));

        timeText.setText(AdvanceFormatter.formatDate(event.year, event.month, event.date, event.isNormal == 1, true, festivalData.isLeapMonth) + " " + CommonUtils.formatTime(event.shour, event.sminute));

        if(event.isNormal == 1) {
            calendarTypeText.setText(R.string.gongli);
        } else {
            calendarTypeText.setText(R.string.nongli);
        }
        // New entries show the import-birthday row and hide the relation row; fillFromEvent does
        // the reverse.
        findBirthLayout.setVisibility(View.VISIBLE);
        remindRoleLayout.setVisibility(View.GONE);
    }
    private String originalText = "";
    /**
     * Concatenates the visible texts of all editable fields so two form states can be compared
     * with a single string equality.
     */
    private String buildSnapshot() {
        return new StringBuilder().append(nameEdit.getText()).append(timeText.getText())
                .append(phoneEdit.getText()).append(noticeText.getText()).append(remindRoleText.getText())
                .append(remarkEdit.getText()).toString();
    }
    /**
     * Fills the form from a stored bean, recreating birthday data if it is missing so later code
     * can rely on festivalData being non-null.
     */
    private void fillFromEvent() {
        if(event.birthdayData != null) {
            festivalData = event.birthdayData;
        } else {
            festivalData = new DataFestival4BirBean();
        }
        nameEdit.setText(event.title);
        nameEdit.setSelection(event.title.length());

        // With ringing off the offsets are reset to the default pair, so reopening the reminder
        // dialog starts from defaults; with ringing on, a missing or empty list also falls back to
        // that pair.
        if(event.isRing == 0) {
            event.advance = 0;
            festivalData.advances = new long[]{0, 86400};
            noticeText.setText(R.string.noNotice);
        } else {
            if(festivalData.advances == null || festivalData.advances.length <= 0) {
                festivalData.advances = new long[]{0, 86400};
            }
            noticeText.setText(AdvanceFormatter.formatAdvances(festivalData.advances));
        }
        timeText.setText(AdvanceFormatter.formatDate(event.year, event.month, event.date, event.isNormal == 1, true, festivalData.isLeapMonth) + " " + CommonUtils.formatTime(event.shour, event.sminute));

        if(event.isNormal == 1) {
            calendarTypeText.setText(R.string.gongli);
        } else {
            calendarTypeText.setText(R.string.nongli);
        }
        fillRole();
        findBirthLayout.setVisibility(View.GONE);
        remindRoleLayout.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(event.note)) {
            remarkEdit.setText(event.note);
        }
    }

    /**
     * Copies the stored role into the form; an explicit relation description takes precedence over
     * the numeric relation.
     */
    private void fillRole() {
        if(festivalData != null && festivalData.role != null) {
            role = festivalData.role;
            if (!TextUtils.isEmpty(role.phone)) {
                phoneEdit.setText(role.phone);
            }
            if (!TextUtils.isEmpty(role.relation_desc)) {
                remindRoleText.setText(role.relation_desc);
            } else if(role.relation-1 >= 0 && role.relation-1 < relationNames.length){
                remindRoleText.setText(relationNames[role.relation - 1]);
                role.relation_desc = relationNames[role.relation - 1];
            }
        }
    }

    /**
     * Copies the form into the bean and writes it, returning the id from insertSchedule for new
     * entries or the result of updateSchedule for edits.
     */
    public long saveBirthday() {
        hideKeyboard();
        event.updateTime = System.currentTimeMillis();
        event.isSyn = 0;
        event.lineType = 2;
        // Flag 5 is used when inserting a new entry and flag 6 when updating a stored one.
        if(dataId == -1) {
            event.flag = 5;
        } else {
            event.flag = 6;
        }
        event.title = nameEdit.getText().toString().trim();
        event.note = remarkEdit.getText().toString().trim();

        Calendar cal = Calendar.getInstance();
        // A year of 0, which onDateSelected receives when the year is left unset, is replaced by
        // the current year before the time is computed.
        cal.set(event.year == 0 ? cal.get(Calendar.YEAR) : event.year, event.month - 1, event.date, event.shour, event.sminute);
        event.time = cal.getTimeInMillis();
        // the notice time is the event time moved back by the advance in seconds
        cal.setTimeInMillis(cal.getTimeInMillis() - event.advance * 1000L);

        // With event time at 09:00 and an advance of 86400, the notice fields hold the previous
        // day at 09:00; an advance of 0 leaves them equal to the event time.
        event.nyear = cal.get(Calendar.YEAR);
        event.nmonth = cal.get(Calendar.MONTH) + 1;
        event.ndate = cal.get(Calendar.DATE);
        event.nhour = cal.get(Calendar.HOUR_OF_DAY);
        event.nminute = cal.get(Calendar.MINUTE);
        // Every saved birthday gets cycle 1, cycleWeek 0 and sub-category 1003, the same category
        // id passed to the contact picker.
        event.cycle = 1;
        event.cycleWeek = 0;
        event.subCatId = 1003;

        event.birthdayData = festivalData;
        // Only when is_sms is 1 is the form's role attached; otherwise the role already held in
        // festivalData is kept as is.
        if(festivalData.is_sms == 1) {
            festivalData.role = role;
        }

        // Serialisation must come after birthdayData and role are assigned, or the stored data
        // string would miss them.
        event.data = event.getDataStr();
        if (dataId == -1) {
            // The returned row id is narrowed to int for event.id, then the new item is opened
            // through ItemActionHandler with the activity transition animation turned off.
            long eventId = eventManager.insertSchedule(event);
            event.id = (int) eventId;
            new ItemActionHandler(activity).onItemClick(event);
            getActivity().overridePendingTransition(0, 0);
            return eventId;
        } else {
            // Edits are written in place and announced through RefreshManager with the bean's id,
            // flag, line type and sub-category.
            long result = eventManager.updateSchedule(event);
            RefreshManager.getInstance(activity).notifyChange(event.id, event.flag, event.lineType, event.subCatId);
            return result;
        }

    }

    /**
     * If no bean is found for dataId, the empty bean created in initData is kept and the form is
     * filled from it.
     */
    private void loadEventFromDb() {
        FestivalItemBean loadedEvent = UgcBeanLoader.loadBean(activity, dataId);
        if(loadedEvent != null) {
            event = loadedEvent;
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        if(v == importContactText) {
            pickContact();
        } else if(v == selectTimeLayout) {
            showDatePicker();
        } else if(v == selectNoticeLayout) {
            showNoticeDialog();
        } else if(v == remindRoleLayout) {
            // Request code 222 returns sex and relation description, which onActivityResult copies
            // into the role.
            RelationPickerActivity.start(AddBirthdayFragment.this, 222, event.title, event.birthdayData.role.sex, event.birthdayData.role.relation_desc);
        } else if(v == findBirthLayout) {
            // The import screen is opened only when the SDK level parsed from Build.VERSION.SDK is
            // at least 5; its result, request code 1010, is handled in onActivityResult.
            if(Integer.parseInt(Build.VERSION.SDK) >= 5) {
                Intent intent = new Intent(activity, ImportBirthdayActivity.class);
                startActivityForResult(intent, 1010);
            } else {
                CommonUtils.showToast(activity, R.string.import_error);
            }
        }
    }

    /**
     * Opens the reminder dialog seeded with the current offsets, and advanceListener receives the
     * outcome.
     */
    private void showNoticeDialog() {
        hideKeyboard();
        NoticeSelectedDialog formatter = new NoticeSelectedDialog(activity);
        formatter.setListener(advanceListener);
        // When ringing is off the dialog is seeded with -1 and a single -1 offset instead of the
        // stored list.
        if(event.isRing != 0) {
            formatter.bindData(false, event.advance, festivalData.advances, 1);
        } else {
            formatter.bindData(false, -1, new long[]{-1}, 1);
        }
        formatter.show();
    }

    /**
     * Opens the date and time dialog on tab 1, seeded from the bean and the current leap-month
     * flag.
     */
    private void showDatePicker() {
        hideKeyboard();
        FestivalDateTimeDialog dialog = new FestivalDateTimeDialog(activity, true);
        dialog.bindData(event, true, true, true, festivalData.isLeapMonth);
        dialog.setListener(new FestivalDateTimeDialog.OnDateTimeSelectedListener() {
            @Override
            public void onSubmit(boolean isLunar, boolean isYearUnset, int year, int month, int day, int hour, int minute, int isLeapMonth) {
                // An unset year is passed on as 0, and the boolean isLunar is turned into the int
                // 1 or 0.
                onDateSelected(isYearUnset ? 0 : year, month, day, hour, minute, isLunar ? 1 : 0, isLeapMonth);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.selectTab(1);
        dialog.show();
    }

    /**
     * Stores the chosen date, time and calendar type, then redraws the date label and the
     * calendar-type label from the new values.
     */
    public void onDateSelected(int year, int month, int day, int hour, int minute, int isLunar, int isLeapMonth) {
        event.year = year;
        event.month = month;
        event.date = day;
        event.shour = hour;
        event.sminute = minute;
        event.isNormal = isLunar;
        festivalData.isLeapMonth = isLeapMonth;

        timeText.setText(AdvanceFormatter.formatDate(event.year, event.month, event.date, event.isNormal == 1, true, isLeapMonth) + " " + CommonUtils.formatTime(event.shour, event.sminute));

        if(event.isNormal == 1) {
            calendarTypeText.setText(R.string.gongli);
        } else {
            calendarTypeText.setText(R.string.nongli);
        }
    }

    /**
     * Opens the contact picker with request code 2001, passing any stored contact that has a phone
     * number as a one-element JSON array and an empty string otherwise.
     */
    private void pickContact() {
        boolean needShowPeople = event.birthdayData != null && event.birthdayData.peoples != null
                && !TextUtils.isEmpty(event.birthdayData.peoples.phone);
        if(!needShowPeople) {
            Intent intent = new Intent(activity, SelectContactActivity.class);
            intent.putExtra("catid", "1003");
            intent.putExtra("contacts", "");
            startActivityForResult(intent, 2001);
        } else {
            Intent intent = new Intent(activity, SelectContactActivity.class);
            JSONArray jsonArray = new JSONArray();
            // A JSON error while building the object is only logged, so the picker then receives
            // an empty array.
            if(event.birthdayData.peoples != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", event.birthdayData.peoples.name);
                    jsonObject.put("icon", event.birthdayData.peoples.icon);
                    jsonObject.put("phone", event.birthdayData.peoples.phone);
                    jsonObject.put("email", event.birthdayData.peoples.email);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("contacts", jsonArray.toString());
            intent.putExtra("catid", "1003");
            startActivityForResult(intent, 2001);
        }
    }

    /**
     * Shows the no-notice text when isRing is 0, otherwise the formatted offsets, matching what
     * the fill methods display.
     */
    public void refreshNoticeText() {
        if(event.isRing == 0) {
            noticeText.setText(R.string.noNotice);
        } else {
            noticeText.setText(AdvanceFormatter.formatAdvances(festivalData.advances));
        }
    }

    Handler handler = new Handler();
    /**
     * Both text fields are passed because the keyboard may be attached to either one.
     */
    public void hideKeyboard() {
        CommonUtils.hideKeyboard(nameEdit);
        CommonUtils.hideKeyboard(phoneEdit);
    }

    /**
     * Returns the lose-changes message or an empty string for none; new entries warn only when the
     * trimmed name is non-empty, edited ones when buildSnapshot differs from the loaded snapshot.
     */
    public String getUnsavedWarning() {
        hideKeyboard();
        if(dataId == -1) {
            if(!TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                return activity.getString(R.string.lose_your_modify);
            }
        } else {
            if(!buildSnapshot().equals(originalText)) {
                return activity.getString(R.string.lose_your_modify);
            }
        }
        return "";
    }

    /**
     * Whitespace-only names count as empty because the text is trimmed first.
     */
    public boolean isNameEmpty() {
        return TextUtils.isEmpty(nameEdit.getText().toString().trim());
    }

    /**
     * An empty phone field counts as valid, so only a non-empty entry is checked with
     * CommonUtils.isPhoneNumber.
     */
    public boolean isPhoneValid() {
        String phoneString = phoneEdit.getText().toString().trim();
        return TextUtils.isEmpty(phoneString) || CommonUtils.isPhoneNumber(phoneString);
    }

    /**
     * Safe to call before initViews since it does nothing while nameEdit is null; the cursor is
     * placed at the trimmed length of the text.
     */
    public void focusNameField() {
        if(nameEdit != null) {
            nameEdit.requestFocus();
            nameEdit.setSelection(nameEdit.getText().toString().trim().length());
            // Showing the keyboard is posted to the handler with a 100 ms delay instead of
            // following requestFocus directly.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showKeyboard(nameEdit);
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only the first contact in the returned array is used, and the stored contact is cleared
        // before its fields are copied.
        if(requestCode == 2001) {
            String json = data.getStringExtra("contacts");
            try {
                JSONArray jsonArray = new JSONArray(json);
                event.birthdayData.peoples.clear();
                if(jsonArray.length() > 0) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        if(jsonObject.has("icon")) {
                            event.birthdayData.peoples.icon = jsonObject.optString("icon");
                        }
                        if(jsonObject.has("phone")) {
                            event.birthdayData.peoples.phone = jsonObject.optString("phone");

                            // The role phone is the cleaned form of the picked number, and that
                            // cleaned value is what appears in the phone field and is checked
                            // below.
                            event.birthdayData.role.phone = CommonUtils.cleanPhoneNumber(event.birthdayData.peoples.phone);
                        }
                        if(jsonObject.has("name")) {
                            event.birthdayData.peoples.name = jsonObject.optString("name");
                            event.title = event.birthdayData.peoples.name;
                        }
                        phoneEdit.setText(event.birthdayData.role.phone);

                        nameEdit.setText(event.title);
                        nameEdit.setSelection(event.title.length());
                        phoneEdit.setSelection(event.birthdayData.role.phone.length());
                        // An invalid number only raises a toast; it is still kept in the field and
                        // the role.
                        if(!CommonUtils.isPhoneNumber(event.birthdayData.role.phone)) {
                            CommonUtils.showToast(activity, getResources().getString(R.string.errorPhoneNum));
                        }
                    } catch (Exception e) {
                        MLog.e(e);
                    }
                } else {
                    // An empty selection clears the role phone and the phone field but leaves the
                    // name unchanged.
                    event.birthdayData.role.phone = "";
                    phoneEdit.setText(event.birthdayData.role.phone);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(requestCode == 1010) {
            ((EFragmentActivity)activity).close();
            // Returning from the import screen closes the host activity and opens MainActivity
            // instead of going back to the form.
            startActivity(new Intent(activity, MainActivity.class));
        } else if(requestCode == 222){
            hideKeyboard();
            // Sex defaults to 1 when the result carries none; an empty relation description shows
            // the not-set label.
            event.birthdayData.role.sex =data.getIntExtra("sex",1);
            event.birthdayData.role.relation_desc = data.getStringExtra("relation");
            if (!TextUtils.isEmpty(event.birthdayData.role.relation_desc)){
                remindRoleText.setText(role.relation_desc);
            } else {
                remindRoleText.setText(R.string.not_setting);
            }
        }
    }
}
