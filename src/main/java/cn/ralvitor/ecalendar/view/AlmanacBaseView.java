package cn.ralvitor.ecalendar.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import cn.ralvitor.ecalendar.bean.AdList;

/**
 * Base of the almanac page's ad cards: inflates getLayoutId() into rootView when built, so a
 * subclass can look up its views right after super(); setData hands the ads to bindData.
 */
public abstract class AlmanacBaseView implements View.OnClickListener {
    protected Activity activity;
    protected View rootView;

    public AlmanacBaseView(Activity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(getLayoutId(), null);
    }

    public abstract int getLayoutId();

    public abstract void bindData(AdList adList);

    public void setData(AdList adList) {
        bindData(adList);
    }

    public View getView() {
        return rootView;
    }

    @Override
    public void onClick(View v) {
    }
}
