package cn.ralvitor.ecalendar.tools.tag;

import cn.ralvitor.ecalendar.event.busEvent.TabSelectEvent;
import de.greenrobot.event.EventBus;

/** The channel list of the video feed (its cached "VideoMoreTagsContentFragment" reply). */
public class VideoChannelManageActivity extends ChannelManageActivity {
    @Override
    protected String cacheKey() {
        return "VideoMoreTagsContentFragment";
    }

    @Override
    protected void selectTab(int tabId) {
        TabSelectEvent event = new TabSelectEvent();
        event.tabId = tabId;
        event.type = 1;
        EventBus.getDefault().post(event);
    }
}
