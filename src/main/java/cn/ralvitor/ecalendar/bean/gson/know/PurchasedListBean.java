package cn.ralvitor.ecalendar.bean.gson.know;

import java.util.ArrayList;

/**
 * The user's bought topics.
 */
public class PurchasedListBean {
    public ArrayList<PurchasedItemBean> list = new ArrayList<>();
}
