package cn.ralvitor.ecalendar.event.busEvent;

/** The menstrual-period settings changed. */
public class PeriodChangedEvent {
}
