/*
 * Paged list of users with their shield state; each entry holds profile fields, post and fan
 * counts and an isShield flag.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class PrivateMessageShieldBean extends ApiResponse {

    public int page;
    public Data data =new Data();


    public  static class  Data{
        public int hasMore=0;
        public String desc = "";
        /**
         * List here is the nested class below, not java.util.List.
         */
        public ArrayList<List> list =new ArrayList<>();
    }

    /**
     * This name hides java.util.List throughout this file, so ArrayList<List> means a list of
     * these entries.
     */
    public static class List {
        public long uid;
        public String avatar = "";
        public String name ="";
        public String userKey ="";
        public int postCount ;
        public int fansCount ;
        public boolean isShield;
    }
}
