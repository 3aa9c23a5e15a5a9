package cn.ralvitor.ecalendar.update;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * Asks the server for the newest build of this app on the channel (blocking; call it off the
 * main thread). getInfo() then holds the answer; a failed request leaves status 0.
 */
public class UpdateChecker {
    /** The version-check endpoint, beside the other app endpoints. */
    public static final String UPDATE_URL = ApiUrls.peacockBaseUrl + "zhwnl/v1/update";

    private UpdateResult info = new UpdateResult();

    public void checkUpdate(Context context, String channel) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("channel", channel == null ? "" : channel);
        params.put("versionCode", "" + new ChannelUtils(context).getVersionCode());
        CommonParams.addCommonParams(context, (Map) params);
        params.put("app_sign", CommonUtils.getAppSign(params));
        String json = CommonParams.getInstance().request(UPDATE_URL, params);
        info = json == null || json.length() == 0 ? new UpdateResult() : UpdateResult.parse(json);
    }

    public UpdateResult getInfo() {
        return info;
    }
}
