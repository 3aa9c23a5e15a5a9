/*
 * Sends a report against a post to the report-user endpoint and returns the raw response text.
 * Common parameters go in first, then the report fields, and the app signature last, so the
 * signature covers all of them. Any exception, such as a failed package lookup, is printed, and
 * the method returns an empty string.
 */
package cn.ralvitor.ecalendar.tools.life.network;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.Hashtable;

public class IllegalContentReporter {

    public String reportIllegal(Context context, String postId) {
        String result = "";
        Hashtable<String, String> params = new Hashtable<>();
        try {
            CommonParams.addCommonParams(context, params);
            params.put("illegal_uid", postId);
            params.put("report_reason", String.valueOf(6));
            params.put("local_svc_version", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            params.put("locale", "zh_CN");
            params.put("app_sign", CommonUtils.getAppSign(params));
            result = CommonParams.getInstance().doRequest(ApiUrls.reportUserUrl, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
