/*
 * Stand-in for the WeChat open SDK's "WeChat asks the app for content" request
 * (com.tencent.mm.opensdk.modelmsg.GetMessageFromWX), read back from the intent extras.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class GetMessageFromWX {

    /** Command type of a content request. */
    public static final int TYPE = 3;

    static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

    private GetMessageFromWX() {
    }

    public static class Req extends BaseReq {

        public Req(Bundle bundle) {
            if (bundle != null) {
                transaction = bundle.getString(KEY_TRANSACTION);
            }
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
