package cn.ralvitor.ecalendar.event.busEvent;

/** The weather cities changed; weather screens reload. */
public class WeatherRefreshEvent {
}
