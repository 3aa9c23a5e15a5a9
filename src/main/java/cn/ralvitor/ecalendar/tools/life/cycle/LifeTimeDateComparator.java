/*
 * Orders LifeTimeMainBgBean items by the millisecond time of their date field, earliest first;
 * compare casts both raw arguments and hands them to compareByDate for use with Collections.sort.
 */
package cn.ralvitor.ecalendar.tools.life.cycle;

import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;

import java.util.Comparator;

/**
 * 按日期升序排列
 */
public class LifeTimeDateComparator implements Comparator {

    @Override public int compare(Object o, Object b) {
        return compareByDate((LifeTimeMainBgBean) o, (LifeTimeMainBgBean) b);
    }

    public int compareByDate(LifeTimeMainBgBean a, LifeTimeMainBgBean b) {
        int res = 0;
        // If either date is null the pair counts as equal and returns 0.
        if (a.date != null && b.date != null) {
            if (a.date.time < b.date.time) {
                res = -1;
            } else if (a.date.time > b.date.time) {
                res = 1;
            }
        }
        return res;
    }
}
