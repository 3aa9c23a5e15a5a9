/*
 * Response whose data is a list of purchasable items, each with price, original price, promotion
 * text, supported payment method, subscribe and status codes.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class VipGoodsListBean extends ApiResponse {
    
    /**
     * Starts as an empty list, so it can be iterated on a fresh instance.
     */
    public ArrayList<Data>  data =new ArrayList<>();
    public static class Data {

        public long item_id ;
        public long order_id ;
        public String name="";
        public String unit_locale="";
        public String unit="";
        /**
         * Prices here are doubles, while WalletGoodListBean uses float for its prices.
         */
        public double price;
        public double original_price;
        public String promotion ="";

        public String support_method="";
        public int subscribe;
        public int status;
    }
}
