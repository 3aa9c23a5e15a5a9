package cn.ralvitor.ecalendar.tools.record;

/**
 * A mutable holder for per-item display flags and positions. Flags start false and the label
 * starts empty.
 */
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
    /** The records tab's row kind, its section, "more" on a heading, the section's last row, the group. */
    public int viewType;
    public int sectionType;
    public boolean hasMore = false;
    public boolean isLast = false;
    public int catId = -1;
}
