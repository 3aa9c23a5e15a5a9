/*
 * Shows a dialog with a grid of head logos from AstroHeadAdapter. A tap reports the position to
 * the SelectListener given at construction, and the dialog then closes itself. setSelected
 * forwards to the adapter so the current choice is flagged, and touches that reach the dialog
 * outside its content also close it.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class AstroSwitchDialog extends Dialog {

    /**
     * Never changed in this class, so it stays true.
     */
    private boolean         dismissOnTouchOutside = true;
    private AstroHeadAdapter adapter;
    private Activity        activity;
    private SelectListener  listener;

    public AstroSwitchDialog(Activity activity, SelectListener listener) {
        super(activity, R.style.no_background_dialog);
        this.activity = activity;
        this.listener = listener;
        adapter = new AstroHeadAdapter(this.activity);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.astro_switch_dialog, null);
        GridView gridView = (GridView) layout.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss, so the dialog is still showing when it is
                // called.
                AstroSwitchDialog.this.listener.onSelected(position);
                dismiss();
            }
        });
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The content is the display width minus 100 dp wide, and its height follows the grid.
        setContentView(layout, new ViewGroup.LayoutParams(dm.widthPixels - CommonUtils.dip2px(activity, 100),
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSelected(int position) {
        adapter.setSelected(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dialog.onTouchEvent receives touches the content did not consume, such as those outside
        // the window; any such touch closes the dialog.
        if (dismissOnTouchOutside) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }

    public interface SelectListener {
        void onSelected(int position);
    }
}
