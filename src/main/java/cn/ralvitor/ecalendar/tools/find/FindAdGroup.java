package cn.ralvitor.ecalendar.tools.find;

import java.util.ArrayList;

/**
 * A card of the "Mine" tab: the entries of one ad group (same group title), its key, how many
 * entries one page shows, and its style (STYLE_SCROLL: paged grid, STYLE_TOP_ROLL: a row of four
 * pictures).
 */
public class FindAdGroup {
    public static final int STYLE_SCROLL = 0;
    public static final int STYLE_TOP_ROLL = 1;

    public String key = "";
    public String title = "";
    public int style = STYLE_SCROLL;
    public int pageSize = 8;
    public ArrayList<FindAdItem> items = new ArrayList<>();
}
