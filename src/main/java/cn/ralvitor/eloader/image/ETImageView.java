/*
 * ImageView that can paint its picture plainly, as a circle or as a rounded rectangle. Every image
 * setter keeps a bitmap copy of what was set and calls updateShader. Outside NORMAL mode,
 * updateShader wraps that bitmap in a clamped BitmapShader, sizes the circle radius or rounded
 * rect from the view size, and lets updateMatrix scale the shader. onDraw then fills the shape
 * with that paint, and onSizeChanged reruns the same path so the shape follows layout changes.
 * setDisplayMode does not rebuild the shader, so the mode must be set before the image, or before
 * a resize, to take effect.
 */
package cn.ralvitor.eloader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ETImageView extends ImageView {
	public enum DisplayMode {
		NORMAL, CIRCLE,ROUNDED
	}
	private BitmapShader shader;
	private Bitmap bitmap;
	/**
	 * Computed by updateShader in CIRCLE mode from the view size and border width, and read by
	 * onDraw.
	 */
	private float radius;
	private DisplayMode displayMode = DisplayMode.NORMAL;
	private RectF rect = new RectF();
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();
	private Paint borderPaint = new Paint();
	/**
	 * Stays 0 after the drawable, bitmap and URI setters; setImageResource treats -1 and -2 as
	 * special values, and onDraw checks for 0 and -1.
	 */
	private int resId = 0;
	/**
	 * Overridden setters can run inside the ImageView constructor before the field initializers
	 * have run; ready is still false then, so updateShader skips work with paints that do not
	 * exist yet.
	 */
	private boolean ready = false;
	private int bitmapWidth;
	private int bitmapHeight;
	private int borderColor = Color.WHITE;
	private int borderWidth = 0;
	/**
	 * Corner radius in pixels, used for both x and y in ROUNDED mode.
	 */
	private int roundedPixel=16;
	
	public ETImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ETImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ETImageView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		initFields();
	}
	
	/**
	 * Replaces the objects made by the field initializers, and sets ready only now that they
	 * exist.
	 */
	private void initFields() {
		ready = true;
		rect = new RectF();
		matrix = new Matrix();
		paint = new Paint();
		borderPaint = new Paint();
	}
	
	/**
	 * Only CIRCLE and ROUNDED force CENTER_CROP; NORMAL leaves the current scale type, and no mode
	 * change rebuilds the shader here.
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		switch (displayMode) {
		default:
		case NORMAL:
			break;
		case CIRCLE:
			setScaleType(ScaleType.CENTER_CROP);
			break;
		case ROUNDED:
			setScaleType(ScaleType.CENTER_CROP);
			break;
		}
	}
	
	public void setImageRoundedPixel(int roundedPixel) {
		this.roundedPixel = roundedPixel;
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The radius, rect and scale all depend on the view size, so they are recomputed for the
		// new size.
		updateShader();
	}
	
	@Override
	public void setImageResource(int resId) {
	    try{
            // Setting the same id again does nothing. Errors, including OutOfMemoryError, are
            // logged and clear the stored id so the same id can be loaded again.
            if (this.resId != resId) {
                this.resId = resId;
                // -2 keeps the current image, -1 shows the blank drawable
                if(this.resId==-2){
                    return;
                }
                // Cleared first, so a failed load leaves no stale bitmap for the shader. With -1
                // the bitmap comes from the blank drawable.
                bitmap = null;
                if(this.resId==-1){
                    super.setImageResource(ImageUtils.getResourceId(getContext(), "drawable", "blank"));
                    bitmap = toBitmap(getDrawable());
                }else{
                    super.setImageResource(resId);
                    bitmap = toBitmap(getDrawable());
                }
                updateShader();
            }
		}catch(Exception e){
		    e.printStackTrace();
		}catch(Error e){
		    this.resId = 0;
		    e.printStackTrace();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Resetting resId lets a later setImageResource load any id again, including the one set
		// before this drawable.
		resId = 0;
		super.setImageDrawable(drawable);
		bitmap = toBitmap(drawable);
		updateShader();
	}

    @Override
	public void setImageBitmap(Bitmap bm) {
        resId = 0;
        // The field is updated before the null check, so a null or recycled argument changes what
        // getImageBitmap returns but leaves the displayed drawable and shader as they were.
        bitmap = bm;
        // Silently skip null or recycled bitmaps
        if (bitmap == null||bitmap.isRecycled()) {
            return;
        }
		super.setImageBitmap(bm);
		updateShader();
	}

	@Override
	public void setImageURI(Uri uri) {
		resId = 0;
		super.setImageURI(uri);
		bitmap = toBitmap(getDrawable());
		updateShader();
	}
	
	public Bitmap getImageBitmap() {
		return bitmap;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    try{
            // Nothing is drawn for a recycled bitmap that came from a non-resource setter, where
            // resId is 0.
            if(resId==0&&bitmap!=null&&bitmap.isRecycled()){
                return;
            }
            // A grey backdrop is painted under the blank resource.
            if(resId==-1){
                canvas.drawColor(Color.rgb(238, 238, 238));
            }
            if (displayMode == DisplayMode.CIRCLE) {
                int halfWidth = getWidth() / 2;
                int halfHeight = getHeight() / 2;
                // The circle is centred in the view; the border is stroked over the same circle
                // with the same radius.
                canvas.drawCircle(halfWidth, halfHeight, radius, paint);
                if (borderWidth != 0) {
                    canvas.drawCircle(halfWidth, halfHeight, radius, borderPaint);
                }
            } else if(displayMode == DisplayMode.ROUNDED) {
                canvas.drawRoundRect(rect, roundedPixel, roundedPixel, paint);
            }else{
                // NORMAL mode draws as a plain ImageView, and the shader is not used.
                super.onDraw(canvas);
            }
		}catch(Exception e){
		    e.printStackTrace();
		}
	}
	
	/**
	 * BitmapDrawable yields its own bitmap. A ColorDrawable, or any drawable without an intrinsic
	 * size, is rendered into 1x1. Other drawables are rendered at their intrinsic size. Only
	 * OutOfMemoryError is caught here, and it returns null.
	 */
	private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap(); 
            } else {
                try {
                    if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                            || drawable.getIntrinsicHeight() <= 0) {
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    } else {
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                } catch (OutOfMemoryError error) {
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }
	
	private void updateShader() {
		// In NORMAL mode, before init, or without a bitmap, it returns without invalidating.
		if (displayMode != DisplayMode.NORMAL && ready && bitmap != null) {
			try {
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				int width = getWidth();
				int height = getHeight();
				
				paint.setAntiAlias(true);
				paint.setShader(shader);
				if (displayMode == DisplayMode.CIRCLE) {
					borderPaint.setStyle(Paint.Style.STROKE);
					borderPaint.setAntiAlias(true);
					borderPaint.setColor(borderColor);
					borderPaint.setStrokeWidth(borderWidth);
					// Integer halves: width 101, height 80 and border 4 give min(48, 38) = 38.
					radius = Math.min((width - borderWidth) / 2, (height - borderWidth) / 2);
				} else if (displayMode == DisplayMode.ROUNDED) {
				    rect.set(0, 0, width, height);
				}
				updateMatrix(width, height);

			} catch (Exception e) {
				e.printStackTrace();
			}
			invalidate();
		}
	}
	
	private void updateMatrix(int width, int height) {
		// Reset to identity so that scales from earlier calls do not accumulate.
		matrix.set(null);
		
		float scale;
		
		// Cross-multiplied aspect comparison picks the scale that makes the bitmap cover the view
		// in both directions. A 200x100 bitmap in a 100x100 view gives 20000 > 10000, so scale =
		// 100/100 = 1 and the part to the right falls outside. A 50x100 bitmap in a 200x200 view
		// gives 10000 < 20000, so scale = 200/50 = 4, which draws it as 200x400. No translation is
		// applied, so the excess lies to the right or bottom.
		if (bitmapWidth * height > bitmapHeight * width) {
            scale = (float) height / (float) bitmapHeight;
        } else {
            scale = (float) width / (float) bitmapWidth;
        }

		
		matrix.setScale(scale, scale);
		shader.setLocalMatrix(matrix);
	}
}
