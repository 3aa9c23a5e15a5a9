/*
 * One page of private messages with the other party's profile. Paging uses the nextCursor and
 * hasMore values from the server, and page is a separate counter kept on the outer bean.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class PrivateMessageInfoBean extends ApiResponse {
   public Data data =new Data();
   /**
    * A top-level field beside data, not inside it.
    */
   public  int page;


    public  static  class Data {
        public long nextCursor;
        public int hasMore;
        public int shield;
        public OtherInfo otherInfo =new OtherInfo();
        /**
         * Starts as an empty list, like otherInfo, which is also created eagerly.
         */
        public ArrayList<PrivateMessageItemBean>  list=new ArrayList<>();

    }

    public  static  class OtherInfo{
        public String name="";
        public String userKey ="";
        public long uid;
        public int vip;
        public int  expert;
    }
}
