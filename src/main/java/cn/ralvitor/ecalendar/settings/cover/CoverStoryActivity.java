package cn.ralvitor.ecalendar.settings.cover;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonParams;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stories behind the main screen's cover pictures, newest first, from ApiUrls.coverStoryUrl:
 * {"status":1000,"data":{"list":[{"date","title","desc","img"}]}}.
 */
public class CoverStoryActivity extends EFragmentActivity {
    private final ArrayList<String> stories = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("封面故事");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 30, 0, 30);
        root.addView(title);
        emptyText = new TextView(this);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText("正在加载...");
        root.addView(emptyText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stories);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setTheme(root);
        load();
    }

    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<>();
                CommonParams.addCommonParams(CoverStoryActivity.this, (Map) params);
                String json = CommonParams.getInstance().request(ApiUrls.coverStoryUrl, params);
                final ArrayList<String> loaded = new ArrayList<>();
                try {
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject root = new JSONObject(json);
                        JSONObject data = root.optJSONObject("data");
                        JSONArray list = data == null ? null : data.optJSONArray("list");
                        if (root.optInt("status") == 1000 && list != null) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject story = list.getJSONObject(i);
                                loaded.add(story.optString("date") + "  " + story.optString("title") + "\n"
                                        + story.optString("desc"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        stories.clear();
                        stories.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        emptyText.setText(loaded.isEmpty() ? "暂无封面故事" : "");
                        emptyText.setVisibility(loaded.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
                    }
                });
            }
        }).start();
    }
}
