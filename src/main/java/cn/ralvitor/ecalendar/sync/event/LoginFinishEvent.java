package cn.ralvitor.ecalendar.sync.event;

/** Registration or login finished. */
public class LoginFinishEvent {
}
