/*
 * Draws a marker on the vertical axis of a spectrum plot for the decibel band of a waterfall
 * display: a narrow bar filled with the color map's gradient, plus a translucent fill across the
 * rest of the width. updateFromWaterfall turns the waterfall's max and min decibels into fractions
 * of the client height and rebuilds a one-pixel-wide gradient bitmap; size, layout and visibility
 * changes also rebuild it. onDraw stretches the bitmap into the band. show fades the view in
 * through AlphaFader, which fades it out again 1.5 s after a completed fade-in.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.branotix.nobapp.soundanalyzer.SpectrumView;

public class DecibelRangeIndicatorView extends View {

    private static class AlphaFader {

        private final ValueAnimator animator = new ValueAnimator();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final WeakReference<View> viewRef;
        private final Runnable hideTask;
        /**
         * This is true from the start of a fade-in until that animation ends, so repeated fadeIn
         * calls during it do not restart it.
         */
        private boolean pendingHide = false;

        AlphaFader(View host) {
            viewRef = new WeakReference<>(host);
            animator.setFloatValues(host.getVisibility() == VISIBLE ? host.getAlpha() : 0.0f);
            // Ending a one-value animator at once sets its animated value to the host's effective
            // alpha before any start; no listener is attached yet to see this end.
            animator.end();
            animator.addUpdateListener(animation -> AlphaFader.this.onAnimatorUpdate(animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    pendingHide = false;
                    // Only a completed fade-in, ending at exactly 1, schedules the fade-out; a
                    // cancelled fade-in or a fade-out does not.
                    if ((float) animator.getAnimatedValue() == 1.0f) {
                        handler.postDelayed(hideTask, 1500);
                    }
                }
            });
            hideTask = () -> AlphaFader.this.fadeOut();
        }

        private float getEffectiveAlpha() {
            View view = viewRef.get();
            return view == null ? 0 : (view.getVisibility() == VISIBLE ? view.getAlpha() : 0);
        }

        private void onAnimatorUpdate(ValueAnimator animation) {
            // The alpha is applied later on the main looper, and it reads the animator's value at
            // that moment rather than at this update.
            handler.post(() -> AlphaFader.this.applyAlpha());
        }

        private void fadeOut() {
            float alpha = getEffectiveAlpha();
            // Duration scales with the current alpha: 300 ms from full, 150 ms from half.
            animator.setDuration(Math.round(300.0f * alpha));
            animator.setFloatValues(alpha, 0);
            animator.start();
        }

        private void applyAlpha() {
            View view = viewRef.get();
            if (view != null) {
                float alpha = (float) animator.getAnimatedValue();
                view.setAlpha(alpha);
                // At 0 the view becomes INVISIBLE, and any positive alpha makes it VISIBLE again.
                view.setVisibility(alpha <= 0.0f ? View.INVISIBLE : View.VISIBLE);
            }
        }

        void fadeIn() {
            handler.removeCallbacks(hideTask);
            if (!pendingHide) {
                // A running fade-out stops here and the fade-in starts from the alpha it reached,
                // taking 150 ms from 0 or 60 ms from 0.6.
                animator.cancel();
                float alpha = getEffectiveAlpha();
                animator.setDuration(Math.round(150.0f * (1.0f - alpha)));
                animator.setFloatValues(alpha, 1.0f);
                animator.start();
                pendingHide = true;
            }
        }
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final AlphaFader fader = new AlphaFader(this);
    private final Rect srcRect = new Rect();
    private final RectF destRect = new RectF();
    private final Paint paint = new Paint();
    private WaterfallView.ColorMap colorMap = WaterfallView.ColorMap.DEFAULT;
    private Bitmap bitmap = null;
    private float barWidth = density * 4;
    private float lowFraction = 0.25f;
    private float highFraction = 0.75f;
    private int gridMarginTop = 0;
    private int gridMarginBottom = 0;

    public DecibelRangeIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void rebuildBitmap() {
        // Rows cover the band only: a client height of 400 px with fractions 0.2 and 0.8 gives 240
        // rows.
        int bitmapHeight = Math.round((float) getClientHeight() * (highFraction - lowFraction));
        // A zero size, or an empty or inverted band, leaves no bitmap, and onDraw then draws
        // nothing.
        if (getWidth() * bitmapHeight <= 0) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            invalidate();
            return;
        }
        // The bitmap is reused while its height fits, but its pixels are refilled every time
        // because the color map may have changed.
        if (bitmap == null || bitmap.getHeight() != bitmapHeight) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(1, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        int[] pixel = new int[bitmapHeight];
        for (int i = 0; i < bitmapHeight; i++) {
            // Row 0 takes color 1.0 and the last row color 0.0, so the top is the high end of the
            // map; a one-row bitmap takes color 1.0.
            pixel[i] = colorMap.colorAt(1.0f - (float) i / Math.max(1, bitmapHeight - 1));
        }
        bitmap.setPixels(pixel, 0, 1, 0, 0, 1, bitmapHeight);
        invalidate();
    }

    private int getClientHeight() {
        return getHeight() - gridMarginTop - gridMarginBottom;
    }

    public void show() {
        fader.fadeIn();
    }

    public void updateFromWaterfall(SpectrumView spectrumView, WaterfallView waterfallView) {
        float ylow = spectrumView.getYTop();
        float yigh = spectrumView.getYBottom();
        float traffic = waterfallView.getDecibelRange().getMinDecibel(true);
        float trafficLow = waterfallView.getDecibelRange().getMaxDecibel(true) - ylow;
        float yRange = yigh - ylow;
        // Both fractions measure from the top of the axis. With top 0, bottom -100, max -20 and
        // min -80, lowFraction is 0.2 and highFraction is 0.8, so the max sits at the upper edge
        // of the band.
        this.lowFraction = trafficLow / yRange;
        this.highFraction = (traffic - ylow) / yRange;
        this.colorMap = waterfallView.getColorMap();
        this.gridMarginBottom = spectrumView.getGridMarginBottom();
        this.gridMarginTop = spectrumView.getGridMarginTop();
        if (getWidth() * getHeight() > 0) {
            rebuildBitmap();
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            int top = gridMarginTop;
            canvas.save();
            canvas.clipRect(0, top, getWidth(), getHeight() - gridMarginBottom);
            float referenceColor = getClientHeight();
            // The translucent fill right of the bar uses the color at 0.8 of the map, with alpha
            // forced to 64 of 255. With a top margin of 20, client height 400 and fractions 0.2
            // and 0.8, the band spans y 100 to 340.
            destRect.set(barWidth, lowFraction * referenceColor + (float) top, getWidth(), top + referenceColor * highFraction);
            paint.setColor(colorMap.colorAt(0.8f));
            paint.setAlpha(64);
            canvas.drawRect(destRect, paint);
            destRect.set(0, lowFraction * referenceColor + (float) top, barWidth, top + referenceColor * highFraction);
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The one-pixel-wide gradient is stretched over the bar width and the band height.
            canvas.drawBitmap(bitmap, srcRect, destRect, null);
            canvas.restore();
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 0 is View.VISIBLE, so the bitmap is rebuilt on every layout pass while visible.
        if (getVisibility() == 0) {
            rebuildBitmap();
        }
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        rebuildBitmap();
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility is that of changedView, which may be an ancestor; the bitmap is rebuilt
        // whenever it becomes VISIBLE.
        if (visibility == 0) {
            rebuildBitmap();
        }
    }

    public void setBarWidth(float width) {
        if (width != barWidth) {
            barWidth = width;
            invalidate();
        }
    }

    public DecibelRangeIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Field initializers, including the fader that reads this view's visibility and alpha, run
        // after the super constructor and before this line.
        paint.setStyle(Paint.Style.FILL);
    }
}
