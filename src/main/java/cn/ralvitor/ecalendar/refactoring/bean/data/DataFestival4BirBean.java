/*
 * Extends the festival JSON with three keys: role and peoples as nested objects and is_sms as a
 * number. Both write and read call the parent first, so advances and isLeapMonth sit in the same
 * object.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import org.json.JSONObject;

/**
 * Data of a birthday: the festival data plus whose birthday it is (role), the linked contact and
 * whether a greeting SMS is wanted.
 */
public class DataFestival4BirBean extends DataFestivalBean {
    public RoleItem role = new RoleItem();
    public Peoples peoples = new Peoples();
    public int is_sms = 0;

    @Override
    protected void write(JSONObject o) throws Exception {
        super.write(o);
        o.put("role", role.toJson());
        JSONObject p = new JSONObject();
        p.put("name", peoples.name);
        p.put("icon", peoples.icon);
        p.put("phone", peoples.phone);
        p.put("email", peoples.email);
        o.put("peoples", p);
        o.put("is_sms", is_sms);
    }

    @Override
    protected void read(JSONObject o) throws Exception {
        // Reading replaces role and peoples with new objects before filling them, so a payload
        // without those keys yields defaults rather than the earlier values.
        super.read(o);
        role = new RoleItem();
        JSONObject r = o.optJSONObject("role");
        if (r != null) {
            role.fromJson(r);
        }
        peoples = new Peoples();
        JSONObject p = o.optJSONObject("peoples");
        if (p != null) {
            peoples.name = p.optString("name", "");
            peoples.icon = p.optString("icon", "");
            peoples.phone = p.optString("phone", "");
            peoples.email = p.optString("email", "");
        }
        // A missing is_sms reads back as 0.
        is_sms = o.optInt("is_sms", 0);
    }
}
