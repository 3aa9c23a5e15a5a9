package cn.ralvitor.ecalendar.refactoring.bean.data;

/**
 * One contact shown for a record or linked to a birthday (type 2: from the record's people).
 */
public class Peoples {
    public String name = "";
    public String icon = "";
    public String phone = "";
    public String email = "";
    public int type = 0;

    /**
     * Empties the contact.
     */
    public void clear() {
        name = "";
        icon = "";
        phone = "";
        email = "";
        type = 0;
    }
}
