/*
 * Queries the horoscope endpoint for one day, sign type and time span, and copies the JSON reply
 * field by field into an AstroInfo. An empty reply returns the object with its status left at its
 * initial value. Malformed JSON, or a score too large for an int, throws to the caller.
 */
package cn.ralvitor.ecalendar.net;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AstroInfo;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonParams;

import java.util.Hashtable;

import org.json.JSONObject;

public class HoroscopeLoader {

    public AstroInfo fetchHoroscope(Context context, String day, String type, String timeType) throws Exception {
        AstroInfo as = new AstroInfo();
        String url = "http://api.calendar.example/Ecalender/Horoscope";
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("day", day);
        ht.put("type", type);
        ht.put("timetype", timeType);
        ht.put("app_key", "YOUR_APP_KEY");
        // Common parameters are added using the application-wide context, not the context
        // argument.
        CommonParams.addCommonParams(ApplicationManager.sContext, ht);
        String s = CommonParams.getInstance().doGet(url, ht);
        if (!TextUtils.isEmpty(s)) {
            // Status 1 records only that a non-empty body came back; it is set before the JSON is
            // parsed.
            as.status = 1;
            JSONObject json = new JSONObject(s);
            as.day = json.optString("day");
            as.type = json.optString("type");
            String zonghe = json.optString("综合运势").trim();
            // A score is kept only if its whole text is digits. The overall score is trimmed
            // first, so " 85 " gives 85. The other three scores are not trimmed, so " 85" leaves
            // them unset. A digit string beyond int range makes Integer.valueOf throw.
            if (!TextUtils.isEmpty(zonghe) && zonghe.matches("[0-9]*"))
                as.overallScore = Integer.valueOf(zonghe);
            String aiqing = json.optString("爱情运势");
            if (!TextUtils.isEmpty(aiqing) && aiqing.matches("[0-9]*"))
                as.loveScore = Integer.valueOf(aiqing);
            String gongzuo = json.optString("工作状况");
            if (!TextUtils.isEmpty(gongzuo) && gongzuo.matches("[0-9]*"))
                as.workScore = Integer.valueOf(gongzuo);
            String licai = json.optString("理财投资");
            if (!TextUtils.isEmpty(licai) && licai.matches("[0-9]*"))
                as.wealthScore = Integer.valueOf(licai);
            as.health = json.optString("健康指数");
            as.luckyColor = json.optString("幸运颜色");
            as.luckyNumber = json.optString("幸运数字");
            as.matchSign = json.optString("速配星座");
            as.reading = json.optString("星运解读");
            as.loveFortune = json.optString("爱情运");
            as.careerFortune = json.optString("事业运");
            as.wealthFortune = json.optString("财运");
            as.luckyDirection = json.optString("开运方位");
            as.monthStrengths = json.optString("本月优势");
            as.monthWeaknesses = json.optString("本月劣势");
            as.luckyMonth = json.optString("幸运月份");
            // The source block is optional; without it, the title and link stay unset.
            JSONObject data = json.optJSONObject("source");
            if (data != null) {
                as.sourceTitle = data.optString("title");
                as.sourceLink = data.optString("link");
            }
        }
        return as;
    }
}
