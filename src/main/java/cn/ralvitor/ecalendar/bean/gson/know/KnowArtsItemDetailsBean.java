/*
 * Response body wrapping a single ArticleBean as data, created eagerly so it is non-null on a
 * fresh instance.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class KnowArtsItemDetailsBean extends ApiResponse {
    public ArticleBean data = new ArticleBean();
}
