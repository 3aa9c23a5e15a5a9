package cn.ralvitor.ecalendar.tools.notice;

import android.os.Bundle;

/** The festivals list (the calendar's festivals and solar terms, type -7) of the festival tabs. */
public class FestivalListFragment extends NoticeFragment {

    public static FestivalListFragment newInstance(boolean isSelect, int type) {
        FestivalListFragment fragment = new FestivalListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        args.putInt("currenSelectDataType", type);
        fragment.setArguments(args);
        return fragment;
    }
}
