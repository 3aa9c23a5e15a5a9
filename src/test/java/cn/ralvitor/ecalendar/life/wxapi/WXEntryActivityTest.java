/*
 * Feeds WXEntryActivity's onResp with hand-built WeChat sign-in answers, then checks the toast the
 * page shows and that it finishes. One answer is a user cancel. The other reports success but
 * carries a state that is not the sign-in request's.
 */
package cn.ralvitor.ecalendar.life.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.ralvitor.ecalendar.R;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * L15: WeChat's answer to a sign-in reaches WXEntryActivity; a cancelled sign-in is reported
 * and the page closes without logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void aCancelledWeChatSignInIsReportedAndClosesThePage() {
        WXEntryActivity page = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        page.onResp(resp);
        // Runs what the page posted to the main looper, so the toast and the finish have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消微信登录", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aSignInAnswerWithoutTheRequestsStateIsRefused() {
        WXEntryActivity page = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code";
        // This state was not issued with a sign-in request, so the page must refuse the answer
        // even though errCode is ERR_OK and a code is present.
        resp.state = "qweqweqwe";
        page.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.errcode_deny), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }
}
