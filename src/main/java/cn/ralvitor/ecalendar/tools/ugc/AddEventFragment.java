/*
 * Hosts a three-tab editor for adding a birthday, a memorial day or a countdown, showing one child
 * fragment at a time in R.id.ll_contains. onCreateView reads the launching intent into subCatId,
 * currentType, preloadData and a shared arguments bundle, wires the tab views, then shows the
 * starting tab. The views must exist before updateTabs or hideIndicator run. Tab clicks go through
 * selectType, while save and confirmExit act only on the child that matches currentType and close
 * the host EFragmentActivity when they finish. One ConfirmDialog2 is reused for both the
 * missing-title prompt and the unsaved-changes prompt.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.AutoStartManager;
import cn.ralvitor.ecalendar.tools.notice.AddBirthdayFragment;
import cn.ralvitor.ecalendar.tools.notice.AddCountdownFragment;
import cn.ralvitor.ecalendar.tools.notice.MemorialEditFragment;

/**
 * Each child fragment is created once and then reused, so switching back to a tab shows the same
 * instance and only refocuses its main input.
 */
public class AddEventFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept across onCreateView calls so the layout is inflated and wired once per fragment
     * instance.
     */
    private View rootView = null;
    private Activity activity = null;
    private TextView textBirthday;
    private TextView textMemorial;
    private TextView textCountdown;

    private ViewGroup indicatorLayout;

    /**
     * The default 1003 maps to the birthday tab and is replaced by the intent extra
     * "data_sub_catid" when it is present.
     */
    public int subCatId = 1003;

    /**
     * Tab codes compared against currentType, which starts at typeBirthday and is changed only by
     * readArguments and selectType.
     */
    private final int typeBirthday = 1;
    private final int typeMemorial = 2;
    private final int typeCountdown = 3;
    private int currentType = typeBirthday;

    private AddBirthdayFragment birthdayFragment;
    private MemorialEditFragment memorialFragment;
    private AddCountdownFragment countdownFragment;

    private ConfirmDialog2 dialog = null;

    /**
     * One bundle is set as the arguments of every child created here, so year, month, date,
     * data_id and isGuideAdd reach whichever tab is opened first or later.
     */
    private Bundle arguments = new Bundle();

    public static AddEventFragment newInstance() {
        return new AddEventFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a later call the cached view may still be attached to an old container. It is
        // detached first because a View can have only one parent, and adding it again while
        // attached throws.
        if (rootView == null) {
            activity = getActivity();
            rootView = getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_add_festival, null);
            // The order matters: setupInitialState needs both the values read from the intent and
            // the wired views.
            readArguments();
            initViews();
            setupInitialState();
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void readArguments() {
        // Missing extras fall back to defaults: 1003 selects birthday, year, month and date become
        // 0, and preloadData becomes false.
        subCatId = activity.getIntent().getIntExtra("data_sub_catid", 1003);
        currentType = typeForCategory(subCatId);
        preloadData = activity.getIntent().getBooleanExtra("preloadData", false);
        arguments.putInt("year", activity.getIntent().getIntExtra("year", 0));
        arguments.putInt("month", activity.getIntent().getIntExtra("month", 0));
        arguments.putInt("date", activity.getIntent().getIntExtra("date", 0));
    }

    private void setupInitialState() {
        updateTabs(currentType);
        // A guided add needs both the preloadData flag and a non-null GlobalState.preloadData. It
        // hides the tabs and tells the child isGuideAdd. Otherwise a data_id other than -1 is
        // passed on to the child and also hides the tabs.
        if (preloadData && null != GlobalState.preloadData) {
            hideIndicator();
            arguments.putBoolean("isGuideAdd", true);
        } else {
            int dataID = activity.getIntent().getIntExtra("data_id", -1);
            if (-1 != dataID) {
                arguments.putInt("data_id", dataID);
                hideIndicator();
            }
        }
        showFragment(currentType);
    }

    /**
     * Creates the child for the given type on first use with the shared arguments. On later visits
     * it reuses the instance and asks it to focus its main field. Either way the child replaces
     * the content of R.id.ll_contains under a per-type tag. Each call pushes a back-stack entry
     * and commits while allowing state loss, so a switch made after the state is saved is not
     * rejected with an exception, but it may be lost on restore.
     */
    private void showFragment(int type) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment fragment = null;
        String tag = "";
        if (type == typeBirthday) {
            if (birthdayFragment == null) {
                birthdayFragment = new AddBirthdayFragment();
                birthdayFragment.setArguments(arguments);
            } else {
                birthdayFragment.focusNameField();
            }
            fragment = birthdayFragment;
            tag = "addBirthdayFragment";
        } else if (type == typeMemorial) {
            if (memorialFragment == null) {
                memorialFragment = new MemorialEditFragment();
                memorialFragment.setArguments(arguments);
            } else {
                memorialFragment.focusTitle();
            }
            fragment = memorialFragment;
            tag = "addMemorialFragment";
        } else if (type == typeCountdown) {
            if (countdownFragment == null) {
                countdownFragment = new AddCountdownFragment();
                countdownFragment.setArguments(arguments);
            } else {
                countdownFragment.focusTitle();
            }
            fragment = countdownFragment;
            tag = "addCountdownFragment";
        }
        transaction.replace(R.id.ll_contains, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Re-shows the current tab. When the child already exists, the only visible effect is the
     * refocus.
     */
    public void refresh() {
        showFragment(currentType);
    }

    private void hideIndicator() {
        indicatorLayout.setVisibility(View.GONE);
    }

    // Maps a sub category id (1003 birthday, 1004 memorial, 1005 countdown) to a tab type.
    private int typeForCategory(int subCatId) {
        // Example: 1005 gives typeCountdown, and an unknown id such as 1010 passes both checks and
        // stays typeBirthday.
        int type = typeBirthday;
        if (1003 != subCatId) {
            if (1005 == subCatId) {
                type = typeCountdown;
            } else if (1004 == subCatId) {
                type = typeMemorial;
            }
        }
        return type;
    }

    private void initViews() {
        textBirthday = (TextView) rootView.findViewById(R.id.text_birthday);
        textMemorial = (TextView) rootView.findViewById(R.id.text_memorial);
        textCountdown = (TextView) rootView.findViewById(R.id.text_countdown);
        textBirthday.setOnClickListener(this);
        textMemorial.setOnClickListener(this);
        textCountdown.setOnClickListener(this);
        indicatorLayout = (ViewGroup) rootView.findViewById(R.id.ll_indicator);
    }

    /**
     * Each child reports its warning through its own method. A non-empty text opens the exit
     * dialog and returns. A null or empty text, both of which TextUtils.isEmpty treats as empty,
     * closes the activity at once.
     */
    public void confirmExit() {
        String tip = "";
        if (currentType == typeBirthday) {
            tip = birthdayFragment.getUnsavedWarning();
            if (!TextUtils.isEmpty(tip)) {
                showExitDialog(tip);
                return;
            }
        } else if (currentType == typeMemorial) {
            tip = memorialFragment.getExitTip();
            if (!TextUtils.isEmpty(tip)) {
                showExitDialog(tip);
                return;
            }
        } else if (currentType == typeCountdown) {
            tip = countdownFragment.getDiscardWarning();
            if (!TextUtils.isEmpty(tip)) {
                showExitDialog(tip);
                return;
            }
        }
        ((EFragmentActivity) activity).close();
    }

    /**
     * Hides every child's keyboard first, then validates only the current tab. An empty name or
     * title opens the input prompt, and for a birthday an invalid phone shows a toast; both return
     * before saving. ret stays 0 when the current child was never created, so nothing closes.
     */
    public void save() {
        resetFragments();
        long ret = 0;
        if (currentType == typeBirthday) {
            if (birthdayFragment != null) {
                if (birthdayFragment.isNameEmpty()) {
                    showInputDialog();
                    return;
                }
                if (!birthdayFragment.isPhoneValid()) {
                    CommonUtils.showToast(activity, R.string.phone_invalid);
                    return;
                }
                ret = birthdayFragment.saveBirthday();
            }
        } else if (currentType == typeMemorial) {
            if (memorialFragment != null) {
                if (memorialFragment.isTitleEmpty()) {
                    showInputDialog();
                    return;
                }
                ret = memorialFragment.saveMemorial();
            }
        } else if (currentType == typeCountdown
                && countdownFragment != null) {
            if (countdownFragment.isTitleEmpty()) {
                showInputDialog();
                return;
            }
            ret = countdownFragment.saveCountdown();
        }
        // Only a positive result from the child's save counts as success. The preloaded guide data
        // is then cleared, so a later launch with the preloadData flag finds it null and takes the
        // data_id path.
        if (ret > 0 && preloadData
                && null != GlobalState.preloadData) {
            GlobalState.preloadData = null;
        }
        if (ret <= 0) {
            return;
        }

        // This is reached only after a successful save, and the result is RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        ((EFragmentActivity) activity).close();
        AutoStartManager.showAutoStartTip(activity, 3);
    }

    @Override
    public void onClick(View v) {
        // Compares view identity against the three tab TextViews and ignores any other view.
        if (v == textBirthday) {
            selectType(typeBirthday);
        } else if (v == textMemorial) {
            selectType(typeMemorial);
        } else if (v == textCountdown) {
            selectType(typeCountdown);
        }
    }

    /**
     * Reuses the shared dialog and resets the title, both buttons and the message every time,
     * since the exit dialog may have set them last. The positive button refocuses the current
     * tab's required field. The negative button closes the activity without saving. The message is
     * chosen by currentType, so it names the kind of entry being saved.
     */
    private void showInputDialog() {
        if (dialog == null) {
            dialog = new ConfirmDialog2(activity);
        }
        dialog.setTitle(R.string.birth_dialog_title);
        dialog.setPositiveButton(getString(R.string.birth_input), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentType == typeBirthday) {
                    if (birthdayFragment != null) {
                        birthdayFragment.focusNameField();
                    }
                } else if (currentType == typeMemorial) {
                    if (memorialFragment != null) {
                        memorialFragment.focusTitle();
                    }
                } else if (currentType == typeCountdown
                        && countdownFragment != null) {
                    countdownFragment.focusTitle();
                }
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.birth_cancle), new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFragmentActivity) activity).close();
            }
        });
        if (currentType == typeBirthday) {
            dialog.setMessage(getString(R.string.birth_tip));
        } else if (currentType == typeMemorial) {
            dialog.setMessage(getString(R.string.birth_mem));
        } else if (currentType == typeCountdown) {
            dialog.setMessage(getString(R.string.birth_cnt));
        }
        dialog.show();
    }

    /**
     * The save button calls save again, which runs validation again. An empty title therefore
     * reconfigures this same dialog object as the input prompt. Giving up closes the activity
     * without saving.
     */
    private void showExitDialog(String tip) {
        if (dialog == null) {
            dialog = new ConfirmDialog2(activity);
        }
        dialog.setTitle(R.string.wenxintishi);
        dialog.setMessage(tip);
        dialog.setPositiveButton(getString(R.string.note_save), new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.giveUp), new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFragmentActivity) activity).close();
            }
        });
        dialog.show();
    }

    /**
     * A click on the tab already shown is ignored, so no duplicate transaction or back-stack entry
     * is added.
     */
    public void selectType(int type) {
        if (currentType != type) {
            currentType = type;
            updateTabs(currentType);
            showFragment(currentType);
        }
    }

    private void updateTabs(int type) {
        if (type == typeBirthday) {
            highlightTab(textBirthday);
        } else if (type == typeMemorial) {
            highlightTab(textMemorial);
        } else if (type == typeCountdown) {
            highlightTab(textCountdown);
        }
    }

    /**
     * Styles all three tabs on each call. The matching tab gets the theme color for both color
     * arguments, a 13dp value converted to pixels and white text. The other tabs get transparent
     * colors, 0 and dark text. When textView is one of the three, exactly one tab ends up
     * highlighted.
     */
    private void highlightTab(TextView textView) {
        if (textBirthday == textView) {
            CommonUtils.setBackgroundShape(textBirthday, 0, 0, 0, AppConfig.themeColor, AppConfig.themeColor,
                    CommonUtils.dip2px(activity, 13.0F));
            textBirthday.setTextColor(getResources().getColor(R.color.white));
        } else {
            CommonUtils.setBackgroundShape(textBirthday, 0, 0, 0, getResources().getColor(R.color.trans),
                    getResources().getColor(R.color.trans), 0);
            textBirthday.setTextColor(getResources().getColor(R.color.color_222222));
        }
        if (textCountdown == textView) {
            CommonUtils.setBackgroundShape(textCountdown, 0, 0, 0, AppConfig.themeColor, AppConfig.themeColor,
                    CommonUtils.dip2px(activity, 13.0F));
            textCountdown.setTextColor(getResources().getColor(R.color.white));
        } else {
            CommonUtils.setBackgroundShape(textCountdown, 0, 0, 0, getResources().getColor(R.color.trans),
                    getResources().getColor(R.color.trans), 0);
            textCountdown.setTextColor(getResources().getColor(R.color.color_222222));
        }
        if (textMemorial == textView) {
            CommonUtils.setBackgroundShape(textMemorial, 0, 0, 0, AppConfig.themeColor, AppConfig.themeColor,
                    CommonUtils.dip2px(activity, 13.0F));
            textMemorial.setTextColor(getResources().getColor(R.color.white));
        } else {
            CommonUtils.setBackgroundShape(textMemorial, 0, 0, 0, getResources().getColor(R.color.trans),
                    getResources().getColor(R.color.trans), 0);
            textMemorial.setTextColor(getResources().getColor(R.color.color_222222));
        }
    }

    /**
     * Runs at the start of save and skips any child that has not been created.
     */
    public void resetFragments() {
        if (birthdayFragment != null) {
            birthdayFragment.hideKeyboard();
        }
        if (memorialFragment != null) {
            memorialFragment.hideKeyboard();
        }
        if (countdownFragment != null) {
            countdownFragment.hideKeyboard();
        }
    }

    /**
     * Back always closes the host directly and reports the press as handled, without going through
     * confirmExit or popping the child back stack.
     */
    public boolean onBackPressed() { return handleBack(); }

    public boolean handleBack() {
        ((EFragmentActivity) activity).close();
        return true;
    }

    /**
     * Set from the intent in readArguments. It marks a guided add only when
     * GlobalState.preloadData is also non-null.
     */
    public boolean preloadData = false;
}
