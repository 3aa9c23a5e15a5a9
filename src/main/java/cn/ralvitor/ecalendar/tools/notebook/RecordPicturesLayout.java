/*
 * A vertical LinearLayout that shows a list of image paths as a grid, one horizontal LinearLayout
 * per row of ImageItemView tiles, with each tile's width taken from the screen width. setData (or
 * initPictures) stores the column count, paths, visible count and load flag, then buildRows tears
 * down and rebuilds every row. Each tile reports taps and deletes through the shared
 * imageListener, which forwards them to RecordPicturesListener; a delete then calls removeItem.
 * removeItem shifts later tiles forward so the rows stay packed, and renumbers the entries of
 * items, which mirrors the tiles in path order.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class RecordPicturesLayout extends LinearLayout {
	private Activity activity;
	private RecordPicturesListener listener;
	private LinearLayout rows[];
	private int margin;
	private int columns = 1;
	private int itemCount = 0;
	/**
	 * Pixel margin on every side of each tile, so a row of n tiles spends n*8 px on gaps, matching
	 * the columns * 8 term in buildRows.
	 */
	private final int gap = 4;
	private ArrayList<String> paths = new ArrayList<>();
	private ArrayList<ImageItemView> items = new ArrayList<>();
	private int visibleCount = 0;
	private boolean loadOriginal = false;

	/**
	 * One listener shared by all tiles; on delete the outside listener is told first, so it sees
	 * the index before removeItem shifts and renumbers the tiles.
	 */
	ImageItemView.OnImageOpListener imageListener = new ImageItemView.OnImageOpListener() {
		@Override
		public void onDeleteClick(String path, ImageItemView view, int index) {
			if (listener != null) {
				listener.onPictureAction(path, view, index);
			}
			removeItem(view, index);
		}

		@Override
		public void onImageClick(String path, ImageItemView view) {
			if (listener != null) {
				listener.onPictureTap(path, view);
			}
		}
	};

	public RecordPicturesLayout(Activity context) {
		super(context);
		this.activity = context;
		margin = CommonUtils.dip2px(activity, 24.0f);
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public static interface RecordPicturesListener {
		void onPictureTap(String path, ImageItemView imageView);
		void onPictureAction(String path, ImageItemView imageView, int index);
	}

	/**
	 * A column count below 1 leaves the previous value (default 1) in place; every call rebuilds
	 * all tiles from scratch.
	 */
	public void setData(int columns, ArrayList<String> data, int visibleCount, boolean loadOriginal) {
		if (columns >= 1) {
			this.columns = columns;
		}
		this.paths = data;
		if (paths != null) {
			this.itemCount = paths.size();
		}
		this.visibleCount = visibleCount;
		this.loadOriginal = loadOriginal;
		buildRows();
	}

	public void setRecordsPicturesListener(RecordPicturesListener listener) {
		this.listener = listener;
	}

	private void buildRows() {
		// Tile side = (screen width - 24dp margin - 8px gap per column) / columns; e.g. 1080px
		// wide, margin 72px, 4 columns gives (1080 - 72 - 32) / 4 = 244px square tiles.
		final int imgW = (AppConfig.screenWidth - margin - (columns * 8)) / columns;

		LinearLayout.LayoutParams params = new LayoutParams(imgW, imgW);
		params.setMargins(gap, gap, gap, gap);
		params.gravity = Gravity.CENTER;
		final int extras = itemCount % columns;
		// Row count rounds up: 10 paths in 3 columns gives extras 1 and rowSize 4, the last row
		// holding one tile.
		final int rowSize = (extras > 0) ? (itemCount / columns + 1) : (itemCount / columns);
		// Old rows are removed first so repeated setData calls do not stack a second grid under
		// the first.
		if (rows != null) {
			for (LinearLayout r : rows) {
				removeView(r);
			}
		}
		rows = new LinearLayout[rowSize];
		items.clear();
		ImageItemView item = null;
		for (int i = 0; i < rowSize; i++) {
			rows[i] = new LinearLayout(activity);
			rows[i].setOrientation(HORIZONTAL);
			addView(rows[i]);
			// Only the last row can be partial; only its tiles can show the add icon for an empty
			// path or be hidden past visibleCount.
			if (i == rowSize - 1) {
				for (int j = 0; j < ((extras > 0) ? extras : columns); j++) {
					item = new ImageItemView(activity, paths.get(columns * i + j), columns * i + j, imgW);
					item.setLayoutParams(params);
					if (!TextUtils.isEmpty(paths.get(columns * i + j))) {
						item.setItem(paths.get(columns * i + j), loadOriginal);
					} else {
						item.showAddIcon();
					}
					item.setImageOpeListener(imageListener);
					if (columns * i + j >= visibleCount) {
						item.setVisibility(GONE);
					}
					rows[i].addView(item);
					items.add(item);
				}
			} else {
				for (int j = 0; j < columns; j++) {
					item = new ImageItemView(activity, paths.get(columns * i + j), columns * i + j, imgW);
					item.setLayoutParams(params);
					item.setItem(paths.get(columns * i + j), loadOriginal);
					item.setImageOpeListener(imageListener);
					rows[i].addView(item);
					items.add(item);
				}
			}
		}
	}


	public View getRecordsPicturesView() {
		return this;
	}

	/**
	 * Finds the row whose range columns*i .. columns*(i+1)-1 holds index (index 4 with 3 columns
	 * is row 1), removes the tile, then moves the first child of each later row to the end of the
	 * row before it, hiding any row left empty.
	 */
	private void removeItem(ImageItemView view, int index) {
		LinearLayout row;
		for (int i = 0; i < rows.length; i++) {
			if (index < columns * (i + 1) && index >= columns * i) {
				row = rows[i];
				row.removeView(view);
				if (i < rows.length - 1) {//后面各行的首个子View依次往前移
					for (int j = i; j < rows.length - 1; j++) {
						LinearLayout r = rows[j + 1];
						if (r.getChildCount() > 0) {
							View child = r.getChildAt(0);
							r.removeView(child);
							rows[j].addView(child);
							if (r.getChildCount() <= 0) {
								r.setVisibility(GONE);
							}
						}
					}
				}
				break;
			}
		}

		ImageItemView ii;
		// Tiles from the deleted position onward get their index lowered by one to match their new
		// slot.
		for(int i = index; i < items.size(); i++){
			ii = items.get(i);
			ii.setIndex(ii.getIndex() - 1);
		}

		items.remove(index);
		// When the remaining count drops to visibleCount, the tile now in the last visible slot is
		// shown; e.g. visibleCount 9 with 10 tiles, deleting one leaves 9 and reveals items[8].
		if (items.size() == visibleCount) {
			items.get(visibleCount - 1).setVisibility(VISIBLE);
		}
	}

	/** The publisher's name for setData. */
	public void initPictures(int columns, ArrayList<String> data, int visibleCount, boolean loadOriginal) {
		setData(columns, data, visibleCount, loadOriginal);
	}
}
