/*
 * Carries a media view and the screen mode it is switching to, for EventBus subscribers.
 */
package cn.ralvitor.ecalendar.life.video;

import android.view.View;

public class MediaViewEvent {
    public ETMediaView mediaView;
    public View view;
    /**
     * 0,小屏,1全屏
     **/
    public int state = 0;
}
