package cn.ralvitor.ecalendar.tools.share.action;

import cn.ralvitor.ecalendar.tools.share.processor.ShareCallback;

/** The share dialog's listener for its share targets. */
public interface ShareActionListener extends ShareCallback {
}
