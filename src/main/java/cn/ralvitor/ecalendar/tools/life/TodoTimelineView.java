package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.TodoChangedEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;

import java.util.ArrayList;

public class TodoTimelineView extends LinearLayout {
    /**
     * Every card is added here; it is hidden when bindTodos receives an empty or null list.
     */
    private LinearLayout itemsContainer; // 待办卡片容器
    private Activity activity;
    private ItemActionHandler actionMenu;
    /** 待办数据 */
    private ArrayList<TodoItemBean> todos;
    /** 是否显示“更多”入口 */
    private boolean expanded = false;

    public TodoTimelineView(Activity ctx) {
        super(ctx);
        this.activity = ctx;

        itemsContainer = new LinearLayout(ctx);
        itemsContainer.setBackgroundResource(R.drawable.life_timeline_fl_bg);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        addView(itemsContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams itemsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The container gets 6dp side margins and an 8dp bottom margin inside this view.
        itemsLp.rightMargin = CommonUtils.dip2px(ctx, 6);
        itemsLp.leftMargin = CommonUtils.dip2px(ctx, 6);
        itemsLp.bottomMargin = CommonUtils.dip2px(ctx, 8);
        itemsContainer.setLayoutParams(itemsLp);
    }

  public View getRoot() {
        return this;
    }

    /**
     * 绑定待办数据
     */
    public void bindTodos(ArrayList<TodoItemBean> todos, boolean expanded) {
        if (todos != null && todos.size() > 0) {
            this.todos = todos;
            this.expanded = expanded;
            itemsContainer.setVisibility(View.VISIBLE);
            rebuildItems();
        } else {
            itemsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 重建待办卡片列表
     */
    private void rebuildItems() {
        if (todos == null || todos.size() <= 0) return;

        int count = todos.size();
        // 清空容器后重建
        itemsContainer.removeAllViews();

        for (int i = 0; i < count; i++) {
            TodoItemBean todo = todos.get(i);
            if (todo.todoData == null) continue;

            // 渲染单个待办卡片
            View convertView = LayoutInflater.from(activity).inflate(R.layout.life_jili_todo_card_item, null);
            LinearLayout ll_data = (LinearLayout) convertView.findViewById(R.id.ll_data);
            LinearLayout ll_more = (LinearLayout) convertView.findViewById(R.id.ll_more);
            LinearLayout ll_check = (LinearLayout) convertView.findViewById(R.id.ll_check);

            ImageView imageView_check = (ImageView) convertView.findViewById(R.id.imageView_check);
            TextView textView_title = (TextView) convertView.findViewById(R.id.textView_title);
            TextView textView_num = (TextView) convertView.findViewById(R.id.textView_num);
            ImageView imageView_line = (ImageView) convertView.findViewById(R.id.imageView_line);
            LinearLayout ll_important = (LinearLayout) convertView.findViewById(R.id.ll_important);
            ImageView iv_important = (ImageView) convertView.findViewById(R.id.iv_important);

            ll_data.setVisibility(View.VISIBLE);
            ll_more.setVisibility(View.GONE);

            // Each listener holds exactly one non-null view, and onClick compares the clicked view
            // with it, so one class serves card, check and star taps separately.
            convertView.setOnClickListener(new TodoClickListener(todo, convertView, null, null, null));
            convertView.setOnLongClickListener(new TodoLongClickListener(todo));
            ll_check.setOnClickListener(new TodoClickListener(todo, null, ll_check, null, null));
            ll_important.setOnClickListener(new TodoClickListener(todo, null, null, null, ll_important));

            // countDone fills doneCount and totalCount; with sub-items, the done flag follows
            // them, e.g. 3 of 3 gives 1 and 2 of 3 gives 0, while with none the stored flag is
            // kept.
            todo.countDone();
            if(todo.totalCount > 0) {
                todo.todoData.isDone = (todo.doneCount == todo.totalCount) ? 1 : 0;
            }

            boolean isDone = todo.todoData != null && todo.todoData.isDone == 1;
            // setFlags replaces every paint flag, which is why anti-aliasing is turned back on
            // right after.
            textView_title.getPaint().setFlags(isDone ? Paint.STRIKE_THRU_TEXT_FLAG : 0);
            textView_title.getPaint().setAntiAlias(true);
            textView_title.setText(todo.title.trim());

            // 完成勾选框
            imageView_check.setImageResource(isDone ? R.drawable.check_box_sel : R.drawable.check_box_bg);

            // 子事项完成数
            int itemNums = todo.todoData != null ? todo.todoData.list.size() : 0;
            if (itemNums < 1) {
                textView_num.setVisibility(View.GONE);
            } else {
                textView_num.setVisibility(View.VISIBLE);
                textView_num.setText(todo.doneCount + "/" + todo.totalCount);
            }

            // 重要度星标
            if (todo.todoData.star == 0) {
                iv_important.setImageResource(R.drawable.todo_star_off);
            } else {
                iv_important.setImageResource(R.drawable.todo_star_on);
            }

            // 容器分割线显示控制
            if (!expanded) {
                if (i == count - 1) {
                    imageView_line.setVisibility(View.GONE);   // 最后一个不显示分割线
                } else {
                    imageView_line.setVisibility(View.VISIBLE);
                }
            } else {
                imageView_line.setVisibility(View.VISIBLE);
            }

            itemsContainer.addView(convertView);
        }
        // “更多事项”卡片
        if (expanded) {
            // The "more" card reuses the card layout, showing only its ll_more part, and its
            // listener is on ll_more rather than the whole card.
            View convertView = LayoutInflater.from(activity).inflate(R.layout.life_jili_todo_card_item, null);
            convertView.setOnClickListener(null);
            LinearLayout ll_data = (LinearLayout) convertView.findViewById(R.id.ll_data);
            LinearLayout ll_more = (LinearLayout) convertView.findViewById(R.id.ll_more);
            ll_data.setVisibility(View.GONE);
            ll_more.setVisibility(View.VISIBLE);
            itemsContainer.addView(convertView);
            ll_more.setOnClickListener(new TodoClickListener(null, null, null, ll_more, null));
        }
    }

    /**
     * 应用待办操作（勾选完成或重要度切换）
     */
    private void applyTodoAction(TodoItemBean todo, int action, int star) {
        try {
            todo.isSyn = 0;
            todo.flag = 6;
            todo.updateTime = System.currentTimeMillis();
            if (action == 1) {
                // Toggles 0 to 1 and 1 to 0, copies the new state to every sub-item, and sets
                // doneCount to totalCount or 0 to match.
                todo.todoData.isDone = (todo.todoData.isDone + 1) % 2;
                for (DataTodoBean.DataSubToDoBean item : todo.todoData.list) {
                    item.done = todo.todoData.isDone;
                }
                todo.isSyn = 0;
                todo.doneCount = (todo.todoData.isDone == 1 ? todo.totalCount : 0);
            } else if (action == 2) {
                todo.todoData.star = star;
            }
            DBManager dbManager = DBManager.getInstance(activity);
            // The data string is serialized again before the update, so the stored row carries the
            // changed done and star values.
            todo.data = todo.getTodoDataStr();
            dbManager.updateSchedule(todo);
            // Rebuilding redraws every card from the changed beans, so the tapped card shows its
            // new check, strike-through and star.
            rebuildItems();

            if (action == 1) {
                // Only completion changes are reported to RefreshManager; star changes are saved
                // and redrawn only.
                RefreshManager.getInstance(activity).notifyChange(todo.id, todo.flag, todo.lineType, todo.subCatId, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor positions map to roles: p is the whole card, p1 the check box, p2 the "more"
     * entry and p3 the star; the other slots are null.
     */
    class TodoClickListener implements OnClickListener {
        private View ll_arrow;
        private View ll_drag;
        private View ll_more;
        private View ll_important;
        private TodoItemBean todo;

        public TodoClickListener(TodoItemBean t, View p, View p1, View p2, View p3) {
            this.todo = t;
            this.ll_arrow = p;
            this.ll_drag = p1;
            this.ll_more = p2;
            this.ll_important = p3;
        }


        @Override
        public void onClick(View arg0) {
            if (arg0 == ll_arrow) {
                if (todo != null) {
                    if (actionMenu == null)
                        actionMenu = new ItemActionHandler(activity);

                    actionMenu.onItemClick(todo);

                }
            } else if (arg0 == ll_drag) {
                if (todo != null)
                    applyTodoAction(todo, 1, 0);
            } else if (arg0 == ll_more) {
                EventBus.getDefault().post(new TodoChangedEvent());
            } else if (arg0 == ll_important) {
                if (todo != null)
                    applyTodoAction(todo, 2, todo.todoData.star == 0 ? 1 : 0);
            }
        }
    }

    class TodoLongClickListener implements OnLongClickListener {
        private TodoItemBean todo;

        public TodoLongClickListener(TodoItemBean t) {
            this.todo = t;
        }

        @Override
        public boolean onLongClick(View arg0) {
            // Shows the options menu and consumes the press; a listener without a to-do returns
            // false so the press is not consumed.
            if (todo != null) {
                if (actionMenu == null)
                    actionMenu = new ItemActionHandler(activity);

                actionMenu.showOptions(todo, null, "");
                return true;
            }
            return false;
        }
    }

}
