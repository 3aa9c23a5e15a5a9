/*
 * Draws one week of days as a single row of seven cells on an ImageView canvas, and turns taps and
 * long presses into cell positions for listeners. A caller passes the day list to setMonthData,
 * which calls buildCells. buildCells works out each day's label, label color, text widths and
 * visible event count into a cells list kept index-aligned with the day list. onDraw then sizes
 * the cells from the view and paints them through drawRow. Selection is held as a 1-based
 * selectedRow and selectedColumn, set by buildCells, setDate and taps, and scaled icons stay in
 * bitmapCache until recycleBitmaps empties it.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.HolidayAdManager;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends ImageView so the canvas drawing sits over any image the view holds, and acts as the
 * listener of its own GestureDetector.
 */
public class MyMonthView4week extends ImageView implements OnGestureListener {
	private Context context;

	private float viewWidth = 0;

	private final int columns = 7;
	/**
	 * Spacing unit in pixels (2dp) used for insets, corner radii and the event dot radius.
	 */
	private int gap;
	private int dayNumberSize;
	private int labelTextSize;
	private int iconWidth;
	private int iconHeight;
	/**
	 * Day list supplied by setMonthData; entries with day <= 0 are blank slots that count as
	 * positions but are never drawn.
	 */
	private ArrayList<CalendarDay> dayItems = new ArrayList<CalendarDay>();

	private int dayTextColor = Color.argb(255, 34, 34, 34);
	private int defaultLabelColor = Color.argb(255, 34, 34, 34);
	private int highlightColor = Color.argb(255, 235, 60, 60);
	private int festivalColor = Color.argb(255, 36, 164, 79);

	private float viewHeight = 0;
	private float cellWidth = 0;
	private float cellHeight = 0;
	private float margin = 0;

	private GestureDetector gestureDetector;
	private Vibrator vibrator;

	/**
	 * 1-based column and row of the selected cell; 0 means no selection, so onDraw highlights
	 * nothing.
	 */
	private int selectedColumn = 0;
	private int selectedRow = 0;

	/**
	 * These stay -1 until getTodayYMD runs, which init does at construction; the month is stored
	 * 1-based.
	 */
	private int todayYear = -1;
	private int todayMonth = -1;
	private int todayDay = -1;// 当天日期

	private int selectedDay = 0;// 当前选中的日期

	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;

	private int iconSize = 0;

	private Paint numberPaint;
	private Paint labelPaint;
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint overlayPaint;

	/**
	 * Holds scaled icons keyed by drawable resource id, plus the holiday background under key
	 * -1000.
	 */
	private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

	private AppSettings settings;

	public MyMonthView4week(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MyMonthView4week(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Paints are created before loadTextSizes, which sets sizes and the typeface on them, and
	 * settings is read before refreshBackground, which queries the skin name; reordering these
	 * calls would reach null fields.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		// use a software layer on API 11 to 16
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;  
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){  
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		margin = CommonUtils.dip2px(context, 2);
		iconSize = CommonUtils.dip2px(context, 11);
		gestureDetector = new GestureDetector(context, this);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		numberPaint.setAntiAlias(true);
		numberPaint.setFilterBitmap(true);
		numberPaint.setColor(Color.BLACK);
		numberPaint.setTextAlign(Align.LEFT);
		Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
				"avenir_medium.ttf");
		numberPaint.setTypeface(tf); // 设置特殊字体

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setAntiAlias(true);
		labelPaint.setFilterBitmap(true);
		labelPaint.setColor(Color.BLUE);
		labelPaint.setTextAlign(Align.LEFT);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(CommonUtils.dip2px(context, 1.5f));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(CommonUtils.dip2px(context, 1.5f));
		// The second setStyle replaces FILL_AND_STROKE, so the today box is drawn as a plain fill.
		fillPaint.setStyle(Paint.Style.FILL);

		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setAntiAlias(true);
		overlayPaint.setFilterBitmap(true);
		overlayPaint.setColor(Color.argb(153, 0, 0, 0));
		overlayPaint.setTextAlign(Align.LEFT);

		settings = AppSettings.getInstance(context);

		loadTextSizes();

		getTodayYMD();

		gap = CommonUtils.dip2px(context, 2);

		refreshBackground(false);
	}

	private void loadTextSizes() {
		dayNumberSize = CommonUtils.dip2px(context, 22);
		labelTextSize = CommonUtils.dip2px(context, 11);
		iconWidth = CommonUtils.dip2px(context, 42);
		iconHeight = CommonUtils.dip2px(context, 14);

		// The typeface is static, so it is read from assets once per process and shared by every
		// instance, replacing the one set in init.
		if (sharedTypeface == null) {
			sharedTypeface = Typeface.createFromAsset(getResources()
					.getAssets(), "avenir_medium.ttf");
		}
		numberPaint.setTypeface(sharedTypeface);
		numberPaint.setTextSize(dayNumberSize);
		labelPaint.setTextSize(labelTextSize);
	}

	/**
	 * Refreshes today's year, month and day from the device clock; refreshIfDisplayed calls it so
	 * a view kept past midnight moves its today box.
	 */
	public void getTodayYMD() {
		Calendar c = Calendar.getInstance();
		todayYear = c.get(Calendar.YEAR);
		todayMonth = c.get(Calendar.MONTH) + 1;
		todayDay = c.get(Calendar.DATE);
		c.add(Calendar.DATE, 1);
	}

	public void setOnItemClickListemer(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListemer(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	/**
	 * Compares the lower-cased skin name with one default skin name. On a change it stores the new
	 * flag and, if asked, rebuilds cells through refresh; otherwise it only posts a redraw when
	 * asked.
	 */
	public void refreshBackground(boolean viewRefresh) {
		boolean newValue = settings.getSkinName().toLowerCase().equals("bg_yanzhi_default");
		if (newValue != useDefaultBackground) {
			useDefaultBackground = newValue;

			if (viewRefresh)
				refresh();
		} else {
			if (viewRefresh) {
				postInvalidate();
			}
		}
	}

	/**
	 * Drops every cached bitmap so the next draw decodes and scales them again, then schedules a
	 * redraw.
	 */
	public void clearAndInvalidate() {
		recycleBitmaps();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Sizes are read on each draw, so a layout change is picked up without extra calls; the
		// single row takes the full height, and the width minus both margins is split into seven.
		viewWidth = getWidth();
		viewHeight = getHeight();
		cellHeight = viewHeight / 1;
		cellWidth = (viewWidth - margin * 2) / 7;

		// Only the column becomes a 0-based index because just one row is drawn; for example
		// selectedColumn 3 highlights daycell 2.
		int selection = -1;
		if (selectedRow > 0 && selectedColumn > 0) {
			selection = selectedColumn - 1;
		}
		for (int i = 0; i < 1; i++) {
			drawRow(i, canvas, selection);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the rest of each gesture and the
		// detector can report taps and long presses.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Paints up to seven cells of the given row and stops at the end of either dayItems or cells.
	 * It skips blank slots and the sentinel years one below CommonUtils.minYear and one above
	 * maxYear.
	 */
	private void drawRow(int row, Canvas canvas, int selection) {
		float top = row * cellHeight;
		int count = dayItems.size();
		for (int i = 0; i < 7; i++) { // fill in row starting from 0
			int daycell = row * 7 + i;
			if (daycell >= count)
				break;

			float left = margin + i * cellWidth;
			CalendarDay cda = dayItems.get(daycell);
			if (daycell >= cells.size())
				break;
			DayCell cell = cells.get(daycell);

			if (cda.day > 0 && cda.year != CommonUtils.maxYear + 1
					&& cda.year != CommonUtils.minYear - 1) {
				// 设置数字位置
				String y = String.valueOf(cda.day);
				boolean isBgSelected = false;
				boolean hasHolidayBitmap = false;

				fillPaint.setColor(AppConfig.themeColor);
				strokePaint.setColor(AppConfig.themeColor);
				// The highlight box is 2.5 gaps wider than the holiday icon and is centered in the
				// cell; with cellWidth 50, iconWidth 42 and gap 2 it is 47 wide and starts 1.5 px
				// in.
				float circleW = iconWidth + gap * 2.5f;
				float offsetX = (cellWidth - circleW) / 2;
				// Today gets a box even when not selected: theme color when selected, gray
				// otherwise. The box is outlined if a holiday bitmap exists, so the bitmap shows
				// inside it, and filled if not.
				if (todayDay == cda.day && todayMonth == cda.month
						&& todayYear == cda.year) {
					hasHolidayBitmap = HolidayAdManager.getInstance(context).getHolidayBitmap() != null;
					if (daycell == selection) {
						if (hasHolidayBitmap)
							strokePaint.setColor(AppConfig.themeColor);
						else
							fillPaint.setColor(AppConfig.themeColor);
					} else {
						if (hasHolidayBitmap)
							strokePaint.setColor(getResources().getColor(
									R.color.color_BEBEBE));
						else
							fillPaint.setColor(getResources().getColor(
									R.color.color_BEBEBE));
					}

					if (hasHolidayBitmap)
						canvas.drawRoundRect(new RectF(left + offsetX, top
								+ gap, left + offsetX + circleW, top
								+ cellHeight - gap * 2), gap * 4, gap * 4,
								strokePaint);
					else
						canvas.drawRoundRect(new RectF(left + offsetX, top
								+ gap, left + offsetX + circleW, top
								+ cellHeight - gap * 2), gap * 4, gap * 4,
								fillPaint);

					isBgSelected = true;
				} else if (daycell == selection) {
					strokePaint.setColor(AppConfig.themeColor);
					canvas.drawRoundRect(new RectF(left + offsetX, top + gap,
							left + offsetX + circleW, top + cellHeight - gap * 2),
							gap * 4, gap * 4, strokePaint);
				}

				// White text is used only on the filled today box; an outlined box keeps the
				// normal weekend or weekday color.
				if (isBgSelected && !hasHolidayBitmap) {
					// 颜色有区别--选中
					numberPaint.setColor(getResources().getColor(R.color.white));
					labelPaint.setColor(getResources().getColor(R.color.white));
				} else {
					if (cda.weekIndex == 0 || cda.weekIndex == 6) { // 周日周六不一样
						numberPaint.setColor(AppConfig.weekendColor);
					} else {
						numberPaint.setColor(dayTextColor);// 周一到周五
					}

					labelPaint.setColor(cell.labelColor);
				}

				String label = cell.label;
				if (label.length() > 4) {
					label = label.substring(0, 4);
				}
				labelPaint.setTextAlign(Align.LEFT);
				labelPaint.setTextSize(labelTextSize);
				// The number is centered by its measured width, and its baseline sits three gaps
				// below the middle of the space left by the label height; at density 1 with
				// cellHeight 60 that is (60-11)/2+6 = 30.5.
				float x = (cellWidth - cell.numberWidth) / 2 + left;
				float y2 = (cellHeight - labelTextSize) / 2 + top + gap * 3;
				// 绘制日期数字
				canvas.drawText(y, x, y2, numberPaint);

				// Offset from the cell top to the top of the number, used as the event dot's
				// center; in the example above, 30.5-22 gives 8.
				int overlayPos = (int) (y2 - dayNumberSize - top);
				int overlayX = (int) ((cellWidth + cell.numberWidth) / 2) - gap;

				// On today with a holiday bitmap, the scaled bitmap takes the label's place under
				// the number; otherwise the label is centered one label height plus 1.5 gaps below
				// the baseline.
				if (isBgSelected && hasHolidayBitmap) {
					Bitmap backgroundBitmap = getBackgroundBitmap(iconWidth,
							iconHeight);
					if (backgroundBitmap != null) {
						canvas.drawBitmap(
								backgroundBitmap,
								left + gap
										+ (cellWidth - gap * 2 - iconWidth) / 2,
								y2 + gap,
								null);
					}
				} else {
					// 绘制底部标签文字
					canvas.drawText(label, left
							+ (cellWidth - cell.labelWidth) / 2, (float) (y2 + labelTextSize + gap * 1.5), labelPaint);
				}

				// 所有日历事项
				if (cell.eventCount > 0) {
					drawEventCountDot(canvas, left, top, cell.eventCount, overlayPos);
				}

				// 绘制假、班图标
				if (cda.dayType == 0 || cda.dayType == 1) {
					drawDayStatusIcon(canvas, left + gap, top - gap,
							cda.dayType, overlayPos, circleW);
				}
			}
		}
	}

	/**
	 * Picks a drawable for dayType 0 or 1 and places it at the box's right edge, inset by two
	 * gaps, two gaps below the cell top once the caller's minus-gap y is added; other types draw
	 * nothing.
	 */
	private void drawDayStatusIcon(Canvas canvas, float x, float y, int dayType, int overlayY, float circleW) {
		if (dayType == 0) {
			Bitmap bitmap = loadScaledBitmap(R.drawable.icon_month_jia, 1);
			if (bitmap != null) {
				float bitmapX = (0f + (cellWidth - circleW) / 2) + x + circleW
						- bitmap.getWidth() - gap * 2;
				float bitmapY = y + gap * 3;
				canvas.drawBitmap(bitmap, bitmapX, bitmapY, null);
			}
		} else if (dayType == 1) {
			Bitmap bitmap = loadScaledBitmap(R.drawable.icon_month_ban, 1);
			if (bitmap != null) {
				float bitmapX = (0f + (cellWidth - circleW) / 2) + x + circleW
						- bitmap.getWidth() - gap * 2;
				float bitmapY = y + gap * 3;
				canvas.drawBitmap(bitmap, bitmapX, bitmapY, null);
			}
		}
	}

	/**
	 * A translucent dot of radius gap, centered horizontally in the cell, marks that the day has
	 * at least one counted event; the count itself is not drawn.
	 */
	private void drawEventCountDot(Canvas canvas, float x, float y, int eventCount,
			int overlayY) {
		if (eventCount > 0) {
			overlayPaint.setColor(Color.argb(68, 0, 0, 0));
			canvas.drawCircle(x + cellWidth / 2, y + overlayY, gap,
					overlayPaint);
		}
	}

	/**
	 * Returns the width as the sum of each character's width rounded up, and the height as the
	 * text size; for two glyphs of 6.2 px the width is 7 + 7 = 14, a little wider than the real
	 * run.
	 */
	private int[] measureText(Paint p, String text) {
		int[] a = new int[2];
		int h = (int) p.getTextSize();
		int y = text.length();

		int sum = 0;
		for (int i = 0; i < y; i++) {
			char charAt = text.charAt(i);
			float[] cw2 = new float[1];
			p.getTextWidths(String.valueOf(charAt), cw2);
			sum += (int) Math.ceil(cw2[0]);
		}
		a[0] = sum;
		a[1] = h;
		return a;
	}

	/**
	 * Kept in step with dayItems by index, including empty placeholders for blank slots, so
	 * drawRow can read the cell for each position.
	 */
	private ArrayList<DayCell> cells = new ArrayList<DayCell>();

	private boolean useDefaultBackground = false;

	private static Typeface sharedTypeface;

	/**
	 * Year and month of the first day item, used by refreshIfDisplayed to tell whether this view
	 * shows a changed month.
	 */
	private int displayYear;

	private int displayMonth;

	/**
	 * Resets the selection before buildCells, which sets it again if a day matches selectDay; the
	 * list is kept by reference, not copied.
	 */
	public void setMonthData(ArrayList<CalendarDay> itemAll, int selectDay) {
		selectedRow = 0;
		selectedColumn = 0;
		selectedDay = selectDay;

		dayItems = itemAll;

		buildCells(dayItems, selectDay);

		if (itemAll != null && itemAll.size() > 0) {
			CalendarDay cda = itemAll.get(0);
			int displayTheYear = cda.year;
			int displayTheMonth = cda.month;
			displayYear = displayTheYear;
			displayMonth = displayTheMonth;
		}

		invalidate();
	}
	
	/**
	 * Refreshes today's date first, then rebuilds only when y and m match the year and month of
	 * the first displayed item.
	 */
	public void refreshIfDisplayed(int y, int m) {
		getTodayYMD();

		if (displayYear == y && displayMonth == m) {
			refresh();
		}
	}

	/**
	 * Rebuilds cells from the current data and selected day, then posts the redraw through the
	 * view's handler; when the view has no handler, no redraw is posted.
	 */
	public void refresh() {
		selectedRow = 0;
		selectedColumn = 0;

		buildCells(dayItems, selectedDay);
		
		Handler handler = getHandler();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}
	}

	private ArrayList<String> festivals = new ArrayList<String>();

	public void buildCells(ArrayList<CalendarDay> dayItems2, int theSelectedDay) {
		// The festival name list is loaded from resources on first use and reused afterwards.
		if (festivals.size() == 0) {
			String[] strings = context.getResources().getStringArray(R.array.important_festivals);
			for (String s : strings) {
				festivals.add(s);
			}
		}
		cells.clear();

		boolean enableSubCatTitle = settings.isSettingFlag(96);

		if (dayItems2 != null && dayItems2.size() > 0) {
			ArrayList<CalendarEvent> allEvents = new ArrayList<CalendarEvent>();
			for (int i = 0; i < dayItems2.size(); i++) {
				DayCell cell = new DayCell();
				CalendarDay cda = dayItems2.get(i);
				// Blank slots still get an empty cell so positions stay aligned with the day list.
				if (cda.day <= 0)
					cells.add(cell);
				else {
					// Converts the index to a 1-based row and column, so index 9 gives row 2,
					// column 3; if several items share the day number, the last one wins.
					if (cda.day == theSelectedDay) {
						selectedRow = i / 7 + 1;
						selectedColumn = i - (selectedRow - 1) * 7 + 1;
					}

					String subTitle = null;
					// Stays 999 when there is no JSON or reading sub_catid throws, and then no
					// title is taken; a sub_catid of 998 also keeps the title out.
					int largeId = 999;
					JSONObject info = cda.getSubCategoryJson(false);
					if (info != null) {
						try {
							largeId = info.getInt("sub_catid");
							if (largeId != 998)
								subTitle = info.optString("title");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// 普通节日，优先显示
					if (festivals.contains(subTitle)) {
						cell.label = subTitle;
						cell.labelColor = festivalColor; // 0xff24a44f
					} else if (!TextUtils.isEmpty(cda.primaryLabel)) {
						cell.label = cda.primaryLabel;
						cell.labelColor = highlightColor;
					} else if (largeId == 999 && !TextUtils.isEmpty(subTitle)) {
						cell.label = subTitle;
						cell.labelColor = festivalColor;
					} else if (!TextUtils.isEmpty(cda.secondaryLabel)) {
						cell.label = cda.secondaryLabel;
						cell.labelColor = highlightColor;
					} else if (!TextUtils.isEmpty(subTitle) && largeId != 999
							&& enableSubCatTitle) {
						cell.label = subTitle;
						cell.labelColor = festivalColor;
					} else if (cda.labelHighlight == 1) {
						cell.label = cda.highlightLabel;
						cell.labelColor = highlightColor;
					} else {
						cell.label = cda.normalLabel;
						cell.labelColor = defaultLabelColor;
					}
					
					// Labels are cut to four characters here so the measured width matches the
					// text drawRow paints.
					if (!TextUtils.isEmpty(cell.label) && cell.label.length() > 4) {
						cell.label = cell.label.substring(0, 4);
					}

					// Widths are measured with the paints' current text sizes, so loadTextSizes
					// must have run first.
					cell.numberWidth = measureText(numberPaint, String.valueOf(cda.day))[0];
					cell.labelWidth = measureText(labelPaint, cell.label)[0];

					// The list is reused across days. Events with lineType 4 or subCatId 998 are
					// skipped, and an exception while reading the list keeps what was collected up
					// to that point.
					allEvents.clear();
					try {
						for (CalendarEvent item : cda.events) {
							if (item.lineType != 4 && item.subCatId != 998) {
								allEvents.add(item);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (allEvents.size() > 0) {
						int size = allEvents.size();
						// Removes lineType 6 and subCatIds 5001, 998 and 999; stepping ie back and
						// re-reading size after a removal checks the item that moved into the
						// freed slot.
						for (int ie = 0; ie < size; ie++) {
							if (allEvents.get(ie).lineType == 6
									|| allEvents.get(ie).subCatId == 5001
									|| allEvents.get(ie).subCatId == 998
									|| allEvents.get(ie).subCatId == 999) {
								allEvents.remove(ie);
								ie--;
								size = allEvents.size();
							}
						}
						cell.eventCount = allEvents.size();
					}

					cells.add(cell);
				}
			}
		}
	}

	/**
	 * Moves the selection to the matching day without rebuilding cells, so labels and counts stay
	 * as they were; no match leaves nothing selected.
	 */
	public void setDate(int day) {
		selectedRow = 0;
		selectedColumn = 0;
		selectedDay = day;
		if (dayItems != null && dayItems.size() > 0) {
			for (int i = 0; i < dayItems.size(); i++) {
				CalendarDay cda = dayItems.get(i);
				if (cda.day > 0) {
					if (cda.day == day) {
						selectedRow = i / 7 + 1;
						selectedColumn = i - (selectedRow - 1) * 7 + 1;
					}
				}
			}
		}
		invalidate();
	}

	/**
	 * Returns a cached icon or decodes the resource. sizeType 1 scales it to an iconSize square,
	 * caches it and recycles the unscaled decode, while any other sizeType returns the unscaled
	 * bitmap without caching it.
	 */
	public Bitmap loadScaledBitmap(int resId, int sizeType) {
		Bitmap b = bitmapCache.get(resId);
		if (b == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
			if (sizeType == 1)
				b = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);

			if (b != null) {
				bitmapCache.put(resId, b);
				if (bitmap != b)
					bitmap.recycle();

				bitmap = null;
			} else {
				b = bitmap;
				bitmap = null;
			}
		}

		return b;
	}

	/**
	 * Scales the holiday bitmap once and caches it; if scaling runs out of memory the result is
	 * null, nothing is cached, and the next draw tries again.
	 */
	private Bitmap getBackgroundBitmap(int width, int height) {
		final int code = -1000;
		Bitmap b = bitmapCache.get(code);
		if (b == null) {
			try {
				b = Bitmap.createScaledBitmap(HolidayAdManager.getInstance(context).getHolidayBitmap(), width, height, true);
				if (b != null) {
					bitmapCache.put(code, b);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		return b;
	}

	/**
	 * Recycles each cached bitmap and then empties the map, so later calls to loadScaledBitmap or
	 * getBackgroundBitmap create fresh ones.
	 */
	public void recycleBitmaps() {
		for (Map.Entry<Integer, Bitmap> entry : bitmapCache.entrySet()) {
			Bitmap bitmap = entry.getValue();
			if (bitmap != null) {
				if (!bitmap.isRecycled())
					bitmap.recycle();

				bitmap = null;
			}
		}

		bitmapCache.clear();
	}

	public ArrayList<CalendarDay> getData() {
		return dayItems;
	}

	public interface OnItemClickListener {
		public void onItemClick(int position, Rect rect);
	}

	public interface OnItemLongClickListener {
		public void onItemLongClick(int position);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	/**
	 * Maps the press to a 1-based column and row by rounding up, so x 250 with cellWidth 100 is
	 * column 3 and x 200 is column 2. On a real day it vibrates for 100 ms, records the day and
	 * reports the 1-based item number, without a redraw.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		int i = (int) e.getX();
		int j = (int) e.getY();

		// Before the first draw the cell sizes are 0, so the press is ignored rather than divided
		// by zero.
		if (cellWidth == 0 || cellHeight == 0)
			return;

		int x = i / (int) cellWidth + (i % (int) cellWidth > 0 ? 1 : 0);
		if (x > 7)
			x = 7;
		int y = j / (int) cellHeight + (j % (int) cellHeight > 0 ? 1 : 0);

		if (x > 0 && y > 0) {
			int itemNum = 7 * (y - 1) + x;
			if (itemNum <= dayItems.size()) {
				if (dayItems.get(itemNum - 1).day > 0) {
					vibrator.vibrate(100);
					selectedDay = dayItems.get(itemNum - 1).day;

					if (itemLongClickListener != null) {
						itemLongClickListener.onItemLongClick(itemNum);
					}
				}
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Uses the same rounding as onLongPress and reports the cell's rectangle with the 1-based item
	 * number. Taps on a real day inside the year range redraw and notify, taps past the last item
	 * or on a blank slot clear the selection, and a sentinel-year day only updates selectedDay.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int i = (int) e.getX();
		int j = (int) e.getY();

		if (cellWidth == 0 || cellHeight == 0)
			return true;

		selectedColumn = i / (int) cellWidth + (i % (int) cellWidth > 0 ? 1 : 0);
		if (selectedColumn > 7)
			selectedColumn = 7;
		selectedRow = j / (int) cellHeight + (j % (int) cellHeight > 0 ? 1 : 0);
		if (selectedColumn > 0 && selectedRow > 0) {
			int itemNum = 7 * (selectedRow - 1) + selectedColumn;

			Rect r = new Rect((selectedColumn - 1) * (int) cellWidth,
					(selectedRow - 1) * (int) cellHeight, selectedColumn
							* (int) cellWidth, selectedRow * (int) cellHeight);
			if (itemNum <= dayItems.size() && dayItems.get(itemNum - 1).day > 0) {
				CalendarDay cda = dayItems.get(itemNum - 1);
				selectedDay = cda.day;
				if (cda.year != CommonUtils.minYear - 1
						&& cda.year != CommonUtils.maxYear + 1) {
					invalidate();
					if (itemClickListener != null) {
						itemClickListener.onItemClick(itemNum, r);
					}
				}
			} else {
				selectedColumn = selectedRow = 0;
			}
		}
		return true;
	}

	/**
	 * Per-day drawing data built by buildCells; placeholders keep the empty label, the default
	 * color and zero counts.
	 */
	private class DayCell {
		public int eventCount = 0;
		public String label = "";
		public int labelColor = defaultLabelColor;
		public int labelWidth = 0;
		public int numberWidth = 0;
	}
}
