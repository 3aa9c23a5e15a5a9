/*
 * Binds one AlmanacDetailView first with a 宜 list (type 1) and then with a 忌 list (type 2). It
 * then checks that the first child of ll_content shows ic_ji, so a rebind must replace the icon
 * left from the earlier binding.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ralvitor.ecalendar.R;

/** A detail view bound again with the other of 宜 and 忌 shows that one's icon. */
@RunWith(RobolectricTestRunner.class)
public class AlmanacDetailViewTest {

    @Test
    public void reboundViewShowsTheIconOfTheNewType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlmanacDetailView view = new AlmanacDetailView(activity);
        AlmanacItemData yi = new AlmanacItemData(1);
        yi.add("祭祀", "");
        AlmanacItemData ji = new AlmanacItemData(2);
        ji.add("动土", "");

        view.bindItems(yi);
        view.bindItems(ji);

        // getCreatedFromResId reports which drawable resource the image was loaded from.
        ImageView icon = (ImageView) ((ViewGroup) view.getView().findViewById(R.id.ll_content)).getChildAt(0);
        assertEquals(R.drawable.ic_ji, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
