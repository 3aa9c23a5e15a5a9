package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the app that a tap on the weather widget's clock opens. The first entry keeps the default
 * (this chooser); the others are the phone's launchable apps by name. The choice is stored as
 * (name, package, class) and returned with the extra "appName".
 */
public class ChooseAppActivity extends EFragmentActivity {
    private final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        apps.addAll(pm.queryIntentActivities(launcher, 0));
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                return String.valueOf(a.loadLabel(pm)).compareTo(String.valueOf(b.loadLabel(pm)));
            }
        });
        final ArrayList<String> names = new ArrayList<String>();
        names.add("默认（选择应用）");
        for (ResolveInfo info : apps) {
            names.add(String.valueOf(info.loadLabel(pm)));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position, names.get(position));
            }
        });
        setContentView(list);
    }

    private void choose(int position, String name) {
        AppSettings settings = AppSettings.getInstance(this);
        if (position == 0) {
            settings.setWidgetClickApp(name, "default", "");
        } else {
            ResolveInfo info = apps.get(position - 1);
            settings.setWidgetClickApp(name, info.activityInfo.packageName, info.activityInfo.name);
        }
        Intent data = new Intent();
        data.putExtra("appName", name);
        setResult(RESULT_OK, data);
        finish();
    }
}
