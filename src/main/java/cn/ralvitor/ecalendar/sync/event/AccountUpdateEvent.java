package cn.ralvitor.ecalendar.sync.event;

/** The account's data (avatar, name, bindings) changed. */
public class AccountUpdateEvent {
}
