package cn.ralvitor.ecalendar.event.busEvent;

/** Posted when a purchase finished; result is the purchased item id (negative when unknown). */
public class BuySuccessEvent {
    public long result = -1;

    public BuySuccessEvent() {
    }

    public BuySuccessEvent(long result) {
        this.result = result;
    }
}
