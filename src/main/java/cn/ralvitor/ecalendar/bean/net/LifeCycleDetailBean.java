/*
 * Parses a circle detail response from org.json into flat fields: the circle's name, id, image,
 * stats, banners, pinned posts, topics and one page of posts. Each post entry is sorted by its
 * type into an AdItemBean, a FishActivityItemBean or a LifeTimePost, and all of them go into
 * postList in server order. The isNeedAD flag, fixed at construction, decides whether ad entries
 * are kept. The lists are only appended to, so each response needs a new instance.
 */
package cn.ralvitor.ecalendar.bean.net;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdItemBean;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.bean.gson.FishActivityItemBean;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.tools.life.bean.LifeTimePost;
import cn.ralvitor.ecalendar.tools.life.bean.pure.TopicItem;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleDetailBean extends ApiResponse {
    public String circle_id;
    public String name;
    public String image;
    public String desc;
    /**
     * Taken from the post object's timestamp; stays 0 when there is no post object.
     */
    public long timestamp = 0;
    public int is_attention = 0;
    public int total;
    public int hasNext;
    public int nowPage;
    public String share_link;
    public StatBean stat = new StatBean();
    public ArrayList<BannerBean> banners = new ArrayList<>();
    public ArrayList<LifeTimePost> topDatas = new ArrayList<>();
    /**
     * Holds LifeTimePost, AdItemBean and FishActivityItemBean objects mixed together, so readers
     * must check each item's class.
     */
    public ArrayList<Object> postList = new ArrayList<>();
    /**
     * Gets the adBean of every parsed post that has one, in the same relative order as those posts
     * in postList.
     */
    public ArrayList<LifeTimeMainBgBean> timeMainBgBeanList = new ArrayList<>();
    public ArrayList<TopicItem> topicList=new ArrayList<>();
    public int is_city_circle;
    /** 是否需要广告条件 默认为true */
    private boolean isNeedAD = true;

    public LifeCycleDetailBean() {
    }

    /**
     * Passing false drops the ad entries while still keeping the rest of the page.
     */
    public LifeCycleDetailBean(boolean needAD) {
        isNeedAD = needAD;
    }

    /**
     * Runs the parent parse first, then reads data. Everything sits inside one try whose catch
     * ignores every exception, so a failure, such as getJSONObject on a non-object array element,
     * stops parsing at that point and silently keeps the fields filled so far.
     */
    @Override
    public void json2Bean(JSONObject json) {
        if (json != null) {
            super.json2Bean(json);
            try {
                JSONObject dataJson = json.optJSONObject("data");
                if (dataJson != null) {
                    name = dataJson.optString("name");
                    circle_id = dataJson.optString("id");
                    share_link = dataJson.optString("share_link");
                    is_attention = dataJson.optInt("is_attention");
                    // image is an object of which only url is kept; without it the field stays
                    // null.
                    JSONObject jo = dataJson.optJSONObject("image");
                    if (jo != null) {
                        image = jo.optString("url");
                    }
                    desc = dataJson.optString("desc");
                    is_city_circle = dataJson.optInt("is_city_circle",0);
                    jo = dataJson.optJSONObject("stat");
                    if (jo != null) {
                        stat.post_count = jo.optInt("post_count");
                        stat.read_count = jo.optInt("read_count");
                        stat.attention_count = jo.optInt("attention_count");
                    }

                    // Every element gets a BannerBean, even one that is not an object:
                    // optJSONObject then gives null, which BannerBean.json2Bean ignores, so that
                    // banner keeps its empty defaults.
                    JSONArray ja = dataJson.optJSONArray("banner");
                    if (ja != null && ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            BannerBean bannerBean = new BannerBean();
                            bannerBean.json2Bean(ja.optJSONObject(i));
                            banners.add(bannerBean);
                        }
                    }

                    ja = dataJson.optJSONArray("top");
                    if (ja != null && ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            // getJSONObject throws on a non-object element, which ends the whole
                            // parse through the outer catch; a null result from LifeTimePost.parse
                            // is skipped.
                            LifeTimePost bean = LifeTimePost.parse(ja.getJSONObject(i));
                            if (bean != null) {
                                topDatas.add(bean);
                            }
                        }
                    }

                    ja = dataJson.optJSONArray("topic");
                    if (null != ja && ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            TopicItem bean=new TopicItem();
                            // Every topic element is added, with no null check on the parsed item.
                            bean.json2Bean(ja.getJSONObject(i));
                            topicList.add(bean);
                        }
                    }

                    jo = dataJson.optJSONObject("post");
                    if (jo != null) {
                        // Paging information comes from the nested post object, not from data
                        // itself.
                        nowPage = jo.optInt("page");
                        total = jo.optInt("total");
                        timestamp = jo.optLong("timestamp");
                        hasNext = jo.optInt("hasNext");
                        ja = jo.optJSONArray("data");
                        if (ja != null && ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject postJson = ja.getJSONObject(i);
                                // A fresh AdItemBean is built for every entry, whatever its type.
                                AdItemBean adBean = new AdItemBean();
                                String type = postJson.optString("type", "");
                                // backupSdkTypes is reset whenever the key exists, so a sdk_type
                                // that is not an array leaves it empty and sdkType unchanged.
                                if(postJson.has("sdk_type")) {
                                    adBean.backupSdkTypes = "";
                                    JSONArray jsonArray = postJson.optJSONArray("sdk_type");
                                    if(null != jsonArray) {
                                        // first entry is the main sdk, the rest are joined with commas
                                        for (int j = 0;j < jsonArray.length(); j ++) {
                                            if(j == 0) {
                                                adBean.sdkType = jsonArray.optString(j, "");
                                            } else {
                                                adBean.backupSdkTypes += jsonArray.optString(j, "");
                                                // A comma is written only between backups:
                                                // ["A","B","C"] gives sdkType A and backupSdkTypes
                                                // B,C, while ["A"] leaves the backup string empty.
                                                if(j != jsonArray.length() - 1) {
                                                    adBean.backupSdkTypes += ",";
                                                }
                                            }
                                        }
                                    }
                                }
                                // Type names are matched exactly and case-sensitively; the ad
                                // keeps its id and callbackData and is added only when isNeedAD is
                                // true.
                                if (type.equals("GUANGDIANTONG")) {
                                    adBean.id = postJson.optInt("id", 0);
                                    adBean.callbackData = postJson.optString("callbackData", "");
                                    if(isNeedAD) {
                                        postList.add(adBean);
                                    }
                                } else if(type.equals("CIRCLE_FIND_ACTIVE")) {
                                    if (null != postJson) {
                                        // The entry is serialized again and parsed with Gson; it
                                        // is kept only if parsing succeeds and link is non-empty,
                                        // and a Gson failure is logged and skips only this entry.
                                        String json1 = postJson.toString();
                                        try {
                                            Gson gson = new Gson();
                                            FishActivityItemBean fishAct = gson.fromJson(json1, FishActivityItemBean.class);
                                            if(null != fishAct && !TextUtils.isEmpty(fishAct.link)){
                                                postList.add(fishAct);
                                            }
                                        } catch (Exception e) {
                                            MLog.e(e.toString());
                                        }
                                    }

                                } else {
                                    // Any other type, including a missing one, is parsed as a
                                    // post; null results are dropped, and a post that carries its
                                    // own adBean also feeds timeMainBgBeanList.
                                    adBean.post =  LifeTimePost.parse(postJson);
                                    if (adBean.post != null) {
                                        postList.add(adBean.post);
                                        if(adBean.post.adBean != null) {
                                            timeMainBgBeanList.add(adBean.post.adBean);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public static class BannerBean {
        public String image = "";
        public String action_type = "";
        public String action_url = "";
        public String title = "";
        public String desc = "";
        public long id = 0;

        /**
         * Missing keys give empty strings and an id of 0, and a null argument leaves every default
         * in place.
         */
        public void json2Bean(JSONObject json) {
            if (json != null) {
                try {
                    JSONObject dataJson = json.optJSONObject("image");
                    if (dataJson != null) {
                        image = dataJson.optString("url");
                    }
                    action_type = json.optString("action_type");
                    action_url = json.optString("action_url");
                    title = json.optString("title");
                    desc = json.optString("desc");
                    id = json.optLong("id");
                } catch (Exception e) {

                }
            }
        }
    }


    /**
     * Counts copied from the stat object; all stay 0 when it is absent.
     */
    public static class StatBean {
        public int post_count;
        public int read_count;
        public int attention_count;
    }
}
