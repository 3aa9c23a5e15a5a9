/*
 * Plain mutable holder for one item's display flags, label, start and end positions, index and
 * attached data object.
 */
package cn.ralvitor.ecalendar.tools.record;

public class DisplayState {
    public boolean selected = false;
    public String label = "";
    public boolean hidden = false;
    public boolean expanded = false;
    public boolean checked = false;

    public int startPos;
    public int endPos;
    public int index;
    public Object data;
}
