/*
 * Every edit of the search box calls search, which numbers the request, fetches and parses the
 * city list on a background thread, and posts the list back through handler. handlerMessage shows
 * the list only if no newer search has started since. cities holds the parsed {key, name,
 * province} rows in the same order as the adapter's labels, so a tapped position picks its row
 * directly. chooseCity checks the pick against savedKeys, then hands it on and finishes with it as
 * the result.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.event.busEvent.CityChangedEvent;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * City chooser: searches the weather server's city list by name as the user types (all cities
 * when the box is empty) and returns the tapped city as extras cityname, citykey, province and
 * isFromGPS (false; this build has no location lookup).
 * Extras in: cityKeyList / locationCityKey (cities already saved, which can't be added twice),
 * isNeedRestartActivity (the weather screen closed itself for want of a city and is opened again
 * with the chosen one), fromType 2 (an address for the profile, any city may be picked).
 * Started without a result receiver, the chosen city is announced as a CityChangedEvent (type 1).
 */
public class ChooseCityActivity extends EFragmentActivity implements HandlerHelper.MessageCallback {
    /**
     * The search endpoint; the keyword is sent as a GET parameter.
     */
    public static final String CITY_SEARCH_URL = "http://api.calendar.example/Ecalender/api/v2/city/search";
    private static final int MSG_RESULT = 1;

    private EditText searchEdit;
    private TextView stateText;
    private ListView resultList;
    private ArrayAdapter<String> adapter;
    /**
     * Same order and size as the adapter's rows; replaced as a whole on each accepted result.
     */
    private final ArrayList<String[]> cities = new ArrayList<>();
    /**
     * Keys of cities the caller already has; used only to refuse duplicates.
     */
    private final ArrayList<String> savedKeys = new ArrayList<>();
    private boolean restartWeather = false;
    private int fromType = 0;
    /**
     * Counts search calls; a result is shown only when it carries the current count.
     */
    private int searchSerial = 0;
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        Intent intent = getIntent();
        // Both extras are optional; with neither one, no city is refused.
        ArrayList<String> keys = intent.getStringArrayListExtra("cityKeyList");
        if (keys != null) {
            savedKeys.addAll(keys);
        }
        String locationKey = intent.getStringExtra("locationCityKey");
        if (!TextUtils.isEmpty(locationKey)) {
            savedKeys.add(locationKey);
        }
        restartWeather = intent.getBooleanExtra("isNeedRestartActivity", false);
        // 0 when absent; only the value 2 changes behaviour, by turning off the duplicate check.
        fromType = intent.getIntExtra("fromType", 0);

        setThemeAttr(findViewById(R.id.ll_choose_city_root));
        ETIconButtonTextView back = (ETIconButtonTextView) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        stateText = (TextView) findViewById(R.id.tv_city_search_state);
        resultList = (ListView) findViewById(R.id.lv_city_result);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check keeps a stray position from throwing.
                if (position >= 0 && position < cities.size()) {
                    chooseCity(cities.get(position));
                }
            }
        });
        searchEdit = (EditText) findViewById(R.id.et_city_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke starts a new search; earlier searches keep running, but their
                // answers are dropped.
                search(s.toString().trim());
            }
        });
        // An empty keyword loads the list that is shown before anything is typed.
        search("");
    }

    /** Looks the keyword up on a background thread; only the newest search's answer is shown. */
    private void search(final String keyword) {
        // Taken on the UI thread before the work moves to the background, so each request keeps
        // its own number.
        final int serial = ++searchSerial;
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String[]> found = new ArrayList<>();
                try {
                    Hashtable<String, String> params = new Hashtable<>();
                    params.put("keyword", keyword);
                    String result = CommonParams.getInstance().doGet(CITY_SEARCH_URL, params);
                    // Any failure, network or JSON, leaves found empty, which shows as "not
                    // found".
                    found = parseCities(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // arg1 carries the serial so handlerMessage can tell stale answers apart.
                Message msg = handler.obtainMessage(MSG_RESULT, serial, 0, found);
                handler.sendMessage(msg);
            }
        });
    }

    /** {status:1000, data:[{citykey, name, province}]} -> {key, name, province} */
    static ArrayList<String[]> parseCities(String result) throws Exception {
        ArrayList<String[]> list = new ArrayList<>();
        // No text, or a status other than 1000, gives an empty list rather than an error;
        // malformed JSON does throw.
        if (TextUtils.isEmpty(result)) {
            return list;
        }
        JSONObject json = new JSONObject(result);
        if (json.optInt("status") != 1000) {
            return list;
        }
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            // optString gives an empty string for a missing field, so every row has three non-null
            // entries.
            list.add(new String[]{o.optString("citykey"), o.optString("name"), o.optString("province")});
        }
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handlerMessage(Message msg) {
        // Typing "a" then "ab" starts searches 1 and 2; if search 1's answer arrives last, 1 != 2
        // and it is dropped.
        if (msg.what == MSG_RESULT && msg.arg1 == searchSerial) {
            cities.clear();
            cities.addAll((ArrayList<String[]>) msg.obj);
            ArrayList<String> names = new ArrayList<>();
            for (String[] c : cities) {
                // The province is added only when it is present and differs from the name: {k, A,
                // B} shows "A - B", and {k, A, A} shows just "A".
                names.add(TextUtils.isEmpty(c[2]) || c[2].equals(c[1]) ? c[1] : c[1] + " - " + c[2]);
            }
            adapter.clear();
            adapter.addAll(names);
            adapter.notifyDataSetChanged();
            if (cities.isEmpty()) {
                stateText.setText(R.string.city_not_found);
                stateText.setVisibility(View.VISIBLE);
            } else {
                stateText.setVisibility(View.GONE);
            }
        }
    }

    /** Returns (or hands on) the city {key, name, province}. */
    void chooseCity(String[] city) {
        String key = city[0];
        String name = city[1];
        String province = city[2];
        // For a profile address (fromType 2), a city that is already saved is allowed; otherwise a
        // duplicate only shows a toast and leaves the screen open.
        if (fromType != 2 && savedKeys.contains(key)) {
            CommonUtils.showToast(this, getString(R.string.city_already_added));
            return;
        }
        // The weather screen gets the city directly in its extras.
        if (restartWeather) {
            Intent weather = new Intent(this, WeatherMainActivity.class);
            weather.putExtra("isNeedRestartActivity", true);
            weather.putExtra("cityname", name);
            weather.putExtra("citykey", key);
            weather.putExtra("isFromGPS", false);
            startActivity(weather);
        } else if (getCallingActivity() == null) {
            CityChangedEvent event = new CityChangedEvent();
            event.type = 1;
            event.cityKey = key;
            event.cityName = name;
            event.isFromGps = false;
            EventBus.getDefault().post(event);
        }
        // The result is set on every path that reaches here, including after either branch above.
        Intent result = new Intent();
        result.putExtra("cityname", name);
        result.putExtra("citykey", key);
        result.putExtra("province", province);
        result.putExtra("isFromGPS", false);
        setResult(RESULT_OK, result);
        close();
    }
}
