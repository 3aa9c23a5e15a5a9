package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.view.View;

/**
 * A titled dialog with two choices (e.g. save to the photo album / set as wallpaper): the first
 * choice is the dialog's main button, the second the other one. A tap runs the choice and closes.
 */
public class OptionsDialog extends ConfirmDialog2 {
    public OptionsDialog(Context context) {
        super(context);
        messageView.setVisibility(View.GONE);
    }

    public void setFirstButton(int textId, View.OnClickListener listener) {
        setPositiveButton(textId, listener);
    }

    public void setSecondButton(int textId, View.OnClickListener listener) {
        setNegativeButton(textId, listener);
    }
}
