/*
 * Response to sending a private message: a result code, a messageId, the message text and a
 * localMsgId.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class PrivateMessageResponseBean extends ApiResponse {
    public Data data = new Data();
    public static class Data{
        public  int result;
        public long messageId;
        public   String message="";
        public   String localMsgId ="";
    }
}
