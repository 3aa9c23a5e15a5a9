package cn.ralvitor.ecalendar.event.busEvent;

/** The user's profile was updated from the server. */
public class ProfileUpdatedEvent {
}
