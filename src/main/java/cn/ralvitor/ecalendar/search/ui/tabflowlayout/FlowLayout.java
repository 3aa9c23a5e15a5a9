/*
 * Lays children out left to right in rows, wrapping when the next child would not fit the width
 * inside the padding, with a fixed 30-pixel gap between children and between rows. onMeasure
 * groups the children into FlowRow objects and onLayout walks those same rows, so a measure pass
 * must come first. Every row except the last is stretched to fill the width.
 */
package cn.ralvitor.ecalendar.search.ui.tabflowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup {

	/**
	 * Rebuilt on each measure pass and read by onLayout; it always holds at least one row, which
	 * may be empty.
	 */
	private ArrayList<FlowRow> rows = new ArrayList<FlowRow>();

	private FlowRow currentRow;

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int flowLayoutHeight = 0;

		resetRows();

		// Measurement
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int childCount = this.getChildCount();

		for (int index = 0; index < childCount; ++index) {
			final View child = this.getChildAt(index);

			measureChild(child, widthMeasureSpec, heightMeasureSpec);

			// Wraps only when the row already has a child, so an over-wide child still gets a row
			// of its own. With 300 px free and widths 100, 100, 100: the second child fits (100 +
			// 30 + 100 = 230), and the third would reach 360, so it starts a new row.
			if (currentRow.views.size() > 0 && currentRow.width + 30 + child.getMeasuredWidth() > sizeWidth - getPaddingLeft() - getPaddingRight()) {
				flowLayoutHeight += currentRow.height + 30;
				startRow();
			}

			currentRow.addChild(child);

			// The last row adds no trailing gap; with no children the content height stays 0.
			if (index == childCount - 1) {
				flowLayoutHeight += currentRow.height;
			}

		}

		// Height follows the spec only under EXACTLY; otherwise it is rows plus gaps plus vertical
		// padding.
		setMeasuredDimension(modeWidth != MeasureSpec.UNSPECIFIED ? sizeWidth : sizeWidth + this.getPaddingLeft() + this.getPaddingRight(), modeHeight == MeasureSpec.EXACTLY ? sizeHeight : flowLayoutHeight + getPaddingTop() + getPaddingBottom());
	}

	private void resetRows() {
		rows.clear();
		startRow();
	}

	private void startRow() {
		currentRow = new FlowRow();
		rows.add(currentRow);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Loops through the rows and calls layoutChildren so that child layout
		// can be performed per row.

		int top = getPaddingTop();

		for (int index = 0; index < rows.size(); ++index) {
			FlowRow row = rows.get(index);
			if (index == rows.size() - 1) {
				row.layoutChildren(top, false);
			} else {
				row.layoutChildren(top, true);
			}
			top += row.height + 30;
		}
	}

	class FlowRow {

		private ArrayList<View> views = new ArrayList<View>();
		public int width = 0;
		private int height;

		public void addChild(View child) {

			// Counts the gaps between children as well, so this is the row's natural occupied
			// width.
			width += child.getMeasuredWidth();

			if (child.getMeasuredHeight() > height) {
				height = child.getMeasuredHeight();
			}

			views.add(child);

			if (views.size() > 1) {
				width += 30;
			}
		}

		public void layoutChildren(int top, boolean expand) {

			if (views.size() == 0) {
				return;
			}

			int gapPadding = 30;

			int childLeft = FlowLayout.this.getPaddingLeft();
			int childRight;
			// Leftover space is shared evenly: in the 230-of-300 row above, 70 / 2 gives each
			// child 35 more pixels.
			int remainingWidth = FlowLayout.this.getMeasuredWidth() - FlowLayout.this.getPaddingLeft() - FlowLayout.this.getPaddingRight() - width;
			int extraWidth = remainingWidth / (views.size());

			for (int index = 0; index < views.size(); ++index) {

				final View child = views.get(index);
				if (expand) {
					childRight = childLeft + child.getMeasuredWidth() + extraWidth;
				} else {
					childRight = childLeft + child.getMeasuredWidth();
				}
				int childBottom = top + child.getMeasuredHeight();

				child.layout(childLeft, top, childRight, childBottom);

				// Re-measures the child at its stretched width; a height spec of 0 is UNSPECIFIED.
				child.measure(MeasureSpec.makeMeasureSpec((childRight - childLeft), MeasureSpec.EXACTLY), 0);

				childLeft = childRight + gapPadding;
			}
		}

	}
}
