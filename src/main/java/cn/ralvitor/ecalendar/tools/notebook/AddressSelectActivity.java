package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Enters a place: its name and address (no map service here, so lat / lon come back empty).
 * Result extras: name, address, lat, lon.
 */
public class AddressSelectActivity extends Activity {
    private EditText nameEdit;
    private EditText addressEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nameEdit = new EditText(this);
        nameEdit.setHint("地点名称");
        addressEdit = new EditText(this);
        addressEdit.setHint("详细地址");
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(nameEdit);
        root.addView(addressEdit);
        root.addView(ok);
        setContentView(root);
    }

    private void submit() {
        String name = nameEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("name", TextUtils.isEmpty(name) ? address : name);
            data.putExtra("address", address);
            data.putExtra("lat", "");
            data.putExtra("lon", "");
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
