/*
 * Wraps one ETNetworkImageView that crops its picture to fill the view and shows person_default
 * until setAvatar gives a url. getView returns the image view for the caller to add.
 */
package cn.ralvitor.ecalendar.tools.life.avatar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

/** One small round avatar of the "who liked" row under a post. */
public class ZanAvatarView {
    private final ETNetworkImageView imageView;

    public ZanAvatarView(Context context) {
        imageView = new ETNetworkImageView(context);
        imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.person_default);
    }

    public void setAvatar(String url) {
        // An empty url resets the view to the default picture, so a picture from an earlier call
        // does not stay.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.person_default);
        } else {
            imageView.loadImage(url, R.drawable.person_default);
        }
    }

    public View getView() {
        return imageView;
    }
}
