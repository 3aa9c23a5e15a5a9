/*
 * Lays out picture cells as a vertical stack of horizontal rows, three square cells per row, all
 * with the same side length. setData throws away the old views and rebuilds the grid from the URL
 * list, taking the cell size from the screen width minus a reserved margin. A tap on a cell passes
 * the whole list, the cell's index, the side length and the tapped view to the listener.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

import java.util.ArrayList;

/**
 * The pictures of a comment: up to three a row, square cells (one picture alone shows larger).
 * A tap reports the whole list, the picture's index and the cell width.
 */
public class ImageGridView extends LinearLayout {

    public interface OnImageItemClickListener {
        void onImageItemClick(ArrayList<String> urlList, int position, int itemWidth, View view);
    }

    private static final int COLUMNS = 3;
    private final boolean fullWidth;
    private OnImageItemClickListener listener;
    /**
     * These are the URLs from the last setData, and click callbacks hand this same list back.
     */
    private ArrayList<String> urls = new ArrayList<>();

    /** fullWidth: cells share the screen width; otherwise the comment column's width. */
    public ImageGridView(Context context, boolean fullWidth) {
        super(context);
        this.fullWidth = fullWidth;
        setOrientation(VERTICAL);
    }

    public void setOnImageItemClickListener(OnImageItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<String> list) {
        removeAllViews();
        // A null list gives an empty grid. Any other list is kept by reference rather than copied.
        urls = list == null ? new ArrayList<String>() : list;
        Context context = getContext();
        int gap = CommonUtils.dip2px(context, 4);
        // Falls back to the display metrics when AppConfig.screenWidth is not above 0.
        int width = AppConfig.screenWidth > 0 ? AppConfig.screenWidth
                : context.getResources().getDisplayMetrics().widthPixels;
        // Reserves 24dp of the width in full-width mode and 80dp otherwise.
        int available = fullWidth ? width - CommonUtils.dip2px(context, 24) : width - CommonUtils.dip2px(context, 80);
        // Example at density 3, where gap is 12px, with 1000px available: three cells are (1000 -
        // 24) / 3 = 325px each, while a lone picture gets 1000 / 2 = 500px. Integer division drops
        // any remainder.
        final int cell = urls.size() == 1 ? available / 2 : (available - gap * (COLUMNS - 1)) / COLUMNS;
        LinearLayout row = null;
        for (int i = 0; i < urls.size(); i++) {
            // Pictures 0, 3, 6 and so on each start a new row; every row after the first gets a
            // top margin of one gap.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = i == 0 ? 0 : gap;
                addView(row, rowParams);
            }
            ETNetworkImageView image = new ETNetworkImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The blank drawable shows until the picture loads.
            image.loadImage(urls.get(i), R.drawable.blank);
            LayoutParams params = new LayoutParams(cell, cell);
            // The first cell of each row has no left margin, so all rows line up on the left.
            params.leftMargin = i % COLUMNS == 0 ? 0 : gap;
            // The final copy of the index is what the click listener reports for this cell.
            final int position = i;
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageItemClick(urls, position, cell, v);
                    }
                }
            });
            // The row is never null here, because index 0 always creates the first row before any
            // cell is added.
            row.addView(image, params);
        }
    }
}
