/*
 * Stand-in for the Peacock SDK's ad event record (cn.psea.sdk.ADEventBean): one view or
 * click of an ad, handed to PeacockManager.addAdEventUGC.
 */
package cn.psea.sdk;

public class ADEventBean {

    /** Event type, e.g. "view", "click", "card_view". */
    public String e;
    /** Time of the event in milliseconds. */
    public long t;
    /** Id of the ad item. */
    public int c_id;
    /** Mode / source of the ad. */
    public int md;
    /** Anchor flag of the ad. */
    public int is_anchor;
    public String c_m = "";
    public String pos = "";
    public String args = "";
    public String tongji_url = "";
    public int tongji_type;
    public int store_type;

    public ADEventBean(String event, long time, int itemId, int mode, int isAnchor) {
        this.e = event;
        this.t = time;
        this.c_id = itemId;
        this.md = mode;
        this.is_anchor = isAnchor;
    }

    /** An event whose fifth value is the ad's own event arguments rather than an anchor flag. */
    public ADEventBean(String event, long time, int itemId, int mode, String eventArgs) {
        this.e = event;
        this.t = time;
        this.c_id = itemId;
        this.md = mode;
        this.args = eventArgs == null ? "" : eventArgs;
    }
}
