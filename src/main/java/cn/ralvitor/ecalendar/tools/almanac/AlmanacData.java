package cn.ralvitor.ecalendar.tools.almanac;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The user's birth profile for the almanac fortune (stored as JSON in the preferences:
 * AppPreferences2.getHuangLiFeedInfoNew / getLocalUserInfoJson). Callers read it under several
 * names, so each value has its aliases: name = realName, gender = sex (1 male, 0 female, -1
 * unset), calendarType = dateType = birthCalendarType (1 Gregorian, 0 lunar, -1 unset),
 * birthDate = birthday (yyyyMMdd), avatar = avatarUrl, birthAddress = birthPlace. birthTime is
 * HHmm, "-1" when unknown. parse/fromJson fill every alias; toJson/serialize write, for each
 * value, the alias a caller changed since the last parse.
 */
public class AlmanacData {
    public String name = "";
    public String realName = "";
    public String nickName = "";
    public int gender = -1;
    public int sex = -1;
    public int calendarType = -1;
    public int dateType = -1;
    public int birthCalendarType = -1;
    public String birthDate = "";
    public String birthday = "";
    public String birthTime = "-1";
    public String avatar = "";
    public String avatarUrl = "";
    public String address = "";
    public String birthAddress = "";
    public String birthPlace = "";
    public String job = "";
    public String maritalStatus = "";

    /** Values as last parsed, to tell which alias a caller changed. */
    private String parsedName = "", parsedBirthDate = "", parsedAvatar = "", parsedBirthAddress = "";
    private int parsedGender = -1, parsedCalendarType = -1;

    public void parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            name = realName = parsedName = o.optString("name", o.optString("realName", ""));
            nickName = o.optString("nickName", name);
            gender = sex = parsedGender = o.optInt("gender", o.optInt("sex", -1));
            calendarType = dateType = birthCalendarType = parsedCalendarType =
                    o.optInt("calendarType", o.optInt("dateType", -1));
            birthDate = birthday = parsedBirthDate = o.optString("birthDate", o.optString("birthday", ""));
            birthTime = o.optString("birthTime", "-1");
            if (TextUtils.isEmpty(birthTime)) {
                birthTime = "-1";
            }
            avatar = avatarUrl = parsedAvatar = o.optString("avatar", o.optString("avatarUrl", ""));
            address = o.optString("address", "");
            birthAddress = birthPlace = parsedBirthAddress = o.optString("birthAddress", "");
            job = o.optString("job", "");
            maritalStatus = o.optString("maritalStatus", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fromJson(String json) {
        parse(json);
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("name", changed(realName, name, parsedName));
            o.put("nickName", nickName);
            o.put("gender", sex != parsedGender ? sex : gender);
            int type = birthCalendarType != parsedCalendarType ? birthCalendarType
                    : dateType != parsedCalendarType ? dateType : calendarType;
            o.put("calendarType", type);
            o.put("birthDate", changed(birthday, birthDate, parsedBirthDate));
            o.put("birthTime", TextUtils.isEmpty(birthTime) ? "-1" : birthTime);
            o.put("avatar", changed(avatarUrl, avatar, parsedAvatar));
            o.put("address", address);
            o.put("birthAddress", changed(birthPlace, birthAddress, parsedBirthAddress));
            o.put("job", job);
            o.put("maritalStatus", maritalStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    public String serialize() {
        return toJson();
    }

    private static String changed(String alias, String main, String parsed) {
        String a = alias == null ? "" : alias;
        return !a.equals(parsed) ? a : (main == null ? "" : main);
    }
}
