package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The signed-in user's account as the account server sends it, plus which profile parts the user
 * changed (the *Changed flags) before an upload.
 */
public class AccountInfo {

    /** A third-party account bound to this one (platform "WEIXIN", "ALIPAY", ...). */
    public static class LinkedAccount {
        public String platform = "";
        public String openId = "";
        public String unionId = "";
        public String nickName = "";
        public String avatar = "";
    }

    public String accessToken = "";
    public String acctk = "";
    public boolean addressChanged;
    public String address = "";
    public android.graphics.Bitmap avatarBitmap;
    public boolean avatarChanged;
    public String avatarUrl = "";
    public String avatar = "";
    public String birthAddress = "";
    public int birthCalendarType;
    public boolean birthPlaceChanged;
    public String birthPlace = "";
    public String birthTime = "";
    public boolean birthdayChanged;
    public String birthday = "";
    public int calendarType;
    public String city = "";
    public ArrayList<String> coins = new ArrayList<>();
    public String email = "";
    public String experience = "";
    public boolean extraInfoChanged;
    public boolean hasPassword;
    public int inviteCode;
    public String job = "";
    public int level;
    public ArrayList<LinkedAccount> linkedAccounts = new ArrayList<>();
    public String lunarBirthday = "";
    public String maritalStatus = "";
    public String mobile = "";
    public boolean modifyNickname;
    public String nickNameChangeable = "";
    public boolean nickNameChanged;
    public String nickName = "";
    public String nickname = "";
    public int passwordState;
    public String password = "";
    public int phoneBindState;
    public String phone = "";
    public String province = "";
    public boolean realNameChanged;
    public String realName = "";
    public long registerTime;
    public String score = "";
    public boolean sexChanged;
    public int sex;
    public boolean signatureChanged;
    public String signature = "";
    public int syncCount;
    public String syncKey = "";
    public long syncTime;
    public String uid = "";
    public String userId = "";
    public String userName = "";
    public long vipExpireTime;
    public int vipStatus;

    /**
     * Reads the account from a server answer ({"data": {...}} or the bare object).
     */
    public void parse(String json, String acctk) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            if (o.optJSONObject("data") != null) {
                o = o.optJSONObject("data");
            }
            accessToken = o.optString("accessToken", "");
            this.acctk = o.optString("acctk", "");
            address = o.optString("address", "");
            avatarUrl = o.optString("avatarUrl", "");
            avatar = o.optString("avatar", "");
            birthAddress = o.optString("birthAddress", "");
            birthCalendarType = o.optInt("birthCalendarType");
            birthPlace = o.optString("birthPlace", "");
            birthTime = o.optString("birthTime", "");
            birthday = o.optString("birthday", "");
            calendarType = o.optInt("calendarType");
            city = o.optString("city", "");
            email = o.optString("email", "");
            experience = o.optString("experience", "");
            hasPassword = o.optBoolean("hasPassword");
            inviteCode = o.optInt("inviteCode");
            job = o.optString("job", "");
            level = o.optInt("level");
            lunarBirthday = o.optString("lunarBirthday", "");
            maritalStatus = o.optString("maritalStatus", "");
            mobile = o.optString("mobile", "");
            nickNameChangeable = o.optString("nickNameChangeable", "");
            nickName = o.optString("nickName", "");
            nickname = o.optString("nickname", "");
            passwordState = o.optInt("passwordState");
            password = o.optString("password", "");
            phoneBindState = o.optInt("phoneBindState");
            phone = o.optString("phone", "");
            province = o.optString("province", "");
            realName = o.optString("realName", "");
            registerTime = o.optLong("registerTime");
            score = o.optString("score", "");
            sex = o.optInt("sex");
            signature = o.optString("signature", "");
            syncCount = o.optInt("syncCount");
            syncKey = o.optString("syncKey", "");
            syncTime = o.optLong("syncTime");
            uid = o.optString("uid", "");
            userId = o.optString("userId", "");
            userName = o.optString("userName", "");
            vipExpireTime = o.optLong("vipExpireTime");
            vipStatus = o.optInt("vipStatus");
            if (acctk != null && acctk.length() > 0) {
                this.acctk = acctk;
            }
            // one server value, read under the names the screens use
            if (nickName.length() == 0) nickName = nickname;
            if (nickname.length() == 0) nickname = nickName;
            if (avatarUrl.length() == 0) avatarUrl = avatar;
            if (avatar.length() == 0) avatar = avatarUrl;
            if (birthAddress.length() == 0) birthAddress = birthPlace;
            if (birthPlace.length() == 0) birthPlace = birthAddress;
            if (phone.length() == 0) phone = mobile;
            if (mobile.length() == 0) mobile = phone;
            coins.clear();
            org.json.JSONArray c = o.optJSONArray("coins");
            for (int i = 0; c != null && i < c.length(); i++) {
                coins.add(c.optString(i));
            }
            linkedAccounts.clear();
            org.json.JSONArray la = o.optJSONArray("linkedAccounts");
            for (int i = 0; la != null && i < la.length(); i++) {
                JSONObject a = la.getJSONObject(i);
                LinkedAccount l = new LinkedAccount();
                l.platform = a.optString("platform", "");
                l.openId = a.optString("openId", "");
                l.unionId = a.optString("unionId", "");
                l.nickName = a.optString("nickName", "");
                l.avatar = a.optString("avatar", "");
                linkedAccounts.add(l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetChangeFlags() {
        addressChanged = false;
        avatarChanged = false;
        birthPlaceChanged = false;
        birthdayChanged = false;
        extraInfoChanged = false;
        modifyNickname = false;
        nickNameChanged = false;
        realNameChanged = false;
        sexChanged = false;
        signatureChanged = false;
    }

    /**
     * @return the profile parts of info that changed, as the JSON the account server takes
     */
    public String toJson(AccountInfo info) {
        JSONObject o = new JSONObject();
        try {
            if (info.nickNameChanged || info.modifyNickname) {
                o.put("nickName", TextUtils.isEmpty(info.nickName) ? info.nickname : info.nickName);
            }
            if (info.avatarChanged) o.put("avatar", TextUtils.isEmpty(info.avatarUrl) ? info.avatar : info.avatarUrl);
            if (info.sexChanged) o.put("sex", info.sex);
            if (info.realNameChanged) o.put("realName", info.realName);
            if (info.birthdayChanged) {
                o.put("birthday", info.birthday);
                o.put("calendarType", info.calendarType);
                o.put("birthTime", info.birthTime);
            }
            if (info.birthPlaceChanged) o.put("birthPlace", TextUtils.isEmpty(info.birthPlace) ? info.birthAddress : info.birthPlace);
            if (info.addressChanged) {
                o.put("address", info.address);
                o.put("province", info.province);
                o.put("city", info.city);
            }
            if (info.signatureChanged) o.put("signature", info.signature);
            if (info.extraInfoChanged) {
                o.put("job", info.job);
                o.put("maritalStatus", info.maritalStatus);
                o.put("birthCalendarType", info.birthCalendarType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
