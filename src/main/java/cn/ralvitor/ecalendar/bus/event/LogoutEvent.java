package cn.ralvitor.ecalendar.bus.event;

/** Posted after the account was logged out. */
public class LogoutEvent {
}
