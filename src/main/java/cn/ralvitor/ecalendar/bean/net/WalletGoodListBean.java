/*
 * Response holding the wallet's credits and balance plus a list of items for sale, all inside a
 * Data object that is created eagerly.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

/**
 * 获取钱包列表信息
 */
public class WalletGoodListBean extends ApiResponse
{
    public Data data = new Data();

    public static class Data
    {
        public int credits;
        /**
         * balance is kept as a string, while credits is an int.
         */
        public String balance;
        /**
         * Starts as an empty list on a new Data.
         */
        public ArrayList<Item> items = new ArrayList<>();
    }

    public static class Item
    {
        /**
         * Prices are floats here, unlike the doubles in VipGoodsListBean.
         */
        public float price;
        public long item_id ;
        public String name="";
        public String subject;
        public String unit_locale;
        public String unit="";
        public float original_price;
        public int status;

    }

}
