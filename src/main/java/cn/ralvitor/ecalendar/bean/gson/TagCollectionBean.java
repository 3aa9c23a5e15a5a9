package cn.ralvitor.ecalendar.bean.gson;

import java.util.ArrayList;

/**
 * The interest tags: personal properties (sex, age...) and liked topics.
 */
public class TagCollectionBean {
    public ArrayList<TagBean> properties = new ArrayList<>();
    public ArrayList<TagBean> likes = new ArrayList<>();
}
