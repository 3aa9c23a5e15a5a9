/*
 * Shows a reminder-picking dialog with two button sets, one for all-day notes and one for timed
 * notes, and reports the choice through OnNoticeSelectListener. setData picks the mode, loads the
 * flag arrays through AdvanceFormatter and paints each button selected or not. onClick sends every
 * tap to a toggle routine that keeps a flag array and its buttons' look in step. The submit area
 * dismisses the dialog and then calls submit, which sends selectedDelay in all-day mode or the
 * advances converted from selectedFlags otherwise. Until setData runs, the default flags hold but
 * no button has been painted to match them.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.view.BaseDialog;

/**
 * 笔记提醒选择框
 */
public class NoticeSelectedDialog extends BaseDialog implements View.OnClickListener{

    /**
     * Kept for resource lookups and dip2px conversions after construction.
     */
    private Context context;
    private View rootView;
    private LinearLayout skipLayout;//跳过
    private TextView cancelButton;//取消提醒
    private LinearLayout cancelNoticeLayout;//取消提醒
    private TextView submitButton;//设置提醒
    private LinearLayout submitNoticeLayout;//设置提醒
    private LinearLayout notAllDayLayout;
    /**
     * selectButtons[i] shows selectedFlags[i]; index 0 is the on-time button and indices 1 to 8
     * are the advance buttons.
     */
    private Button[] selectButtons = new Button[9];
    private LinearLayout allDayLayout;
    /**
     * allDayButtons[i] shows allDayFlags[i], and a tap on it takes its delay from allDayDelays[i],
     * so the three arrays must stay the same length and order.
     */
    private Button[] allDayButtons = new Button[6];
    private Drawable unselectedBackground;
    /**
     * Read once from AppConfig.themeColor in initViews and used only for text, while selected
     * backgrounds read AppConfig.themeColor on every repaint.
     */
    private int selectedColor;
    private int unselectedTextColor;
    //非全天状态记录下标
    //selectedFlags[0] 是否准时,selectedFlags[1]~selectedFlags[8]是否提前提醒
    private boolean[] selectedFlags = new boolean[]{false, true, false, false, false, false, false, false, false};
    //全天状态记录下标
    private boolean[] allDayFlags = new boolean[]{false, true, false, false, false, false};
    //全天状态对应的提醒时间
    private long[] allDayDelays = new long[]{-1L, 0L, 86400L, 172800L, 259200L, 604800L};
    /**
     * Set by setData and read by submit to choose between onDelaySelected and onFlagsSelected.
     */
    private boolean allDaySelected = false;
    /**
     * Delay reported by submit in all-day mode. It starts at 0, setData loads the saved delay, and
     * toggleAllDayButton changes it when a button not already chosen is tapped.
     */
    private long selectedDelay = 0;

    /**
     * May be null, and then submit and the cancel area report nothing.
     */
    private OnNoticeSelectListener listener;

    /**
     * The dialog calls only onFlagsSelected, onDelaySelected and onCancel. By default the first
     * two forward to onAdvancesSelected and onAdvanceSelected, so an implementer may override
     * either name, but only onCancel must be written. If both names of a pair are overridden, only
     * the first is reached.
     */
    public interface OnNoticeSelectListener{
        default void onFlagsSelected(long[] flags) { onAdvancesSelected(flags); }
        default void onDelaySelected(long delay) { onAdvanceSelected(delay); }
        default void onAdvancesSelected(long[] advances) { }
        default void onAdvanceSelected(long advance) { }
        void onCancel();
    }

    /**
     * Inflates the layout and wires the views before setContentView, so every field is set once
     * the constructor returns.
     */
    public NoticeSelectedDialog(Context context){
        super(context, R.style.no_background_dialog);
        this.context = context;
        rootView = LayoutInflater.from(this.context).inflate(R.layout.notice_selected_dialog, null);
        // The inflated root has no parent, so it is given match-parent layout params here.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initViews();
        setContentView(rootView);
    }

    /**
     * Registers this dialog as click listener on the skip, cancel and submit areas and on all
     * fifteen option buttons, so onClick handles every tap.
     */
    private void initViews(){
        setRootLayout((LinearLayout)rootView.findViewById(R.id.ll_root));
        selectedColor = AppConfig.themeColor;
        unselectedTextColor = context.getResources().getColor(R.color.color_999999);
        unselectedBackground = context.getResources().getDrawable(R.drawable.bg_notice_dialog_checked);
        skipLayout = (LinearLayout) rootView.findViewById(R.id.ll_skip);
        skipLayout.setOnClickListener(this);
        cancelButton = (TextView) rootView.findViewById(R.id.btn_notice_cancel);
        cancelButton.setBackgroundColor(AppConfig.buttonBackgroundColor);
        cancelNoticeLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_notice);
        cancelNoticeLayout.setOnClickListener(this);
        submitButton = (TextView) rootView.findViewById(R.id.btn_notice_submit);
        submitButton.setBackgroundColor(AppConfig.buttonBackgroundColor);
        submitNoticeLayout = (LinearLayout) rootView.findViewById(R.id.ll_submit_notice);
        submitNoticeLayout.setOnClickListener(this);
        notAllDayLayout = (LinearLayout) rootView.findViewById(R.id.ll_not_allday);
        selectButtons[0] = (Button) rootView.findViewById(R.id.btn_notice_select_1);
        selectButtons[0].setOnClickListener(this);
        selectButtons[1] = (Button) rootView.findViewById(R.id.btn_notice_select_2);
        selectButtons[1].setOnClickListener(this);
        selectButtons[2] = (Button) rootView.findViewById(R.id.btn_notice_select_3);
        selectButtons[2].setOnClickListener(this);
        selectButtons[3] = (Button) rootView.findViewById(R.id.btn_notice_select_4);
        selectButtons[3].setOnClickListener(this);
        selectButtons[4] = (Button) rootView.findViewById(R.id.btn_notice_select_5);
        selectButtons[4].setOnClickListener(this);
        selectButtons[5] = (Button) rootView.findViewById(R.id.btn_notice_select_6);
        selectButtons[5].setOnClickListener(this);
        selectButtons[6] = (Button) rootView.findViewById(R.id.btn_notice_select_7);
        selectButtons[6].setOnClickListener(this);
        selectButtons[7] = (Button) rootView.findViewById(R.id.btn_notice_select_8);
        selectButtons[7].setOnClickListener(this);
        selectButtons[8] = (Button) rootView.findViewById(R.id.btn_notice_select_9);
        selectButtons[8].setOnClickListener(this);

        allDayLayout = (LinearLayout) rootView.findViewById(R.id.ll_allday);
        allDayButtons[0] = (Button) rootView.findViewById(R.id.btn_notice_select_allday_1);
        allDayButtons[0].setOnClickListener(this);
        allDayButtons[1] = (Button) rootView.findViewById(R.id.btn_notice_select_allday_2);
        allDayButtons[1].setOnClickListener(this);
        allDayButtons[2] = (Button) rootView.findViewById(R.id.btn_notice_select_allday_3);
        allDayButtons[2].setOnClickListener(this);
        allDayButtons[3] = (Button) rootView.findViewById(R.id.btn_notice_select_allday_4);
        allDayButtons[3].setOnClickListener(this);
        allDayButtons[4] = (Button) rootView.findViewById(R.id.btn_notice_select_allday_5);
        allDayButtons[4].setOnClickListener(this);
        allDayButtons[5] = (Button) rootView.findViewById(R.id.btn_notice_select_allday_6);
        allDayButtons[5].setOnClickListener(this);
    }

    /**
     * In all-day mode it replaces allDayFlags and selectedDelay from solarDelay; otherwise it
     * replaces only selectedFlags from flags and flagsType, and the other mode's state keeps its
     * earlier values. It then shows one button set, hides the other and repaints every button in
     * the shown set.
     */
    public void setData(boolean isAllDay, long solarDelay, long[] flags, int flagsType){
        allDaySelected = isAllDay;
        if(isAllDay){
            allDayFlags = AdvanceFormatter.toAllDayFlags(solarDelay);
            selectedDelay = solarDelay;
        }else {
            selectedFlags = AdvanceFormatter.toFlags(flags, flagsType);
        }
        if(isAllDay){
            notAllDayLayout.setVisibility(View.GONE);
            allDayLayout.setVisibility(View.VISIBLE);
            // Buttons are indexed by flag position, so the array from toAllDayFlags must have no
            // more than six entries.
            for(int i = 0; i < allDayFlags.length; i++){
                if(allDayFlags[i]){
                    // Selected look: a shape background in the theme color built by
                    // CommonUtils.setShapeBackground, with text in selectedColor.
                    CommonUtils.setShapeBackground(allDayButtons[i],1, AppConfig.themeColor,AppConfig.themeColor,-1,-1, CommonUtils.dip2px(context,2.0F));
                    allDayButtons[i].setTextColor(selectedColor);
                }else{
                    allDayButtons[i].setBackgroundDrawable(unselectedBackground);
                    allDayButtons[i].setTextColor(unselectedTextColor);
                }
            }
        }else{
            notAllDayLayout.setVisibility(View.VISIBLE);
            allDayLayout.setVisibility(View.GONE);
            // Same rule for toFlags, whose result must have no more than nine entries.
            for(int i = 0; i < selectedFlags.length; i++){
                if(selectedFlags[i]){
                    CommonUtils.setShapeBackground(selectButtons[i],1, AppConfig.themeColor,AppConfig.themeColor,-1,-1, CommonUtils.dip2px(context,2.0F));
                    selectButtons[i].setTextColor(selectedColor);
                }else{
                    selectButtons[i].setBackgroundDrawable(unselectedBackground);
                    selectButtons[i].setTextColor(unselectedTextColor);
                }
            }
        }
    }

    /**
     * Public, so it can also be called without the dialog closing. It does nothing when no
     * listener is set.
     */
    public void submit(){
        if(listener != null){
            if(allDaySelected){
                listener.onDelaySelected(selectedDelay);
            }else{
                listener.onFlagsSelected(AdvanceFormatter.toAdvances(selectedFlags));
            }
        }
    }

    /**
     * Turning on an advance clears the on-time flag, because the two are exclusive. Turning one
     * off is allowed only while more than one advance is on, so at least one advance stays chosen.
     * With only index 1 on, tapping it counts selectedNum = 1 and leaves it on.
     */
    private void toggleSelectButton(int index){
        if(index <= 0 && index >= selectedFlags.length){
            return;
        }
        if(!selectedFlags[index]){
            selectedFlags[index] = true;
            CommonUtils.setShapeBackground(selectButtons[index],1, AppConfig.themeColor,AppConfig.themeColor,-1,-1, CommonUtils.dip2px(context,2.0F));
            selectButtons[index].setTextColor(selectedColor);
            if(selectedFlags[0]){
                selectedFlags[0] = false;
                selectButtons[0].setBackgroundDrawable(unselectedBackground);
                selectButtons[0].setTextColor(unselectedTextColor);
            }
        }else{
            // Counts from index 1, so the on-time flag never counts toward the one-advance
            // minimum.
            int selectedNum = 0;
            for(int i = 1; i < selectedFlags.length; i++){
                if(selectedFlags[i]){
                    selectedNum++;
                }
            }
            if(selectedNum > 1){
                selectedFlags[index] = false;
                selectButtons[index].setBackgroundDrawable(unselectedBackground);
                selectButtons[index].setTextColor(unselectedTextColor);
            }
        }
    }

    /**
     * Keeps exactly one all-day option chosen. Tapping the chosen button does nothing, and tapping
     * another one takes its delay and clears the old choice.
     */
    private void toggleAllDayButton(int index){
        if(index < 0 || index>= allDayFlags.length){
            return;
        }
        if(!allDayFlags[index]){
            selectedDelay = allDayDelays[index];
            allDayFlags[index] = true;
            CommonUtils.setShapeBackground(allDayButtons[index],1, AppConfig.themeColor,AppConfig.themeColor,-1,-1, CommonUtils.dip2px(context,2.0F));
            allDayButtons[index].setTextColor(selectedColor);
            // Stops at the first other chosen flag, which works because the single-choice rule
            // leaves at most one.
            for(int i = 0; i < allDayFlags.length; i++){
                if(i != index && allDayFlags[i]){
                    allDayFlags[i] = false;
                    allDayButtons[i].setBackgroundDrawable(unselectedBackground);
                    allDayButtons[i].setTextColor(unselectedTextColor);
                    break;
                }
            }
        }
    }

    /**
     * Skip only dismisses. Cancel dismisses and then calls onCancel. Submit dismisses and then
     * calls submit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_skip:
                dismiss();
                break;
            case R.id.ll_cancel_notice:
                dismiss();
                if(listener != null){
                    listener.onCancel();
                }
                break;
            case R.id.ll_submit_notice:
                dismiss();
                submit();
                break;
            // The on-time button does not go through toggleSelectButton. Choosing it clears every
            // advance, and tapping it while it is on does nothing, so it can only be cleared by
            // choosing an advance.
            case R.id.btn_notice_select_1:
                if(!selectedFlags[0]){
                    selectedFlags[0] = true;
                    CommonUtils.setShapeBackground(selectButtons[0],1, AppConfig.themeColor,AppConfig.themeColor,-1,-1, CommonUtils.dip2px(context,2.0F));
                    selectButtons[0].setTextColor(selectedColor);
                    for(int i = 1; i < selectedFlags.length; i++){
                        if(selectedFlags[i]){
                            selectedFlags[i] = false;
                            selectButtons[i].setBackgroundDrawable(unselectedBackground);
                            selectButtons[i].setTextColor(unselectedTextColor);
                        }
                    }
                }
                break;
            // Buttons 2 to 9 map to selectedFlags indices 1 to 8.
            case R.id.btn_notice_select_2:
                toggleSelectButton(1);
                break;
            case R.id.btn_notice_select_3:
                toggleSelectButton(2);
                break;
            case R.id.btn_notice_select_4:
                toggleSelectButton(3);
                break;
            case R.id.btn_notice_select_5:
                toggleSelectButton(4);
                break;
            case R.id.btn_notice_select_6:
                toggleSelectButton(5);
                break;
            case R.id.btn_notice_select_7:
                toggleSelectButton(6);
                break;
            case R.id.btn_notice_select_8:
                toggleSelectButton(7);
                break;
            case R.id.btn_notice_select_9:
                toggleSelectButton(8);
                break;
            // All-day buttons 1 to 6 map to indices 0 to 5.
            case R.id.btn_notice_select_allday_1:
                toggleAllDayButton(0);
                break;
            case R.id.btn_notice_select_allday_2:
                toggleAllDayButton(1);
                break;
            case R.id.btn_notice_select_allday_3:
                toggleAllDayButton(2);
                break;
            case R.id.btn_notice_select_allday_4:
                toggleAllDayButton(3);
                break;
            case R.id.btn_notice_select_allday_5:
                toggleAllDayButton(4);
                break;
            case R.id.btn_notice_select_allday_6:
                toggleAllDayButton(5);
                break;
        }
    }

    /**
     * Replaces any earlier listener, and passing null stops all callbacks.
     */
    public void setListener(OnNoticeSelectListener listener){
        this.listener = listener;
    }

    /**
     * Alias of setListener.
     */
    public void setOnNoticeSelectListener(OnNoticeSelectListener listener){ setListener(listener); }

    /**
     * Alias of setData.
     */
    public void setNoticeData(boolean isAllDay, long solarDelay, long[] flags, int flagsType){ setData(isAllDay, solarDelay, flags, flagsType); }

    /**
     * Also an alias of setData.
     */
    public void bindData(boolean isAllDay, long solarDelay, long[] flags, int flagsType){ setData(isAllDay, solarDelay, flags, flagsType); }
}
