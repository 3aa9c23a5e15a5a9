/*
 * Parses one fortune answer into public fields for the fortune screens. parseJson reads the "data"
 * object, or the top level when there is none, in a set order: scores first, then detail, which
 * reuses the score objects, then the peach-blossom luck and the trends. Several fields are second
 * names for the same object (fortuneScore and scores, luckyInfo and detail, descriptions and
 * describes), so either name sees the same values. A later call replaces only the parts present in
 * the new answer, and the rest keep their old values.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's fortune of the day (FortuneLoader): scores (total, love, career, wealth), the lucky
 * things, the peach-blossom luck and the week's trends. status 1000 is a valid answer; isFresh
 * is set by the loader.
 */
public class FortuneBean {
    /**
     * Taken from the answer's "status"; an answer without it leaves the previous value.
     */
    public int status;
    /**
     * Never set by parseJson.
     */
    public boolean isFresh;
    /**
     * Null until an answer with a "detail" object is parsed; after that it is the same object as
     * luckyInfo.
     */
    public Detail detail;
    public Detail luckyInfo;
    /**
     * Null until an answer with "scores" is parsed; after that it is the same object as
     * fortuneScore.
     */
    public FortuneScore scores;
    public FortuneScore fortuneScore;
    public Taohua taohua;
    public ArrayList<Trend> trends = new ArrayList<>();

    /** The texts and lucky things of the day. */
    public static class Detail {
        public int score;
        public Score love = new Score();
        public Score career = new Score();
        public Score wealth = new Score();
        public String comment = "";
        public String todayDesc = "";
        public String luckyColor = "";
        public String luckyColorImage = "";
        public String luckyFood = "";
        public String wealthDirection = "";
        public ArrayList<String> luckyNumbers = new ArrayList<>();
        public Describes describes = new Describes();
        /**
         * Starts as the same instance as describes, so parseJson's writes to describes show here
         * too, as long as neither field is reassigned.
         */
        public Describes descriptions = describes;
        public Product product;
    }

    /** One text per part of life. */
    public static class Describes {
        public String summary = "";
        public String love = "";
        public String career = "";
        public String wealth = "";
    }

    /** A recommended product. */
    public static class Product {
        public String title = "";
        public String desc = "";
        public String image = "";
        public String url = "";
    }

    /** The scores. */
    public static class FortuneScore {
        public int total;
        public Score love = new Score();
        public Score career = new Score();
        public Score wealth = new Score();
    }

    /** A score of a part of life (value and score hold the same number). */
    public static class Score {
        public int value;
        public int score;
    }

    /** Peach-blossom luck; status 0 means there is data. */
    public static class Taohua {
        /**
         * -1 only before any parse; a parsed taohua object without "status" gets 0, which counts
         * as having data.
         */
        public int status = -1;
        public int score;
        public int level;
        public String desc = "";
        public String scoreDesc = "";
    }

    /** The week's values of one part (type 1 love, 2 career, 3 wealth). */
    public static class Trend {
        public int type;
        /**
         * Stays empty when a trend entry has no "values" array.
         */
        public int[] values = new int[0];
    }

    /**
     * Reads the fortune answer ({"status":1000,"data":{...}}).
     */
    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        status = json.optInt("status", status);
        JSONObject d = json.optJSONObject("data");
        if (d == null) {
            d = json;
        }
        // Scores are read before detail because the detail block copies the total and shares the
        // Score objects.
        JSONObject sc = d.optJSONObject("scores");
        if (sc != null) {
            scores = new FortuneScore();
            scores.total = sc.optInt("total");
            scores.love.value = sc.optInt("love");
            scores.career.value = sc.optInt("career");
            scores.wealth.value = sc.optInt("wealth");
            scores.love.score = scores.love.value;
            scores.career.score = scores.career.value;
            scores.wealth.score = scores.wealth.value;
            fortuneScore = scores;
        }
        JSONObject de = d.optJSONObject("detail");
        if (de != null) {
            detail = new Detail();
            // For example, scores with total 85 give detail.score 85 even when detail has its own
            // "score"; without scores, the detail's own value is used.
            detail.score = scores != null ? scores.total : de.optInt("score");
            if (scores != null) {
                // Shares the Score instances, so a change made through detail.love also shows in
                // scores.love.
                detail.love = scores.love;
                detail.career = scores.career;
                detail.wealth = scores.wealth;
            }
            detail.comment = de.optString("comment", "");
            detail.todayDesc = de.optString("today_desc", "");
            detail.luckyColor = de.optString("lucky_color", "");
            detail.luckyColorImage = de.optString("lucky_color_image", "");
            detail.luckyFood = de.optString("lucky_food", "");
            detail.wealthDirection = de.optString("wealth_direction", "");
            // Numbers are kept as strings, so a numeric 7 becomes "7". Because each parse builds a
            // new Detail, no numbers carry over from a previous parse.
            JSONArray nums = de.optJSONArray("lucky_numbers");
            for (int i = 0; nums != null && i < nums.length(); i++) {
                detail.luckyNumbers.add(nums.optString(i));
            }
            JSONObject ds = de.optJSONObject("describes");
            if (ds != null) {
                detail.describes.summary = ds.optString("summary", "");
                detail.describes.love = ds.optString("love", "");
                detail.describes.career = ds.optString("career", "");
                detail.describes.wealth = ds.optString("wealth", "");
            }
            JSONObject pr = de.optJSONObject("product");
            if (pr != null) {
                detail.product = new Product();
                detail.product.title = pr.optString("title", "");
                detail.product.desc = pr.optString("desc", "");
                detail.product.image = pr.optString("image", "");
                detail.product.url = pr.optString("url", "");
            }
            luckyInfo = detail;
        }
        JSONObject th = d.optJSONObject("taohua");
        if (th != null) {
            taohua = new Taohua();
            taohua.status = th.optInt("status", 0);
            taohua.score = th.optInt("score");
            taohua.level = th.optInt("level");
            taohua.desc = th.optString("desc", "");
            taohua.scoreDesc = th.optString("score_desc", "");
        }
        JSONArray tr = d.optJSONArray("trends");
        if (tr != null) {
            // Cleared only when the answer has "trends"; otherwise the earlier trends remain.
            trends.clear();
            for (int i = 0; i < tr.length(); i++) {
                JSONObject t = tr.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (t == null) {
                    continue;
                }
                Trend trend = new Trend();
                trend.type = t.optInt("type");
                JSONArray v = t.optJSONArray("values");
                if (v != null) {
                    trend.values = new int[v.length()];
                    for (int j = 0; j < v.length(); j++) {
                        // A value that is not numeric becomes 0.
                        trend.values[j] = v.optInt(j);
                    }
                }
                trends.add(trend);
            }
        }
    }
}
