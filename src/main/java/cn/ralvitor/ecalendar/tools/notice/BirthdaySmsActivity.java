/*
 * Loads the birthday item by the dataId extra, builds three greetings with its title and lists
 * them. Tapping one sends an ACTION_SENDTO smsto: intent with the greeting as sms_body and ends
 * the activity. The phone comes from birthdayData.role, or from birthdayData.peoples when role's
 * phone is empty.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

/**
 * Birthday greeting by SMS: a few greetings for the birthday (its name); picking one opens the
 * phone's SMS app to the birthday's phone number with the text. Returns RESULT_OK once sent on.
 */
public class BirthdaySmsActivity extends Activity {

    public static void startForResult(Activity activity, int requestCode, int dataId) {
        Intent intent = new Intent(activity, BirthdaySmsActivity.class);
        // The callee reads dataId back with -1 as the default.
        intent.putExtra("dataId", dataId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FestivalItemBean item = UgcBeanLoader.loadBean(this, getIntent().getIntExtra("dataId", -1));
        // An unknown id leaves the name empty, so the greetings are still built without it.
        String name = item == null ? "" : item.title;
        final String[] texts = {
                name + "，生日快乐！愿你新的一岁平安喜乐，万事顺意。",
                "祝" + name + "生日快乐，身体健康，天天开心！",
                "又长一岁啦，" + name + "，愿所有的美好都如期而至。生日快乐！"};
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String phone = "";
                if (item != null && item.birthdayData != null) {
                    // role's phone is used when non-empty; otherwise peoples' phone is used, even
                    // if it is empty.
                    phone = !TextUtils.isEmpty(item.birthdayData.role.phone) ? item.birthdayData.role.phone
                            : item.birthdayData.peoples.phone;
                }
                // A null phone becomes an empty recipient, so the URI is a bare smsto: with no
                // number.
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
                sms.putExtra("sms_body", texts[position]);
                try {
                    startActivity(sms);
                    // RESULT_OK only means the SMS screen was opened, not that a message was sent.
                    setResult(RESULT_OK);
                } catch (Exception e) {
                    // Reached when no installed app handles smsto:, and the activity still
                    // finishes.
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        setContentView(list);
    }
}
