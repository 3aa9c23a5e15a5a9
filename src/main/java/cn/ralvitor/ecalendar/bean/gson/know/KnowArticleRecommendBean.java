package cn.ralvitor.ecalendar.bean.gson.know;

import java.util.ArrayList;

/**
 * The knowledge home: its category tabs.
 */
public class KnowArticleRecommendBean {
    public ArrayList<CategoryBean> categories = new ArrayList<>();
}
