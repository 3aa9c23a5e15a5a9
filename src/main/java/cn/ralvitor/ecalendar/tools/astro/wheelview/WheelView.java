package cn.ralvitor.ecalendar.tools.astro.wheelview;

/** Shared geometry of the wheels: the selection slot's distance from the top, in pixels. */
public class WheelView {
    public static int selectionOffset = 0;
}
