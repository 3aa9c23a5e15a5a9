package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A row of the recommendation list; object matches lineType: 1 KnowTodayHotBean, 2, 5 and 6
 * ArticleModuleBean, 3 a section name (String), 4 ArticleBean.
 */
public class KnowRcmdBaseBean {
    public int lineType;
    public Object object;

}
