/*
 * Shows the pictures from the "pic_paths" extra in a ViewPager, with a one-based counter and, in
 * add mode, a delete button. The adapter reads the shared paths list directly. deleteCurrent
 * removes an entry from that list, records its position in deleted and refreshes the pager, which
 * relies on getItemPosition matching each page by its path tag. In add mode, finish returns the
 * deleted positions every time, whether the user tapped a picture or deleted the last one.
 */
package cn.ralvitor.ecalendar.common.customviews.imageviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

/**
 * Full-screen pictures, swiped through one by one. Extras: "pic_paths" (String[] of addresses or
 * local paths), "position" (the one shown first) and "isAddData" (the pictures are being added
 * by the user, who may delete some here). A tap closes the viewer. With isAddData the result
 * carries "DelPositionArray": the deleted positions, each counted in the list as it was at that
 * deletion (earlier deletions already taken out).
 */
public class ImageViewer extends Activity {
    private final List<String> paths = new ArrayList<>();
    /**
     * Each entry is the index at the time of that deletion: with A, B, C, deleting B and then C
     * gives [1, 1].
     */
    private final ArrayList<Integer> deleted = new ArrayList<>();
    private boolean isAddData;
    private ViewPager pager;
    private TextView indexText;
    private PicturesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] array = intent.getStringArrayExtra("pic_paths");
        // The array form is read first; the list form is used only when there is no array.
        if (array != null) {
            paths.addAll(Arrays.asList(array));
        } else if (intent.getStringArrayListExtra("pic_paths") != null) {
            paths.addAll(intent.getStringArrayListExtra("pic_paths"));
        }
        isAddData = intent.getBooleanExtra("isAddData", false);
        int position = intent.getIntExtra("position", 0);
        // Closes before any view is built; in add mode this still returns an empty
        // DelPositionArray.
        if (paths.isEmpty()) {
            finish();
            return;
        }
        // Must come before the adapter is set, because buildViews creates pager and indexText.
        setContentView(buildViews());
        adapter = new PicturesAdapter();
        pager.setAdapter(adapter);
        // Clamps the requested position into range: with 5 pictures, 9 becomes 4 and -2 becomes 0.
        pager.setCurrentItem(Math.max(0, Math.min(paths.size() - 1, position)), false);
        updateIndex();
    }

    private View buildViews() {
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager(this);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex();
            }
        });
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indexText = new TextView(this);
        indexText.setTextColor(Color.WHITE);
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // 24 dp is converted to pixels, for example 48 px at density 2.
        indexParams.topMargin = (int) (24 * density);
        root.addView(indexText, indexParams);

        if (isAddData) {
            TextView deleteButton = new TextView(this);
            deleteButton.setText("删除");
            deleteButton.setTextColor(Color.WHITE);
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding = (int) (12 * density);
            deleteButton.setPadding(padding, padding, padding, padding);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrent();
                }
            });
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            deleteParams.topMargin = (int) (12 * density);
            root.addView(deleteButton, deleteParams);
        }
        return root;
    }

    private void updateIndex() {
        // With item 0 of 3 current, the counter reads "1/3".
        indexText.setText((pager.getCurrentItem() + 1) + "/" + paths.size());
    }

    private void deleteCurrent() {
        int position = pager.getCurrentItem();
        if (position < 0 || position >= paths.size()) {
            return;
        }
        deleted.add(position);
        // position is an int, so this removes by index, not by value.
        paths.remove(position);
        // Deleting the last picture closes the viewer; the result still includes that final
        // deletion.
        if (paths.isEmpty()) {
            finish();
            return;
        }
        // Makes the pager call getItemPosition for every page; the removed picture's page gets
        // POSITION_NONE and is dropped.
        adapter.notifyDataSetChanged();
        // Stays at the same index so the next picture takes its place; if the last one was
        // deleted, this shows the new last, for example index 1 after deleting index 2 of 3.
        pager.setCurrentItem(Math.min(position, paths.size() - 1), false);
        updateIndex();
    }

    @Override
    public void finish() {
        // Outside add mode, no result is set.
        if (isAddData) {
            Intent data = new Intent();
            data.putIntegerArrayListExtra("DelPositionArray", deleted);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    private class PicturesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ETNetworkImageView image = new ETNetworkImageView(ImageViewer.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The path tag is what getItemPosition later looks up.
            image.setTag(paths.get(position));
            image.loadImage(paths.get(position), -1);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /** Pages whose picture was deleted are rebuilt. */
        @Override
        public int getItemPosition(Object object) {
            Object tag = ((View) object).getTag();
            // Pages whose path is still in the list report its current index, so pages after a
            // deleted one move left without being rebuilt.
            int index = paths.indexOf(tag);
            return index >= 0 ? index : POSITION_NONE;
        }
    }
}
