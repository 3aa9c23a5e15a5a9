/*
 * A color drawable that can overlay a skin image from the user skin folder, scaled once in the
 * constructor to the screen width and a 72dp height. setTitleVisible switches the overlay and
 * redraws, setAlpha fades the color and the image together, and releaseBitmap frees the image so
 * only the color draws.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class TitleBarDrawable extends ColorDrawable {
  private boolean titleVisible = false;
  private Paint   paint        = new Paint();
  private Bitmap  bitmap;

  public TitleBarDrawable(Context context, int color) {
    super(color);
    if (bitmap == null) {
      Bitmap tempBitmap =
          BitmapFactory.decodeFile(SkinAssets.getUserSkinPath(context, "skin_img_titlebar_bg.jpg"));
      if (tempBitmap != null) {
        // Scale the skin image to the screen width and a 72dp title bar height
        float scaleX = (float) AppConfig.screenWidth / tempBitmap.getWidth();
        float scaleY =
            (float) CommonUtils.dip2px(context, 72.0F) / tempBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
            tempBitmap.getHeight(), matrix, false);
        // createBitmap can hand back the source itself when no scaling is needed, so the source is
        // recycled only when a separate copy was made.
        if (bitmap != tempBitmap && !tempBitmap.isRecycled()) {
          tempBitmap.recycle();
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
      }
    }
  }

  @Override public void draw(Canvas canvas) {
    super.draw(canvas);
    // The image is drawn at the top-left corner over the color, and is skipped if decoding failed
    // or it was released.
    if (bitmap != null && titleVisible) {
      canvas.drawBitmap(bitmap, 0, 0, paint);
    }
  }

  public void releaseBitmap() {
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  public void setTitleVisible(boolean visible) {
    if (titleVisible != visible) {
      titleVisible = visible;
      invalidateSelf();
    }
  }

  @Override public void setAlpha(int alpha) {
    // The value is clamped to 0–255, so 300 becomes 255 and -5 becomes 0.
    if (alpha <= 0) {
      alpha = 0;
    } else if (alpha > 255) {
      alpha = 255;
    }
    paint.setAlpha(alpha);
    super.setAlpha(alpha);
  }
}
