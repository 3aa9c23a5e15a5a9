package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.view.LayoutInflater;

/** Base of the almanac page's cards: the activity and an inflater for the card's layouts. */
public class AlmanacBaseCard {
    protected Activity context;
    protected LayoutInflater inflater;

    public AlmanacBaseCard(Activity context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
}
