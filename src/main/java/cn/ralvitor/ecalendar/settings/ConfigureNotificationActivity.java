/*
 * Lets the user choose the color of one of three notifications, selected by the
 * EXTRA_NOTIFICATION_TYPE_KEY extra: types 1 and 2 have their own settings, and any other value
 * uses the general one. The swatch grid comes from colorResIds, and colorIds gives the stored
 * value for each position. A swatch tap saves the color at once and sends the hide broadcast for
 * that type. The default button stores -1, cancels the shown notification and closes the screen.
 * getSavedColor, saveColor, cancelNotification and sendHideBroadcast all switch on the same type
 * value.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class ConfigureNotificationActivity extends EFragmentActivity implements View.OnClickListener {
    RecyclerView recyclerView;
    View defaultView;
    View confirmView;
    private Context context;
    private AppSettings settings;
    private LayoutInflater inflater;
    private int notificationType;
    private int selectColor;
    private ColorAdapter colorAdapter;
    /**
     * Stored color values in grid order; for example, position 0 stores 1 and position 4 stores 0.
     * None of them is -1, which is the value the default button writes.
     */
    public final static int[] colorIds = new int[]{1, 5, 2, 7, 0, 4, 3, 6};
    /**
     * Swatch drawables, one for each entry of colorIds and in the same order; the length of this
     * array sets the item count.
     */
    public final static int[] colorResIds = new int[]{R.drawable.bg_color_qingmo, R.drawable.bg_color_baolan,
            R.drawable.bg_color_zhusha, R.drawable.bg_color_kujin, R.drawable.bg_color_taibai,
            R.drawable.bg_color_konglan, R.drawable.bg_color_zongcha, R.drawable.bg_color_tenghuang};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_notification);
        notificationType = getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE_KEY",0);
        context = this;
        settings = AppSettings.getInstance(context);
        // selectColor starts from the stored value for this notification type, so the matching
        // swatch is shown as checked.
        selectColor = getSavedColor();
        inflater = LayoutInflater.from(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        defaultView = findViewById(R.id.tv_default);
        confirmView = findViewById(R.id.tv_confirm);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int bottomMargin = CommonUtils.dip2px(this, 39.0f);
        // Items in the first row (adapter positions below the span count) get a 39dp bottom
        // padding; the offsets themselves are left as the base class sets them.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (recyclerView.getChildAdapterPosition(view) < layoutManager.getSpanCount()) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomMargin);
                }
            }
        });
        defaultView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        colorAdapter = new ColorAdapter();
        recyclerView.setAdapter(colorAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_default:
                // Default stores -1. cancelNotification runs before saveColor so it still reads
                // the old color and cancels only if a color was set.
                selectColor = -1;
                colorAdapter.notifyDataSetChanged();
                cancelNotification();
                saveColor(selectColor);
                sendHideBroadcast();
                setResult(RESULT_OK);
                close();
                break;
            case R.id.tv_confirm:
                // Confirm saves nothing, because swatch taps are saved when they are made.
                setResult(RESULT_OK);
                close();
                break;
            default:
                break;
        }
    }

    /**
     * Each notification type has its own hide action; types other than 1 and 2 use the general
     * one.
     */
    private void sendHideBroadcast() {
        String action;
        switch (notificationType) {
            case 1:
                action = "cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification";
                break;
            case 2:
                action = "cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification";
                break;
            default:
                action = "cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideNotification";
                break;
        }
        sendBroadcast(new Intent(action));
    }

    private void cancelNotification() {
        int savedColor = getSavedColor();
        // Cancels only on a change from a stored color to -1; a swatch tap always sets a value
        // from colorIds, so on that path this does nothing.
        if (savedColor != -1 && selectColor == -1) {
            int id;
            switch (notificationType) {
                case 1:
                    id = -90600;
                    break;
                case 2:
                    id = -90300;
                    break;
                default:
                    id = -90000;
                    break;
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
        }
    }

    /**
     * Reads the setting for the current type, which can be -1 after the default button was used.
     */
    private int getSavedColor() {
        int color;
        switch (notificationType) {
            case 1:
                color = settings.getAlmanacNotificationColor();
                break;
            case 2:
                color = settings.getWeeklyNotificationColor();
                break;
            default:
                color = settings.getNotificationColor();
                break;
        }
        return color;
    }

    private void saveColor(int color) {
        switch (notificationType) {
            case 1:
                settings.setAlmanacNotificationColor(color);
                break;
            case 2:
                settings.setWeeklyNotificationColor(color);
                break;
            default:
                settings.setNotificationColor(color);
                break;
        }
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        @Override
        public int getItemCount() {
            return colorResIds.length;
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_notification_text_color, parent, false);
            return new ColorViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            holder.bindData();
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            private TextView colorText;
            private View selectedIcon;

            public ColorViewHolder(View itemView) {
                super(itemView);
                colorText = (TextView) itemView.findViewById(R.id.tv_text_color);
                selectedIcon = itemView.findViewById(R.id.iv_selected);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION (-1) means the holder is no longer bound to an item, and
                        // tapping the color that is already selected changes nothing.
                        if (position != -1 && selectColor != colorIds[position]) {
                            selectColor = colorIds[position];
                            // Rebinding every item keeps the check icon only on the tapped swatch.
                            colorAdapter.notifyDataSetChanged();
                            cancelNotification();
                            saveColor(selectColor);
                            sendHideBroadcast();
                        }
                    }
                });
            }

            public void bindData() {
                // Uses the holder's own adapter position to choose the drawable and to check the
                // swatch whose stored value equals selectColor.
                int position = getAdapterPosition();
                colorText.setBackgroundResource(colorResIds[position]);
                setChecked(colorIds[position] == selectColor);
            }

            public void setChecked(boolean checked) {
                selectedIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        }
    }
}
