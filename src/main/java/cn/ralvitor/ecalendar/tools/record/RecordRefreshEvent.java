package cn.ralvitor.ecalendar.tools.record;

/** The records tab should redraw: type 0 its header (banner / countdown), 1 its entry grid. */
public class RecordRefreshEvent {
    public int type;

    public RecordRefreshEvent(int type) {
        this.type = type;
    }
}
