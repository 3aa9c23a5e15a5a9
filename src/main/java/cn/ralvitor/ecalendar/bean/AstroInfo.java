/*
 * Holds one sign's horoscope for one day as plain fields and turns them into a JSON string and
 * back under identical key names, so a string from toJson fed to parseJson restores all twenty-one
 * fields. getCacheKey joins type and day into the key under which such a string can be stored.
 * Both fields need to be set, by parseJson or directly, before the key is built.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONObject;

/**
 * A sign's horoscope of one day (HoroscopeLoader), cached as JSON (toJson / parseJson).
 */
public class AstroInfo {
    public String careerFortune = "";
    public String day = "";
    public String health = "";
    public String loveFortune = "";
    public int loveScore;
    public String luckyColor = "";
    public String luckyDirection = "";
    public String luckyMonth = "";
    public String luckyNumber = "";
    public String matchSign = "";
    public String monthStrengths = "";
    public String monthWeaknesses = "";
    public int overallScore;
    public String reading = "";
    public String sourceLink = "";
    public String sourceTitle = "";
    public int status;
    public String type = "";
    public String wealthFortune = "";
    public int wealthScore;
    public int workScore;

    /**
     * @return the cache key of this sign's horoscope of its day
     */
    public String getCacheKey() {
        // With type "leo" and day "1" the key is "AstroInfo_leo_1"; empty fields still yield a
        // key, for example "AstroInfo__".
        return "AstroInfo_" + type + "_" + day;
    }

    public void parseJson(String json) {
        // Null returns at once; an empty or malformed string makes the JSONObject constructor
        // throw before any assignment, so in both cases every field keeps its value.
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            // Keys absent from a valid object reset strings to "" and scores to 0 rather than
            // keeping the old values.
            careerFortune = o.optString("careerFortune", "");
            day = o.optString("day", "");
            health = o.optString("health", "");
            loveFortune = o.optString("loveFortune", "");
            // optInt also converts numeric text, so "80" gives 80, while "high" gives 0.
            loveScore = o.optInt("loveScore");
            luckyColor = o.optString("luckyColor", "");
            luckyDirection = o.optString("luckyDirection", "");
            luckyMonth = o.optString("luckyMonth", "");
            luckyNumber = o.optString("luckyNumber", "");
            matchSign = o.optString("matchSign", "");
            monthStrengths = o.optString("monthStrengths", "");
            monthWeaknesses = o.optString("monthWeaknesses", "");
            overallScore = o.optInt("overallScore");
            reading = o.optString("reading", "");
            sourceLink = o.optString("sourceLink", "");
            sourceTitle = o.optString("sourceTitle", "");
            status = o.optInt("status");
            type = o.optString("type", "");
            wealthFortune = o.optString("wealthFortune", "");
            wealthScore = o.optInt("wealthScore");
            workScore = o.optInt("workScore");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the fields as JSON, read back by parseJson
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        // A field set to null is dropped by put, so parseJson later reads it back as "".
        try {
            o.put("careerFortune", careerFortune);
            o.put("day", day);
            o.put("health", health);
            o.put("loveFortune", loveFortune);
            o.put("loveScore", loveScore);
            o.put("luckyColor", luckyColor);
            o.put("luckyDirection", luckyDirection);
            o.put("luckyMonth", luckyMonth);
            o.put("luckyNumber", luckyNumber);
            o.put("matchSign", matchSign);
            o.put("monthStrengths", monthStrengths);
            o.put("monthWeaknesses", monthWeaknesses);
            o.put("overallScore", overallScore);
            o.put("reading", reading);
            o.put("sourceLink", sourceLink);
            o.put("sourceTitle", sourceTitle);
            o.put("status", status);
            o.put("type", type);
            o.put("wealthFortune", wealthFortune);
            o.put("wealthScore", wealthScore);
            o.put("workScore", workScore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The string is returned even when a put fails, holding the keys written before the
        // failure.
        return o.toString();
    }
}
