/*
 * Builds a centered dialog from the pay-result layout, sized to AppConfig.screenWidth, that closes
 * when its single button or the area outside it is tapped. All setup happens in the constructor,
 * so a caller only needs to call show().
 */
package cn.ralvitor.ecalendar.tools.vip;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class PayResultDialog extends Dialog implements View.OnClickListener {
    public PayResultDialog(Context context) {
        super(context, R.style.no_background_dialog);
        initView();
    }

    private void initView() {
        Window window = getWindow();
        ViewGroup mDecorView = (ViewGroup) window.findViewById(android.R.id.content);
        // Inflating against the content view without attaching lets the layout's root parameters
        // resolve before setContentView adds it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pay_result, mDecorView, false);
        //获取属性
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置宽为屏幕宽度
        lp.width = AppConfig.screenWidth ;
        lp.gravity = Gravity.CENTER;

        TextView buttonView = (TextView) view.findViewById(R.id.tv_button);
        buttonView.setOnClickListener(this);
        // The corner value is 15 dp converted to pixels for the current density.
        CommonUtils.setThemeBackground(buttonView, CommonUtils.dip2px(getContext(), 15.0F));
        setCanceledOnTouchOutside(true);
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_button:
                dismiss();
                break;
        }

    }
}
