package cn.ralvitor.ecalendar.tools.locked;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;

/**
 * The gesture lock laid over the private notes: a tip line and the 3x3 pattern pad. A pattern
 * that matches the one saved in the lock manager opens the lock for this run of the app and calls
 * the RightCallback; a wrong one only says so in the tip line.
 */
public class GestureLockView extends LinearLayout {

    public interface RightCallback {
        void onPasswordRight();
    }

    public TextView tipView;
    private PatternPad patternPad;
    private RightCallback rightCallback;

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextSize(16);
        tipView.setPadding(0, 40, 0, 40);
        addView(tipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        patternPad = new PatternPad(context);
        addView(patternPad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        patternPad.setListener(new PatternPad.OnPatternListener() {
            @Override
            public void onPatternDone(String pattern) {
                if (ApplicationManager.getInstance().getLockManager().checkPassword(pattern)) {
                    if (rightCallback != null) {
                        rightCallback.onPasswordRight();
                    }
                } else {
                    tipView.setTextColor(Color.RED);
                    tipView.setText("手势密码错误，请重试");
                    patternPad.showError();
                }
            }
        });
    }

    public void setPwdRightCallBack(RightCallback callback) {
        rightCallback = callback;
    }

    /**
     * A 3x3 pad of points. The finger joins points into a pattern; when it lifts, a pattern of at
     * least one point is handed over as the cell numbers 0-8 (row by row) in the order touched.
     */
    public static class PatternPad extends View {
        public interface OnPatternListener {
            void onPatternDone(String pattern);
        }

        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final StringBuilder pattern = new StringBuilder();
        private final boolean[] picked = new boolean[9];
        private float touchX, touchY;
        private boolean error = false;
        private OnPatternListener listener;

        public PatternPad(Context context) {
            super(context);
            linePaint.setStrokeWidth(8);
            linePaint.setStyle(Paint.Style.STROKE);
        }

        public void setListener(OnPatternListener listener) {
            this.listener = listener;
        }

        /** Shows the last pattern in red until the next touch. */
        public void showError() {
            error = true;
            invalidate();
        }

        public void clear() {
            pattern.setLength(0);
            for (int i = 0; i < 9; i++) {
                picked[i] = false;
            }
            error = false;
            invalidate();
        }

        private float cellX(int cell) {
            return (cell % 3 + 0.5f) * getWidth() / 3f;
        }

        private float cellY(int cell) {
            return (cell / 3 + 0.5f) * getHeight() / 3f;
        }

        private float radius() {
            return Math.min(getWidth(), getHeight()) / 10f;
        }

        /** The cell whose point lies under (x, y), or -1. */
        private int cellAt(float x, float y) {
            float r = radius() * 1.5f;
            for (int i = 0; i < 9; i++) {
                float dx = x - cellX(i);
                float dy = y - cellY(i);
                if (dx * dx + dy * dy <= r * r) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    clear();
                    pick(cellAt(touchX, touchY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    pick(cellAt(touchX, touchY));
                    break;
                case MotionEvent.ACTION_UP:
                    pick(cellAt(touchX, touchY));
                    String done = pattern.toString();
                    if (done.length() > 0 && listener != null) {
                        listener.onPatternDone(done);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    clear();
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }

        private void pick(int cell) {
            if (cell >= 0 && !picked[cell]) {
                picked[cell] = true;
                pattern.append(cell);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int color = error ? Color.RED : AppConfig.themeColor;
            linePaint.setColor(color);
            for (int i = 1; i < pattern.length(); i++) {
                int a = pattern.charAt(i - 1) - '0';
                int b = pattern.charAt(i) - '0';
                canvas.drawLine(cellX(a), cellY(a), cellX(b), cellY(b), linePaint);
            }
            float r = radius();
            for (int i = 0; i < 9; i++) {
                dotPaint.setColor(picked[i] ? color : Color.LTGRAY);
                canvas.drawCircle(cellX(i), cellY(i), picked[i] ? r / 2 : r / 3, dotPaint);
            }
        }
    }
}
