package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

/**
 * Where to download the dream dictionary database and its version.
 */
public class DreamDownLoadInfoBean extends ApiResponse {
    public Data data = new Data();

    public static class Data {
        public String url = "";
        public int version_id;
    }
}
