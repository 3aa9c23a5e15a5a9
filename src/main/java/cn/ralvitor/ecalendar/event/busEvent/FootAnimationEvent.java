package cn.ralvitor.ecalendar.event.busEvent;

/** Asks the bottom tab bar to stop its pending animation. */
public class FootAnimationEvent {
}
