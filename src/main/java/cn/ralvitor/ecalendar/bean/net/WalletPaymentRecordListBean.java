package cn.ralvitor.ecalendar.bean.net;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

/**
 * A page of the wallet's payment records (gson; status 1000 is success).
 */
public class WalletPaymentRecordListBean extends ApiResponse {
    public Data data = new Data();

    public static class Data {
        public int offset;
        public int limit;
        public int total_page;
        /** 1 when more pages follow (set by the loader) */
        public int hasMore;
        public ArrayList<List> list = new ArrayList<>();
    }

    /** One payment. */
    public static class List {
        public String trade_no = "";
        public String title = "";
        public String amount = "";
        public long create_time;
        public int status;
    }
}
