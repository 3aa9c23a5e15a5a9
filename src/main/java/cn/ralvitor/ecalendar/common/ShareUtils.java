package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import cn.ralvitor.ecalendar.tools.share.ShareData;

/**
 * Share pictures made from what is on screen: a screen, a view, or a scrolled page with a banner under it,
 * saved as the share picture (AppConfig.shareImageDir + "shot.jpg") that the share panel then sends.
 */
public class ShareUtils {

    public interface SaveCallback {
        void onSaved(File file);
    }

    public static String getShotPath() {
        return AppConfig.shareImageDir + "shot.jpg";
    }

    /** The whole screen of the activity as the share picture. */
    public static void prepare(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        saveShot(activity, getViewBitmap(activity, root, false));
    }

    public static void prepareShare(Activity activity) {
        prepare(activity);
    }

    public static void preload(Activity activity) {
        prepare(activity);
    }

    /** Takes the screen, then tells the caller's handler with the given message. */
    public static void captureScreen(Activity activity, Handler handler, int what) {
        prepare(activity);
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /** A view as the share picture; transparent keeps the view's own background, else white. */
    public static void saveViewShot(View view, boolean transparent) {
        saveShot(view.getContext(), getViewBitmap(view.getContext(), view, transparent));
    }

    /** The whole content of a (scrolling) view with a banner picture under it, as the share picture. */
    public static void takeScreenshot(View view, int bottomRes) {
        View content = view;
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1) {
            content = ((ViewGroup) view).getChildAt(0);
        }
        Bitmap page = getViewBitmap(view.getContext(), content, false);
        if (page == null) {
            return;
        }
        Bitmap bottom = BitmapFactory.decodeResource(view.getResources(), bottomRes);
        if (bottom == null) {
            saveShot(view.getContext(), page);
            return;
        }
        int bottomHeight = bottom.getHeight() * page.getWidth() / Math.max(1, bottom.getWidth());
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight() + bottomHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(page, 0, 0, null);
        canvas.drawBitmap(Bitmap.createScaledBitmap(bottom, page.getWidth(), Math.max(1, bottomHeight), true), 0, page.getHeight(), null);
        saveShot(view.getContext(), shot);
    }

    public static void setBackgroundRes(View view, int bottomRes) {
        takeScreenshot(view, bottomRes);
    }

    public static void setDrawable(View view, int bottomRes) {
        takeScreenshot(view, bottomRes);
    }

    /** Draws a view at its laid-out size; null when it has no size yet. */
    public static Bitmap getViewBitmap(Context context, View view, boolean transparent) {
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!transparent) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    public static void saveBitmap(Bitmap bitmap, String path, SaveCallback callback) {
        File file = writeJpeg(bitmap, path);
        if (file != null && callback != null) {
            callback.onSaved(file);
        }
    }

    private static void saveShot(Context context, Bitmap bitmap) {
        File file = writeJpeg(bitmap, getShotPath());
        if (file != null) {
            ShareData.getInstance(context).setImagePath(file.getAbsolutePath());
        }
    }

    private static File writeJpeg(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
