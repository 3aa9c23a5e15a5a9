/*
 * Stand-in for the Weibo share SDK's reply handler (com.sina.weibo.sdk.api.share).
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
