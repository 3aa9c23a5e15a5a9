/*
 * Shows a one-button tip dialog without a background; tapping the button dismisses it, and touches
 * outside do not.
 */
package cn.ralvitor.ecalendar.tools.read;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;

public class CollectTipDialog extends Dialog implements View.OnClickListener {
    private Button knowButton;

    public CollectTipDialog(Context context) {
        super(context, R.style.no_background_dialog);
        initView();
    }

    private void initView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_collect_item, null);
        knowButton = (Button) rootView.findViewById(R.id.btn_know);
        knowButton.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        setContentView(rootView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_know:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        // The stored flag is cleared as the dialog is shown, so it stays cleared however the
        // dialog is later closed.
        AppPreferences2.getInstance(getContext()).setNeedShowCollectSuccessDialog(false);
        super.show();
    }
}
