package cn.ralvitor.ecalendar.sync.event;

/** A third-party (WeChat) authorisation returned. */
public class LoginEvent {
}
