package cn.ralvitor.ecalendar.event.busEvent;

/** VIP state read from the server. */
public class VipStatusEvent {
    public int vipStatus;
    public int expertStatus;
    public long vipExpireDate;
}
