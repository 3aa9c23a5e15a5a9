/*
 * Builds an embeddable panel that lists the days in a chosen date range whose suitable (yi) or
 * avoid (ji) list contains one keyword, optionally keeping only weekend days. The constructor sets
 * a start date, derives a default end date, inflates the views and starts the first query.
 * queryResults loads the day list for the range on a worker thread and posts it to the handler.
 * The handler filters that list and refreshes the summary text and the adapter. The start and end
 * pickers change the range, keeping it at most 180 days, and query again. share builds text from
 * the adapter's current rows and opens a share dialog.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.lunar.LunarUtils;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.ecalendar.tools.wheel.WheelPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The UI thread and the worker thread share state through the date fields, dayResults and the
 * calculating flag. The host activity places the view from getRootView into its own layout.
 */
public class AlmanacChooseDayDialog implements View.OnClickListener {
    private Activity activity;
    private CnNongLiManager lunarManager;
    /**
     * A cached pool creates a thread when none is idle, but the calculating flag keeps at most one
     * query submitted at a time.
     */
    private Executor executor;
    private WheelPickerDialog wheelDialog;

    private View rootView;
    private TextView startTimeView, endTimeView, tipsText, tipsText2, totalText;
    private ListView listView;
    /**
     * Holds the unfiltered list from the last finished query, so the weekend checkbox can refilter
     * it without touching the database.
     */
    private ArrayList<AlmanacDay> dayResults;
    private ResultAdapter adapter;
    private CheckBox onlyWeekCheck;
    /**
     * The constructor always overwrites this default with its keyword argument.
     */
    private String keyword = "嫁娶";
    private boolean isYi = true;
    /**
     * Volatile because the worker thread clears it while the UI thread reads it in queryResults.
     */
    private volatile boolean calculating;
    /**
     * Set when a query is requested while another is running, so the checkbox listener treats the
     * cached list as belonging to an older range and queries again.
     */
    private boolean resultsStale;
    private ShareDialog shareDialog;

    /**
     * Months are 1-based here; computeEndDate subtracts 1 before passing them to Calendar.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;

    private final int MSG_RESULT = 101;
    private Handler handler;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this must run on
     * the UI thread for handleMessage to touch views. Inside handleMessage, keyword and isYi are
     * the captured constructor parameters, which equal the fields because nothing reassigns those
     * fields.
     */
    public AlmanacChooseDayDialog(Activity context, int defYear, int defMonth, int defDate, String keyword, boolean isYi) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Results can arrive after the host activity has closed; updating its views then
                // is skipped.
                if (activity == null || activity.isFinishing())
                    return;
                if (keyword == null) {
                    return;
                }
                switch (msg.what) {
                    case MSG_RESULT:
                        ArrayList<AlmanacDay> tempList = (ArrayList<AlmanacDay>) msg.obj;

                        ArrayList<AlmanacDay> refreshData = new ArrayList<AlmanacDay>();
                        if(tempList != null && tempList.size() > 0) {
                            int count = tempList.size();

                            // The list is assumed to hold one entry per day starting at the start
                            // date. For a 10-day range daysBetween returns 9, so the first 10
                            // entries are scanned.
                            int daysNum = CommonUtils.daysBetween(startYear, startMonth, startDay, endYear, endMonth, endDay);
                            // A negative count (end before start) or a list shorter than the range
                            // leaves refreshData empty, which produces the "no days" message
                            // below.
                            if(daysNum >= 0 && daysNum+1 <= count) {
                                for (int i = 0; i < daysNum+1; i++) {
                                    AlmanacDay day = tempList.get(i);
                                    // The keyword test is a substring match on the day's yi or ji
                                    // text, chosen by isYi. The weekend filter is read from the
                                    // checkbox at the moment the message is handled.
                                    if (isYi) {
                                        if (day.yi.contains(keyword)) {
                                            if (onlyWeekCheck.isChecked()) {
                                                if (AdvanceFormatter.isWeekend(day.year, day.month, day.date, true)) {
                                                    refreshData.add(day);
                                                }
                                            } else {
                                                refreshData.add(day);
                                            }
                                        }
                                    }else {
                                        if (day.ji.contains(keyword)) {
                                            if (onlyWeekCheck.isChecked()) {
                                                if (AdvanceFormatter.isWeekend(day.year, day.month, day.date, true)) {
                                                    refreshData.add(day);
                                                }
                                            } else {
                                                refreshData.add(day);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The summary splits across two views: tipsText carries the sentence and
                        // totalText the count. Both extra views are hidden when nothing matched.
                        int resultCount = refreshData.size();
                        if (resultCount <= 0) {
                            tipsText.setText("近期没有" + (isYi ? activity.getResources().getString(R.string.card_yi) : activity.getResources().getString(R.string.card_ji)) + keyword + "的日子");
                            totalText.setVisibility(View.GONE);
                            tipsText2.setVisibility(View.GONE);
                        } else {
                            tipsText.setText("近期" + (isYi ? activity.getResources().getString(R.string.card_yi) : activity.getResources().getString(R.string.card_ji)) + keyword + "的日子共有");
                            totalText.setText(resultCount + "");
                            totalText.setVisibility(View.VISIBLE);
                            tipsText2.setVisibility(View.VISIBLE);
                        }

                        // The adapter is created lazily on the first result; later results only
                        // swap its list and notify the ListView.
                        if (adapter == null) {
                            adapter = new ResultAdapter(activity);
                            adapter.setData(refreshData);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.setData(refreshData);
                            adapter.notifyDataSetChanged();
                        }

                        // Jumps back to the top so a new result set is not shown mid-scroll.
                        listView.setSelection(0);
                        break;
                }
            }
        };

        // These assignments run after the handler exists but before any query is submitted, so a
        // message never sees them unset.
        this.activity = context;
        this.keyword = keyword;
        this.isYi = isYi;
        this.lunarManager = new CnNongLiManager();
        this.executor = Executors.newCachedThreadPool();

        // Must come before initView, because initView shows both dates and queries with the start
        // and end fields.
        setStartDate(defYear, defMonth, defDate);
        initView();
    }

    /**
     * Setting a start date always resets the end date to its default three months later.
     */
    private void setStartDate(int defYear, int defMonth, int defDate) {
        startYear = defYear;
        startMonth = defMonth;
        startDay = defDate;
        computeEndDate();
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The header and footer are added here, before the handler first calls setAdapter, which older
     * ListView versions require.
     */
    private void initView() {

        rootView = LayoutInflater.from(activity).inflate(R.layout.view_chooseday, null);

        View headView = LayoutInflater.from(activity).inflate(R.layout.view_chooseday_head, null);
        TextView tvDetail = (TextView) headView.findViewById(R.id.tv_detail);
        AlmanacDatabase almanacDB = AlmanacDatabase.getInstance(activity);
        // The header shows the keyword followed by the database's plain-language explanation of
        // it.
        tvDetail.setText(keyword + "：" + almanacDB.getBaiHuaText(keyword));
        totalText = (TextView) headView.findViewById(R.id.text_total);
        tipsText = (TextView) headView.findViewById(R.id.text_tips);
        tipsText2 = (TextView) headView.findViewById(R.id.text_tips_2);

        LinearLayout startTimeLayout = (LinearLayout) rootView.findViewById(R.id.ll_start_time);
        LinearLayout endTimeLayout = (LinearLayout) rootView.findViewById(R.id.ll_end_time);
        startTimeView = (TextView) rootView.findViewById(R.id.start_time);
        endTimeView = (TextView) rootView.findViewById(R.id.end_time);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.lv_result);
        listView.setScrollingCacheEnabled(true);
        listView.setHeaderDividersEnabled(false);
        // Header and footer views count as list positions, so ListView positions are offset by one
        // from adapter rows.
        listView.addHeaderView(headView);

        onlyWeekCheck = (CheckBox) rootView.findViewById(R.id.check_only_week);
        onlyWeekCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the weekend filter re-runs the handler on the cached list. A query is
                // made if none has finished yet or the cached list belongs to an older range.
                if (dayResults != null && !resultsStale) {
                    Message originMsg = handler.obtainMessage();
                    originMsg.what = MSG_RESULT;
                    originMsg.obj = dayResults;
                    handler.sendMessage(originMsg);
                } else {
                    queryResults();
                }
            }
        });

        // An empty 8dp view serves as bottom padding after the last result.
        TextView footerText = new TextView(activity);
        footerText.setHeight(CommonUtils.dip2px(activity, 8.0f));
        listView.addFooterView(footerText);

        showDate(startYear, startMonth, startDay, startTimeView);
        showDate(endYear, endMonth, endDay, endTimeView);

        // Starts the first load; results appear when the worker posts MSG_RESULT.
        queryResults();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_start_time:
                // Both pickers open on the current solar date. The positive button reads the
                // picked values from the dialog fields and converts lunar picks to solar first.
                wheelDialog = new WheelPickerDialog(activity, true, startYear, startMonth, startDay, 0);
                wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wheelDialog.cancel();

                        // isSolar reports which calendar the user picked in, so the values are
                        // either used directly or converted.
                        if (wheelDialog.isSolar) {
                            startYear = wheelDialog.year;
                            startMonth = wheelDialog.month;
                            startDay = wheelDialog.day;
                        } else {
                            // nongliToGongli returns year, month and day in elements 0 to 2.
                            // leapMonth equal to 1 selects the leap version of the lunar month.
                            long[] nongLiToGongLiDay = lunarManager.nongliToGongli(wheelDialog.year, wheelDialog.month, wheelDialog.day, wheelDialog.leapMonth == 1);
                            startYear = (int) nongLiToGongLiDay[0];
                            startMonth = (int) nongLiToGongLiDay[1];
                            startDay = (int) nongLiToGongLiDay[2];
                        }
                        showDate(startYear, startMonth, startDay, startTimeView);

                        // Reset the end date when the range becomes invalid or longer than 180 days
                        int daysNum = CommonUtils.daysBetween(startYear, startMonth, startDay, endYear, endMonth, endDay);
                        // A start moved past the end gives -1. A start moved earlier can stretch
                        // the range past 180 days. Either way the end snaps to start plus three
                        // months, which stays under the limit.
                        if(daysNum == -1 || daysNum > 180) {
                            computeEndDate();
                            showDate(endYear, endMonth, endDay, endTimeView);
                        }
                        // queryResults shows a toast and marks the cache stale instead of querying
                        // if a query is still running.
                        queryResults();
                    }
                });
                wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
                wheelDialog.show();
                break;
            case R.id.ll_end_time:
                // Unlike the start picker, an invalid end pick is rejected with a toast, and the
                // previous end date stays unchanged.
                wheelDialog = new WheelPickerDialog(activity, true, endYear, endMonth, endDay, 0);
                wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wheelDialog.cancel();

                        // Temporary variables let the range be checked before the end fields are
                        // overwritten.
                        int tempEndYear;
                        int tempEndMonth;
                        int tempEndDay;
                        if (wheelDialog.isSolar) {
                            tempEndYear = wheelDialog.year;
                            tempEndMonth = wheelDialog.month;
                            tempEndDay = wheelDialog.day;
                        } else {
                            long[] nongLiToGongLiDay = lunarManager.nongliToGongli(wheelDialog.year, wheelDialog.month, wheelDialog.day, wheelDialog.leapMonth == 1);
                            tempEndYear = (int) nongLiToGongLiDay[0];
                            tempEndMonth = (int) nongLiToGongLiDay[1];
                            tempEndDay = (int) nongLiToGongLiDay[2];
                        }

                        // daysBetween counts from start to end. Callers treat -1 as an end before
                        // the start.
                        int daysNum = CommonUtils.daysBetween(startYear, startMonth, startDay, tempEndYear, tempEndMonth, tempEndDay);
                        if(daysNum == -1) {
                            CommonUtils.showToast(activity, "结束时间不能在开始时间之前，请重新选择");
                        }else if(daysNum > 180) {
                            CommonUtils.showToast(activity, "抱歉，只能查询180天之内的信息，请重新选择");
                        }else {
                            endYear = tempEndYear;
                            endMonth = tempEndMonth;
                            endDay = tempEndDay;
                            showDate(endYear, endMonth, endDay, endTimeView);
                            queryResults();
                        }
                    }
                });
                wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
                wheelDialog.show();
                break;
        }
    }

    // The end date defaults to three months after the start date
    private void computeEndDate() {
        // getInstance starts from the current moment; only the year, month and day fields are
        // replaced before adding months.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, startDay);
        calendar.set(Calendar.MONTH, startMonth - 1);
        calendar.set(Calendar.YEAR, startYear);
        // Calendar clamps the day when the target month is shorter. A start on the 30th of month
        // 11 ends on the last day of month 2 of the following year, about 90 days later.
        calendar.add(Calendar.MONTH, 3);
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Requests a reload of the whole range. The worker reads the date fields when it runs, not
     * when it is submitted.
     */
    private void queryResults() {
        // A request that arrives mid-query is not queued. Only the stale flag records it, and the
        // checkbox listener acts on that flag.
        if (calculating) {
            resultsStale = true;
            CommonUtils.showToast(activity, "正在计算中，请稍后再试...");
        } else {
            resultsStale = false;
            calculating = true;
            // The database read runs off the UI thread. Only the handler touches views with the
            // result.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the task is submitted, so it blocks every later
                    // request. It is cleared after the result message has been posted.
                    AlmanacDatabase almanacDB = AlmanacDatabase.getInstance(activity);
                    // dayResults is replaced wholesale, so the handler and the checkbox listener
                    // each hold a complete list.
                    dayResults = almanacDB.getAlmanacList(startYear, startMonth, startDay, endYear, endMonth, endDay,
                            lunarManager, activity);
                    Message originMsg = handler.obtainMessage();
                    originMsg.what = MSG_RESULT;
                    originMsg.obj = dayResults;
                    handler.sendMessage(originMsg);
                    // Cleared only after sendMessage, so a request arriving before then is refused
                    // rather than racing the message.
                    calculating = false;
                }
            });
        }
    }

    /**
     * Writes a line such as year.MM.dd, then the week name and the lunar month and day, into the
     * given date label.
     */
    private void showDate(int year, int month, int date, TextView timeText) {
        String formatDate = year + "." + CommonUtils.formatTwoDigits(month) + "." + CommonUtils.formatTwoDigits(date);
        String weekStr = AdvanceFormatter.getWeekName(year, month, date, true);
        // From the result, element 0 is the lunar year, 1 the lunar month and 2 the 1-based lunar
        // day. Element 6 is passed on to getLunarMonthIndex along with them.
        long[] nongliDate = lunarManager.calGongliToNongli(year, month, date);
        // The lunar day is 1-based, hence the -1 when indexing lunarDate.
        String lunarDay = LunarUtils.getLunarMonthNames((int) nongliDate[0])[LunarUtils.getLunarMonthIndex((int) nongliDate[0], (int) nongliDate[1],
                (int) nongliDate[6])] + CnNongLiManager.lunarDate[(int) nongliDate[2] - 1];
        timeText.setText(formatDate + " " + weekStr + " " + lunarDay);
    }

    /**
     * The share text is built from the rows currently in the adapter, so it matches the filtered
     * list on screen.
     */
    public void share() {
        String text = buildShareText();
        shareDialog = new ShareDialog(activity);
        shareDialog.disableAllShare();
        shareDialog.setLifeCircle(true);
        shareDialog.setShareContent("中华万年历——择日", text, AppConfig.imagePath + "shot.jpg", "http://m.calendar.example/");
        shareDialog.show();

        // The screen capture runs on the main thread 100 ms after show() returns, rather than
        // inline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShareUtils.captureScreen(activity, handler, 12);
            }
        }, 100);
    }

    /**
     * When no result has arrived yet, the adapter is null and only the closing signature line is
     * returned.
     */
    private String buildShareText(){
        StringBuilder shareContent = new StringBuilder();
        if(adapter != null){
            shareContent.append(AdvanceFormatter.formatDate(startYear, startMonth, startDay, true, false)
                    + " 至 " + AdvanceFormatter.formatDate(endYear, endMonth, endDay, true, false));
            ArrayList<AlmanacDay> list = adapter.getData();
            int size = list.size();
            // An empty match list produces a single sentence saying the range is not suitable (or
            // not to be avoided) for the keyword.
            if(size == 0){
                shareContent.append((isYi ? "不宜\"" : "不忌\"") + keyword + "\"。");
            }else{
                shareContent.append(isYi ? "适宜" : "禁忌");
                shareContent.append("\"" + keyword + "\"的日子有：\n");
                for(int i=0;i<size;i++){
                    AlmanacDay day = list.get(i);
                    shareContent.append(day.getShareText());
                    shareContent.append("\n");
                }
            }
        }
        // The signature is appended in every case, including when the adapter is null.
        shareContent.append("\n@中华万年历");
        return shareContent.toString();
    }

    /**
     * The share dialog exists only after share() has run once, hence the null check.
     */
    public void dismissShare(){
        if(shareDialog != null)
            shareDialog.dismissProgress();
    }

    /**
     * Each row shows a matched day's solar date, week name, lunar date, cyclical year, month and
     * day names, zodiac sign, and several almanac fields. It also offers two actions.
     */
    private class ResultAdapter extends BaseAdapter {
        private ArrayList<AlmanacDay> data = new ArrayList<AlmanacDay>();
        private Context context;
        private ResultViewHolder holder;

        public ResultAdapter(Context context) {
            this.context = context;
        }

        /**
         * The handler's list is stored as given and becomes the list buildShareText reads.
         */
        public void setData(ArrayList<AlmanacDay> data) {
            this.data = data;
        }

        public ArrayList<AlmanacDay> getData() {
            return data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions; no stable id comes from the data.
            return position;
        }

        /**
         * Uses the view-holder pattern. A recycled row keeps its holder in the view tag, so
         * findViewById runs only for newly inflated rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating with a null parent lets the ListView supply the layout parameters.
            if (convertView == null) {
                holder = new ResultViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.choose_day_result_item, null);
                holder.dateLayout = (LinearLayout) convertView.findViewById(R.id.ll_time_date);
                holder.timeText = (TextView) convertView.findViewById(R.id.text_time);
                holder.dateText = (TextView) convertView.findViewById(R.id.text_date);
                holder.daysText = (TextView) convertView.findViewById(R.id.text_days);
                holder.weekText = (TextView) convertView.findViewById(R.id.text_week);
                holder.lunarText = (TextView) convertView.findViewById(R.id.text_nongli);
                holder.ganzhiText = (TextView) convertView.findViewById(R.id.text_nongli_1);
                holder.tipsText = (TextView) convertView.findViewById(R.id.text_nongli_2);
                holder.constellationText = (TextView) convertView.findViewById(R.id.text_nongli_3);
                holder.addButton = (ImageView) convertView.findViewById(R.id.btn_add);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            AlmanacDay day = data.get(position);
            holder.timeText.setText(day.year + "." + CommonUtils.formatTwoDigits(day.month));
            holder.dateText.setText(CommonUtils.formatTwoDigits(day.date));
            holder.weekText.setText(AdvanceFormatter.getWeekName(day.year, day.month, day.date, true));
            // Both branches set all three colours because a recycled row may still carry the
            // weekend colour from its previous day.
            if (AdvanceFormatter.isWeekend(day.year, day.month, day.date, true)) {
                holder.dateText.setTextColor(activity.getResources().getColor(R.color.color_F5521F));
                holder.timeText.setTextColor(activity.getResources().getColor(R.color.color_F5521F));
                holder.weekText.setTextColor(activity.getResources().getColor(R.color.color_F5521F));
            }else {
                holder.dateText.setTextColor(activity.getResources().getColor(R.color.color_222222));
                holder.timeText.setTextColor(activity.getResources().getColor(R.color.color_333333));
                holder.weekText.setTextColor(activity.getResources().getColor(R.color.color_888888));
            }
            // Indices 3, 4 and 5 of the same array feed cyclicalm for the year, month and day
            // names below.
            long[] nongliDate = lunarManager.calGongliToNongli(day.year, day.month, day.date);
            String lunarDay = LunarUtils.getLunarMonthNames((int) nongliDate[0])[LunarUtils.getLunarMonthIndex((int) nongliDate[0], (int) nongliDate[1],
                    (int) nongliDate[6])] + CnNongLiManager.lunarDate[(int) nongliDate[2] - 1];
            holder.lunarText.setText(lunarDay);

            // AnimalsYear takes the lunar year from element 0 and gives the zodiac animal shown in
            // brackets.
            String shengshiniankuanyi = lunarManager.AnimalsYear((int) nongliDate[0]);
            String nayear = lunarManager.cyclicalm((int) nongliDate[3]) + activity.getString(R.string.str_year);
            String namonth = lunarManager.cyclicalm((int) nongliDate[4]) + activity.getString(R.string.str_month);
            String naday = lunarManager.cyclicalm((int) nongliDate[5]) + activity.getString(R.string.str_day);

            StringBuffer year = new StringBuffer();
            year.append(nayear).append(" ").append(namonth).append(" ").append(naday).append("[属").append(shengshiniankuanyi).append("]");
            holder.ganzhiText.setText(year.toString());

            String about10daogu = activity.getResources().getString(R.string.about10) + "：" + day.zhiShen;
            String shiergong = "十二神：" + day.shiErShen;
            holder.tipsText.setText(about10daogu + "    " + shiergong);

            String xingxiu = "星宿：" + day.xingXiu;
            holder.constellationText.setText(xingxiu);

            holder.daysText.setText(day.getDaysText());

            // The listeners are replaced on every bind so a recycled row opens the day it now
            // shows, not the one it showed before.
            holder.dateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("year", day.year);
                    intent.putExtra("month", day.month);
                    intent.putExtra("date", day.date);
                    intent.putExtra("iszeri", true);
                    intent.putExtra("only_type", 0);
                    intent.setClass(context, AlmanacActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            // Opens the add-entry screen for this row's day, with selectType 0 and the solar year,
            // month and date as extras.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UGCDataAddActivity.class);
                    intent.putExtra("selectType", 0);
                    intent.putExtra("year", day.year);
                    intent.putExtra("month", day.month);
                    intent.putExtra("date", day.date);
                    activity.startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Caches one row's child views so rebinding skips the view lookups.
         */
        class ResultViewHolder {
            private LinearLayout dateLayout;
            private TextView timeText, dateText, daysText;
            private TextView weekText, lunarText, ganzhiText, tipsText, constellationText;
            private ImageView addButton;
        }
    }

}
