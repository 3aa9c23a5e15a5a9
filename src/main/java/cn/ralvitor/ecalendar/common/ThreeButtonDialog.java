/*
 * Shows a full-screen dialog holding two image buttons and a close icon, each forwarding its tap
 * to a listener registered through its setter and then dismissing. show and dismiss also tell
 * AdSessionManager whether the dialog is visible, and a touch no view consumes dismisses it.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.AdSessionManager;

public class ThreeButtonDialog extends Dialog implements OnClickListener {
    private ImageView imageOne;
    private ImageView imageTwo;
    private ImageView closeImage;
    private Context context;
    private LinearLayout rootView;
    private View.OnClickListener onImageOneClickListener = null;
    private View.OnClickListener onImageTwoClickListener = null;
    private View.OnClickListener onCloseClickListener = null;
    private boolean dismissOnTouch = true;

    public ThreeButtonDialog(Context context) {
        super(context, R.style.no_background_dialog);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params from XML are dropped and the window
        // size is set in code below instead.
        rootView = (LinearLayout) inflater.inflate(R.layout.three_btn_dialog, null);
        imageOne = (ImageView) rootView.findViewById(R.id.image_1);
        imageTwo = (ImageView) rootView.findViewById(R.id.image_2);
        closeImage = (ImageView) rootView.findViewById(R.id.iv_close);

        Window win = getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            win.setDimAmount(0.7f);
        }
        // Sizing the window to AppConfig's screen dimensions makes it cover the screen, so those
        // values must be set before the dialog is built.
        lp.width = AppConfig.screenWidth;
        lp.height = AppConfig.screenHeight;
        win.setAttributes(lp);
        setContentView(rootView);
    }

    public void setImageOneClickListener(View.OnClickListener listener){
        onImageOneClickListener = listener;
        // Routing starts only once a setter is called, so an image whose setter was never called
        // ignores taps and does not dismiss; passing null still wires it, and a tap then only
        // dismisses.
        imageOne.setOnClickListener(this);
    }

    public void setImageTwoClickListener(View.OnClickListener listener){
        onImageTwoClickListener = listener;
        imageTwo.setOnClickListener(this);
    }

    public void setCloseClickListener(View.OnClickListener listener){
        onCloseClickListener = listener;
        closeImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imageOne) {
            if (onImageOneClickListener != null) {
                onImageOneClickListener.onClick(v);
            }
        } else if (v == imageTwo) {
            if (onImageTwoClickListener != null) {
                onImageTwoClickListener.onClick(v);
            }
        } else if (v == closeImage) {
            if (onCloseClickListener != null) {
                onCloseClickListener.onClick(v);
            }
        }
        // Runs after the callback for each of the three views, so a listener sees the dialog still
        // open and needs no dismiss call of its own.
        dismiss();

    }

    @Override
    public void show() {
        super.show();
        // The flag is set only after super.show() returns, and dismiss clears it on every call,
        // repeat calls included.
        AdSessionManager.getInstance().setDialogShowing(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        AdSessionManager.getInstance().setDialogShowing(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dialog delivers here only touches no child view handled, such as on the dimmed
        // background; dismissOnTouch starts true.
        if (dismissOnTouch) {
            dismiss();
            return super.onTouchEvent(event);
        } else {
            // Returning false leaves the event unconsumed.
            return false;
        }
    }
}
