/*
 * Response whose data is a list of KeywordsDataBean entries, left null until filled.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class KnowSearchKeywordsBean extends ApiResponse {
    public ArrayList<KeywordsDataBean> data;

}
