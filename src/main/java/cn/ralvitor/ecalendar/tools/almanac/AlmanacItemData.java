package cn.ralvitor.ecalendar.tools.almanac;

import java.util.ArrayList;

/**
 * One section of the almanac detail page: pairs of name and content. type 1 is 宜 and 2 is 忌
 * (shown with their icon), 0 an ordinary item.
 */
public class AlmanacItemData {
    public int type;
    public ArrayList<String> names = new ArrayList<String>();
    public ArrayList<String> contents = new ArrayList<String>();

    public AlmanacItemData(int type) {
        this.type = type;
    }

    public void add(String name, String content) {
        names.add(name);
        contents.add(content);
    }
}
