package cn.ralvitor.ecalendar.event.busEvent;

/** Posted after the signed-in account's profile data changed. */
public class AccountChangedEvent {
}
