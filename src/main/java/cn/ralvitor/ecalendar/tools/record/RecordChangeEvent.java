package cn.ralvitor.ecalendar.tools.record;

/** A record group or the records' header changed: type 2 = group categoryId deleted; 1 = second banner record. */
public class RecordChangeEvent {
    public int type = 0;
    public int categoryId = -100;
}
