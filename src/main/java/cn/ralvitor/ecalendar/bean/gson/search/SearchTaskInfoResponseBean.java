/*
 * Response wrapping a SearchTaskInfoBean as data, left null until filled.
 */
package cn.ralvitor.ecalendar.bean.gson.search;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

/**
 * 获取搜索任务信息
 */
public class SearchTaskInfoResponseBean extends ApiResponse {

    public SearchTaskInfoBean data;

}
