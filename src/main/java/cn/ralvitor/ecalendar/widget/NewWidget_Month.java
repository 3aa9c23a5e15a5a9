package cn.ralvitor.ecalendar.widget;

import cn.ralvitor.ecalendar.R;

/**
 * The newer 4x4 month widget: the same month grid as myWidget_Month in its own layout, redrawn on
 * its own update action (sent by ConfigureNewMonthActivity) as well as on day and item changes.
 */
public class NewWidget_Month extends myWidget_Month {
    public static final String UPDATE_ACTION = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NEWMONTHWIDGET.UPDATE";

    @Override
    protected int getLayoutId() {
        return R.layout.widget_newmonth;
    }

    @Override
    protected boolean isUpdateAction(String action) {
        return UPDATE_ACTION.equals(action) || super.isUpdateAction(action);
    }
}
