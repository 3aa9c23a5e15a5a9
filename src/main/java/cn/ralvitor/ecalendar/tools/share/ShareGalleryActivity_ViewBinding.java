/*
 * Binds a ShareGalleryActivity's views in the Butterknife generated-binding style and sends clicks
 * on ten views to the activity's single onViewClicked method. The constructor fills three typed
 * fields and the close button on the activity. It keeps every clickable view in a field of its own
 * and attaches a DebouncingOnClickListener to each. A later unbind nulls the activity's fields,
 * detaches every listener and drops the held views; a second unbind throws. The constructor is
 * marked to run on the UI thread, and findRequiredView throws when an id is absent, so the layout
 * must contain every id looked up here.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;

public class ShareGalleryActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields were filled. unbind sets this to null and uses that null to detect a
     * repeated call.
     */
    private ShareGalleryActivity target;
    /**
     * Each clickable view is held so that unbind can remove its listener; the activity itself
     * keeps only mBtnClose.
     */
    private View btnCloseView;
    private View sinaView;
    private View smsView;
    private View wxpyView;
    private View wxPyqView;
    private View qqView;
    private View qzoneView;
    private View otherView;
    private View itemDownView;
    private View itemGalleryView;

    @UiThread
    public ShareGalleryActivity_ViewBinding(final ShareGalleryActivity shareGalleryActivity, View view) {
        this.target = shareGalleryActivity;
        // findRequiredViewAsType both finds and casts the view. The string names the field in the
        // error raised when the id is missing or the view has another type.
        shareGalleryActivity.mViewBg = Utils.findRequiredViewAsType(view, R.id.view_bg, "field 'mViewBg'", ETNetworkCustomView.class);
        shareGalleryActivity.mViewContain = Utils.findRequiredViewAsType(view, R.id.view_contain, "field 'mViewContain'", FrameLayout.class);
        shareGalleryActivity.mShareGalleryViewpager = Utils.findRequiredViewAsType(view, R.id.share_gallery_viewpager, "field 'mShareGalleryViewpager'", ViewPager.class);
        // The close button is both an activity field and a click target, so its description names
        // both the field and the method.
        View closeView = Utils.findRequiredView(view, R.id.btn_close, "field 'mBtnClose' and method 'onViewClicked'");
        shareGalleryActivity.mBtnClose = closeView;
        this.btnCloseView = closeView;
        // The debouncing listener ignores further clicks until the main thread re-enables it, so a
        // quick double tap reaches onViewClicked once.
        closeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        // The remaining nine buttons have no activity field and share onViewClicked, so the
        // handler can tell them apart only by the id of the view it receives.
        View clickView = Utils.findRequiredView(view, R.id.ll_sina, "method 'onViewClicked'");
        this.sinaView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_sms, "method 'onViewClicked'");
        this.smsView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_wxpy, "method 'onViewClicked'");
        this.wxpyView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_wx_pyq, "method 'onViewClicked'");
        this.wxPyqView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_qq, "method 'onViewClicked'");
        this.qqView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_qzone, "method 'onViewClicked'");
        this.qzoneView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_other, "method 'onViewClicked'");
        this.otherView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_item_down, "method 'onViewClicked'");
        this.itemDownView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
        clickView = Utils.findRequiredView(view, R.id.ll_item_gallery, "method 'onViewClicked'");
        this.itemGalleryView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                shareGalleryActivity.onViewClicked(view);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // target is read before it is cleared, so a second call finds null and throws instead of
        // dereferencing view fields that were already nulled.
        ShareGalleryActivity shareGalleryActivity = this.target;
        if (shareGalleryActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Nulling the activity's fields and the held views lets them be collected once the
        // activity is gone, even if this binding object is still referenced.
        shareGalleryActivity.mViewBg = null;
        shareGalleryActivity.mViewContain = null;
        shareGalleryActivity.mShareGalleryViewpager = null;
        shareGalleryActivity.mBtnClose = null;
        // Each listener is removed before its field is nulled, because that field is this class's
        // only reference to the view.
        this.btnCloseView.setOnClickListener(null);
        this.btnCloseView = null;
        this.sinaView.setOnClickListener(null);
        this.sinaView = null;
        this.smsView.setOnClickListener(null);
        this.smsView = null;
        this.wxpyView.setOnClickListener(null);
        this.wxpyView = null;
        this.wxPyqView.setOnClickListener(null);
        this.wxPyqView = null;
        this.qqView.setOnClickListener(null);
        this.qqView = null;
        this.qzoneView.setOnClickListener(null);
        this.qzoneView = null;
        this.otherView.setOnClickListener(null);
        this.otherView = null;
        this.itemDownView.setOnClickListener(null);
        this.itemDownView = null;
        this.itemGalleryView.setOnClickListener(null);
        this.itemGalleryView = null;
    }
}
