/*
 * Handles a tap on a notification delivered through a vendor push channel. It reads the JSON
 * payload from the "parm1" extra and logs a push-message-ack event with the message id, c_m and a
 * channel name chosen from the device brand. It then passes the payload to
 * PushNotifier.openMessageActivity with empty message and task ids. The activity finishes itself
 * in onCreate whether or not the payload was usable.
 */
package cn.ralvitor.ecalendar.push;

import android.os.Bundle;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.tools.device.DeviceBrand;
import cn.psea.sdk.PeacockManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理厂商推送的点击 (这个类中接受厂商的数据，发送服务器并打开APP)
 *
 */
public class ThirdPushActivity extends EFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String params = getIntent().getStringExtra("parm1");
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    JSONObject jobjC = jsonObject.optJSONObject("C");
                    if (jobjC != null) {
                        JSONObject json_data = new JSONObject();
                        json_data.put("msg_id", jobjC.optString("e", ""));
                        json_data.put("c_m", jobjC.optString("c_m", ""));
                        // Any brand other than the one checked is reported under the second
                        // channel value.
                        if ("XIAOMI".equals(DeviceBrand.getBrand())) {
                            json_data.put("push_channel", "xiaomi");
                        } else {
                            json_data.put("push_channel", "huawei");
                        }
                        PeacockManager.getInstance(getApplicationContext(), AppConfig.peacockAppKey).onEvent(getApplicationContext(), "push-message-ack", json_data, 1);

                        PushNotifier.openMessageActivity(getApplicationContext(), jsonObject, "", "");
                    }
                } catch (JSONException e) {
                    //  the params is not json string.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs after every path, including a missing, non-JSON or failing payload, so the
        // activity does not stay open.
        finish();
    }

}
