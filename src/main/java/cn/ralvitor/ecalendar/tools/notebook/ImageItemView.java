/*
 * Shows one picture cell, sized size by size pixels with rounded corners and a delete button,
 * inflated from a layout and added to this LinearLayout. Taps on the picture or the delete button
 * are passed to an OnImageOpListener along with the current path and, for deletes, the stored
 * index. The owner must keep that index current with setIndex.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;

public class ImageItemView extends LinearLayout implements View.OnClickListener {
    private View itemView;
    private ETNetworkImageView iv_image;
    private ImageView btn_delete;
    private OnImageOpListener imageListener;
    private String path = "";
    /**
     * -1 until the constructor stores the caller's position.
     */
    private int index = -1;

    private int size;

    private Activity activity;

    public ImageItemView(Activity activity, String path, int index, int size) {
        super(activity);
        this.activity = activity;
        this.path = path;
        this.index = index;
        this.size = size;
        initViews();
    }

    private void initViews() {
        itemView = inflate(activity, R.layout.image_item, null);
        iv_image = (ETNetworkImageView) itemView.findViewById(R.id.iv_image);
        // The picture is square: size is used for both width and height, in pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.size, this.size);
        iv_image.setLayoutParams(layoutParams);
        iv_image.setOnClickListener(this);
        iv_image.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
        iv_image.setImageRoundedPixel(4);

        btn_delete = (ImageView) itemView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Swaps in the add drawable without changing path, so a click still reports whatever path the
     * cell holds.
     */
    public void showAddIcon() {
        iv_image.setImageResource(R.drawable.add_des_more_fang);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_image:
                // With no listener set, taps are ignored.
                if (imageListener != null) {
                    imageListener.onImageClick(path, this);
                }
                break;
            case R.id.btn_delete:
                if (imageListener != null) {
                    // Reports the stored index, which is only as current as the last setIndex call
                    // after items were removed.
                    imageListener.onDeleteClick(path, this, index);
                }
                break;

        }

    }

    /**
     * Replaces the path reported by later clicks and loads it into the image. show decides whether
     * the delete button is visible or GONE, which also takes it out of the layout.
     */
    public void setItem(String path, boolean show) {
        this.path = path;
        iv_image.loadImage(path, -1);
        if (show) {
            btn_delete.setVisibility(View.VISIBLE);
        } else {
            btn_delete.setVisibility(View.GONE);
        }
    }

    public void setImageOpeListener(OnImageOpListener listener) {
        this.imageListener = listener;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public interface OnImageOpListener {
        void onImageClick(String path, ImageItemView view);

        void onDeleteClick(String path, ImageItemView view, int index);
    }
}
