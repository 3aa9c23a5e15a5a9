package cn.ralvitor.ecalendar.night;

import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;

/**
 * The discussion of a radio programme is the comment thread of its post (post_id): this opens
 * that post's detail page, where the comments are read and written.
 */
public class NightDiscussActivity {

    public static void start(Context context, RadioItemBean radio) {
        if (context == null || radio == null || radio.postId <= 0) {
            return;
        }
        Intent intent = new Intent(context, LifeDetailsActivity.class);
        intent.putExtra("tid", String.valueOf(radio.postId));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
