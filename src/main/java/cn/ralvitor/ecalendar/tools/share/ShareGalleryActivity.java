/*
 * Shows a swipeable gallery of share images built from a LifeTimeMainBgBean passed in the intent,
 * and lets the user share the selected image or save it to the photo album. onCreate fills in a
 * missing date with lunar fields, then loads the background image. When that load succeeds, every
 * page first shows the background, and a handler chain draws each template in turn into the hidden
 * mViewContain and snapshots it into pageBitmaps. The pager shows pageBitmaps, and currentBitmap
 * follows the selected page. Share buttons write currentBitmap to shotPath before handing off to
 * ShareDialog.shareData, and saving copies the page and writes it on a worker thread.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DateBean;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.AnalyticsHelper;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacUtil;
import cn.ralvitor.ecalendar.tools.almanac.GanZhiTable;
import cn.ralvitor.ecalendar.tools.life.BitmapBlurUtils;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryCycleActivity;
import cn.ralvitor.eloader.image.ETNetCustomView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class ShareGalleryActivity extends EFragmentActivity {
    /**
     * Pager that shows one page per entry of pageBitmaps.
     */
    @BindView(R.id.viewpager_share_gallery) ViewPager mShareGalleryViewpager;
    /**
     * Backdrop that first loads the full image and then shows a blurred crop of it.
     */
    @BindView(R.id.viewpager_bg) ETNetworkCustomView mViewBg;
    /**
     * Hidden host where each template is inflated, laid out and snapshotted before being hidden
     * again.
     */
    @BindView(R.id.viewpager_contain) FrameLayout mViewContain;
    @BindView(R.id.btn_close) View mBtnClose;
    private ShareDialog shareDialog;
    /**
     * Fixed file that every share target reads, so each share overwrites the previous one.
     */
    private final String shotPath = AppConfig.tempImageDir + "shot.jpg";
    /**
     * Replaced by the bean's content in onCreate; the single space only remains if onCreate
     * returns early.
     */
    private String shareText = " ";
    /**
     * Page i renders mArrays[i], so page 2 uses template4 and page 3 uses template3; the length
     * also sizes pageBitmaps and the pager count.
     */
    private int[] mArrays = new int[] {R.layout.share_gallery_template1, R.layout.share_gallery_template2,
                                       R.layout.share_gallery_template4, R.layout.share_gallery_template3, };
    private LifeTimeMainBgBean shareBean;
    /**
     * Per page: null shows a placeholder, the load callback puts the background into every slot,
     * and message 1 replaces each slot with its template snapshot.
     */
    private Bitmap[] pageBitmaps = new Bitmap[mArrays.length];

    /**
     * The context is cast to Activity for the transition, so it must be an Activity; the extra
     * keys must match those read in onCreate, spelling included.
     */
    public static void launch(Context context, LifeTimeMainBgBean back, boolean showGallery) {
        Intent intent = new Intent(context, ShareGalleryActivity.class);
        intent.putExtra("share_gallery", back);
        intent.putExtra("szhare_show_gallery", showGallery);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
    }

    /**
     * Bitmap that shareTo sends; it stays null until the first snapshot or a page change after the
     * load, and shareTo does nothing while it is null.
     */
    private Bitmap currentBitmap;
    private SharePagerAdapter adapter;
    private Bitmap backgroundBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.layout_dialog_share_gallery);
        ButterKnife.bind(this);
        // Above KitKat the title bar is pushed down by the status bar height.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = findViewById(R.id.title_bar).getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = CommonUtils.getStatusBarHeight(this);
            }
            findViewById(R.id.scroll_share_channel).setBackgroundResource(R.color.white);
        }
        // Touches on the parent are forwarded to the pager, so swipes in the margin around the
        // pager still turn pages.
        findViewById(R.id.viewpager_parent).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mShareGalleryViewpager.dispatchTouchEvent(event);
            }
        });
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
            }
        });

        // The ratio string is built from the raw pixel sizes, e.g. a 1080x1920 screen gives
        // "1080:1920".
        ViewGroup.LayoutParams layoutParams = mShareGalleryViewpager.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Give the pager the screen's aspect ratio
            params.dimensionRatio = metrics.widthPixels + ":" + metrics.heightPixels;
        }
        Intent intent = getIntent();
        // Without a bean there is nothing to render, so the screen closes before any pager or
        // image setup.
        final LifeTimeMainBgBean back = (LifeTimeMainBgBean) intent.getSerializableExtra("share_gallery");
        if (back == null) {
            close();
            return;
        }
        AnalyticsHelper.logViewEvent(10, -201);
        // A missing extra counts as true, so the gallery entry is shown by default.
        boolean shareShowGallery = intent.getBooleanExtra("szhare_show_gallery", true);
        if (shareShowGallery) {
            findViewById(R.id.ll_item_gallery).setVisibility(View.VISIBLE);
            AnalyticsHelper.logViewEvent(10, -1);
        }
        shareBean = back;
        // An empty content gets a default string, so the templates and the share text are never
        // blank.
        if (TextUtils.isEmpty(shareBean.content)) {
            shareBean.content = getString(R.string.love_time_tip);
        }
        shareText = shareBean.content;
        // A date is only derived when none was supplied and time is positive; Calendar months are
        // 0-based, hence the +1.
        if (shareBean.date == null && shareBean.time > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(shareBean.time);
            DateBean dateBean = new DateBean();
            dateBean.year = c.get(Calendar.YEAR);
            dateBean.month = c.get(Calendar.MONTH) + 1;
            dateBean.date = c.get(Calendar.DATE);
            dateBean.week = c.get(Calendar.DAY_OF_WEEK);
            CnNongLiManager lmanager = new CnNongLiManager();
            long[] nongliTime = lmanager.calGongliToNongli(dateBean.year, dateBean.month, dateBean.date);
            // nongliTime[1] and [2] are 1-based indexes into the month and day name tables; a
            // private-use glyph is prefixed when nongliTime[6] is 1.
            dateBean.lunarMonth = (nongliTime[6] == 1 ? "\ue699" : "") + GanZhiTable.lunarMonthNames[(int) nongliTime[1] - 1];
            dateBean.lunarDay = GanZhiTable.lunarDayNames[(int) nongliTime[2] - 1];

            // The stem uses nongliTime[3] % 10 and the branch uses % 12; the zodiac uses
            // (nongliTime[0] - 4) % 12, e.g. 2024 gives 2020 % 12 = 4.
            if (AlmanacUtil.shouldShowZodiac(dateBean.year, dateBean.month, dateBean.date)) {
                dateBean.lunarYear = GanZhiTable.heavenlyStems[(int) nongliTime[3] % 10] + GanZhiTable.earthlyBranches[(int) nongliTime[3] % 12] +
                             GanZhiTable.zodiacAnimals[((int) nongliTime[0] - 4) % 12] + "\ue812";
            } else {
                dateBean.lunarYear = GanZhiTable.heavenlyStems[(int) nongliTime[3] % 10] + GanZhiTable.earthlyBranches[(int) nongliTime[3] % 12] + "\ue812";
            }
            shareBean.date = dateBean;
        }

        // A limit of 3 keeps all four pages alive, so swiping never re-inflates a page.
        mShareGalleryViewpager.setOffscreenPageLimit(mArrays.length - 1);
        mShareGalleryViewpager.setPageMargin(CommonUtils.dip2px(this, 25));
        adapter = new SharePagerAdapter();
        mShareGalleryViewpager.setAdapter(adapter);
        mShareGalleryViewpager.setCurrentItem(0);
        mShareGalleryViewpager.setPageTransformer(true, new ScaleTransformer());
        // Only page selection matters here; it points currentBitmap at that page's latest bitmap.
        mShareGalleryViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentBitmap = pageBitmaps[position];
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // R.drawable.home_bg is passed as the fallback image for the load.
        mViewBg.loadImage(shareBean.imageUrl, R.drawable.home_bg, new ETNetCustomView.ImageStateListener() {
            @Override
            public void onLoadSuccess(ETNetCustomView netCustomView) {
                long time = System.currentTimeMillis();
                backgroundBitmap = netCustomView.getImageBitmap();
                // Every slot gets the same background bitmap, so pages show the image before their
                // snapshots exist.
                for (int i = 0;i < pageBitmaps.length;i++) {
                    pageBitmaps[i] = backgroundBitmap;
                }
                // Message 0 with index 0 starts the render chain 50 ms later; the chain never
                // starts if the load fails.
                Message message = handler.obtainMessage(0, 0);
                handler.sendMessageDelayed(message, 50);

                // Blur the center third of the image for the backdrop
                Bitmap bitmap = netCustomView.getImageBitmap();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                bitmap = Bitmap.createBitmap(bitmap, width / 3, height / 3, width / 3, height / 3);
                // Any exception in the blur is only logged, leaving whatever image mViewBg already
                // holds.
                try {
                    bitmap = BitmapBlurUtils.scaleDown(bitmap, 10);
                    bitmap = BitmapBlurUtils.blur(bitmap, 8, true);
                    mViewBg.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CommonUtils.log("FastBlurUtil cost time :" + (System.currentTimeMillis() - time));
            }

            // On failure the slots stay null, so pages show the placeholder, shareTo does nothing
            // and saving shows the failure toast.
            @Override
            public void onLoadFailed(ETNetCustomView netCustomView, String str) {

            }
        });
    }

    /**
     * Returns false for the base activity's gesture-view hook.
     */
    @Override
    public boolean isUseGestureView() {
        return false;
    }

    /**
     * Within one page of center, scale drops linearly from 1 to 0.96 and alpha from 1 to 0.8; e.g.
     * position 0.5 gives scale 0.98 and alpha 0.9. Side pages are also nudged about 2 px toward
     * the center.
     */
    class ScaleTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                com.nineoldandroids.view.ViewHelper.setScaleX(view, 0.96f);
                com.nineoldandroids.view.ViewHelper.setScaleY(view, 0.96f);
                com.nineoldandroids.view.ViewHelper.setAlpha(view, 0.8f);
            } else if (position <= 1) {
                float scale = 0.96f + (1 - Math.abs(position)) * (1 - 0.96f);
                com.nineoldandroids.view.ViewHelper.setScaleX(view, scale);
                if (position > 0) {
                    com.nineoldandroids.view.ViewHelper.setTranslationX(view, -scale * 2);
                } else if (position < 0) {
                    com.nineoldandroids.view.ViewHelper.setTranslationX(view, scale * 2);
                }
                com.nineoldandroids.view.ViewHelper.setScaleY(view, scale);
                com.nineoldandroids.view.ViewHelper.setAlpha(view, 0.8f + (1 - Math.abs(position)) * (1 - 0.8f));
            } else {
                com.nineoldandroids.view.ViewHelper.setScaleX(view, 0.96f);
                com.nineoldandroids.view.ViewHelper.setScaleY(view, 0.96f);
                com.nineoldandroids.view.ViewHelper.setAlpha(view, 0.8f);
            }
        }
    }

    /**
     * Pages read pageBitmaps only when instantiated, so a new snapshot appears only after the
     * pages are rebuilt. POSITION_NONE lets resetting the adapter recreate every page.
     */
    public class SharePagerAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View shareView = View.inflate(container.getContext(), R.layout.layout_share_image, null);
            container.addView(shareView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView ivPhoto = (ImageView) shareView.findViewById(R.id.iv_share_image);

            Bitmap bitmap = pageBitmaps[position];
            if (bitmap == null) {
                ivPhoto.setImageResource(R.drawable.home_bg_small);
            } else {
                ivPhoto.setImageBitmap(bitmap);
            }
            return shareView;
        }

        @Override
        public int getCount() {
            return pageBitmaps.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Makes the dialog setup in onResume run only on the first resume.
     */
    private boolean shareStarted = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (shareStarted) {
            return;
        } else {
            shareStarted = true;
        }
        WeakReference<Activity> weakReference = new WeakReference<Activity>(this);
        Activity act = weakReference.get();
        // The dialog is built with the share text and shotPath, run through prepareShow and
        // dismissed at once; shareTo later refreshes the content and shares through
        // ShareDialog.shareData.
        shareDialog = new ShareDialog(act);
        shareDialog.disableAllShare();
        shareDialog.setShareContent("", shareText, shotPath, "");
        shareDialog.setLifeCircle(false);
        shareDialog.prepareShow();
        shareDialog.dismiss();
    }

    /**
     * Removing messages 0 and 1 stops the render chain. Messages 2 to 4 stay queued, so a save
     * result toast can still appear after closing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(0);
        handler.removeMessages(1);
        if (pageBitmaps != null) {
            // Several slots can hold the same background bitmap, and the isRecycled check keeps it
            // from being recycled twice.
            for (Bitmap pageBitmap : pageBitmaps) {
                if (pageBitmap != null && !pageBitmap.isRecycled()) {
                    pageBitmap.recycle();
                }
            }
        }
        if (mViewBg != null) {
            mViewBg.setImageBitmap(null);
        }
    }

    // 0: render a template, 1: snapshot the rendered template, 2/3: save result, 4: close
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the boxed page index for both render and snapshot messages.
            if (msg.what == 0) {
                int index = (int) msg.obj;
                renderPage(index);
            } else if (msg.what == 1) {
                int index = (int) msg.obj;
                mViewContain.setDrawingCacheEnabled(true);
                mViewContain.setDrawingCacheBackgroundColor(Color.WHITE);
                try {
                    mViewContain.buildDrawingCache();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                Bitmap drawingCache = mViewContain.getDrawingCache();
                if (drawingCache != null) {
                    Bitmap bitmap = Bitmap.createBitmap(mViewContain.getMeasuredWidth(), mViewContain.getMeasuredHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(drawingCache, 0, 0, paint);
                    mViewContain.destroyDrawingCache();
                    mViewContain.setVisibility(View.GONE);
                    pageBitmaps[index] = bitmap;
                    if (adapter != null && mShareGalleryViewpager != null) {
                        int currentItem = mShareGalleryViewpager.getCurrentItem();
                        mShareGalleryViewpager.setAdapter(adapter);
                        mShareGalleryViewpager.setCurrentItem(currentItem, false);
                        currentBitmap = pageBitmaps[currentItem];
                    }
                }
                // The chain moves on even when the cache was null, in which case that slot keeps
                // the background bitmap.
                renderPage(index + 1);
            } else if (msg.what == 2) {
                // Messages 2 and 3 report the save result and may come from the save worker; this
                // handler runs on the main looper, so the toasts are shown from the main thread.
                CommonUtils.showToast(getApplicationContext(), R.string.save_to_photo_fail);
            } else if (msg.what == 3) {
                CommonUtils.showToast(getApplicationContext(), R.string.save_to_photo_success);
            } else if (msg.what == 4) {
                if (mBtnClose != null) {
                    mBtnClose.performClick();
                }
            }
        }
    };

    /**
     * Builds one template in the hidden container, then posts message 1 to snapshot it.
     */
    private void renderPage(final int index) {
        // Index 4 is past the end, so the chain stops quietly there.
        if (index < pageBitmaps.length) {
            int templateLayout = mArrays[index];
            mViewContain.setVisibility(View.VISIBLE);
            mViewContain.removeAllViews();
            // The switch is on the layout id rather than the index, so page order follows mArrays
            // while each template keeps its own filler.
            switch (templateLayout) {
                case R.layout.share_gallery_template1: {
                    View root1 = View.inflate(this, R.layout.share_gallery_template1, mViewContain);
                    fillTemplate1(root1, shareBean);
                }
                break;
                case R.layout.share_gallery_template2: {
                    View root2 = View.inflate(this, R.layout.share_gallery_template2, mViewContain);
                    fillTemplate2(root2, shareBean);
                }
                break;
                case R.layout.share_gallery_template3: {
                    View root3 = View.inflate(this, R.layout.share_gallery_template3, mViewContain);
                    fillTemplate3(root3, shareBean);
                }
                break;
                case R.layout.share_gallery_template4: {
                    View root4 = View.inflate(this, R.layout.share_gallery_template4, mViewContain);
                    fillTemplate4(root4, shareBean);
                }
                break;
                default:
                    break;
            }
            handler.obtainMessage(1, index).sendToTarget();
        }
    }

    /**
     * Requires bean.date to be set. Only the week and lunar-month views are null-checked here, and
     * empty lunar strings leave the layout's own text in place.
     */
    private void fillTemplate1(View root, LifeTimeMainBgBean bean) {
        TextView weekDay = (TextView) root.findViewById(R.id.tv_date_week);
        TextView date = (TextView) root.findViewById(R.id.tv_date_china_month);
        TextView zongla = (TextView) root.findViewById(R.id.tv_date_china);
        TextView year = (TextView) root.findViewById(R.id.tv_year_china);
        TextView content = (TextView) root.findViewById(R.id.tv_content);
        ImageView ivPic = (ImageView) root.findViewById(R.id.iv_pic);
        if (weekDay != null) {
            weekDay.setText(CommonUtils.formatTwoDigits(bean.date.month) + "." + CommonUtils.formatTwoDigits(bean.date.date) +
                            " " + CommonUtils.getWeekName(bean.date.week, 0));
        }
        if (date != null && !TextUtils.isEmpty(bean.date.lunarMonth)) {
            date.setText(bean.date.lunarMonth);
        }
        if (!TextUtils.isEmpty(bean.date.lunarDay)) {
            zongla.setText(bean.date.lunarDay);
        }
        if (!TextUtils.isEmpty(bean.date.lunarYear)) {
            year.setText(bean.date.lunarYear);
        }
        // The photo view gets the unblurred background, or the small placeholder if no load has
        // succeeded.
        content.setText(bean.content);
        if (backgroundBitmap != null) {
            ivPic.setImageBitmap(backgroundBitmap);
        } else {
            ivPic.setImageResource(R.drawable.home_bg_small);
        }
    }

    /**
     * The month is zero-padded by %02d but the day is not, e.g. year 2024, month 3, day 7 gives
     * "2024/03" and "7".
     */
    private void fillTemplate2(View root, LifeTimeMainBgBean bean) {
        TextView tvMonthYear = (TextView) root.findViewById(R.id.tv_time_year_month);
        TextView tvDay = (TextView) root.findViewById(R.id.tv_time_date);
        TextView tvZongheng = (TextView) root.findViewById(R.id.tv_date_china_month);
        TextView tvGanzhi = (TextView) root.findViewById(R.id.tv_date_china);
        TextView tvShengxiao = (TextView) root.findViewById(R.id.tv_year_china);
        TextView tvContent = (TextView) root.findViewById(R.id.tv_content);
        tvMonthYear.setText(bean.date.year + "/" + String.format(Locale.getDefault(), "%02d", bean.date.month));
        tvDay.setText(bean.date.date + "");
        tvZongheng.setText(bean.date.lunarMonth);
        tvGanzhi.setText(bean.date.lunarDay);
        tvShengxiao.setText(bean.date.lunarYear);
        tvContent.setText(bean.content);
        ImageView ivPic = (ImageView) root.findViewById(R.id.iv_pic);
        if (backgroundBitmap != null) {
            ivPic.setImageBitmap(backgroundBitmap);
        } else {
            ivPic.setImageResource(R.drawable.home_bg_small);
        }
    }

    /**
     * Shows no lunar fields and uses week-name style 2.
     */
    private void fillTemplate3(View root, LifeTimeMainBgBean bean) {
        TextView tvMonthYear = (TextView) root.findViewById(R.id.tv_time_year_month);
        TextView tvDay = (TextView) root.findViewById(R.id.tv_time_date);
        TextView tvContent = (TextView) root.findViewById(R.id.tv_content);
        TextView tvWeek = (TextView) root.findViewById(R.id.tv_week);
        tvMonthYear.setText(bean.date.year + "/" + String.format(Locale.getDefault(), "%02d", bean.date.month));
        tvDay.setText(bean.date.date + "");
        tvWeek.setText(CommonUtils.getWeekName(bean.date.week, 2));
        tvContent.setText(bean.content);
        ImageView ivPic = (ImageView) root.findViewById(R.id.iv_pic);
        if (backgroundBitmap != null) {
            ivPic.setImageBitmap(backgroundBitmap);
        } else {
            ivPic.setImageResource(R.drawable.home_bg_small);
        }
    }

    /**
     * Shows every date field plus a style 1 week name.
     */
    private void fillTemplate4(View root, LifeTimeMainBgBean bean) {
        TextView tvMonthYear = (TextView) root.findViewById(R.id.tv_time_year_month);
        TextView tvDay = (TextView) root.findViewById(R.id.tv_time_date);
        TextView tvZongheng = (TextView) root.findViewById(R.id.tv_date_china_month);
        TextView tvGanzhi = (TextView) root.findViewById(R.id.tv_date_china);
        TextView tvShengxiao = (TextView) root.findViewById(R.id.tv_year_china);
        TextView tvContent = (TextView) root.findViewById(R.id.tv_content);
        TextView tvWeek = (TextView) root.findViewById(R.id.tv_week);
        tvMonthYear.setText(bean.date.year + "/" + String.format(Locale.getDefault(), "%02d", bean.date.month));
        tvDay.setText(bean.date.date + "");
        tvZongheng.setText(bean.date.lunarMonth);
        tvGanzhi.setText(bean.date.lunarDay);
        tvShengxiao.setText(bean.date.lunarYear);
        tvWeek.setText(CommonUtils.getWeekName(bean.date.week, 1));
        tvContent.setText(bean.content);
        ImageView ivPic = (ImageView) root.findViewById(R.id.iv_pic);
        if (backgroundBitmap != null) {
            ivPic.setImageBitmap(backgroundBitmap);
        } else {
            ivPic.setImageResource(R.drawable.home_bg_small);
        }
    }

    /**
     * Each social target calls shareTo with a type string and logs the event. SMS and other shares
     * skip the UmengStats log.
     */
    @OnClick( {
                R.id.ll_other, R.id.ll_sina, R.id.ll_sms, R.id.ll_wxpy, R.id.ll_wx_pyq, R.id.ll_qq, R.id.ll_qzone,
                R.id.ll_item_down, R.id.ll_item_gallery
            }) public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_wxpy:
                shareTo("wx");
                UmengStats.logHomeStart(ShareGalleryActivity.this, "fullPic", "Sharewx");
                AnalyticsHelper.logShare("weixin");
                break;
            case R.id.ll_wx_pyq:
                shareTo("pyq");
                UmengStats.logHomeStart(ShareGalleryActivity.this, "fullPic", "Sharepyq");
                AnalyticsHelper.logShare("weixin_moments");
                break;
            case R.id.ll_qq:
                shareTo("qq");
                UmengStats.logHomeStart(ShareGalleryActivity.this, "fullPic", "Shareqqf");
                AnalyticsHelper.logShare("QQ_friend");
                break;
            case R.id.ll_qzone:
                shareTo("qq_zone");
                UmengStats.logHomeStart(ShareGalleryActivity.this, "fullPic", "Shareqqz");
                AnalyticsHelper.logShare("QQ_zone");
                break;
            case R.id.ll_sina:
                shareTo("weibo");
                UmengStats.logHomeStart(ShareGalleryActivity.this, "fullPic", "Sharewb");
                AnalyticsHelper.logShare("weibo");
                break;
            case R.id.ll_sms: {
                // SMS and other shares write currentBitmap to shotPath first, like the other
                // share targets.
                shareTo("life_circle");
                AnalyticsHelper.logShare("message");
            }
            break;
            case R.id.ll_other: {
                shareTo("other_share_type");
                AnalyticsHelper.logShare("other");
            }
            break;
            case R.id.ll_item_down:
                // saveToAlbum copies the bitmap before returning, so the close that follows does
                // not affect the save.
                saveToAlbum();
                AnalyticsHelper.logClickEvent(10, -1);
                mBtnClose.performClick();
                break;
            // Opens the cycle gallery with circle_id "27", then closes this screen.
            case R.id.ll_item_gallery: {
                AnalyticsHelper.logClickEvent(10, -201);
                Intent intent = new Intent(ShareGalleryActivity.this, LifeTimeGalleryCycleActivity.class);
                intent.putExtra("circle_id", "27");
                startActivity(intent);
                mBtnClose.performClick();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Refreshes the dialog content, writes currentBitmap to shotPath and, once it is saved, shares
     * with the given type and schedules a close. With no bitmap, nothing happens and the user gets
     * no feedback.
     */
    private void shareTo(final String type) {
        if (currentBitmap != null) {
            shareDialog.setShareContent("", shareText, shotPath, "");
            ShareUtils.saveBitmap(currentBitmap, shotPath, new ShareUtils.SaveCallback() {
                @Override
                public void onSaved(File file) {
                    ShareDialog.shareData.share(type);
                    closeDelayed();
                }
            });
        }
    }

    /**
     * Posts message 4 after 100 ms, so the screen closes just after the share has been handed off.
     */
    private void closeDelayed() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(4, 100);
        }
    }

    /**
     * Saves the selected page. The bitmap is copied, falling back to ARGB_8888 when getConfig
     * returns null, and a missing page shows the failure toast at once.
     */
    private void saveToAlbum() {
        if (!isFinishing() && mShareGalleryViewpager != null) {
            int position = mShareGalleryViewpager.getCurrentItem();
            final Bitmap pageBitmap = pageBitmaps[position];
            // A copy is saved, so recycling the page bitmaps in onDestroy cannot affect it.
            final Bitmap bitmap = pageBitmap == null ? null : pageBitmap.copy(pageBitmap.getConfig() != null ? pageBitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
            if (bitmap == null) {
                handler.sendEmptyMessage(2);
                return;
            }
            StatisticsUtils.logEvent("click", -101, 10, 0, "", "");
            ApplicationManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // DCIM/Camera is used if it exists or can be created; otherwise Pictures
                        // is used, whether or not creating it succeeds.
                        File folder = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                        String folderPath;
                        if (!folder.exists()) {
                            if (folder.mkdirs()) {
                                folderPath = folder.getAbsolutePath();
                            } else {
                                File dir = new File(Environment.getExternalStorageDirectory() + "/Pictures");
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                folderPath = dir.getAbsolutePath();
                            }
                        } else {
                            folderPath = folder.getAbsolutePath();
                        }
                        // An empty path from CommonUtils.saveBitmap counts as a failure; on
                        // success the media scanner broadcast asks the system to index the new
                        // file.
                        String filePath = CommonUtils.saveBitmap(folderPath, bitmap);
                        if (!TextUtils.isEmpty(filePath)) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(new File(filePath)));
                            sendBroadcast(intent);
                        }
                        handler.sendEmptyMessage(TextUtils.isEmpty(filePath) ? 2 : 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }

                }
            });
        }

    }

    /**
     * Back closes with the same transition as the close button; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
