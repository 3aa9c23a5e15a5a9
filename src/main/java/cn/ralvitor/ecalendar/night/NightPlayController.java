/*
 * Coordinates a night-mode guide view and a full-screen play view that sit over the main
 * background. The guide view is passed in at construction and released once it leaves the window
 * or its exit animation starts. showPlayView creates the play view and disables gestures on the
 * pull-to-refresh view beneath it. The minimize callback animates the play view away, removes it
 * and restores those gestures. updateAlpha and onPlayModeChanged act on whichever of the two views
 * still exists, so they are safe no-ops before showPlayView or after minimizing.
 */
package cn.ralvitor.ecalendar.night;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.ralvitor.ecalendar.MainBgView;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AnalyticsHelper;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshImageBg;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;

public class NightPlayController implements NightGuideView.OnDetachedFromWindowListener {

    /**
     * Set to null after dismissGuide or onDetached, so every later guide call is skipped.
     */
    private NightGuideView guideView;

    /**
     * Created only by showPlayView and set to null at the end of the minimize animation.
     */
    private NightPlayView playView;

    /**
     * Registering as the detach listener lets the controller drop its guide reference when the
     * view leaves the window.
     */
    public NightPlayController(NightGuideView guideView) {
        this.guideView = guideView;
        if (this.guideView != null) {
            this.guideView.setOnDetachedFromWindowListener(this);
        }
    }

    /**
     * Cross-fades the two views with alpha in 0..255: for alpha 64 the guide gets (255-64)/255 ≈
     * 0.75 and the play view 64/255 ≈ 0.25. A hidden play view is made visible first, because
     * setting alpha alone would not show it.
     */
    public void updateAlpha(int alpha) {
        if (guideView != null) {
            guideView.setAlpha((255 - alpha) / 255f);
        }

        if (playView != null) {
            if (playView.getVisibility() != View.VISIBLE) {
                playView.setVisibility(View.VISIBLE);
            }
            playView.setAlpha(alpha / 255f);
        }
    }

    /**
     * 播放器模式改变时
     */
    public void onPlayModeChanged(int mode) {
        // Mode 1 starts the guide's exit even when no play view exists yet.
        if (mode == 1) {
            dismissGuide();
        }

        if (playView != null) {
            // Mode 1 shows the view, starts playback and reports page 2 to analytics; any other
            // mode hides it with GONE.
            if (mode == 1) {
                playView.setVisibility(View.VISIBLE);
                playView.checkAndPlay();
                AnalyticsHelper.onPageShow(2);
            } else {
                playView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 关闭引导页
     */
    public void dismissGuide() {
        if (guideView != null) {
            guideView.showExitAnimation();
            guideView = null;
        }
    }

    /**
     * 显示播放场景
     */
    public void showPlayView(final ViewGroup bg, final PullToRefreshImageBg refresh, final MainBgView mainBgView, int mode, final RadioItemBean radioItem) {
        // Does nothing unless NightModeHelper.playView is already set.
        if (NightModeHelper.playView != null) {

            // An item that is already current is kept, and radioItem fills the slot only when it
            // is empty.
            if (NightModeHelper.currentItem == null) {
                NightModeHelper.currentItem = radioItem;
            }

            // Both are required: bg hosts the new view and refresh has its gestures switched off
            // while the view is up.
            if (bg != null && refresh != null) {
                final Context context = bg.getContext();
                playView = new NightPlayView(context);

                // The view's own mode is always 1; the mode argument below decides only its
                // initial visibility and entry animation.
                playView.setMode(1);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                bg.addView(playView, params);

                // Mode 0 adds the view hidden, and mode 1 shows it with the magnify animation. Any
                // other value leaves the view's default visibility unchanged.
                if (mode == 0) {
                    playView.setVisibility(View.GONE);
                } else if (mode == 1) {
                    playView.setVisibility(View.VISIBLE);
                    playView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_center_magnify));
                    AnalyticsHelper.onPageShow(2);
                }

                playView.setOnActionListener(new NightPlayActionListener() {
                    @Override
                    public void onMinimize() {
                        super.onMinimize();
                        // Stores the item id as a string under "night_pull_play" before the view
                        // is removed.
                        AppPreferences2.getInstance(context).putString("night_pull_play",
                                String.valueOf(radioItem.id));
                        // Stops further clicks while the shrink animation runs.
                        playView.setClickable(false);

                        if (mainBgView != null) {
                            mainBgView.setMode(2);
                        }

                        Animation animation = AnimationUtils.loadAnimation(playView.getContext(), R.anim.scale_night_view);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ((ViewGroup) playView.getParent()).removeView(playView);
                                playView = null;

                                AnalyticsHelper.onPageHide();

                                AnalyticsHelper.flush();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        playView.startAnimation(animation);

                        // Re-enables the scrolling and clicks that were switched off when the view
                        // was shown.
                        refresh.setAllowRespondLeftRightScroll(true);
                        refresh.setAllowRespondClick(true);
                    }

                    @Override
                    public void onExpand() {
                        super.onExpand();
                    }
                });

                // While the play view covers the screen, the pull-to-refresh view ignores
                // horizontal scrolls and clicks.
                refresh.setAllowRespondLeftRightScroll(false);
                refresh.setAllowRespondClick(false);


                if (mainBgView != null) {
                    // The background is set to mode 1 while the play view shows and to mode 2 on
                    // minimize. Its cover URL becomes the play view's dialog background.
                    mainBgView.setMode(1);
                    playView.setDialogBgUrl(mainBgView.getCoveUrl());
                }
            }
        }
    }

    @Override
    public void onDetached() {
        // Drops the reference so later calls do not touch a detached view.
        guideView = null;
    }

    /**
     * 设置播放引导页是否可点击
     *
     * @param click 是否可点击
     */
    public void setGuideClickable(boolean click) {
        if (guideView != null) {
            // Ignored once the guide has been dismissed or detached.
            guideView.setCanClickable(click);
        }
    }

}
