package cn.ralvitor.ecalendar.widget.weather;

/**
 * A downloaded skin of the 4x2 weather widget: its name (empty = not built yet / rebuild), the size
 * of the picture drawn for it, where the texts go (as fractions of that size) and their colour.
 */
public class WidgetSkin {
    public String name = "";
    /** Size of the rendered picture, in pixels. */
    public int width;
    public int height;
    /** The skin's background picture (bg.png in the skin folder), empty for a plain colour. */
    public String background = "";
    public int bgColor = 0x66000000;
    public int textColor = 0xffffffff;
    /** Text size of the clock and of the small lines, as fractions of the height. */
    public float clockSize = 0.32f;
    public float textSize = 0.09f;
    /** Left edge and the baselines of the clock, date and weather lines, as fractions. */
    public float left = 0.06f;
    public float clockY = 0.42f;
    public float dateY = 0.62f;
    public float weatherY = 0.82f;
}
