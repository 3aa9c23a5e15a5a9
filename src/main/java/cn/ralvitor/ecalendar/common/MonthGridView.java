/*
 * Draws one month as a seven-column grid of day cells inside a RelativeLayout. Each cell can show
 * the day number, a lunar, solar-term or festival label, leave and cycle marks, an optional icon
 * and up to four event bars. setEvents stores the day list, takes the selected year and month from
 * it and calls buildCells, which turns each CalendarDay into a CellInfo with measured text, colors
 * and start times. dispatchDraw then walks the rows and reads dayList and cells side by side by
 * index. Taps go through a GestureDetector that maps the touch point to a 1-based column and row,
 * updates the selection and calls the listeners. Scaled icons stay in bitmapCache until
 * recycleBitmaps clears it before a forced redraw.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.HolidayAdManager;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view is its own gesture listener, so the tap and long-press callbacks below read the cell
 * sizes that the last draw computed.
 */
public class MonthGridView extends RelativeLayout implements GestureDetector.OnGestureListener{
    private Context context;

	
	/**
	 * Set only by setDefaultValues. Mode 1 makes the rows share the view's height and allows
	 * per-day icons; any other stored mode falls back to 0.
	 */
	private int layoutMode = 0; // 0 -- smallMonth, 1 -- largeMonth, 
	/**
	 * When true, buildCells measures event texts and drawEventLabels draws them as colored bars;
	 * when false, a day with events gets only a gray dot.
	 */
	private boolean showDetails = false;

	private int smallIconSize = 0;
	private int mediumIconSize = 0;
	private int tinyIconSize = 0;
	private int largeIconSize = 0;
	private int smallTextSize;  //普通尺寸字体
	private int largeTextSize;  //大尺寸字体

	private int subTextSize;
	private int dayTextSize;
	private int smallSubTextSize;
	private int largeSubTextSize;
	private int markerSize;
	
	private int eventTextSize;
	
	private int         bitmapWidth;
	private int         bitmapHeight;

	/**
	 * Recomputed on every dispatchDraw and zero before the first draw. The touch handlers check
	 * for zero before they divide by these values.
	 */
	private float mCellWidth = 0, mCellHeight = 0;
	private float mViewWidth = 0, mViewHeight = 0;
	//单元格距离左右有一定距离
	private float mHorizontalPadding = 0;
	/**
	 * Base spacing unit of 2dp; most offsets in the drawing code are multiples or fractions of it.
	 */
	private int mPadding;
	int       gapSize;
	int       cellGap;

	/**
	 * 1-based column and row of the selected cell; 0 in either one means nothing is selected.
	 */
	private int mSelectedCol = 0;
	private int mSelectedRow = 0;
	
	/**
	 * Month is stored 1-based to match CalendarDay.month, which is why getToday adds 1 to
	 * Calendar.MONTH.
	 */
	private int todayYear = -1;
	private int todayMonth = -1;
	private int todayDay = -1;
	
    private AppSettings ecalendarSettings;
	private Paint mNumPaint;

	private Paint mLunarPaint;

	private Paint mInfoPaint;
	private Paint mCirclePaint_stroke;
	private Paint     mCirclePaint_fill_red;
    private Paint     menstrualCircle;
	private GestureDetector mGestureDetector;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private AppPreferences2 preferences;
	private Vibrator vibrator;
	/**
	 * selectedYear and selectedMonth come from entry 10 of the day list in setEvents; selectedDay
	 * comes from the caller or from a tap.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	/**
	 * Static, so the font asset is loaded once and shared by every instance.
	 */
	private static Typeface avenirTypeface;


    /**
     * Keyed by drawable resource id, plus the key -1000 for the holiday background. An icon keeps
     * whatever size it was first scaled to until the cache is cleared.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    private EventComparator eventComparator = new EventComparator();
	/**
	 * Entries with day <= 0 are blank filler cells; the grid reads seven entries per row.
	 */
	private ArrayList<CalendarDay> dayList = new ArrayList<CalendarDay>();
	/**
	 * Filled lazily from a string array on the first buildCells and kept for the life of the view.
	 */
	private ArrayList<String> importantFestivals = new ArrayList<String>();
	private boolean yanzhiTheme = false;
	
    private int       blackTextColor   = Color.argb(255, 0, 0, 0);
    private int       blackDayColor    = Color.argb(255, 0, 0, 0);
    /**
     * The light variants use alpha 38 of 255, about 15% opacity, and are used for days outside the
     * selected month.
     */
    private int       lightBlackColor  = Color.argb(38, 0, 0, 0);
    private int       redTextColor     = Color.argb(255, 235, 60, 60);
    private int       lightRedColor    = Color.argb(38, 235, 60, 60);
    private int       greenTextColor   = Color.argb(255, 36, 164, 79);
    private int       lightGreenColor  = Color.argb(38, 36, 164, 79);
    private int       lightBlueColor   = Color.argb(38, 59, 158, 208);
    /**
     * Field initializers run after super(context) returns, so getResources is already usable here.
     */
    private int       taskTextColor    = getResources().getColor(R.color.myday_task_text);
    private int       todoTextColor    = getResources().getColor(R.color.myday_todo_text);
    private int       noteTextColor    = getResources().getColor(R.color.myday_note_text);
    private int       festivalTextColor    = getResources().getColor(R.color.myday_festival_text);
    private int       dimmedTextColor  = Color.argb(102, 0, 0, 0);
    /**
     * Parallel to dayList by index and replaced wholesale at the end of a successful buildCells.
     */
    private ArrayList<CellInfo> cells = new ArrayList<CellInfo>();

    public MonthGridView(Context context) {
		super(context);

		this.context = context;
		
		init();
	}
    /**
     * The order matters: the paints and sizes must exist before setDefaultValues, and applyTheme
     * needs ecalendarSettings and mCirclePaint_stroke already set.
     */
    @TargetApi(11)
	private void init() {
        // Software layer rendering is forced only on API levels 11 through 16; other versions keep
        // the default layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} 
		preferences = AppPreferences2.getInstance(context);

		mGestureDetector = new GestureDetector(context, this);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mHorizontalPadding = CommonUtils.dip2px(context, 2.0f);
		mNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNumPaint.setAntiAlias(true);
		mNumPaint.setFilterBitmap(true);
		mNumPaint.setTextAlign(Paint.Align.LEFT);
        if (avenirTypeface == null) {
        	avenirTypeface = Typeface.createFromAsset(getResources().getAssets(),"avenir_medium.ttf");
        }
        mNumPaint.setTypeface(avenirTypeface);

		mLunarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLunarPaint.setAntiAlias(true);
		mLunarPaint.setFilterBitmap(true);
		mLunarPaint.setTextAlign(Paint.Align.LEFT);

		mCirclePaint_stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint_stroke.setAntiAlias(true);
		mCirclePaint_stroke.setColor(AppConfig.themeColor);
		mCirclePaint_stroke.setFilterBitmap(true);
		mCirclePaint_stroke.setStyle(Paint.Style.STROKE);
		mCirclePaint_stroke.setStrokeWidth(CommonUtils.dip2px(context, 1.5f));

		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setAntiAlias(true);
		mInfoPaint.setFilterBitmap(true);
		mInfoPaint.setColor(Color.WHITE);
		mInfoPaint.setTextAlign(Paint.Align.LEFT);

		mInfoPaint.setTextSize(CommonUtils.dip2px(context, 10.0f));

		mCirclePaint_fill_red = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint_fill_red.setAntiAlias(true);
		mCirclePaint_fill_red.setStyle(Paint.Style.FILL_AND_STROKE);
		mCirclePaint_fill_red.setStrokeWidth(CommonUtils.dip2px(context, 1.5f));
		mCirclePaint_fill_red.setColor(AppConfig.themeColor);

        menstrualCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        menstrualCircle.setAntiAlias(true);
        menstrualCircle.setColor(Color.rgb(243, 207, 240));

	    mPadding = CommonUtils.dip2px(context, 2.0f);

        getToday();

		largeTextSize = CommonUtils.dip2px(context, 24.0f);
		smallTextSize = CommonUtils.dip2px(context, 22.0f);
		dayTextSize = smallTextSize;
		smallSubTextSize = CommonUtils.dip2px(context, 11.0f);
		largeSubTextSize = CommonUtils.dip2px(context, 11.0f);
		subTextSize = smallSubTextSize;

	    markerSize = CommonUtils.dip2px(context, 7.0f);
	    smallIconSize = CommonUtils.dip2px(context, 9.0f);
	    mediumIconSize = CommonUtils.dip2px(context, 11.0f);
	    largeIconSize = CommonUtils.dip2px(context, 11.0f);
	    tinyIconSize = CommonUtils.dip2px(context, 10.0f);
	    
	    eventTextSize = CommonUtils.dip2px(context, 9.0f);
	    bitmapWidth = CommonUtils.dip2px(context, 42.0f);
	    bitmapHeight = CommonUtils.dip2px(context, 14.0f);

        ecalendarSettings = AppSettings.getInstance(context);
        setDefaultValues(ecalendarSettings.getCalendarMode());
        showDetails = ecalendarSettings.isRecordsShownInCalendar();

        applyTheme(false);
	}

    /**
     * Only the day number changes size between modes, 22dp versus 24dp, because both sub-text
     * sizes are 11dp.
     */
    private void setDefaultValues(int monthLayoutMode) {
        if (monthLayoutMode == 1) {
            // Large Month Layout
            layoutMode = 1;
            dayTextSize = largeTextSize;
            subTextSize = largeSubTextSize;
        } else {
            // Smaller Months
            layoutMode = 0;
            dayTextSize = smallTextSize;
            subTextSize = smallSubTextSize;
        }
    }
    /**
     * Cached so that drawing does not create a Calendar per cell; refreshIfChanged calls it again
     * so that a date change is picked up.
     */
    public void getToday(){
    	Calendar now = Calendar.getInstance();
        todayYear = now.get(Calendar.YEAR);
        todayMonth = now.get(Calendar.MONTH) + 1;
        todayDay = now.get(Calendar.DAY_OF_MONTH);
    }
    /**
     * If buildCells throws, the previous cells stay because they are only swapped at its end.
     * Clearing the cache makes icons reload at the current sizes, and postInvalidate may be called
     * off the UI thread.
     */
    public void refresh() {
        setDefaultValues(ecalendarSettings.getCalendarMode());
        try {
            buildCells(dayList, selectedDay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recycleBitmaps();
        postInvalidate();
    }

    /**
     * Records are treated as hidden when all three category flags are off. A rebuild happens only
     * if the old or new value is true, so off-to-off does nothing; for example true to false
     * rebuilds without event bars.
     */
    public void updateSettings() {
        boolean setShow = ecalendarSettings.isRecordsShownInCalendar();
        boolean setShowFes = ecalendarSettings.isSettingFlag(94);
        boolean setShowTask = ecalendarSettings.isSettingFlag(95);
        boolean setShowNote = ecalendarSettings.isSettingFlag(96);
        if ((!setShowFes && !setShowTask && !setShowNote)){
        	setShow = false;
        }
        if( showDetails | setShow ){
        	showDetails = setShow;
        	refreshDelayed();
        }
    }
    
    
    /**
     * Same effect as redrawView: cached bitmaps are dropped and reloaded on the next draw.
     */
    public void reloadView(){
    	recycleBitmaps();
        postInvalidate();
    }
    
    public void redrawView(){
    	recycleBitmaps();
        postInvalidate();
    }

	/**
	 * Positions passed to both interfaces are 1-based cell indices, (row - 1) * 7 + column.
	 */
	public static interface OnItemClickListener {
		public void onItemClick(int position);
		public void onEmptyCellClick(int position);
	}
	public static interface OnItemLongClickListener {
		public void onItemLongClick(int position);
	}
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	/**
	 * 来设置主题
	 */
	public void applyTheme(boolean refresh) {
		mCirclePaint_stroke.setColor(AppConfig.themeColor);
	    String theme = ecalendarSettings.getSkinName();
	    boolean isYanZHi = theme.toLowerCase().equals("bg_yanzhi_default");
	    if (isYanZHi != yanzhiTheme ) {
	        yanzhiTheme = isYanZHi;
	        if (yanzhiTheme) {
	            taskTextColor = 0xfff9dbd5;
	            todoTextColor = 0xfff9dbd5;
	            noteTextColor = 0xfff9dbd5;
	            festivalTextColor = 0xfffff6cc;
	        } else {
	            taskTextColor = getResources().getColor(R.color.myday_task_text);
	            todoTextColor = getResources().getColor(R.color.myday_todo_text);
	            noteTextColor = getResources().getColor(R.color.myday_note_text);
	            festivalTextColor = getResources().getColor(R.color.myday_festival_text);
	        }
	        if (refresh) {
	            refreshDelayed();
	        }
	    }else{
	    	if( refresh )
	    		postInvalidate();
	    }
	    
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		mViewWidth = getWidth();
		mViewHeight = getHeight();
		// Recomputed from the current weekend color at alpha 38 on every draw, so a changed
		// weekend color shows up without a rebuild.
		lightBlueColor = withAlpha(AppConfig.weekendColor);

		//统计一共多少行
		final int weekCount = (dayList.size()/7 + ((dayList.size() % 7 == 0) ? 0 : 1));

		if( weekCount > 0 ){
		
			// Large mode divides the view height minus three paddings; small mode splits a fixed
			// 310dp, for example 62dp per row for 5 rows.
			if( layoutMode == 1 )
				mCellHeight = ( mViewHeight - (3*mPadding) ) / weekCount;
			else
				mCellHeight = CommonUtils.dip2px(context, 310.0f) / weekCount;
			
			// The 2dp side padding is removed before the width is split into seven columns.
			mCellWidth = ( mViewWidth - (2*mHorizontalPadding) ) / 7.0f;
	
			int intentDay = -1;
			// Turns the 1-based selection into a 0-based list index; row 2, column 3 gives 9. It
			// stays -1 when there is no selection.
			if (mSelectedRow > 0 && mSelectedCol > 0) {
				intentDay = ((mSelectedRow - 1) * 7 ) + (mSelectedCol - 1);
			}
	
			gapSize = CommonUtils.dip2px(context, 6.0f);
			
			// Vertical gap under the label line: 4dp in large mode, 1dp for six-row small months
			// and 2dp otherwise.
			if( layoutMode == 1 ){
				cellGap = mPadding * 2; 
			}else if(weekCount >= 6){
				cellGap = mPadding / 2;
			}else{
				cellGap = mPadding;
			}
			
			for (int week = 0; week < weekCount; week++) {
				drawWeek( week, canvas, intentDay);
			}
			// Child views are drawn after the grid so they appear on top; with an empty day list
			// neither the grid nor the children are drawn.
			super.dispatchDraw(canvas);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Always returns true so that the detector sees the whole gesture; onDown also returns true
	 * for the same reason.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * y_base is the top of the row, offset by 1.5 paddings. An exception is printed and skips the
	 * rest of that row only.
	 */
	private void drawWeek(int week, Canvas canvas, int intentDay) {
		float y_base = mPadding * 1.5f + (mCellHeight * week);
		
		int max = dayList.size();

		mNumPaint.setTextSize(dayTextSize);
		
		try {
			for (int day = 0; day < 7; day++) {
				int cellIndex = (week * 7) + day;
				// Stops the row when either dayList or cells runs short, which happens if cells
				// were not rebuilt for the current list.
				if (cellIndex >= max || cellIndex >= cells.size()) {
					return;
				}

				float x_base = mHorizontalPadding +(day * mCellWidth);
				CalendarDay calendarDay = dayList.get(cellIndex);
				CellInfo cell = cells.get(cellIndex);
		
				if (calendarDay.day > 0) {
					boolean isTodaySelected = false;
					int nIsMonth = 0;
					mCirclePaint_fill_red.setColor(AppConfig.themeColor);
					mCirclePaint_stroke.setColor(AppConfig.themeColor);
					// The highlight box is 42dp plus 5dp wide and centered; a cell narrower than
					// that gives a negative margin and the box spills over.
					float circleWidth = bitmapWidth + mPadding * 2.5f;
					float margin = (mCellWidth - circleWidth) / 2.0f;
					// Today gets a filled box, themed when selected and gray when not. When today
					// is in the selected month and a holiday bitmap exists, nIsMonth is 1 and the
					// box is outlined instead.
					if (todayYear == calendarDay.year && todayMonth == calendarDay.month && todayDay == calendarDay.day ) {
						if( calendarDay.month == selectedMonth && HolidayAdManager.getInstance(context).getHolidayBitmap() != null )
							nIsMonth = 1;
						if (todayYear == selectedYear && todayMonth == selectedMonth
								&& todayDay == selectedDay) {
							// 今天选中
							if( nIsMonth != 0 )
								mCirclePaint_stroke.setColor(AppConfig.themeColor);
							else
								mCirclePaint_fill_red.setColor(AppConfig.themeColor);
						} else {
							// 今天未选中
							if( nIsMonth != 0 )
								mCirclePaint_stroke.setColor(getResources().getColor(R.color.color_BEBEBE));
							else
								mCirclePaint_fill_red.setColor(getResources().getColor(R.color.color_BEBEBE));
						}
						if( nIsMonth != 0 ){
							// The box runs from one padding below the row top down past the day
							// number and the label line, with 8dp corner radius (4 * mPadding).
							canvas.drawRoundRect(new RectF(x_base + margin, mPadding + y_base, margin + x_base + circleWidth,
									dayTextSize + y_base + gapSize + subTextSize + cellGap + gapSize + mPadding * 2), mPadding*4, mPadding*4, mCirclePaint_stroke);
						}else{
							canvas.drawRoundRect(new RectF(x_base + margin, mPadding + y_base, margin + x_base + circleWidth,
									dayTextSize + y_base + gapSize + subTextSize + cellGap + gapSize + mPadding * 2), mPadding*4, mPadding*4, mCirclePaint_fill_red);
						}
						isTodaySelected = true;
					} else if (cellIndex == intentDay) {
						canvas.drawRoundRect(new RectF(x_base + margin, mPadding + y_base, margin + x_base + circleWidth,
								dayTextSize + y_base + gapSize + subTextSize + cellGap + gapSize + mPadding * 2), mPadding*4, mPadding*4, mCirclePaint_stroke);
					}
					
					mLunarPaint.setTextSize(subTextSize);
					// Cells outside the selected month use the light colors. A filled today box
					// gets white text, and weekIndex 0 or 6 uses the weekend color.
					if( calendarDay.month != selectedMonth ){
                        if( isTodaySelected && nIsMonth == 0){
                            mNumPaint.setColor(getResources().getColor(R.color.white));
                            mLunarPaint.setColor(getResources().getColor(R.color.white));
                        } else {
                            if (calendarDay.weekIndex == 0 || calendarDay.weekIndex == 6) {
                                mNumPaint.setColor(lightBlueColor);
                            }else{
                                mNumPaint.setColor(lightBlackColor);
                            }
                            
                            // textType 0 is a plain lunar day, 1 a festival label (green) and 2 a
                            // red label, as assigned in buildCells.
                            if (cell.textType == 0) {
                                mLunarPaint.setColor(lightBlackColor);
                            } else if (cell.textType == 1) {
                                mLunarPaint.setColor(lightGreenColor);
                            } else if (cell.textType == 2) {
                                mLunarPaint.setColor(lightRedColor);
                            }
                        }
                    } else {
                        if( isTodaySelected && nIsMonth == 0){
    						mNumPaint.setColor(getResources().getColor(R.color.white));
    						mLunarPaint.setColor(getResources().getColor(R.color.white));
    					} else {
                            if (calendarDay.weekIndex == 0 || calendarDay.weekIndex == 6) {
                                mNumPaint.setColor(AppConfig.weekendColor);
                            }else{
                                mNumPaint.setColor(blackTextColor);
                            }
                            
                            if (cell.textType == 0) {
                                mLunarPaint.setColor(blackDayColor);
                            } else if (cell.textType == 1) {
                                mLunarPaint.setColor(greenTextColor);
                            } else if (cell.textType == 2) {
                                mLunarPaint.setColor(redTextColor);
                            }
	                   }
					}
				    
					//绘制日期：横向居中
					float textTop = dayTextSize + y_base + gapSize;
					// Centered horizontally using the width measured in buildCells, so the font
					// size at build time must match dayTextSize.
					canvas.drawText(String.valueOf(calendarDay.day), x_base + (mCellWidth - cell.dayTextWidth) / 2.0f, textTop, mNumPaint);
					// Right edge of the number relative to the cell's left side, used to place the
					// cycle mark; a 100px cell and 30px number give 65.
					int textRight = (int) ((mCellWidth + cell.dayTextWidth) / 2.0f);

					// The holiday bitmap replaces the label line only for today in the selected
					// month; textTop advances only if the bitmap could be obtained.
					if( isTodaySelected && calendarDay.month == selectedMonth && HolidayAdManager.getInstance(context).getHolidayBitmap() != null ) {
						Bitmap background = getBackgroundBitmap( bitmapWidth, bitmapHeight );
						if( background != null){
							//节假日AD背景
							canvas.drawBitmap(background, mPadding + x_base + (mCellWidth - (mPadding*2) - bitmapWidth ) / 2.0f, mPadding + textTop, null);
							textTop += (float) (subTextSize + cellGap);
						}
					}else{
						String lunarText = cell.lunarText;
						//绘制农历:横向居中
						float lunarLeft = (mCellWidth - cell.lunarTextWidth) / 2.0f + x_base;
						textTop += (float) (subTextSize + cellGap);
						canvas.drawText(lunarText, lunarLeft, textTop, mLunarPaint);
					}
					//请假
					if (calendarDay.dayType == 0 || calendarDay.dayType == 1) {
						drawLeaveIcon(canvas, x_base, y_base, calendarDay.dayType, gapSize, circleWidth, calendarDay.month == selectedMonth, isTodaySelected);
					}
					//大姨妈
					if (preferences.isMcShowMonth() && (calendarDay.cycleType != 0)) {
						drawCycleMark(canvas, x_base, y_base, calendarDay.cycleType, gapSize, textRight, calendarDay.month == selectedMonth, isTodaySelected);
					}
					
					// Icons appear only in large mode. The next line starts at the icon size minus
					// 4dp below the label, so the event bars overlap the icon's lower part
					// slightly.
					if (layoutMode == 1 && calendarDay.iconResId != -1 ) {
						textTop = mPadding / 2 + textTop;
						Bitmap bitmap = loadIcon( calendarDay.iconResId, 0);
	                    if( bitmap != null ){
	                    	canvas.drawBitmap(bitmap, (mCellWidth - smallIconSize) / 2.0f + x_base, textTop,
								null);
	                    	textTop += (float) (smallIconSize - mPadding*2);
	                    }
					}

					// Event bars start 4dp (2 * mPadding) below the current text line.
					if (cell.eventCount > 0) {
						//绘制事件
						drawEventLabels(canvas, x_base, y_base,
								cell, (int) (textTop + mPadding*2),
								gapSize, isTodaySelected, calendarDay.month == selectedMonth);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Cycle value 2 and 3 draw bitmaps and 1 draws a small pink circle; other values draw nothing.
     * Gray or faded variants are used when the day is neither in the selected month nor today.
     */
    private void drawCycleMark( Canvas canvas, float x_base, float y_base ,int nCycleDot, int gap, int lastLeft, boolean isMonth, boolean isSelectedDay){
		if (nCycleDot == 2) {//月经期
		    int imgId = R.drawable.img_home_menses;
			if (!isMonth && !isSelectedDay){
				imgId = R.drawable.img_home_menses_gray;
			}
			// Loaded with type 3, the 10dp size, while value 3 uses type 2 (11dp). The first load
			// fixes the cached size for that id.
			Bitmap bitmap = loadIcon( imgId, 3);
			if( bitmap != null )
				canvas.drawBitmap(bitmap, lastLeft + x_base
	                + mPadding,
			        gap + y_base + mediumIconSize + mPadding/2,
	                null);

		}else if (nCycleDot == 3) {//排卵期
		    int imgId = R.drawable.img_home_ovulation;
		    if (!isMonth && !isSelectedDay){
                imgId = R.drawable.img_home_ovulation_gray;
            }
            Bitmap bitmap = loadIcon( imgId, 2);
            if( bitmap != null )
                canvas.drawBitmap(bitmap, lastLeft + x_base
                    + mPadding,
                    gap + y_base + mediumIconSize + mPadding/4,
                    null);

		} else if (nCycleDot == 1) {//安全期
		    if (!isMonth && !isSelectedDay) {
                menstrualCircle.setColor(Color.argb(80, 243, 207, 240));
            } else {
                menstrualCircle.setColor(Color.rgb(243, 207, 240));
            }
            canvas.drawCircle(lastLeft + x_base
                + mPadding*3.5f, gap + y_base + mediumIconSize + mPadding*3.5f, mPadding*1.5f,
                menstrualCircle);
		}
    }

    /**
     * The badge sits inside the top-right corner of the highlight box, one padding in from its
     * right edge and 4dp below the row top. Days outside the selected month use the alternate
     * drawable.
     */
    private void drawLeaveIcon( Canvas canvas, float x_base, float y_base, int nIsLeave, int gap, float circleWidth, boolean isMonth, boolean isSelectedDay ){
		if (nIsLeave == 0) {
			int imgId = R.drawable.icon_month_jia;
			if (!isMonth){
				imgId = R.drawable.icon_month_jia_other;
			}
			Bitmap bitmap = loadIcon( imgId, 1);
            if( bitmap != null ){
            	int adjust = bitmap.getWidth();
			    canvas.drawBitmap(bitmap, (mCellWidth - circleWidth) / 2.0f + x_base + circleWidth - adjust - mPadding,
				        mPadding * 2 + y_base,
			                null);
            }
		} else if (nIsLeave == 1) {
			int imgId = R.drawable.icon_month_ban;
			if (!isMonth){
				imgId = R.drawable.icon_month_ban_other;
			}
			Bitmap bitmap = loadIcon(imgId, 1);
            if( bitmap != null ){
            	int adjust = bitmap.getWidth();
                canvas.drawBitmap(bitmap, (mCellWidth - circleWidth) / 2.0f + x_base + circleWidth - adjust - mPadding,
    			        mPadding * 2 + y_base, null);
            }
		} 
    }
    
	/**
	 * Draws as many bars as fit between top and the bottom of the row, with at least one. Small
	 * mode allows at most two bars; without details, a single gray dot is drawn instead.
	 */
	private void drawEventLabels(Canvas canvas, float x_base, float y_base,
			CellInfo cell, int top, int gap, boolean isToday,
			boolean isMonth) {
		if (cell.visibleEventCount > 0) {
			if(showDetails){
				int dayHeight = (int) (mCellHeight + y_base);
				int eventHeight = eventTextSize + mPadding;
				int eventLeft;
				// Small mode gains two extra paddings of room. For example, with a 65px row
				// bottom, top 50 and padding 2, that is 19px; at an 11px bar height, 19 / 11 = 1
				// bar.
				int validHeight = (layoutMode == 0 ? mPadding*2 : 0) + dayHeight - top;
				int eventCount = validHeight / eventHeight;
				if (eventCount < 1) {
					eventCount = 1;
				}else if(layoutMode == 0){
					eventCount = Math.min(eventCount, 2);
				}
				// Used as the end index of the loop below, not as a count, once the start index
				// has been shifted.
				eventLeft = Math.min(cell.visibleEventCount, eventCount);
	
				int start;
				// Start from the first hidden event that is all-day or not yet past
				if (isToday && layoutMode == 0 && cell.visibleEventCount > eventLeft) {
					int all = cell.visibleEventCount - eventLeft + 1;
					Calendar rightNow = Calendar.getInstance();
					// Times are HHMM integers, so 14:05 becomes 1405, the same format that
					// buildCells stores in eventTimes.
					int nowTIme = rightNow.get(Calendar.HOUR_OF_DAY) * 100 + rightNow.get(Calendar.MINUTE);
					boolean find = false;
					for(start = 0; start < all; ++start)
					{
						if(cell.eventAllDay[start] || cell.eventTimes[start] > nowTIme)
						{
							find = true;
							break;
						}
					}
					if(!find)
					{
						--start;
					}
					// Shifting the end by start keeps the window length; start 2 with length 2
					// draws slots 2 and 3.
					eventLeft += start;
				} else {
					start = 0;
				}
	
				int eventTop = top;
				int width;
				for (int i = start; i < eventLeft; i++) {
	
					// Slots left empty by filtering in buildCells are skipped and take no vertical
					// space.
					if (!TextUtils.isEmpty(cell.eventTexts[i])) {
						width = (int) x_base;
						RectF oval = new RectF();
						oval.left = width + mPadding*3;
						oval.top = eventTop;
						oval.right = width + mCellWidth - mPadding*3;
						oval.bottom = oval.top + eventHeight;
						// Bars outside the selected month are faded to alpha 38; the text color
						// below is faded the same way.
						if( isMonth )
							mLunarPaint.setColor(cell.eventColors[i]);
						else
							mLunarPaint.setColor(withAlpha(cell.eventColors[i]));
						//绘制背景颜色
						mLunarPaint.setStyle( Paint.Style.FILL );
						canvas.drawRoundRect(oval, mPadding, mPadding, mLunarPaint);
						
						if( isMonth )
							mLunarPaint.setColor(dimmedTextColor);
						else
							mLunarPaint.setColor(withAlpha(dimmedTextColor));
						mLunarPaint.setTextSize(eventTextSize);
						try {
						   // The baseline is the bar top plus the text size minus mPadding / 5 in
						   // integer division, which is 0 for a 2px padding and 1 for 6px.
						   canvas.drawText(cell.eventTexts[i], width
							        + (mCellWidth - cell.eventTextWidths[i]) / 2.0f, eventTextSize + eventTop
							        - (mPadding / 5), mLunarPaint);
						} catch (Exception e) {
						}
						// Adds one pixel between bars on top of the bar height.
						eventTop += (eventHeight + 1);
					}
				}
			}else{
				// The dot sits centered at the top of the cell, gap pixels below the row top, with
				// a radius of one padding.
				mInfoPaint.setColor(Color.rgb(211, 211, 211));
				canvas.drawCircle(mCellWidth / 2.0f + x_base,
						gap + y_base, mPadding, mInfoPaint);
			}
		}
	}
	
	/**
	 * Keeps the RGB channels and forces alpha to 38, the same faded level as the light colors.
	 */
	private int withAlpha(int color){
	    return Color.argb(38, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	/**
	 * The int accumulator truncates after each addition. Three glyphs of 7.6px give 7, then 14,
	 * then 21, not 22.
	 */
	private int measureTextWidth( Paint paint, String pStr){
		float[] widths = new float[(pStr).length()];
		paint.getTextWidths(pStr, widths);
		int count = widths.length;
		int curWidth = 0;
		for (int i = 0; i < count; i++) {
			curWidth += widths[i];
		}
		return curWidth;
	}

	/**
	 * The selection is reset here and set again inside buildCells from the passed day. invalidate
	 * is called directly, so this runs on the UI thread.
	 */
	public void setEvents(ArrayList<CalendarDay> dayList, int todayDay) {
		mSelectedRow = 0;
		mSelectedCol = 0;
		selectedDay = todayDay;
		this.dayList = dayList;
		if(dayList.size()>0){
			// Year and month are taken from entry 10, which lies in the second row of the grid.
			CalendarDay calendarDay = dayList.get(10);
			selectedYear = calendarDay.year;
			selectedMonth = calendarDay.month;
		}
		try {
			buildCells(dayList , todayDay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		invalidate();
	}

	/**
	 * Rebuilds when the changed year and month match the selected month or the month of the first
	 * or last grid entry, which covers days spilling over from neighboring months. Lists of seven
	 * or fewer entries only check the selected month.
	 */
	public void refreshIfChanged( int inYear, int inMonth) {
		
		getToday();
		
		int dayCount = dayList.size();
		if(dayCount > 7 ){
			CalendarDay oDay = dayList.get(0);
			CalendarDay nDay = dayList.get(dayCount - 1);
			int y1 = oDay.year;
			int m1 = oDay.month;
			int y2 = nDay.year;
			int m2 = nDay.month;
	
			if ((selectedMonth == inMonth && selectedYear == inYear) || (m1 == inMonth && y1 == inYear) 
					|| (m2 == inMonth && y2 == inYear)) {
				refreshDelayed();
			}
		} else {
			if ((selectedMonth == inMonth && selectedYear == inYear)){
				refreshDelayed();
			}
		}
	}

	/**
	 * The cells are rebuilt at once and the redraw is posted. getHandler returns null while the
	 * view is detached, so then no redraw is scheduled.
	 */
	private void refreshDelayed() {
		mSelectedRow = 0;
		mSelectedCol = 0;
		
		try {
			buildCells(dayList, selectedDay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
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
	
	/**
	 * Selects the first cell in the selected month with that day number; index 9 gives row 2,
	 * column 3. With no match, row and column stay 0 and the selection is cleared. It redraws only
	 * on a change.
	 */
	public void setDate(int day) {
		int row = 0, col = 0;
		this.selectedDay = day;
		if( dayList != null && dayList.size() > 0){
	        int size = dayList.size();
    	    for (int i = 0 ; i < size; i++) {
				CalendarDay d = dayList.get(i);
				if (d.day > 0 && d.day == day && d.month == selectedMonth) {
					row = (i / 7) + 1;
					col = (i - ((row - 1) * 7)) + 1;
					break;
				}
			}
	        
		}
		if ((row != mSelectedRow) || (col != mSelectedCol)) {
			mSelectedRow = row;
			mSelectedCol = col;
			invalidate();
		}
	}

	public ArrayList<CalendarDay> getData() {
		return dayList;
	}

	/**
	 *  计算日历Grid中的单元格，主要包括以下内容：
	 *  1、单元格内的事件，事件类型：节气、节日、标记为重要的事件、系统事件、备注、任务；
	 *  2、计算日期对应的农历；
	 */
	public void buildCells(final ArrayList<CalendarDay> data , int inDay) {
		if(importantFestivals.size() == 0){
			String[] strs = context.getResources().getStringArray(R.array.important_festivals);
			for (String string : strs) {
				importantFestivals.add(string);
			}
		}
		
		boolean setShowFes = ecalendarSettings.isSettingFlag(94);
		boolean setShowTask = ecalendarSettings.isSettingFlag(95);
		boolean setShowNote = ecalendarSettings.isSettingFlag(96);
		ArrayList<CellInfo> newCells = new ArrayList<CellInfo>();
		if (data != null && data.size() > 0) {
			int count = data.size();

			ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
			CalendarDay day = null;
			CellInfo cellInfo;
			for (int i = 0; i < count; i++) {
				cellInfo = new CellInfo();
				day = data.get(i);
				if (day.day <= 0) {
					// 不属于任何日期的空格子
					newCells.add(cellInfo);
					continue;
				}
				
				// Side effect: updates the selection fields for the cell that matches inDay in the
				// selected month.
				if (day.day == inDay && day.month == selectedMonth) {
					mSelectedRow = (i / 7) + 1;
					mSelectedCol = (i - ((mSelectedRow - 1) * 7)) + 1;
				}
				//这里根据iestival的值来判断是否有节日
				JSONObject obj = day.getFestivalJson(false);

                // With no JSON object, iestival stays 999 and festivals stays null; sub_catid 998
                // also leaves the title null.
                int iestival = 999;
                int ifestivalId = -1;
                String festivals = null;
                
				try {
					if( obj != null ){

						// optInt returns 0 when the key is missing, so such an object goes down
						// the non-999 branches.
						iestival = obj.optInt("sub_catid");
						
						if( iestival != 998 ){
							festivals = obj.optString("title");
							ifestivalId = obj.optInt("id");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A null title never matches, because the list holds only strings from the
				// resource array.
				if (importantFestivals.contains(festivals)) {
					cellInfo.festivalId = ifestivalId;
					cellInfo.lunarText = festivals;
					cellInfo.textType = 1;
				} else if (!TextUtils.isEmpty(day.solarTerm)) {
					CnNongLiManager lm = new CnNongLiManager();
					// The id depends on whether the day equals getJieqi's value for index (month -
					// 1) * 2; March gives solarTermBaseId - 4 on a match and - 5 otherwise. The id
					// is later used to drop the matching event.
					int julkeyMonth = lm.getJieqi(day.year, (day.month-1)*2);
									
					if(  day.day ==  julkeyMonth){
						cellInfo.festivalId = CalendarRepository.solarTermBaseId - ((day.month-1)*2);
					}else{
						cellInfo.festivalId = CalendarRepository.solarTermBaseId - ( (day.month-1)*2 + 1);
					}
					
					cellInfo.lunarText = day.solarTerm;
					cellInfo.textType = 2;
				} else if( iestival == 999 && !TextUtils.isEmpty(festivals) ) {
					//系统事件
					cellInfo.festivalId = ifestivalId;
					cellInfo.lunarText = festivals;
					cellInfo.textType = 1;
				} else if (!TextUtils.isEmpty(day.festivalText)) {
					cellInfo.lunarText = day.festivalText;
					cellInfo.textType = 2;
				} else if ( !TextUtils.isEmpty(festivals) && (iestival != 998 )  && (iestival != 999)) {
					//系统的事件
					cellInfo.festivalId = ifestivalId;
					cellInfo.lunarText = festivals;
					cellInfo.textType = 1;
				} else if (day.lunarDay == 1) {
					cellInfo.lunarText = day.lunarMonthText;
					cellInfo.textType = 2;
				} else {
					cellInfo.lunarText = day.lunarDayText;
					cellInfo.textType = 0;
				}

				// Labels are capped at four characters before measuring.
				if (cellInfo.lunarText.length() > 4) {
					cellInfo.lunarText = cellInfo.lunarText.substring(0, 4);
				}
				
				// Widths are measured at the current sizes, so a change of layout mode needs a
				// rebuild, as refresh does.
				mInfoPaint.setTextSize(subTextSize);
				cellInfo.lunarTextWidth = measureTextWidth( mInfoPaint, cellInfo.lunarText);

				cellInfo.dayText = String.valueOf(day.day);
				mInfoPaint.setTextSize(dayTextSize);
				cellInfo.dayTextWidth = measureTextWidth(mInfoPaint, cellInfo.dayText);

				// One list is reused for every day; events with lineType 4 or subCatId 998 never
				// reach the cell.
				eventList.clear();
				for (CalendarEvent e : day.events) {
					if( e.lineType != 4 && e.subCatId != 998 )
						eventList.add(e);
				}
				
				boolean isToday = false;
				if (todayYear == day.year && todayMonth == day.month && todayDay == day.day) {
					isToday = true;
				}
				if (eventList != null && !eventList.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					int len = eventList.size();

					for (int ii = 0; ii < len; ++ii) {

						if( eventList.get(ii) == null )
							continue;

						// Events with subCatId 5001, or whose id equals the label's festivalId,
						// are dropped unless the day is today and a holiday bitmap exists. ii and
						// len step back so the shifted next element is not skipped.
						if(
						(eventList.get(ii).subCatId == 5001 || eventList.get(ii).id == cellInfo.festivalId ) &&
							(!isToday || HolidayAdManager.getInstance(context).getHolidayBitmap() == null )
							){
								eventList.remove(ii);
								ii--;
								len--;
						}
					}

					// Sorted by start time only when details are shown, since otherwise only the
					// count is used.
					if(len > 1 && showDetails)
						Collections.sort(eventList ,eventComparator);
					// At most four slots are prepared, while eventCount keeps the full count after
					// removals.
					cellInfo.allocate( Math.min(len, 4));
					
					cellInfo.eventCount = eventList.size();
					if( showDetails ){
						// Before the first draw mCellWidth is 0, so a seventh of the screen width
						// is used instead. Six paddings are removed to match the bar's inset of
						// three paddings on each side.
						float maxWidth = mCellWidth > 0? mCellWidth : AppConfig.screenWidth/7;
						maxWidth -= mPadding*6;
						int startPosition = 0;
						// For today with more than four events, the four slots start at the first
						// event that is all-day or starts after now, searched among the first
						// eventCount - 3 events. With 6 events and no match, start ends at 2, so
						// events 2 to 5 fill the slots.
						if(cellInfo.eventCount > 4 && day.day == todayDay && day.month == todayMonth && day.year == todayYear){
							int all = cellInfo.eventCount - 3;
							Calendar rightNow = Calendar.getInstance();
							int nowTime = rightNow.get(Calendar.HOUR_OF_DAY) * 100 + rightNow.get(Calendar.MINUTE);
							boolean find = false;
							for(startPosition = 0; startPosition < all; ++startPosition)
							{
								CalendarEvent event = eventList.get(startPosition);
								if(!event.allDay && (event.shour * 100 + event.sminute <= nowTime))
								{
									continue;
								}
								find = true;
								break;
							}
							if(!find)
							{
								--startPosition;
							}
						}
						// Slots and list positions advance together. An event rejected by the
						// filter leaves its slot with null text, and the slot is not refilled.
						for(int ii = 0; ii < cellInfo.visibleEventCount; ++ii, ++startPosition){
							sb.setLength(0);
	
							CalendarEvent ele = eventList.get(startPosition);
							// Each category flag hides its own kinds of events by lineType and
							// subCatId; a null element is skipped as well.
							if( ele == null ||
									((ele.subCatId == 1000 || ele.subCatId == 8001) && !setShowFes) ||
									(ele.lineType == 2 && ele.subCatId != 998 && ele.subCatId != 999 && !setShowNote) ||
									((ele.lineType == 1 || ele.subCatId == 8002 ) && !setShowTask)
									)
								continue;

							if(  ele.lineType == 8 && ele.isSystem )
							{
								try {
									CalendarEventBean oBean = (CalendarEventBean) ele;
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									cellInfo.eventColors[ii] = taskTextColor;
								}
								sb.append( ele.title );
							}
							//待办
							else if (ele.lineType == 4){
								cellInfo.eventColors[ii] = todoTextColor;
		                        sb.append( ele.title );
							}else{
								// Only the text half of the result is used. The color follows
								// lineType: 2 uses the festival color, 1 or 8 with subCatId 8002
								// the note color, and the rest the task color.
								String[] eventString = getEventText(context, ele);
								
								if( 2 == ele.lineType )
									cellInfo.eventColors[ii] = festivalTextColor;
								else if(  1 == ele.lineType || (8 == ele.lineType && 8002 == ele.subCatId) )
									cellInfo.eventColors[ii] = noteTextColor;
								else
									cellInfo.eventColors[ii] = taskTextColor;
								
								sb.append(eventString[0]);
							}
								
							
							String text1 = sb.toString();
							
							
							// A character cap is applied first, then the pixel cut below. With a
							// 60px limit and 9px glyphs, the seventh glyph reaches 63, so the text
							// is cut to six characters at 54px.
							final int MAX_EVENT_TEXT_LENGTH = 15;
							if ( text1.length() > MAX_EVENT_TEXT_LENGTH) {
								// Shorten string
								sb.delete(MAX_EVENT_TEXT_LENGTH, text1.length());
								text1 = sb.toString();
							}
							cellInfo.eventTexts[ii] = text1;
							
							float[] widths = new float[(text1).length()];
							mInfoPaint.setTextSize(eventTextSize);
							mInfoPaint.getTextWidths(text1, widths);
							int count1 = widths.length;
							int curWidth = 0;
							for (int j = 0; j < count1; j++) {
								curWidth += widths[j];
								if( curWidth > maxWidth ){
									cellInfo.eventTexts[ii] = text1.substring(0, j);
									curWidth -= widths[j];
									break;
								}
							}

							// The stored width leaves out the glyph that was cut, so
							// drawEventLabels centers the shortened text correctly.
							cellInfo.eventTextWidths[ii] = curWidth;
							cellInfo.eventAllDay[ii] = ele.allDay;
							// Stored as HHMM for the time-window search in drawEventLabels.
							cellInfo.eventTimes[ii] = ele.shour * 100 + ele.sminute;
						}
					}
				}
				newCells.add(cellInfo);
			}

			// cells are swapped only after every day is built; an empty or null data list leaves
			// the previous cells in place.
			eventList.clear();
			cells.clear();
			cells.addAll(newCells);

		}
	}

	/**
	 * Returns the display text and the color string from extraData. Images are counted from
	 * "image" and from "medias" entries of type 1 (the default), voice from type 2; a parse error
	 * keeps the counts reached so far.
	 */
	private String[] getEventText(Context context, CalendarEvent e) {
		String text="";
		String bgColor = "";
		int imgCount = 0;
        int voiceCount = 0;
		if(!TextUtils.isEmpty(e.extraData)){
			//保存额外数据，颜色，图片数量
			try{
				JSONObject jsonObject = new JSONObject(e.extraData);
                bgColor = jsonObject.optString("color", "");
                String oldImage = jsonObject.optString("image", "");
                if(!TextUtils.isEmpty(oldImage)) imgCount++;

                JSONArray mediaArray = jsonObject.optJSONArray("medias");
                int l = mediaArray != null ? mediaArray.length() : 0;
                int type;
                for (int i = 0; i < l; ++i) {
                    JSONObject media = mediaArray.getJSONObject(i);
                    type = media.optInt("type", 1);
                    switch (type) {
                    case 1:
                        ++imgCount;
                        break;
                    case 2:
                        ++voiceCount;
                        break;
                    default:
                        break;
                    }
                }
			} catch (Exception ex) {
			    ex.printStackTrace();
			}
		}
        // For lineType 1 or 8 the order is title, note, then a picture, voice or untitled label
        // chosen from the media counts.
        if ((e.lineType == 1) || (e.lineType == 8)) {
            String shtitle = e.title.trim();
            String shcontent = e.note.trim();

            if (!TextUtils.isEmpty(shtitle)) {
                text = shtitle;
            } else if (!TextUtils.isEmpty(shcontent)) {
                text = shcontent;
            } else if (voiceCount <= 0 && imgCount > 0) {
                text = context.getString(R.string.picNote);
            } else if (voiceCount > 0 && imgCount <= 0) {
                text = context.getString(R.string.voiceNote);
            } else {
                text = context.getString(R.string.notitleNote);
            }
        
        } else if (e.lineType == 2) {			//节日
            String shtitle = e.title.trim();
    
            if (!TextUtils.isEmpty(shtitle)) {
                text = shtitle;
            } else if (!TextUtils.isEmpty(e.note)) {
                text = e.note.trim();
            }else
                text = "";

        }else{
    		String shtitle = e.note.trim();
            if (!TextUtils.isEmpty(shtitle)) {
                text = shtitle;
            } else if (e.title != null) {
                text = e.title.trim();
            } else{
            	text = "";
            }
        }
        return new String[]{text, bgColor};
    }

	/**
	 * Orders events by HHMM start time. Ties return 0, and Collections.sort is stable, so equal
	 * times keep their list order.
	 */
	class EventComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            final CalendarEvent e1 = (CalendarEvent) lhs;
            final CalendarEvent e2 = (CalendarEvent) rhs;
            int t1 = e1.shour * 100 + e1.sminute;
            int t2 = e2.shour * 100 + e2.sminute;
            if(t1 > t2)
            {
                return 1;
            }
            else if(t1 < t2)
            {
                return -1;
            }
            return 0;
        }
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
	 * The 1-based column is x divided by the truncated cell width, plus one for any remainder.
	 * With 50px cells, x = 120 gives column 3, and x = 100 gives 2. The column is capped at 7;
	 * rows are bounded by the list-size check.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		if ((mCellWidth == 0) || (mCellHeight == 0))
			return;

		int cellClicked = 0;

		cellClicked = x / (int) mCellWidth;
		if ((x % (int) mCellWidth) > 0)
			cellClicked++;
		if (cellClicked > 7)
			cellClicked = 7;

		int rowClicked = y / (int) mCellHeight;
		if ((y % (int) mCellHeight) > 0)
			rowClicked++;

		if ((cellClicked > 0) && (rowClicked > 0)) {

			int posClicked = cellClicked + ((rowClicked - 1) * 7);

			// The vibration and callback happen only for a real day cell, not for a blank filler.
			if (posClicked <= dayList.size()) {
				if (dayList.get(posClicked - 1).day > 0) {
					vibrator.vibrate(100);
					if (mOnItemLongClickListener != null) {
						mOnItemLongClickListener.onItemLongClick(posClicked);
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
	 * Uses the same mapping as onLongPress but writes straight into the selection fields. A hit on
	 * a real day also updates selectedDay; otherwise the selection is cleared and onEmptyCellClick
	 * gets the computed position, which can exceed the list size.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		if ((mCellWidth == 0) || (mCellHeight== 0))
			return true;

		mSelectedCol = x / (int) mCellWidth;
		if ((x % (int) mCellWidth) > 0)
			mSelectedCol++;
		if (mSelectedCol > 7)
			mSelectedCol = 7;

		mSelectedRow = y / (int) mCellHeight;
		if ((y % (int) mCellHeight) > 0)
			mSelectedRow++;

		if ((mSelectedCol > 0) && (mSelectedRow > 0)) {

			int dayClicked = mSelectedCol + ((mSelectedRow - 1) * 7);
			if ((dayClicked <= dayList.size()) && (dayList.get(dayClicked - 1).day > 0)) {
				selectedDay = dayList.get(dayClicked - 1).day;
				invalidate();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(dayClicked);
				}
			} else {
				mSelectedCol = 0;
				mSelectedRow = 0;
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onEmptyCellClick(dayClicked);
				}
			}
		}

		return true;
	}

    /**
     * Scaling by type: 0 gives 9dp, 1 and 2 give 11dp, and 3 gives 10dp. Any other type returns
     * the decoded bitmap unscaled and uncached, so it is decoded on every call. After an
     * OutOfMemoryError the unscaled or null bitmap is returned and nothing is cached.
     */
    public Bitmap loadIcon(int icon, int type) {
        Bitmap bitmap = bitmapCache.get(icon);
        if (bitmap == null) {
            Bitmap src = null;
            try {
                src = BitmapFactory.decodeResource(getResources(), icon);
                Bitmap dest = null;
                if (type == 0) {
                    dest = Bitmap.createScaledBitmap(src, smallIconSize, smallIconSize, true);
                } else if (type == 1) {
                    dest = Bitmap.createScaledBitmap(src, mediumIconSize, mediumIconSize, true);
                } else if (type == 2) {
                    dest = Bitmap.createScaledBitmap(src, largeIconSize, largeIconSize, true);
                } else if (type == 3) {
                    dest = Bitmap.createScaledBitmap(src, tinyIconSize, tinyIconSize, true);
                }
                if (null != dest) {
                    bitmapCache.put(icon, dest);
                    // createScaledBitmap may return its source when the size already matches, so
                    // the source is recycled only when a new bitmap came back.
                    if (src != dest) {
                        src.recycle();
                    }
                    bitmap = dest;
                } else {
                    bitmap = src;
                }
            } catch ( OutOfMemoryError e) {
                bitmap = src;
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Cached under -1000. A holiday bitmap that already has the right size is copied and any other
     * is rescaled, so the cache holds its own bitmap and recycling the cache leaves the manager's
     * bitmap alone.
     */
    private Bitmap getBackgroundBitmap(int withBitmap, int heightBitmap) {
        Bitmap bitmap = bitmapCache.get(Integer.valueOf(-1000));
        try {
            if (null == bitmap) {
                Bitmap bitmap_ = null;
                Bitmap bit = HolidayAdManager.getInstance(context).getHolidayBitmap();
                if (bit != null && bit.getWidth() == withBitmap && bit.getHeight() == heightBitmap) {
                    bitmap_ = bit.copy(bit.getConfig(), true);
                } else {
                    bitmap_  = Bitmap.createScaledBitmap(HolidayAdManager.getInstance(context).getHolidayBitmap(),
                            withBitmap , 
                            heightBitmap , true);
                }
                if (null != bitmap_) {
                    bitmapCache.put(Integer.valueOf(-1000), bitmap_);
                    bitmap = bitmap_;
                }
            }
        } catch ( OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

	/**
	 * Every cached bitmap is recycled, so bitmaps returned earlier by loadIcon must not be drawn
	 * again. The next draw decodes fresh ones because the map is emptied.
	 */
	public void recycleBitmaps() {
        for (Map.Entry<Integer, Bitmap> entry : bitmapCache.entrySet()) {
            Bitmap copy = entry.getValue();
            if (null != copy && !copy.isRecycled()) {
            	copy.recycle();
            }
        }
        bitmapCache.clear();
    }
	
	/**
	 * Pre-computed drawing data for one grid cell. The event arrays stay null until allocate runs,
	 * which happens only for days that had events before filtering, and their slots are indexed 0
	 * to visibleEventCount - 1.
	 */
	private class CellInfo {
	    public int[]    eventColors;
	    public String[] eventTexts;
	    public int[]    eventTextWidths;
	    public int[]    eventTimes;
	    public boolean[] eventAllDay; // 是否是全天事件
        public int    eventCount     = 0; // 事件总数
	    public String lunarText      = "";
	    public String dayText        = "";
	    public int    textType       = 0;
	    public int    lunarTextWidth = 0;
	    public int    dayTextWidth   = 0;
	    public int    festivalId     = -1;
        public int    visibleEventCount = 0;// 可见事件总数
	    
        /**
         * Sets the visible slot count and creates all five arrays at that length, so slot indices
         * are the same across them.
         */
        public void allocate(int eventCount) {
            visibleEventCount = eventCount;
            eventTexts = new String[visibleEventCount];
            eventTextWidths = new int[visibleEventCount];
            eventColors = new int[visibleEventCount];
            eventTimes = new int[visibleEventCount];
            eventAllDay = new boolean[visibleEventCount];
        }
	}
}
