package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.widget.EditText;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** L7: a life-circle post with neither text nor pictures is refused before anything is sent. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LifePublishActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void emptyPostIsRefused() {
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        account.setUid("20001");
        account.setAcctk("token-20001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifePublishActivity.class);
        intent.putExtra("flag", 0);
        LifePublishActivity activity = Robolectric.buildActivity(LifePublishActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editText_content)).setText("   ");
        activity.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.canNotNull), ShadowToast.getTextOfLatestToast());
        String posting = ApiUrls.postingUrl.replaceFirst("^https?://", "");
        for (String request : server.server().requests()) {
            assertFalse("nothing is published", request.contains(posting));
        }
    }
}
