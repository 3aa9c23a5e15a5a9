package cn.ralvitor.ecalendar.event.busEvent;

/** Asks the tabs to show the recommendation pop-up. */
public class RcmdPopupEvent {
}
