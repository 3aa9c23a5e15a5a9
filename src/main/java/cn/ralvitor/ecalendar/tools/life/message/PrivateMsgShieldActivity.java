package cn.ralvitor.ecalendar.tools.life.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.net.PrivateMessageShieldBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

/**
 * The people whose private messages are shielded. A tap on a person lifts the shield (and a tap
 * again puts it back). The list comes page by page from PrivateMessageShieldLoader; the last row
 * loads the next page while there is more.
 */
public class PrivateMsgShieldActivity extends EFragmentActivity {
    private final PrivateMessageShieldBean shieldBean = new PrivateMessageShieldBean();
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private PrivateMessageShieldLoader loader;
    private TextView tipText;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("私信屏蔽");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 30, 0, 30);
        root.addView(title);
        tipText = new TextView(this);
        tipText.setGravity(Gravity.CENTER);
        tipText.setText("正在加载...");
        root.addView(tipText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setTheme(root);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleShield(shieldBean.data.list.get(position));
            }
        });
        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
                if (total > 0 && first + visible >= total && shieldBean.data.hasMore == 1 && !loading) {
                    load(shieldBean.page + 1, false);
                }
            }
        });

        loader = new PrivateMessageShieldLoader(this);
        loader.setShieldBean(shieldBean);
        loader.setListener(new BaseApi.FullCallback() {
            // The loader reports: page 1 with people -> onFailure, a later page with people ->
            // onProgress, page 1 empty -> onCache, a later page empty -> onRetry, a failure ->
            // onFinish / onCancel / onRedirect, and onStart once it is done.
            @Override
            public void onStart() {
                loading = false;
            }

            @Override
            public void onSuccess(Object result) {
                showList();
            }

            @Override
            public void onFailure(Object result) {
                showList();
            }

            @Override
            public void onCancel(Object result) {
                showTip("加载失败，请稍后再试");
            }

            @Override
            public void onProgress(Object result) {
                showList();
            }

            @Override
            public void onRetry(Object result) {
                showList();
            }

            @Override
            public void onCache(Object result) {
                showList();
            }

            @Override
            public void onRedirect(Object result) {
                CommonUtils.showToast(PrivateMsgShieldActivity.this, "加载失败，请稍后再试");
            }

            @Override
            public void onFinish(Object result) {
                showTip("加载失败，请稍后再试");
            }
        });
        load(1, true);
    }

    private void load(int page, boolean refresh) {
        loading = true;
        loader.loadShieldList(page, refresh);
    }

    private void showTip(String tip) {
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(tip);
    }

    private void showList() {
        rows.clear();
        for (PrivateMessageShieldBean.List item : shieldBean.data.list) {
            rows.add(item.name + (item.isShield ? "    已屏蔽" : "    未屏蔽"));
        }
        adapter.notifyDataSetChanged();
        if (rows.isEmpty()) {
            showTip(TextUtils.isEmpty(shieldBean.data.desc) ? "没有屏蔽任何人" : shieldBean.data.desc);
        } else {
            tipText.setVisibility(View.GONE);
        }
    }

    private void toggleShield(final PrivateMessageShieldBean.List item) {
        String uuid = TextUtils.isEmpty(item.userKey) ? "" + item.uid : item.userKey;
        loader.setShieldStatus(uuid, item.isShield, new BaseApi.BasicCallback() {
            // Status 1000 comes back as onFailure, anything else as onFinish.
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Object result) {
                item.isShield = !item.isShield;
                showList();
                CommonUtils.showToast(PrivateMsgShieldActivity.this, item.isShield ? "已屏蔽" : "已取消屏蔽");
            }

            @Override
            public void onFinish(Object result) {
                CommonUtils.showToast(PrivateMsgShieldActivity.this, "操作失败，请稍后再试");
            }
        });
    }
}
