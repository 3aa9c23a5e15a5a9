package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;
import cn.ralvitor.ecalendar.tools.todo.TodoFragment;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.util.Calendar;

public class TodoItemView implements View.OnClickListener, View.OnLongClickListener {
    private Activity activity;

    private View rootView;
    private ImageView checkIcon;
    private ImageView importantIcon;
    private TextView titleView;
    private TextView timeView;
    private TextView doneCountView;
    private LinearLayout importantLayout;
    private CheckBox deleteCheckBox;
    private View lineView;

    private TodoItemBean todoBean;

    public TodoItemView(Activity activity) {
        this.activity = activity;

        rootView = this.activity.getLayoutInflater().inflate(R.layout.notice_todo_list, null);
        checkIcon = (ImageView) rootView.findViewById(R.id.iv_selected);
        checkIcon.setOnClickListener(this);
        importantIcon = (ImageView) rootView.findViewById(R.id.iv_important);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        doneCountView = (TextView) rootView.findViewById(R.id.tv_doneCount);
        importantLayout = (LinearLayout) rootView.findViewById(R.id.ll_important);
        deleteCheckBox = (CheckBox) rootView.findViewById(R.id.deleteMarkView);
        lineView = rootView.findViewById(R.id.line);

        importantLayout.setOnClickListener(this);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
    }

    public View getView() {
        return rootView;
    }

    public void bind(TodoItemBean todoBean, boolean isLast, int marginBottom) {
        this.todoBean = todoBean;
        deleteCheckBox.setVisibility(View.GONE);
        // isLast hides the divider under the final row.
        lineView.setVisibility(isLast ? View.GONE : View.VISIBLE);
        titleView.setText(todoBean.title);
        if (todoBean.todoData.isDone == 0) {
            checkIcon.setImageResource(R.drawable.check_box_bg);
            // setFlags replaces all paint flags, so clearing strike-through also clears
            // anti-aliasing, which is why it is turned back on after each setFlags call.
            titleView.getPaint().setFlags(0);
            titleView.getPaint().setAntiAlias(true);
        } else {
            checkIcon.setImageResource(R.drawable.check_box_sel);
            titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            titleView.getPaint().setAntiAlias(true);
        }
        if (todoBean.todoData.star == 0) {
            importantIcon.setImageResource(R.drawable.todo_star_off);
        } else {
            importantIcon.setImageResource(R.drawable.todo_star_on);
        }
        if (todoBean.hasTime == 0) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(CommonUtils.formatDate(todoBean.syear, todoBean.smonth, todoBean.sdate, todoBean.isLunar) + " " +
                    CommonUtils.formatTime(todoBean.shour, todoBean.sminute));
        }

        // The count shows how many sub-items have done above zero out of the total: for example, 2
        // done of 3 gives "2/3". With no sub-items the count is hidden.
        if (todoBean.todoData.list.size() == 0) {
            doneCountView.setVisibility(View.GONE);
        } else {
            doneCountView.setVisibility(View.VISIBLE);
            int doneCount = 0;
            for (DataTodoBean.DataSubToDoBean subToDoBean : todoBean.todoData.list) {
                if (subToDoBean.done > 0) {
                    doneCount++;
                }
            }
            doneCountView.setText(doneCount + "/" + todoBean.todoData.list.size());
        }
    }


    @Override
    public void onClick(View v) {
        if (v == importantLayout) {
            // Each tap flips the stored value: star 0 becomes 1 and any non-zero star becomes 0;
            // the check icon does the same with isDone.
            updateTodo(todoBean, 2, todoBean.todoData.star == 0 ? 1 : 0);
        } else if (v == checkIcon) {
            updateTodo(todoBean, 1, todoBean.todoData.isDone == 0 ? 1 : 0);
        } else {
            Intent intent = new Intent(activity, UGCDataAddActivity.class);
            intent.putExtra("selectType", 2);
            intent.putExtra("data_id", todoBean.id);
            activity.startActivity(intent);
        }
    }

    /**
     * updateType 1 sets the done state, 2 sets the star and 3 marks the item with flag 7 for
     * removal; state is the new value. An id of -1 means no stored row exists yet, so the bean is
     * inserted with the current time as its start and takes the returned row id. Otherwise the
     * existing row is updated.
     */
    private void updateTodo(TodoItemBean bean, int updateType, int state) {
        DBManager dbManager = DBManager.getInstance(activity);
        bean.isSyn = 0;
        if (bean.id == -1) {
            //新增
            if (updateType == 1) {
                bean.todoData.isDone = state;
                // A new item being marked done or undone pushes the same state down to every
                // sub-item.
                for (DataTodoBean.DataSubToDoBean dataSubToDoBean : bean.todoData.list) {
                    dataSubToDoBean.done = state == 0 ? 0 : 1;
                }
            } else if (updateType == 2) {
                bean.todoData.star = state;
            }
            // The data string is rebuilt after the change so that the stored string matches the
            // fields just set.
            bean.data = bean.getTodoDataStr();
            bean.lineType = 4;
            bean.subCatId = 4001;
            bean.hasTime = 0;
            bean.updateTime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            bean.syear = year;
            bean.smonth = month;
            bean.sdate = day;
            bean.shour = hour;
            bean.sminute = minute;
            bean.syear = year;
            bean.smonth = month;
            bean.sdate = day;
            bean.shour = hour;
            bean.sminute = minute;
            // Calendar.set does not clear seconds or milliseconds, so time keeps those parts of
            // the current moment.
            calendar.set(bean.syear, bean.smonth - 1, bean.sdate, bean.shour, bean.sminute);
            bean.time = calendar.getTimeInMillis();
            bean.flag = 5;
            bean.id = (int) dbManager.insertSchedule(bean);
        } else {
            //修改
            bean.flag = 6;
            bean.lineType = 4;
            bean.subCatId = 4001;
            bean.updateTime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            // smonth is 1-based while Calendar months are 0-based, so 3 becomes 2 for March.
            calendar.set(bean.syear, bean.smonth - 1, bean.sdate, bean.shour, bean.sminute);
            bean.time = calendar.getTimeInMillis();
            // Marking an item done marks every sub-item done and clears hasTime; marking it undone
            // resets every sub-item and leaves hasTime as it was.
            if (updateType == 1) {
                bean.todoData.isDone = state;
                if (bean.todoData.isDone == 0) {
                    for (DataTodoBean.DataSubToDoBean dataSubToDoBean : bean.todoData.list) {
                        dataSubToDoBean.done = 0;
                    }
                } else {
                    for (DataTodoBean.DataSubToDoBean dataSubToDoBean : bean.todoData.list) {
                        dataSubToDoBean.done = 1;
                    }
                    bean.hasTime = 0;
                }
            } else if (updateType == 2) {
                bean.todoData.star = state;
            } else if (updateType == 3) {
                bean.flag = 7;
            }

            // A bean with an empty sid is deleted outright; otherwise its row is kept, with flag 7
            // and sync state 0 set through updateScheduleFlagAndSync.
            if (updateType == 3) {
                if (TextUtils.isEmpty(bean.sid)) {
                    dbManager.deleteScheduleById(bean.id);
                } else {
                    dbManager.updateScheduleFlagAndSync(bean.id, 7, 0);
                }
            } else {
                bean.isSyn = 0;
                bean.data = bean.getTodoDataStr();
                dbManager.updateSchedule(bean);
            }
        }

        RefreshManager.getInstance(activity).notifyChange(bean.id, bean.flag, bean.lineType,
                bean.subCatId, false, TodoFragment.class.getName());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so that the root's click listener does not also
        // run.
        new ItemActionHandler(activity).showOptions(todoBean, null, "");
        return true;
    }
}
