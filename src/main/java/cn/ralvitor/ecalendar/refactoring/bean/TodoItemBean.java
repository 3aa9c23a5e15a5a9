package cn.ralvitor.ecalendar.refactoring.bean;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;

public class TodoItemBean extends CalendarEvent {

    public int totalCount = 0;
    public int doneCount = 0;

    public DataTodoBean todoData;
    /** The callers' name of todoData. */
    public DataTodoBean detail;

    /**
     * @return 数据转换为字符串
     */
    public String getTodoDataStr() {
        if (todoData == null) todoData = new DataTodoBean();
        return todoData.getDataStr();
    }

    /**
     * 解析json
     */
    @Override
    public void parseJson(String jsonStr) {
        if (todoData == null) todoData = new DataTodoBean();
        todoData.json2DataBean(jsonStr);
        detail = todoData;
    }

    /**
     * 计算完成情况
     */
    public void countDone() {
        totalCount = 0;
        doneCount = 0;
        if (todoData == null) return;
        totalCount = todoData.list.size();
        if (totalCount == 0) return;
        for (DataTodoBean.DataSubToDoBean item : todoData.list) {
            // Only items with done == 1 count; for example done values 1, 0, 1 give 2 of 3.
            if (item.done == 1) {
                doneCount++;
            }
        }
    }
}
