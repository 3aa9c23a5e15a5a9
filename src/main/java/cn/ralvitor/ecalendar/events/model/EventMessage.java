package cn.ralvitor.ecalendar.events.model;

/** Generic bus message carrying one object (the server tab list, ...). */
public class EventMessage {
    public Object data;
}
