/*
 * Response body wrapping a TagCollectionBean as its data payload.
 */
package cn.ralvitor.ecalendar.bean.gson;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class TagResponseBean extends ApiResponse {
    /**
     * Created eagerly, so data is non-null on a freshly constructed instance.
     */
    public TagCollectionBean data = new TagCollectionBean();
}
