package cn.ralvitor.ecalendar.event.busEvent;

/** Posted after the holiday data were updated, so the notice lists reload. */
public class LoginStateEvent2 {
}
