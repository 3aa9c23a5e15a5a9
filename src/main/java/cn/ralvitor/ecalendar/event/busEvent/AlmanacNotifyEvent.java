package cn.ralvitor.ecalendar.event.busEvent;

/** Posted when the almanac/fortune data of the user changed; refresh is set when the profile was re-synced. */
public class AlmanacNotifyEvent {
    public boolean refresh = false;
}
