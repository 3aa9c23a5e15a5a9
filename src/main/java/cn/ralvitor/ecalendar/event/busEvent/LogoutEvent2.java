package cn.ralvitor.ecalendar.event.busEvent;

/** Posted when the user chose to log out. */
public class LogoutEvent2 {
}
