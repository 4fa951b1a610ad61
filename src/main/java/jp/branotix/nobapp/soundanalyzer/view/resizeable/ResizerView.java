/*
 * Draws a drag handle that sits as a direct child of ResizeableLinearLayout and turns drags on it
 * into resizeBy calls on the parent. A touch that starts on the handle band creates a DragTracker,
 * which waits until the finger has moved 8dp from the start before forwarding each offset. The
 * pressed state drives a short animation that fades a white overlay in and out. The
 * SpectrumListener methods report no freeze bounds and ignore freeze requests.
 */
package jp.branotix.nobapp.soundanalyzer.view.resizeable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import jp.branotix.nobapp.soundanalyzer.StyleableAttrs;

import freeze.SpectrumListener;

public class ResizerView extends AppCompatImageView implements SpectrumListener {
    /**
     * Holds the touch-down point in this view's coordinates; once the threshold is passed,
     * dragging stays true for the rest of the gesture and every move is forwarded.
     */
    private class DragTracker {
        private final float startX, startY;
        private final float dragThreshold = 8.f * density;
        boolean dragging = false;

        DragTracker (float startX, float startY) {
            this.startX = startX;
            this.startY = startY;
        }

        void onDrag (float x, float y) {
            // Offsets are taken from the touch-down point in coordinates local to this view, so
            // once the parent has moved the resizer, the same pointer position gives a smaller
            // offset.
            float deltaX = x - startX;
            float deltaY = y - startY;

            if (!dragging) {
                // Example: at density 2 the threshold is 16px, so a move of (10, 12), with a
                // distance of about 15.6, is not yet a drag.
                dragging =
                        !(Math.hypot(deltaX, deltaY) < dragThreshold);
                if (!dragging)
                    return;
            }

            getResizeableParent().resizeBy(ResizerView.this, deltaX, deltaY);
        }
    }

    private final float density = getResources().getDisplayMetrics().density;

    private final ValueAnimator pressAnimator;
    private final Paint paint;

    private float thickness;
    private DragTracker drag = null;

    public ResizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Setting the single value 0 and ending leaves the animator at 0, so getAnimatedValue
        // gives a float in onDraw and dispatchSetPressed before the first press.
        pressAnimator = new ValueAnimator();
        pressAnimator.setFloatValues(0.f);
        pressAnimator.end();
        pressAnimator.setDuration(200);
        pressAnimator.addUpdateListener(this::onPressAnimationUpdate);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        readAttributes(attrs, defStyleAttr);
    }

    @Override
    public boolean getFreezeBounds(Rect outRect) {
        return false;
    }

    @Override
    public void freezeFor(long timeMilliseconds) {
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.ResizerView, defStyleAttr, 0);
        // Handle thickness comes from the first attribute, defaulting to 50dp.
        thickness = typedArray.getDimension(0, 50.f * density);
        typedArray.recycle();
    }

    /**
     * The handle is a band of the given thickness centred on the resizer's long axis: in a
     * vertical layout the x distance from the centre is checked, otherwise y. With the default
     * 50dp, a touch counts within 25dp of the centre.
     */
    private boolean isOnHandle (float x, float y) {
        return (getResizeableParent().isVertical() ? Math.abs(x - getWidth() / 2.f) : Math.abs(y - getHeight() / 2.f)) <= thickness / 2.f;
    }

    private void onPressAnimationUpdate (ValueAnimator animation) {
        invalidate();
    }

    /**
     * Throws AssertionError unless the direct parent is a ResizeableLinearLayout; isOnHandle,
     * onDraw and DragTracker all go through here.
     */
    private ResizeableLinearLayout getResizeableParent () {
        final ViewParent parent = getParent();
        if (!(parent instanceof ResizeableLinearLayout))
            throw new AssertionError();
        return (ResizeableLinearLayout) parent;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);

        // Restarting from the current animated value lets a release during the fade-in reverse
        // from where it is instead of jumping.
        pressAnimator.cancel();
        pressAnimator.setFloatValues((float) pressAnimator.getAnimatedValue(), pressed ? 1.f : 0.f);
        pressAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float value = (float) pressAnimator.getAnimatedValue();
        if (value > 0.f) {
            // A full press gives alpha round(0.4 * 255) = 102.
            int alpha = Math.round(0.4f * 255.f * value);
            paint.setColor(0xffFFffFF);
            paint.setAlpha(alpha);
            float w = getWidth();
            float h = getHeight();
            final ResizeableLinearLayout.ResizeableLayoutParams params = (ResizeableLinearLayout.ResizeableLayoutParams) getLayoutParams();
            if (getResizeableParent().isVertical()) {
                // Margins are added to the size, so only negative margins shrink the overlay; e.g.
                // height 20 with both margins -8 gives 4. The rectangle below is centred in the
                // view.
                h = Math.min(h, (float) params.topMargin + h + (float) params.bottomMargin);
            } else {
                w = Math.min(w, (float) params.leftMargin + w + (float) params.rightMargin);
            }
            canvas.drawRect((getWidth() - w) / 2.f, (getHeight() - h) / 2.f, (getWidth() + w) / 2.f, (getHeight() + h) / 2.f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch off the handle, or while a drag is already tracked, returns false so
                // this view does not take the gesture.
                if (drag == null && isOnHandle(x, y)) {
                    drag = new DragTracker(x, y);
                    setPressed(true);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (drag != null) {
                    drag.onDrag(x, y);
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (drag != null) {
                    // A gesture that became a drag is consumed; a tap or an untracked touch that
                    // ends with UP falls through to performClick, and a cancelled one does not.
                    boolean dragging = drag.dragging;
                    drag = null;
                    setPressed(false);
                    if (dragging)
                        return true;
                }

                return event.getAction() == MotionEvent.ACTION_UP && performClick();
            }
        }

        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
