/*
 * Renders a scrolling spectrogram with the newest row at the top. pushSpectrum copies each
 * spectrum, counts it, and queues updateBitmap on a single render thread. updateBitmap shifts the
 * pixel history down one row, maps bins onto pixel columns through a linear/log blend limited to
 * freqBounds, colors them from the ColorMap and DecibelRange, then copies the pixels into a bitmap
 * and posts an invalidate. onDraw stretches that bitmap by rowHeight, then adds time grid lines,
 * second labels and the SpectrogramCache strip with its gradient and decibel labels. Gestures on
 * that strip shift the DecibelRange, and the view's own monitor guards the bitmap, buffers and
 * frame counter.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.branotix.nobapp.soundanalyzer.ErrorReporter;
import jp.branotix.nobapp.soundanalyzer.StyleableAttrs;
import freeze.SpectrumListener;

public class WaterfallView extends View implements SpectrumListener {
    /**
     * Fractions of the blended linear/log frequency axis shown from the left to the right edge;
     * setFreqBounds keeps 0 <= start < end <= 1.
     */
    public float[] freqBounds = new float[]{0f, 1f};  // start and end
    /**
     * Candidate spacings in seconds for time grid lines and labels; findScaleIndex picks the first
     * one that is not smaller than the spacing needed.
     */
    private final static float GRID_STEPS[] = {1, 5, 10, 30, 60};
    final float density;
    private float textScale = 1f;
    /**
     * Screen pixels per spectrum row. toScaledPixels multiplies by ydpi/160/3, so at ydpi 480 the
     * factor is 1 and this is 2 pixels.
     */
    private float rowHeight = toScaledPixels(2f);
    /**
     * Rows per second assumed when converting frame counts to seconds for the grid; it is set from
     * outside, not measured here.
     */
    private float expectedFrameRate = 45;
    /**
     * Every change that updateRange accepts rebuilds the label strip if needed and then notifies
     * the registered listener.
     */
    private final DecibelRange decibelRange = new DecibelRange(-50, -10) {
        @Override
        protected void onRangeChanged() {
            refreshColorCache();
            decibelRangeListener.onChanged();
        }
    };
    private ColorMap colorMap = ColorMap.DEFAULT;
    private float logScaleRatio = 1f;
    /**
     * Lets the render and recolor threads post invalidate calls onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Working copy of the latest spectrum; pushSpectrum reuses the array while the bin count stays
     * the same.
     */
    private float[] lastSpectrum = null;
    /**
     * A single thread, so updateBitmap calls run one at a time in push order.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Spectra pushed since the last reset. It places grid lines and labels, and lets
     * applyRenderedRows work out how far the history has moved.
     */
    private int frameCounter = 0;
    /**
     * One pixel per row, width = view width minus the label strip, height = history rows; drawn
     * stretched by rowHeight.
     */
    private Bitmap bitmap = null;
    /**
     * Same size as bitmap, row-major, with row 0 holding the newest spectrum; it survives frames
     * so older rows scroll down.
     */
    private int[] pixelBuffer = null;
    /**
     * One interpolated level per pixel column for the current frame.
     */
    private float[] levelBuffer = null;
    /**
     * Size of the last out-of-memory report, so repeated failures at one size are logged once.
     */
    private final int[] bitmapSize = new int[]{0, 0};
    /**
     * Time a height-only mismatch was first seen; null while no resize is pending.
     */
    private Long lastRecreateTime = null;
    private final SpectrogramCache cache = new SpectrogramCache();
    private final Matrix transformMatrix = new Matrix();
    private final Paint gridPaint = new Paint();
    private final Paint labelPaint;
    private final int labelPaddingPx;
    private final float labelTextSizePx;
    /**
     * While the clock is before this time, updateBitmap keeps updating pixelBuffer but stops
     * copying it into the bitmap. Long.MIN_VALUE means no hold.
     */
    private long holdUntil;
    /**
     * Offset added to the decibel values printed on the label strip, separate from the range's own
     * shift.
     */
    private float decibelShiftForLabel;
    private final GestureDetectorCompat gestureDetector;
    private OnDecibelRangeChangeListener decibelRangeListener;
    boolean optionalColorMapsEnabled = false;
    boolean toggleColorMapByDoubleTap = false;

    /**
     * Rebuilds only when strip size, map, range or label shift differ from the last build. The
     * invalidate is posted, so this can run on any thread.
     */
    private void refreshColorCache() {
        if (cache.needsRebuild(this)) {
            cache.rebuild(this);
            mainHandler.post(this::invalidate);
        }
    }

    /**
     * A missing bitmap or a width change means recreate now. A height-only change waits: the first
     * call records the time and returns false, and later calls return true once 500 ms have passed
     * if the view grew, or 5000 ms if it shrank. A size match clears the timer. Example: growing
     * from 300 to 400 rows keeps the old bitmap until the first push at least 500 ms after the
     * mismatch was seen.
     */
    private boolean shouldRecreateBitmap(Bitmap bitmap, int width, int height) {
        final long recreationInterval = 5000;
        final long shortRecreationInterval = 500; // recreate sooner when the view grows
        if (bitmap != null && bitmap.getWidth() == width) {
            if (bitmap.getHeight() == height) {
                lastRecreateTime = null;
                return false;
            } else {
                long currentTime = System.currentTimeMillis();
                if (lastRecreateTime == null) {
                    lastRecreateTime = currentTime;
                    return false;
                } else {
                    long interval = bitmap.getHeight() < height ?
                            shortRecreationInterval : recreationInterval;
                    if (currentTime - lastRecreateTime >= interval) {
                        lastRecreateTime = null;
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            lastRecreateTime = null;
            return true;
        }
    }

    private float getLabelTextSize() {
        return labelTextSizePx * textScale;
    }

    /**
     * Rows needed to cover the view height, rounded up so a partial row at the bottom is filled;
     * 1000 px at rowHeight 3 gives 334.
     */
    private int getHistoryRows() {
        return (int) Math.ceil(getHeight() / rowHeight);
    }

    /**
     * Takes the pixels and frameCounter under the lock, then converts the colors on a separate
     * thread. The saved frame count lets applyRenderedRows move the result down by however many
     * rows were pushed in the meantime. Must run before colorMap is replaced.
     */
    private void recolorHistory(ColorMap fromMap, ColorMap toMap) {
        synchronized (this) {
            if (bitmap == null) {
                return;
            }
            final int[] sourcePixels = Arrays.copyOf(pixelBuffer, pixelBuffer.length);
            final long framesOffset = frameCounter;
            final int width = bitmap.getWidth();
            new Thread(() ->
                    applyRenderedRows(sourcePixels, fromMap, toMap, width, framesOffset)).start();
        }
    }

    /**
     * Logs only when the failing size differs from the last one logged.
     */
    private void reportOutOfMemory(int width, int height) {
        if (width != bitmapSize[0] || height != bitmapSize[1]) {
            bitmapSize[0] = width;
            bitmapSize[1] = height;
            ErrorReporter.logDebug(String.format(Locale.US, "OutOfMemory with WaterfallView: size=%dx%d", width, height));
        }
    }

    /**
     * Converts a value to pixels using vertical dpi, at one pixel per unit when ydpi is 480.
     */
    private float toScaledPixels(float value) {
        return value * (getResources().getDisplayMetrics().ydpi / 160f / 3f);
    }

    /**
     * Label strip width: the styled padding scaled by textScale and rounded.
     */
    private int getLabelWidth() {
        return Math.round(labelPaddingPx * textScale);
    }

    /**
     * Runs on the render thread for each pushed spectrum. It resizes or scrolls the history,
     * writes the new spectrum into row 0 and publishes the buffer unless a hold is active.
     */
    private void updateBitmap() {
        synchronized (this) {
            // Columns exclude the label strip on the left.
            final int width = getWidth() - getLabelWidth();
            int height = getHistoryRows();

            // No drawable area: drop the buffers so the next push starts fresh.
            if (width * height <= 0) {
                clearBitmap();
                return;
            }

            // When recreating at the same width, old rows are copied one row down so history
            // survives a height change, and row 0 is left for the new spectrum. Example: width
            // 100, old buffer 30000, new height 400 copies min(39900, 30000) = 30000 values to
            // offset 100; shrinking to 200 rows copies 19900, keeping the newest 199 rows.
            if (shouldRecreateBitmap(bitmap, width, height)) {
                final int bufferLength = width * height;
                try {
                    int[] newPixels = new int[bufferLength];
                    if (bitmap != null && bitmap.getWidth() == width) {
                        System.arraycopy(pixelBuffer, 0, newPixels, width, Math.min(bufferLength - width, pixelBuffer.length));
                    }

                    pixelBuffer = newPixels;
                    levelBuffer = new float[width];
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    reportOutOfMemory(width, height);
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                        levelBuffer = null;
                        pixelBuffer = null;
                    }
                    return;
                }
            } else {
                // No resize now. Height comes from the existing bitmap, which can differ from
                // getHistoryRows while a resize waits. System.arraycopy handles the overlapping
                // copy as if through a temporary array, moving every row down by one.
                height = bitmap.getHeight();
                System.arraycopy(pixelBuffer, 0, pixelBuffer, width, pixelBuffer.length - width);
            }

            // fill buffer
            final int numberOfBins = lastSpectrum.length;

            // calculate levels, considering logScaleRatio
            levelBuffer[0] = 0;
            // Interpolation begins from column 0, which was just seeded with level 0.
            int previousXPixelIndex = 0;
            // Each bin gets a position on a 0..1 axis. Positions rise with the bin index when
            // logScaleRatio is between 0 and 1, which the continue and break below rely on.
            for (int binIndex = 0; binIndex < numberOfBins; binIndex++) {
                double linearPosition = (double) binIndex / numberOfBins;
                double logarithmicPosition;
                if (binIndex == 0) {
                    logarithmicPosition = -1.0;
                } else {
                    logarithmicPosition = Math.log((double) binIndex) / Math.log((double) numberOfBins);
                }
                // Blends linear b/N with log(b)/log(N). Bin 0 has no logarithm and is given -1, so
                // it falls left of the axis once the ratio is above 0. Example: N=1024, bin 32,
                // ratio 0.5: linear 0.03125, log 0.5, blended 0.265625.
                double positionWithRatio =
                        linearPosition + logScaleRatio * (logarithmicPosition - linearPosition);

                // freqBounds selects the visible fraction of the mixed frequency axis, kept
                // within 0..1 by setFreqBounds.
                double offsetFromMin = positionWithRatio - freqBounds[0];
                double rangeWidth = freqBounds[1] - freqBounds[0];
                // Rescales into the visible window. With bounds 0.25..0.75 the example above gives
                // (0.265625 - 0.25) / 0.5 = 0.03125.
                double normalizedPosition = offsetFromMin / rangeWidth;

                if (normalizedPosition < 0) continue;
                if (normalizedPosition >= 1) break;
                // Because the position is in [0, 1), the column lands in 0..width-1.
                int xPixelIndex = (int) Math.floor(width * normalizedPosition);
                float lastLevel = levelBuffer[previousXPixelIndex];
                float thisLevel = lastSpectrum[binIndex];
                // When a bin lands several columns past the previous one, the columns between are
                // filled by linear interpolation. Example: previous column 10 at 0.2 and this bin
                // at column 14 with 0.6 give columns 11..14 the values 0.3, 0.4, 0.5, 0.6.
                if (previousXPixelIndex < xPixelIndex) {
                    for (int pixelIndex = previousXPixelIndex + 1; pixelIndex <= xPixelIndex; pixelIndex++) {
                        float ratio = (float) (pixelIndex - previousXPixelIndex) / (xPixelIndex - previousXPixelIndex);
                        levelBuffer[pixelIndex] = lastLevel + (thisLevel - lastLevel) * ratio;
                    }
                } else {
                    // NOTE: for small bins (bandwidth < # of pixels)
                    levelBuffer[xPixelIndex] = Math.max(lastLevel, thisLevel);
                }
                // The next bin interpolates from this column.
                previousXPixelIndex = xPixelIndex;
            }

            // set color
            float minDecibel = decibelRange.getMinDecibel(true);
            // The dB window includes the range's shift, so shifting moves the whole coloring.
            float maxDecibel = decibelRange.getMaxDecibel(true);
            for (int pixelIndex = 0; pixelIndex < width; pixelIndex++) {
                // Turns a level into decibels as 5*log10 and maps it into the window. With
                // -50..-10, a level of 1e-6 gives -30 dB, the middle of the color map. A zero
                // level gives negative infinity, which normalize clamps to 0.
                float decibelLevel = 5 * (float) Math.log10((double) levelBuffer[pixelIndex]);
                pixelBuffer[pixelIndex] = colorMap.colorForRange(decibelLevel, minDecibel, maxDecibel);
            }

            // During a hold the history still scrolls in pixelBuffer, so the whole buffer is
            // published once the hold ends.
            if (System.currentTimeMillis() < holdUntil) {
                return;
            }

            // save pixel-buffer
            bitmap.setPixels(pixelBuffer, 0, width, 0, 0, width, height);
            mainHandler.post(this::invalidate);
        }
    }

    /**
     * Draws the label strip: a bitmap as wide as the label area and as tall as the view, filled
     * with the color map's gradient (top = 1, bottom = 0), decibel labels and optional shift
     * triangles. Its fields record the inputs of the last build so needsRebuild can compare them.
     */
    private static class SpectrogramCache {
        Bitmap bitmap = null;
        private ColorMap colorMap = ColorMap.DEFAULT;
        private float lowDecibel = -50;
        private float highDecibel = -10;
        private float lastShift = 0;
        /**
         * When set, rebuild draws triangles showing which way the range can still be shifted.
         */
        boolean showLimits = false;
        private final Paint labelPaint = new Paint();

        private SpectrogramCache() {
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTypeface(Typeface.MONOSPACE);
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Multiples of step that cover the shifted window, with one extra on each side so labels
         * near the edges are kept. Example: -50..-10, shift 0, step 10: indices -6..0, values
         * -60..0 (seven lines).
         */
        private float[] computeGridLines(float step) {
            int startIndex = (int) Math.ceil((lowDecibel + lastShift) / step) - 1;
            int stopIndex = (int) Math.floor((highDecibel + lastShift) / step) + 1;
            float[] gridLines = new float[stopIndex - startIndex + 1];
            for (int gridLayerIndex = startIndex; gridLayerIndex <= stopIndex; gridLayerIndex++) {
                gridLines[gridLayerIndex - startIndex] = step * gridLayerIndex;
            }
            return gridLines;
        }

        /**
         * Any difference in strip size, color map, shifted bounds or label shift makes the cached
         * strip stale.
         */
        private boolean needsRebuild(WaterfallView view) {
            return
                    bitmap == null ||
                            bitmap.getWidth() != view.getLabelWidth() ||
                            bitmap.getHeight() != view.getHeight() ||
                            colorMap != view.colorMap ||
                            lowDecibel != view.decibelRange.getMinDecibel(true) ||
                            highDecibel != view.decibelRange.getMaxDecibel(true) ||
                            lastShift != view.decibelShiftForLabel;
        }

        /**
         * Redraws the strip from scratch for the current view state.
         */
        private void rebuild(WaterfallView view) {
            final int width = view.getLabelWidth();
            int height = view.getHeight();

            // With no area the recorded inputs stay old, so needsRebuild stays true and the next
            // refresh tries again.
            if (width * height <= 0) {
                return;
            }

            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final ColorMap colorMap = view.colorMap;
            this.colorMap = colorMap;
            this.lowDecibel = view.decibelRange.getMinDecibel(true);
            this.highDecibel = view.decibelRange.getMaxDecibel(true);
            this.lastShift = view.decibelShiftForLabel;

            // set size for dummy string "0" in cached size (used for determining the gap between grid lines)
            labelPaint.setTextSize(view.getLabelTextSize());
            Rect dummyBounds = new Rect();
            labelPaint.getTextBounds("0", 0, 1, dummyBounds);

            // fill in background gradient
            int[] rawPixels = new int[width * height];
            // Each row gets one color; row 0 maps to 1 (loudest) and the last row to 0.
            for (int y = 0; y < height; y++) {
                float ratio = 1f - ((float) y / (height - 1));
                int color = colorMap.colorAt(ratio);
                int startIndex = width * y;
                Arrays.fill(rawPixels, startIndex, startIndex + width, color);
            }
            bitmap.setPixels(rawPixels, 0, width, 0, 0, width, height);

            final Canvas canvas = new Canvas(bitmap);

            // A unit triangle is scaled to one eighth of the strip width, centered and placed 2 dp
            // below the top. The dark upper one is drawn while the shift is below +20. The lower
            // one, mirrored onto the bottom edge by y -> height - y, is drawn while the shift is
            // above -20.
            if (showLimits) { // draw triangle indicator for shift
                final Path trianglePath = new Path();
                trianglePath.moveTo(0, 0);
                trianglePath.lineTo(1, 1);
                trianglePath.lineTo(-1, 1);
                trianglePath.close();

                final Paint trianglePaint = new Paint();
                trianglePaint.setStyle(Paint.Style.FILL);

                final Matrix transformMatrix = new Matrix();
                float scaleFactor = width / 8f;
                transformMatrix.setScale(scaleFactor, scaleFactor);
                transformMatrix.postTranslate(width / 2f, 2f * view.density);
                trianglePath.transform(transformMatrix);

                if (view.getDecibelRange().getShift() < 20f) {
                    trianglePaint.setColor(0xA0000000);
                    canvas.drawPath(trianglePath, trianglePaint);
                }
                if (view.getDecibelRange().getShift() > -20f) {
                    transformMatrix.setScale(1, -1);
                    transformMatrix.postTranslate(0, height);
                    trianglePath.transform(transformMatrix);
                    trianglePaint.setColor(0xA0FFFFFF);
                    canvas.drawPath(trianglePath, trianglePaint);
                }
            }

            // Takes the smallest label gap whose spacing exceeds 2.5 digit heights. Example: 800
            // px over a 40 dB span with 20 px digits needs over 50 px; 1 and 2 dB give 20 and 40
            // px, 5 dB gives 100 px and wins. If none fits, no labels are drawn.
            float[] possibleGapsDb = new float[]{1, 2, 5, 10, 20, 25, 50};
            for (float gapDb : possibleGapsDb) {
                float pixelsPerDb = height * 1f * gapDb / (highDecibel - lowDecibel);
                if (pixelsPerDb > dummyBounds.height() * 2.5f) { // found
                    // write grid labels
                    float[] gridLines = computeGridLines(gapDb);
                    for (float gridLineValue : gridLines) {
                        // Labels are in label-shifted units, so lastShift is removed before
                        // placing them on the range; the y position centers the digits on the line
                        // from their bounds.
                        float levelRatio = (gridLineValue - lastShift - lowDecibel) / (highDecibel - lowDecibel);
                        float actualY = 1f - levelRatio;
                        float labelXPosition = view.getLabelWidth() / 2f;
                        float labelYPosition = height * actualY - ((float) dummyBounds.top + dummyBounds.bottom) / 2f;
                        // %4.0f pads to at least four characters, and keeping the last four fixes
                        // the width of the centered column.
                        String labelText = String.format(Locale.US, "%4.0f", gridLineValue);
                        int rawGridColor = colorMap.colorAt(levelRatio);
                        int argbGridColor = rawGridColor;

                        // contrast control
                        float red = Color.red(argbGridColor);
                        float green = Color.green(argbGridColor);
                        float blue = Color.blue(argbGridColor);
                        float alpha = Color.alpha(argbGridColor);
                        // Channel weights add to 3, so dividing by 765 (3 x 255) gives 0..1,
                        // scaled by alpha. Below 0.5 gets white text, otherwise black; opaque pure
                        // green gives 0.6, so black.
                        float luminance = (0.6f * red + 1.8f * green + 0.6f * blue) / 765f;
                        labelPaint.setColor(alpha / 255f * luminance < 0.5f ? 0xFFFFFFFF : 0xFF000000);

                        canvas.drawText(labelText.substring(labelText.length() - 4), // last 4 chars
                                labelXPosition, labelYPosition, labelPaint);
                    }

                    break;
                }
            }
        }
    }

    /**
     * In the label area, drags, flings and double-taps change the decibel shift. Elsewhere a
     * double-tap may cycle the color map.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        final WaterfallView owner;
        /**
         * Running shift for a drag or fling; null until a drag passes its threshold or a fling
         * tick starts.
         */
        Float scrollStartShift = null;
        private final ValueAnimator shiftAnimator = new ValueAnimator();
        /**
         * Remaining fling speed in pixels per second; null means no fling, and a pending
         * FlingRunnable exits when it sees null.
         */
        Float flingVelocity;

        GestureListener(WaterfallView owner) {
            this.owner = owner;
            // The animator is given a value and ended before the update listener is added, so
            // setup never touches the range.
            shiftAnimator.setFloatValues(0f);
            shiftAnimator.end();
            shiftAnimator.addUpdateListener(this::applyAnimatedShift);
            flingVelocity = null;
        }

        /**
         * The touch area is at least 48 dp wide even when the strip is narrower.
         */
        private boolean isInLabelArea(MotionEvent e) {
            return e.getX() < Math.max(getLabelWidth(), 48 * WaterfallView.this.density);
        }

        private void applyAnimatedShift(ValueAnimator animator) {
            getDecibelRange().setShift((Float) animator.getAnimatedValue());
        }

        /**
         * In the label area, animates the shift back to 0 over 200 ms. cancel comes first so an
         * earlier animation does not keep running.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isInLabelArea(e)) {
                shiftAnimator.cancel();
                shiftAnimator.setFloatValues(getDecibelRange().getShift(), 0f);
                shiftAnimator.setDuration(200);
                shiftAnimator.start();
                return true;
            } else if (toggleColorMapByDoubleTap) {
                cycleColorMap();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (isInLabelArea(e)) {
                scrollStartShift = null;
                flingVelocity = null;
                return true;
            } else return optionalColorMapsEnabled;
        }

        /**
         * Each 16 ms tick moves the velocity toward zero by 256 px/s and shifts by span x velocity
         * x 0.016 / height. Example: -2000 px/s with 40 dB over 800 px moves by about -1.4 dB at
         * first, and on the eighth tick the velocity reaches +48, the same sign as the step, so it
         * stops.
         */
        private class FlingRunnable implements Runnable {
            final GestureListener listener;
            final float stepShift;
            final Handler handler;

            FlingRunnable(GestureListener listener, float stepShift, Handler handler) {
                this.listener = listener;
                this.stepShift = stepShift;
                this.handler = handler;
            }

            @Override
            public void run() {
                if (listener.flingVelocity == null) {
                    return;
                }
                float duration = 16f;
                listener.flingVelocity = listener.flingVelocity + stepShift * duration / 1000f;
                // Stops once the velocity reaches zero or crosses it, so getRemainingShift below
                // never sees zero.
                if (listener.flingVelocity * stepShift >= 0) {
                    listener.flingVelocity = null;
                    return;
                }
                DecibelRange decibelRange =
                        listener.owner.getDecibelRange();
                if (listener.scrollStartShift == null) {
                    listener.scrollStartShift = decibelRange.getShift();
                }
                listener.scrollStartShift += decibelRange.getSpan() *
                        listener.flingVelocity * duration / 1000f / listener.owner.getHeight();
                decibelRange.setShift(listener.scrollStartShift);
                // setShift clamps to +/-20, so reaching a limit leaves no room in the fling's
                // direction and ends it.
                if (decibelRange.getRemainingShift(listener.flingVelocity) == 0) {
                    listener.flingVelocity = null;
                } else {
                    handler.postDelayed(this, (long) duration);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isInLabelArea(e1)) {
                this.flingVelocity = velocityY;
                float stepShift = -Math.signum(velocityY) * 1000f * 16f;
                Handler handler = new Handler(Looper.myLooper());
                handler.post(new FlingRunnable(this, stepShift, handler));
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isInLabelArea(e1)) {
                DecibelRange decibelRange = owner.getDecibelRange();
                if (scrollStartShift == null) {
                    double distance = Math.hypot(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                    if (distance > 16f * WaterfallView.this.density) {
                        scrollStartShift = decibelRange.getShift();
                    }
                }
                if (scrollStartShift != null) {
                    float shiftRatio = -distanceY / owner.getHeight();
                    scrollStartShift += decibelRange.getSpan() * shiftRatio;
                    decibelRange.setShift(scrollStartShift);
                }
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Base bounds plus a shift clamped to +/-20 dB. Subclasses are told only when a value actually
     * changes.
     */
    public static abstract class DecibelRange {
        private float shift = 0;
        private float minDecibel;
        private float maxDecibel;

        DecibelRange(float minDecibel, float maxDecibel) {
            this.minDecibel = minDecibel;
            this.maxDecibel = maxDecibel;
        }

        /**
         * Clamps first, so a request beyond the limit that leaves the stored shift unchanged
         * triggers nothing.
         */
        private void updateRange(float minDecibel, float maxDecibel, float shift) {
            if (shift < -20f) {
                shift = -20f;
            } else if (shift > 20f) {
                shift = 20f;
            }
            if (minDecibel != this.minDecibel ||
                    maxDecibel != this.maxDecibel ||
                    shift != this.shift) {
                this.minDecibel = minDecibel;
                this.maxDecibel = maxDecibel;
                this.shift = shift;
                onRangeChanged();
            }
        }

        protected abstract void onRangeChanged();

        public void setShift(float shift) {
            updateRange(minDecibel, maxDecibel, shift);
        }

        public void setBounds(float minDecibel, float maxDecibel) {
            updateRange(minDecibel, maxDecibel, shift);
        }

        public float getMaxDecibel(boolean includeShift) {
            float value = this.maxDecibel;
            if (includeShift) {
                value += this.shift;
            }
            return value;
        }

        public float getMinDecibel(boolean includeShift) {
            float value = this.minDecibel;
            if (includeShift) {
                value += this.shift;
            }
            return value;
        }

        /**
         * Room left before the limit in the direction's sign; shift 15 toward positive leaves 5. A
         * zero direction throws.
         */
        public float getRemainingShift(float direction) {
            if (direction < 0) {
                return -20f - this.shift;
            } else if (direction > 0) {
                return +20f - this.shift;
            } else {
                throw new IllegalArgumentException();
            }
        }

        public float getShift() {
            return shift;
        }

        /**
         * The span does not depend on the shift, because the shift moves both bounds.
         */
        public float getSpan() {
            return maxDecibel - minDecibel;
        }
    }

    /**
     * A piecewise-linear gradient over stops in ascending position. When the first stop is above
     * 0, a fully transparent copy of its color is inserted at 0 so low values fade in. At least
     * one stop is required.
     */
    public static class ColorMap {
        public final String name;
        private final ColorStop[] stops;

        private ColorMap(String name, ColorStop... stops) {
            this.name = name;
            if (stops[0].position <= 0f) {
                this.stops = stops;
            } else {
                this.stops = new ColorStop[stops.length + 1];
                this.stops[0] = new ColorStop(0f, toTransparent(stops[0].argb));
                System.arraycopy(stops, 0, this.stops, 1, stops.length);
            }
        }

        /**
         * Blends each channel separately and truncates; halfway between alpha 0 and 255 gives 127.
         */
        private static int blendArgb(int colorA, int colorB, float ratio) {
            int aA = Color.alpha(colorA);
            int rA = Color.red(colorA);
            int gA = Color.green(colorA);
            int bA = Color.blue(colorA);
            int aB = Color.alpha(colorB);
            int rB = Color.red(colorB);
            int gB = Color.green(colorB);
            int bB = Color.blue(colorB);
            return Color.argb(
                    (int) (aA + (aB - aA) * ratio),
                    (int) (rA + (rB - rA) * ratio),
                    (int) (gA + (gB - gA) * ratio),
                    (int) (bA + (bB - bA) * ratio)
            );
        }

        /**
         * Unknown names, including null, fall back to DEFAULT.
         */
        public static ColorMap fromName(String name) {
            for (ColorMap colorMap : ALL_MAPS) {
                if (colorMap.name.equals(name)) return colorMap;
            }
            return DEFAULT;
        }

        /**
         * Returns the map after the given one, wrapping to the first; a map not in ALL_MAPS gives
         * DEFAULT.
         */
        static ColorMap nextAfter(ColorMap colorMap) {
            for (int index = 0; index < ALL_MAPS.length; index++) {
                if (colorMap == ALL_MAPS[index]) {
                    index++;
                    return index < ALL_MAPS.length ? ALL_MAPS[index] : ALL_MAPS[0];
                }
            }
            return DEFAULT;
        }

        /**
         * Takes channels as 0..1 fractions and rounds them to 0..255.
         */
        static ColorStop createStop(float position, float alpha, float red, float green, float blue) {
            return new ColorStop(position,
                    Color.argb(
                            Math.round(255f * alpha),
                            Math.round(255f * red),
                            Math.round(255f * green),
                            Math.round(255f * blue)
                    )
            );
        }

        /**
         * Maps value onto 0..1 between start and end, clamping both ends.
         */
        private float normalize(float value, float start, float end) {
            value = (value - start) / (end - start);
            return value <= 0 ? 0f : Math.min(value, 1f);
        }

        private int toTransparent(int argb) {
            return Color.argb(0,
                    Color.red(argb),
                    Color.green(argb),
                    Color.blue(argb)
            );
        }

        public int colorForRange(float input, float start, float end) {
            return colorAt(normalize(input, start, end));
        }

        /**
         * Uses the first stop above the value and blends it with the one before. Values at or past
         * the last stop get its color. Example blue map (stops 0, 0.4, 0.6, 1.0): 0.5 is halfway
         * between 0.4 and 0.6.
         */
        public int colorAt(float normalizedPosition) {
            for (int index = 1; index < stops.length; index++) {
                if (normalizedPosition < stops[index].position) {
                    return blendArgb(
                            stops[index - 1].argb,
                            stops[index].argb,
                            normalize(
                                    normalizedPosition,
                                    stops[index - 1].position,
                                    stops[index].position
                            )
                    );
                }
            }
            return stops[stops.length - 1].argb;
        }

        ColorMap nextMap() {
            return ColorMap.nextAfter(this);
        }

        static class ColorStop {
            final float position;
            final int argb;

            ColorStop(float position, int argb) {
                this.position = position;
                this.argb = argb;
            }
        }

        /**
         * Inverts fromMap: for each pixel it finds the gradient position that would have produced
         * that color and looks that position up in toMap. Pixels with no match become 0. The
         * scratch fields are per instance, and each render call creates its own.
         */
        private static class ColorMapRenderer {
            final ColorMap fromMap;
            final ColorMap toMap;

            ColorMapRenderer(ColorMap fromMap, ColorMap toMap) {
                this.fromMap = fromMap;
                this.toMap = toMap;
            }

            private static class ArgbColor {
                int argb;
                int a = 0, r = 0, g = 0, b = 0;

                void setArgb(int argb) {
                    this.argb = argb;
                    a = Color.alpha(argb);
                    r = Color.red(argb);
                    g = Color.green(argb);
                    b = Color.blue(argb);
                }
            }

            private final ArgbColor sample = new ArgbColor();
            private final ArgbColor sA = new ArgbColor();
            private final ArgbColor sB = new ArgbColor();
            private final float[] minmax = {0, 1};

            static void render(int[] colors, ColorMap fromMap, ColorMap toMap) {
                new ColorMapRenderer(fromMap, toMap).renderPixels(colors);
            }

            /**
             * Narrows t in [0, 1] channel by channel and returns the middle of what is left, or
             * NaN if nothing is left. A fully transparent sample is matched on alpha alone.
             */
            private float solveRatio(ArgbColor sample, ArgbColor sA, ArgbColor sB) {
                minmax[0] = 0;
                minmax[1] = 1;
                float position;
                if (sample.a == 0) {
                    if (clipInterval(sample.a, sA.a, sB.a, minmax)) {
                        position = (minmax[0] + minmax[1]) / 2;
                    } else {
                        position = Float.NaN;
                    }
                } else {
                    if (clipInterval(sample.a, sA.a, sB.a, minmax) &&
                            clipInterval(sample.r, sA.r, sB.r, minmax) &&
                            clipInterval(sample.g, sA.g, sB.g, minmax) &&
                            clipInterval(sample.b, sA.b, sB.b, minmax)) {
                        position = (minmax[0] + minmax[1]) / 2;
                    } else {
                        position = Float.NaN;
                    }
                }
                return position;
            }

            /**
             * Tries the segments in order and takes the first match, turning its t back into a
             * gradient position.
             */
            private float sampleValue(int sourceColor, ColorMap map) {
                float result = Float.NaN;
                ColorStop[] stops = map.stops;
                sample.setArgb(sourceColor);
                for (int index = 1; index < stops.length; index++) {
                    ColorStop stopA = stops[index - 1];
                    ColorStop stopB = stops[index];
                    sA.setArgb(stopA.argb);
                    sB.setArgb(stopB.argb);
                    float pA = solveRatio(sample, sA, sB);
                    if (Float.isFinite(pA)) {
                        result = stopA.position + (stopB.position - stopA.position) * pA;
                        break;
                    }
                }
                return result;
            }

            /**
             * blendArgb truncates vA + (vB - vA) t, so v comes from t in roughly [(v - vA)/d, (v -
             * vA + 1)/d], mirrored when d < 0. Example: 0 to 200 with v = 100 gives [0.5, 0.505].
             * When vA equals vB, only an exact match passes.
             */
            private boolean clipInterval(int v, int vA, int vB, float[] recorded) {
                if (vA == vB) {
                    return v == vA;
                }

                float start, end;
                float denominal = vB - vA;
                if (denominal >= 0) {
                    start = (v - vA) / denominal;
                    end = (v - vA + 1) / denominal;
                } else {
                    start = (v - vA + 1) / denominal;
                    end = (v - vA) / denominal;
                }

                recorded[0] = Math.max(recorded[0], start);
                recorded[1] = Math.min(recorded[1], end);
                return recorded[0] <= recorded[1];
            }

            /**
             * Converts the array in place.
             */
            void renderPixels(int[] colors) {
                for (int index = 0; index < colors.length; index++) {
                    float p = sampleValue(colors[index], fromMap);
                    colors[index] = Float.isFinite(p) ? toMap.colorAt(p) : 0;
                }
            }
        }

        public static ColorMap[] ALL_MAPS;

        /**
         * Assigning ALL_MAPS inside this initializer sets both fields in one step; DEFAULT is the
         * first entry, green.
         */
        public static ColorMap DEFAULT = (ALL_MAPS = new ColorMap[]{
                new ColorMap("green",
                        createStop(0.6f, 0.8f, 0.0f, 1.0f, 0.0f),
                        createStop(1.0f, 1.0f, 0.7f, 1.0f, 0.7f)
                ),
                new ColorMap("blue",
                        createStop(0.4f, 1.0f, 0.0f, 0.2f, 1.0f),
                        createStop(0.6f, 1.0f, 0.0f, 0.5f, 1.0f),
                        createStop(1.0f, 1.0f, 0.8f, 0.9f, 1.0f)
                ),
                new ColorMap("pink",
                        createStop(0.4f, 0.8f, 0.7f, 0.0f, 0.6f),
                        createStop(0.7f, 1.0f, 1.0f, 0.5f, 0.5f),
                        createStop(1.0f, 1.0f, 1.0f, 0.8f, 0.5f)
                ),
                new ColorMap("gold",
                        createStop(0.6f, 1.0f, 1.0f, 0.5f, 0.0f),
                        createStop(1.0f, 1.0f, 1.0f, 0.85f, 0.7f)
                ),
                new ColorMap("blueToRed",
                        createStop(0.30f, 1.0f, 0.0f, 0.0f, 1.0f),
                        createStop(0.45f, 1.0f, 0.0f, 0.6f, 0.7f),
                        createStop(0.55f, 1.0f, 0.0f, 0.9f, 0.1f),
                        createStop(0.70f, 1.0f, 0.9f, 0.8f, 0.0f),
                        createStop(0.85f, 1.0f, 1.0f, 0.3f, 0.3f),
                        createStop(1.0f, 1.0f, 0.8f, 0.0f, 0.0f)
                )
        })[0];
    }

    /**
     * Reports no freeze bounds and leaves the rectangle as it is.
     */
    @Override
    public boolean getFreezeBounds(Rect r) {
        return false;
    }

    /**
     * A positive duration sets the hold end to now plus duration, replacing any earlier end; other
     * values are ignored.
     */
    @Override
    public void freezeFor(long duration) {
        if (duration > 0) {
            holdUntil = System.currentTimeMillis() + duration;
        }
    }

    public ColorMap getColorMap() {
        return this.colorMap;
    }

    /**
     * Draw order is history, then grid, then the label strip on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // keep drawing inside this view's bounds
        canvas.clipRect(0, 0, getWidth(), getHeight());

        // Under the view's lock, so the render thread cannot recycle the bitmap mid-draw.
        synchronized (this) {
            // A bitmap from an older width is skipped until the render thread catches up after a
            // resize.
            if (bitmap != null && bitmap.getWidth() == getWidth() - getLabelWidth()) {
                transformMatrix.setTranslate(getLabelWidth(), 0);
                transformMatrix.postScale(1, rowHeight);
                canvas.drawBitmap(bitmap, transformMatrix, null);
            }
        }

        // grid lines
        drawGrid(canvas);
        drawCache(canvas);

        canvas.restore();
    }

    /**
     * Returns the first step at least as large as needed, or the largest step if none is.
     */
    private int findScaleIndex(float rowsPerGrid) {
        for (int i = 0; i < GRID_STEPS.length; i++) {
            if (rowsPerGrid <= GRID_STEPS[i]) return i;
        }
        return GRID_STEPS.length - 1;
    }

    private void drawCache(Canvas canvas) {
        if (cache.bitmap != null) {
            canvas.drawBitmap(cache.bitmap, 0, 0, null);
        }
    }

    /**
     * Time grid lines plus elapsed-second labels at the right edge, placed from frameCounter,
     * expectedFrameRate and rowHeight. Example: 45 fps, 2 px rows, density 3: 10 dp is 30 px, and
     * 30/90 = 0.33 picks the 1-second step.
     */
    private void drawGrid(Canvas canvas) {
        if (frameCounter <= 0) { // not started
            return;
        }

        final float freqScaleWidth = getLabelWidth();
        final float viewHeight = getHeight();
        final float viewWidth = getWidth();
        final float frameRate = expectedFrameRate;
        final float minimumTextSpace = 10 * density;
        final float rowHeightPixels = rowHeight;
        final float rowsPerSecond = frameRate * rowHeightPixels;
        final float rowsPerGrid = minimumTextSpace / rowsPerSecond;
        int initialScaleIndex = findScaleIndex(rowsPerGrid);

        final int neighborhood = 3;
        // Draws up to three step sizes starting at the chosen one. Shared multiples are drawn more
        // than once, so the translucent paint makes them brighter.
        for (int step = initialScaleIndex; step < Math.min(initialScaleIndex + neighborhood, GRID_STEPS.length); step++) {
            final float secondsPerGrid = GRID_STEPS[step];
            final float framesPerGrid = secondsPerGrid * frameRate;
            // A frame's y is (frameCounter - frame) x rowHeight. Lines start at the first multiple
            // of the spacing at or above the lowest frame number still inside the view.
            final float topmostFrameNumber = frameCounter - (viewHeight / rowHeightPixels);
            final float startingFrameNumber = (float) Math.ceil(topmostFrameNumber / framesPerGrid) * framesPerGrid;
            float currentFrameNumber = startingFrameNumber;
            while (currentFrameNumber < frameCounter) {
                final float baseY = (frameCounter - currentFrameNumber) * rowHeightPixels;
                final float roundedY = Math.round(baseY);
                // Adding half a pixel centers a one-pixel line on a pixel row.
                float lineY = roundedY + 0.5f;
                canvas.drawLine(freqScaleWidth, lineY, viewWidth, lineY, gridPaint);
                currentFrameNumber += framesPerGrid;
            }
        }

        final float textHeight = getLabelTextSize();
        labelPaint.setTextSize(textHeight);

        final Rect textBounds = new Rect();
        labelPaint.getTextBounds("0", 0, 1, textBounds);

        // Label spacing is at least 5 s and at least four digit heights; 30 px digits at 90 px per
        // second need 1.33 s, so the 5 s floor applies.
        final float smallestReadableGrid = Math.max(5, textBounds.height() * 4f / rowsPerSecond);
        final int labelScaleIndex = findScaleIndex(smallestReadableGrid);
        final float secondsPerLabel = GRID_STEPS[labelScaleIndex];
        final float framesPerLabel = secondsPerLabel * frameRate;
        // Adding textHeight lets a label just past the bottom edge still show partly; labels never
        // go below frame 0.
        final float topmostFrameForLabels = frameCounter - ((viewHeight + textHeight) / rowHeightPixels);
        final float startingFrameForLabels = Math.max(0, (float) Math.ceil(topmostFrameForLabels / framesPerLabel) * framesPerLabel);

        float currentFrameForLabels = startingFrameForLabels;
        while (currentFrameForLabels < frameCounter) {
            final float labelYPosition = (frameCounter - currentFrameForLabels) * rowHeightPixels
                    - ((float) textBounds.top + textBounds.bottom) / 2f;
            final float labelXPosition = viewWidth - textHeight * 0.2f;
            // Minutes and seconds from 60 on: 75 becomes 1′15.
            final int totalSeconds = Math.round(currentFrameForLabels / frameRate);
            String formattedLabel;
            if (totalSeconds < 60) {
                formattedLabel = String.format(Locale.US, "%d", totalSeconds);
            } else {
                formattedLabel = String.format(Locale.US, "%d′%02d", totalSeconds / 60, totalSeconds % 60);
            }

            // A semi-transparent black stroke is drawn under the white fill as a halo so labels
            // read over bright history.
            final float strokeWidth = 8.0f; // Define the stroke width
            labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            labelPaint.setStrokeWidth(strokeWidth);
            labelPaint.setColor(Color.argb(0x80, 0x00, 0x00, 0x00)); // semi-transparent black
            canvas.drawText(formattedLabel, labelXPosition, labelYPosition, labelPaint);

            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor(0xFFFFFFFF); // white
            canvas.drawText(formattedLabel, labelXPosition, labelYPosition, labelPaint);
            currentFrameForLabels += framesPerLabel;
        }
    }

    /**
     * Rebuilds the strip for the new size; the history bitmap adapts on the next push.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        refreshColorCache();
    }

    /**
     * After shutdown the executor rejects new tasks.
     */
    @Override
    protected void onDetachedFromWindow() {
        // A detached view is done with; its render thread ends with it.
        renderExecutor.shutdown();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Time labels restart from 0 each time the view becomes visible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            resetFrameCounter();
        }
    }

    public DecibelRange getDecibelRange() {
        return decibelRange;
    }

    /**
     * Only works when optional maps are enabled. The history is recolored from the old map before
     * the field changes, so rows rendered from then on use the new one.
     */
    public void setColorMap(ColorMap colorMap) {
        if (optionalColorMapsEnabled) {
            if (colorMap != this.colorMap) {
                recolorHistory(this.colorMap, colorMap);
                this.colorMap = colorMap;
                refreshColorCache();
            }
        }
    }

    /**
     * Changes only the printed label values, not the coloring.
     */
    public void setDecibelShiftForLabel(float db) {
        decibelShiftForLabel = db;
        refreshColorCache();
    }

    /**
     * Affects only grid and label spacing.
     */
    public void setExpectedFrameRate(float fps) {
        this.expectedFrameRate = fps;
    }

    /**
     * 0 gives a linear axis and 1 a logarithmic one; it applies from the next rendered row.
     */
    public void setLogScaleRatio(float ratio) {
        this.logScaleRatio = ratio;
    }

    /**
     * A null listener becomes a no-op, so range changes can always call it.
     */
    public void setOnDecibelRangeChangeListener(OnDecibelRangeChangeListener listener) {
        decibelRangeListener = listener != null ? listener :
                WaterfallView::ignoreRangeChangeDefault;
    }

    private static void ignoreRangeChangeDefault() {
    }

    public void setOptionalColorMapsEnabled(boolean enabled) {
        this.optionalColorMapsEnabled = enabled;
    }

    /**
     * Changes the row height and so the number of history rows; the bitmap follows through the
     * delayed recreate in shouldRecreateBitmap.
     */
    public void setSpeed(float value) {
        if (value <= 0f) {
            throw new AssertionError();
        }
        rowHeight = toScaledPixels(value);
        invalidate();
    }

    /**
     * Scales both the strip width and its text size, then rebuilds the strip.
     */
    public void setTextSizeRatio(float ratio) {
        textScale = ratio;
        refreshColorCache();
    }

    public void setToggleColorMapByDoubleTap(boolean enabled) {
        this.toggleColorMapByDoubleTap = enabled;
    }

    public WaterfallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attribute 0 gives the strip width in pixels (default 0) and attribute 1 the label
     * text size (default 12 dp).
     */
    public WaterfallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(0x40FFFFFF);
        labelPaint = new Paint();
        labelPaint.setTypeface(Typeface.MONOSPACE);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        density = getResources().getDisplayMetrics().density;
        holdUntil = Long.MIN_VALUE;
        decibelShiftForLabel = 0;
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener(this));
        decibelRangeListener = WaterfallView::ignoreRangeChange;

        final TypedArray styleAttributes = getContext().obtainStyledAttributes(
                attrs, StyleableAttrs.waterfallViewAttrs, defStyleAttr, 0);
        labelPaddingPx = styleAttributes.getDimensionPixelSize(0, 0);
        float defaultTextSizePx = density * 12;
        labelTextSizePx = styleAttributes.getDimension(1, defaultTextSizePx);
        styleAttributes.recycle();
    }

    /**
     * The next render recreates everything because the bitmap is null.
     */
    public synchronized void clearBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        pixelBuffer = null;
        levelBuffer = null;
        postInvalidate();
    }

    /**
     * The grid stays hidden until the next push, since drawGrid needs a positive count.
     */
    public void resetFrameCounter() {
        frameCounter = 0;
    }

    /**
     * Rejects bounds outside 0..1 and empty or reversed ranges, so the division in updateBitmap
     * never uses a width of zero or less.
     */
    public void setFreqBounds(float start, float end) {
        if (start < 0f) {
            throw new IllegalArgumentException(String.format("start(=%f) < 0", start));
        }
        if (end > 1f) {
            throw new IllegalArgumentException(String.format("end(=%f) > 1", end));
        }
        if (start >= end) {
            throw new IllegalArgumentException(String.format("start(%f) >= end(%f)", start, end));
        }
        freqBounds[0] = start;
        freqBounds[1] = end;
    }

    public void cycleColorMap() {
        setColorMap(colorMap.nextMap());
    }

    /**
     * A hidden or zero-size view releases its bitmap instead of rendering. The spectrum is copied
     * under the lock, so the caller may reuse its array. Every push raises frameCounter and queues
     * one render.
     */
    public synchronized void pushSpectrum(float[] spectrum) {
        if (getVisibility() != VISIBLE || getWidth() * getHeight() <= 0) {
            clearBitmap();
            return;
        }
        if (lastSpectrum != null && lastSpectrum.length == spectrum.length) {
            System.arraycopy(spectrum, 0, lastSpectrum, 0, spectrum.length);
        } else {
            lastSpectrum = spectrum.clone();
        }
        frameCounter++;
        renderExecutor.execute(this::updateBitmap);
    }

    /**
     * Converts the colors outside the lock, then puts them back moved down by the rows pushed
     * since the snapshot. Example: snapshot at frame 100, now 103, width 200 gives offset 600, and
     * rows past the buffer end are dropped. Nothing is written if the bitmap is gone or its width
     * changed.
     */
    private void applyRenderedRows(
            int[] sourcePixels, ColorMap fromMap, ColorMap toMap, int width, long frameOffset
    ) {
        ColorMap.ColorMapRenderer.render(sourcePixels, fromMap, toMap);
        synchronized (this) {
            if (bitmap == null || (bitmap.getWidth() != width)) {
                return;
            }
            int offset = (int) (frameCounter - frameOffset) * width;
            int length = Math.min(sourcePixels.length, pixelBuffer.length - offset);
            if (length > 0) {
                System.arraycopy(sourcePixels, 0, pixelBuffer, offset, length);
                bitmap.setPixels(pixelBuffer, 0, width, 0, 0, width,
                        Math.min(pixelBuffer.length / width, bitmap.getHeight())
                );
                mainHandler.post(this::invalidate);
            }
        }
    }

    private static void ignoreRangeChange() {
    }

    /**
     * Called after each accepted change to the decibel range, including shifts from gestures.
     */
    public interface OnDecibelRangeChangeListener {
        void onChanged();
    }
}
