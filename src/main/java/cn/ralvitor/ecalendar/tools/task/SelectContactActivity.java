package cn.ralvitor.ecalendar.tools.task;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Picks people from the phone's contacts (name and number). The ones in the "contacts" extra
 * (JSON array of {name, phone, icon, email}) start checked; catid "1003" (birthday) allows only
 * one. Result: "contacts" = JSON array of the checked people.
 */
public class SelectContactActivity extends Activity {
    private final ArrayList<String[]> people = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean single = "1003".equals(getIntent().getStringExtra("catid"));
        ArrayList<String> chosenPhones = new ArrayList<>();
        try {
            String json = getIntent().getStringExtra("contacts");
            if (!TextUtils.isEmpty(json)) {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    chosenPhones.add(o.optString("phone"));
                    people.add(new String[]{o.optString("name"), o.optString("phone")});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor c = null;
        try {
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            while (c != null && c.moveToNext()) {
                String phone = c.getString(1);
                if (!chosenPhones.contains(phone)) {
                    people.add(new String[]{c.getString(0), phone});
                }
            }
        } catch (Exception e) {
            // no contacts permission: only the given people are listed
        } finally {
            if (c != null) {
                c.close();
            }
        }
        ArrayList<String> rows = new ArrayList<>();
        for (String[] p : people) {
            rows.add(p[0] + "  " + p[1]);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, rows));
        for (int i = 0; i < chosenPhones.size() && i < people.size(); i++) {
            list.setItemChecked(i, true);
        }
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    private void submit() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < people.size(); i++) {
            if (list.isItemChecked(i)) {
                JSONObject o = new JSONObject();
                try {
                    o.put("name", people.get(i)[0]);
                    o.put("phone", people.get(i)[1]);
                    o.put("icon", "");
                    o.put("email", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                arr.put(o);
            }
        }
        Intent data = new Intent();
        data.putExtra("contacts", arr.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
