/*
 * Builds note-paper style objects from a string key, each a new StationeryStyle filled with a
 * title, drawable ids and colors resolved through the given Context. Unknown keys, including null,
 * fall back to the "note_bg_0" style. After filling, joinNames copies the values into a second set
 * of fields under the editor's names. getAllStyles returns the six known styles in key order 0 to
 * 5. The single shared manager keeps no state apart from its own instance.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;

import java.util.ArrayList;

/**
 * 信纸样式管理类
 */
public class StationeryManager {

    /**
     * Created on first getInstance call.
     */
    private static StationeryManager instance = null;

    private StationeryManager(){

    }

    /**
     * Takes the class lock on every call, so two threads cannot create two instances.
     */
    public static StationeryManager getInstance(){
        synchronized (StationeryManager.class) {
            if (instance == null) {
                instance = new StationeryManager();
            }
        }
        return instance;
    }

    /**
     * TextUtils.equals accepts null, so getStyle(ctx, null) falls through to the "note_bg_0"
     * style. Fields that a branch does not set stay 0: "note_bg_3" has no backgroundImage, only
     * "note_bg_4" and "note_bg_5" set decorationImage, and only "note_bg_3" and the fallback set
     * lineColor.
     */
    public StationeryStyle getStyle(Context context, String key){
        StationeryStyle style = new StationeryStyle();
        if(TextUtils.equals(key, "note_bg_1")){
            style.key = "note_bg_1";
            style.title = "栅格";
            style.backgroundImage = R.drawable.img_stationery_grid;
            style.textColor = context.getResources().getColor(R.color.color_4b91be);
            style.textColorTranslucent = context.getResources().getColor(R.color.color_4b91be_60);
            style.textColorLight = context.getResources().getColor(R.color.color_4b91be_80);
            style.coverImage = R.drawable.img_stationery_grid_cover;
        }else if(TextUtils.equals(key, "note_bg_2")){
            style.key = "note_bg_2";
            style.title = "浅粉";
            style.backgroundImage = R.drawable.img_stationery_stripe;
            style.textColor = context.getResources().getColor(R.color.color_3c3731);
            style.textColorTranslucent = context.getResources().getColor(R.color.color_3c3731_60);
            style.textColorLight = context.getResources().getColor(R.color.color_3c3731_80);
            style.coverImage = R.drawable.img_stationery_powder_cover;
        }else if(TextUtils.equals(key, "note_bg_3")){
            style.key = "note_bg_3";
            style.title = "印记";
            style.textColor = context.getResources().getColor(R.color.white);
            style.textColorTranslucent = context.getResources().getColor(R.color.white_60);
            style.textColorLight = context.getResources().getColor(R.color.white_80);
            style.lineColor = context.getResources().getColor(R.color.color_7490A2);
            style.coverImage = R.drawable.img_stationery_mark_cover;
        }else if(TextUtils.equals(key, "note_bg_4")){
            style.key = "note_bg_4";
            style.title = "宅寂";
            style.backgroundImage = R.drawable.img_stationery_lonely;
            style.decorationImage = R.drawable.img_stationery_lonely_lotus;
            style.textColor = context.getResources().getColor(R.color.color_645d53);
            style.textColorTranslucent = context.getResources().getColor(R.color.color_645d53_60);
            style.textColorLight = context.getResources().getColor(R.color.color_645d53_80);
            style.coverImage = R.drawable.img_stationery_lonely_cover;
        }else if(TextUtils.equals(key, "note_bg_5")){
            style.key = "note_bg_5";
            style.title = "曦";
            style.backgroundImage = R.drawable.img_stationery_sunlight;
            style.decorationImage = R.drawable.img_stationery_sunlight_pavilion;
            style.textColor = context.getResources().getColor(R.color.color_774839);
            style.textColorTranslucent = context.getResources().getColor(R.color.color_774839_60);
            style.textColorLight = context.getResources().getColor(R.color.color_774839_80);
            style.coverImage = R.drawable.img_stationery_sunlight_cover;
        }else{
            style.key = "note_bg_0";
            style.title = "素";
            style.lineColor = context.getResources().getColor(R.color.white);
            style.textColor = context.getResources().getColor(R.color.color_222222);
            style.textColorTranslucent = context.getResources().getColor(R.color.color_cccccc);
            style.textColorLight = context.getResources().getColor(R.color.color_333333);
            style.coverImage = R.drawable.img_stationery_element_cover;
        }
        // Must run last, because it copies the values the branch above has just set.
        style.joinNames();
        return style;
    }

    /**
     * Builds six new objects and resolves their colors again on every call.
     */
    public ArrayList<StationeryStyle> getAllStyles(Context context){
        ArrayList<StationeryStyle> list = new ArrayList<StationeryStyle>();
        list.add(getStyle(context, "note_bg_0"));
        list.add(getStyle(context, "note_bg_1"));
        list.add(getStyle(context, "note_bg_2"));
        list.add(getStyle(context, "note_bg_3"));
        list.add(getStyle(context, "note_bg_4"));
        list.add(getStyle(context, "note_bg_5"));
        return list;
    }

    /**
     * 信纸风格样式
     */
    public class StationeryStyle{
        public String key;
        public String title;
        public int backgroundImage;
        public int coverImage;
        public int decorationImage;
        public int textColor;
        public int textColorTranslucent;
        public int textColorLight;
        public int lineColor;
        /** The editor's names of key, backgroundImage, decorationImage, lineColor and textColor. */
        public String name;
        /**
         * Filled by joinNames, where titleColor and contentColor both take textColor.
         */
        public int bgResId, overlayResId, bgColor, titleColor, contentColor;

        /**
         * Copies by value, so later changes to the source fields do not reach these fields unless
         * joinNames runs again.
         */
        void joinNames() {
            name = key;
            bgResId = backgroundImage;
            overlayResId = decorationImage;
            bgColor = lineColor;
            titleColor = textColor;
            contentColor = textColor;
        }
    }
}
