/*
 * Animates an ImageView's layout height from its height at construction to a target height over
 * 500 ms. An overshoot curve makes the height pass the target and then settle back.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class HeightAnimation extends Animation {
	private int targetHeight;  
    private int startHeight;  
    private ImageView imageView;  
    
    public HeightAnimation(ImageView iv, int targetHeight) {  
        this.imageView = iv;  
        // The start height is read once here, so a view that has not been laid out yet starts from
        // 0.
        this.startHeight = iv.getHeight();  
        this.targetHeight = targetHeight;  
        this.setDuration(500);  
        this.setInterpolator(new OvershootInterpolator());
    } 

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	// Blends linearly on the eased fraction, e.g. start 100, target 300 and fraction 0.5 give
    	// 200; overshoot fractions above 1 give values past 300.
    	Integer result = new com.nineoldandroids.animation.IntEvaluator().evaluate(interpolatedTime, startHeight, targetHeight);
        imageView.getLayoutParams().height = result;  
        imageView.requestLayout();
    }
}
