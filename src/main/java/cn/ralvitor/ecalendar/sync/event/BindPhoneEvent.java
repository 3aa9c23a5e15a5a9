package cn.ralvitor.ecalendar.sync.event;

/** A phone number was bound to the account. */
public class BindPhoneEvent {
}
