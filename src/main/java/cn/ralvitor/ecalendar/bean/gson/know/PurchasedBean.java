/*
 * Response wrapping a PurchasedListBean as data, null until filled.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class PurchasedBean extends ApiResponse {
    public PurchasedListBean data;
}
