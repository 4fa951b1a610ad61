/*
 * Renders a live audio power spectrum on an Android View: a cached bitmap holds the dB and
 * frequency grid, and each draw paints the live curve, an optional peak-hold curve and peak labels
 * over it. Frames arrive through feedSpectrum, are blended into SpectrumBuffer and PeakHoldBuffer
 * under the view's lock, and peak tracking is then recomputed on a single-thread executor before
 * postInvalidate. The viewport is kept as freqLeft/freqRight in Hz and zoomTop/zoomBottom as
 * fractions of a default dB range. Scroll, fling, pinch, double tap, long-press drag and viewport
 * animations all change it through setFreqRange and setDbRange, which clamp to limits. After such
 * a change, invalidateBitmap and refreshSmoothers must follow so that the grid and the peaks are
 * redrawn.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import spectrum.SpectrumSource;
import freeze.SpectrumListener;
import numeric.MathUtil;
import numeric.NewtonSolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpectrumView extends View implements SpectrumListener {
	/**
	 * Natural log of 2, used in formatPeakLabel to turn a natural-log frequency ratio into
	 * octaves.
	 */
	private final static double LN_2 = Math.log(2.0);

	/**
	 * 10*log10(32767), about 45.15; setDecibelBase uses it as the label offset for
	 * DecibelBase.FLOOR.
	 */
	private final static float FULL_SCALE_DB = 10.0f * (float)Math.log10(Short.MAX_VALUE);
	/**
	 * Multiplies the half-life in computeSmoothingAlpha; 0 or below turns smoothing off so each
	 * frame replaces the curve (alpha 1).
	 */
	private int smoothness = 2;

	/**
	 * Sets the end of a freeze: feedSpectrum keeps blending new data but skips the redraw until
	 * holdUntilMillis. A zero or negative delay leaves any freeze already running unchanged.
	 */
	@Override
	public void freezeFor(long delay) {
		if (delay > 0) {
			holdUntilMillis = System.currentTimeMillis() + delay;
		}
	}

	/**
	 * Reports the plot area: from the left margin to the right edge and from the top of the view
	 * down to the bottom margin, so the top margin is included. Always returns true.
	 */
	@Override
	public boolean getFreezeBounds(Rect rect) {
		rect.set(gridMarginLeft, 0, getWidth(), getHeight() - gridMarginBottom);

		return true;
	}

	/**
	 * Per-bin power values with exponential smoothing. Each accumulate also tells its PeakTracker
	 * that the values changed, so the peaks get recomputed before labels are drawn.
	 */
	private static class SpectrumBuffer {
		SpectrumBuffer(int size, float emptyValue, PeakTracker smoother) {
			binCount = size;

			values = new float[binCount];
			this.smoother = smoother;
			this.fillValue = emptyValue;
			reset();
		}

		public final int binCount;
		public final float[] values;
		public final PeakTracker smoother;

		private final float fillValue;
		public void reset() {
			Arrays.fill(values, fillValue);
		}
		/**
		 * With alpha 1 the new frame is copied as is; otherwise each bin becomes
		 * old*(1-alpha)+new*alpha, so with alpha 0.25, old 100 and new 200 the bin becomes 125. A
		 * length that differs from binCount throws.
		 */
		public void accumulate(float[] newValues, float alpha) {
			if (newValues.length != binCount) {
				throw new RuntimeException("Assertion error with length of powerSpectrum");
			} else {
				if (alpha == 1) {
					System.arraycopy(newValues, 0, values, 0, this.binCount);
				} else {
					for (int i = 0; i < this.binCount; ++i) {
						values[i] = values[i] * (1 - alpha) + newValues[i] * alpha;
					}
				}

				// Passes false so the tracker is only marked as needing recomputation instead of
				// losing its state.
				smoother.reset(false);
			}
		}
	}

	/**
	 * Keeps a per-bin maximum with the time it was set; a held bin starts decaying toward the live
	 * value only after it has been held longer than the hold time.
	 */
	private static class PeakHoldBuffer {
		PeakHoldBuffer(int size, float emptyValue, PeakTracker smoother) {
			binCount = size;

			spectrum = new SpectrumBuffer(size, emptyValue, smoother);
			holdTimes = new long[binCount];

			reset();
		}

		final int binCount;
		final SpectrumBuffer spectrum;
		/**
		 * Time when each held value was last set to the current level
		 */
		final long[] holdTimes;

		/**
		 * Long.MIN_VALUE marks every bin as set long ago, so the next update can replace or decay
		 * it at once, except with an infinite hold, where the threshold is also Long.MIN_VALUE.
		 */
		void reset() {
			spectrum.reset();
			Arrays.fill(holdTimes, Long.MIN_VALUE);
		}
		/**
		 * A bin takes the new value when it is at least the held value, or when its hold time lies
		 * in the future (as after the wall clock goes back). Otherwise it decays only once held
		 * longer than peakTime: with peakTime 1.5 and now 10000 ms the threshold is 8500, so a bin
		 * set at 8000 decays and one set at 9000 stays. An infinite peakTime gives Long.MIN_VALUE
		 * as threshold, so nothing decays.
		 */
		void update(float[] newValues, float alpha, float peakTime) {
			long currentTimeMillis = System.currentTimeMillis();
			float[] values = spectrum.values;
			long timeThreshold = Float.isInfinite(peakTime) ? Long.MIN_VALUE : (currentTimeMillis - Math.round(peakTime * 1000));

			for (int i = 0; i < holdTimes.length; ++ i) {
				if (values[i] <= newValues[i] || currentTimeMillis < holdTimes[i]) {
					values[i] = newValues[i];
					holdTimes[i] = currentTimeMillis;
				} else {
					if (holdTimes[i] < timeThreshold) {
						values[i] = values[i] * (1 - alpha) + newValues[i] * alpha;
					}    // else: nothing to do
				}
			}

			// The held curve changed, so its own tracker is marked for recomputation, as in
			// SpectrumBuffer.accumulate.
			spectrum.smoother.reset(false);
		}
	}

	/**
	 * Indexed by pitch class 0..11 starting at C; formatPeakLabel trims the padding space before
	 * appending the octave number.
	 */
	private final static String[] NOTE_NAMES = new String[]{
		"C ", "C#", "D ", "D#", "E ", "F ",
		"F#", "G ", "G#", "A ", "A#", "B ",
	};

	/**
	 * Pixels per scaled-pixel unit, measured through a TextView; labels, padding and tick spacing
	 * are sized from it.
	 */
	private final float textSizeUnit = measureTextUnit(1.0f);
	/**
	 * Pixels per density-independent pixel for this display.
	 */
	private final float dipSize = dpToPx(1.0f);

	private final Paint gridPaint = new Paint();
	private final Paint dbGridPaint = new Paint();
	private final Paint freqGridPaint = new Paint();
	private final Paint labelPaint = new Paint();
	private final Paint labelBackgroundPaint = new Paint();
	/**
	 * Derived in rebuildPaints from dimension resources times the label size scale, rounded up to
	 * whole pixels.
	 */
	private int gridMarginLeft, gridMarginBottom, gridMarginTop;
	private final GridPaints linePaints = new GridPaints(getContext());
	private final GridPaints peakPaints = new GridPaints(getContext());

	private SpectrumBuffer spectrumBuffer = null;
	/**
	 * Its size is the FFT window size: bin count is size/2+1 and the minimum frequency is
	 * sampleRate/size, so 44100 Hz and 1024 give about 43.07 Hz up to 22050 Hz.
	 */
	private SpectrumSource windowFunction = SpectrumSource.ofSize(1024);
	private int sampleRate = 44100;
	/**
	 * Used for the first smoothing alpha, before a frame interval can be measured, and passed to
	 * each new PeakTracker.
	 */
	private float expectedFrameRate = 45.0f;    // draws/sec expected
	/**
	 * Blends the linear and log frequency mappings over time; every weight update invalidates the
	 * grid bitmap, and a real weight change also refreshes the peak trackers without a full reset.
	 */
	private class FreqScaleTransition extends FrameWeightAnimator<FreqScale> {
		public FreqScaleTransition(FreqScale freqScale) {
			super(freqScale);
		}

		@Override
		protected void onWeightsUpdated(boolean weightsChanged) {
			invalidateBitmap();
			if (weightsChanged) {
				refreshSmoothersNoReset();
			}
		}
	}
	/**
	 * The view starts on the log frequency scale.
	 */
	private final FreqScaleTransition freqScaleTransition = new FreqScaleTransition(FreqScale.LOG);

	/**
	 * The lines shown in each peak label, in order; the constructor adds Hz and dB.
	 */
	private List<PeakInfoType> peakInfoTypes = new ArrayList<>();
	private DecibelBase decibelBase = DecibelBase.DEFAULT;
	/**
	 * Added to raw dB values only for the numbers shown on the dB axis and in peak labels; curves
	 * are placed by raw dB.
	 */
	private float decibelOffset = 0.0f;
	/**
	 * Remembered separately so that switching back to DecibelBase.CUSTOM restores it.
	 */
	private float customDecibelOffset = 0.0f;
	/**
	 * Fractions of the default dB range: 0 is its top and 1 its bottom; values below 0 or above 1
	 * mean the view was scrolled past it, within getScrollableYZoomRange.
	 */
	private float zoomTop, zoomBottom;	// initialized in the constructor
	/**
	 * Visible frequency edges in Hz; setFreqRange keeps them ordered and inside
	 * getMinFrequency..getMaxFrequency.
	 */
	private float freqLeft, freqRight;
	/**
	 * Limit on frequency magnification: it enters the three root solvers and linearMagnification,
	 * and the pinch handler refuses to zoom in further once freqSpanDip falls below it.
	 */
	private final static float MIN_DIP_PER_F_BIN = 15;

	/**
	 * When false, the next drawSpectrum repaints the grid into bitmap before it is copied to the
	 * screen.
	 */
	private boolean bitmapValid = false;
	private Bitmap bitmap = null;
	private final Canvas bitmapCanvas = new Canvas();
	private int peakInfoCount = 3;
	private LabelSize labelSize = LabelSize.DEFAULT;
	private boolean active = true;
	private boolean dimmerEnabled = false;

	private BoundsListener boundsListener = null;
	private float peakHoldTime = 0.0f;	// 0: no hold, positive number: hold time in seconds, +INF: hold forever
	private PeakHoldBuffer peakBuffer = null;

	/**
	 * Not read or written by any method shown here.
	 */
	private float[] spectrumScratch = null;
	private float freqOfA4 = 440.0f;
	private boolean scrollLocked = false;
	/**
	 * Wall-clock end of a freeze set by freezeFor; Long.MIN_VALUE means no freeze.
	 */
	private long holdUntilMillis = Long.MIN_VALUE;

	/**
	 * Derived from the view size on first use; resetZoomLimits clears all three when the size
	 * changes.
	 */
	private DecibelRange defaultYRangeCache = null;
	private DecibelRange scrollableYRangeCache = null;
	private ZoomRange zoomRangeCache = null;

	private long lastFrameNanos = 0;	// the last time to invoke feedSpectrum
	/**
	 * One worker thread, so peak recomputations run one at a time in the order frames arrived;
	 * onDetachedFromWindow shuts it down.
	 */
	private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();

	// tick spaces in DIP units
	private final TickGenerator dbTicks = TickGenerator.linear();
	/**
	 * Reciprocal of 20 dip in pixels; multiplied by a height in pixels it gives how many 20-dip
	 * slots fit, e.g. 600 px at density 2 gives 15, and that count is passed to the tick
	 * generator.
	 */
	private final float dbTickSpacing = 1 / (20 * dipSize);
	/**
	 * Same idea for dB labels, with one slot per 42 text units.
	 */
	private final float dbLabelSpacing = 1 / (42 * textSizeUnit);
	private final TickGenerator linearFreqTicks = TickGenerator.linear();
	private final TickGenerator logFreqTicks = TickGenerator.logarithmic();
	/**
	 * Frequency grid lines get one slot per 15 dip and labels one per 56 text units, multiplied by
	 * the client width in drawFreqTicks.
	 */
	private final float freqTickSpacing = 1 / (15 * dipSize);
	private final float freqLabelSpacing = 1 / (textSizeUnit * 56);
	private final BinRatioCache binRatioCache = new BinRatioCache();

	private final Path spectrumPath = new Path();
	/**
	 * A circle of radius 6 dip around the origin; drawPeakLabel translates the canvas to each peak
	 * before drawing it.
	 */
	private final Path peakMarkerPath = new Path();{
		peakMarkerPath.addCircle(0, 0, dipSize * 6, Path.Direction.CW);
	}
	/**
	 * Holds the running viewport ValueAnimator; start and cancel synchronize on it, and the
	 * animator's listeners clear it when it ends or is cancelled.
	 */
	private final Wrapper animationLock = new Wrapper();
	/**
	 * Callbacks for viewport changes, for the start of a long-press drag, and for when a zoom
	 * reaches its limit.
	 */
	public interface BoundsListener {
		void onBoundsChanged(SpectrumView boundsView);
		void onBoundsDragged(SpectrumView boundsView);
		void onBoundsLimitReached(SpectrumView boundsView);
	}
	/**
	 * Also told when a gesture is refused because scrolling is locked.
	 */
	public interface ResetBoundsListener extends BoundsListener {
		void onScrollLocked(SpectrumView boundsView);
	}

	/**
	 * Settings of text, lines and fill colors for a grid or a peak mark.
	 */
	private static final class GridPaints {
		/**
		 * Only setLabelSize reads the context back, through get(), to resolve the text size
		 * dimension.
		 */
		private final WeakReference<Context> contextRef;

		public final Paint linePaint;
		public final Paint minorLinePaint;
		public final Paint textPaint;

		public GridPaints(Context context) {
			this.contextRef = new WeakReference<>(context);

			linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setStrokeWidth(dpToPx(1, context));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeJoin(Paint.Join.ROUND);

			// Minor and text paints start as copies of the line paint; the text paint is then
			// switched to filled, right-aligned monospace.
			minorLinePaint = new Paint(linePaint);

			textPaint = new Paint(linePaint);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTypeface(Typeface.MONOSPACE);
			textPaint.setTextAlign(Paint.Align.RIGHT);

			// Default size and colours; rebuildPaints sets the real ones right after construction.
			setLabelSize(LabelSize.DEFAULT);

			setColors(Color.WHITE, 0xFF888888, Color.WHITE);
		}

		private float dpToPx(float dp, Context context) {
			return dp * context.getResources().getDisplayMetrics().density;
		}

		public void setColors(int lineColor, int minorLineColor, int textColor) {
			linePaint.setColor(lineColor);
			minorLinePaint.setColor(minorLineColor);
			textPaint.setColor(textColor);
		}

		public void setLabelSize(LabelSize size) {
			textPaint.setTextSize(size.resolveDimension(contextRef.get(), R.dimen.peak_power_label_text_size));
		}
	}

	/**
	 * Drives the long-press drag: a Timer ticks every FRAME_INTERVAL_MS and posts frameTask to a
	 * Handler, and frameTask zooms by zoomFactor around the current anchor until the zoom reports
	 * its limit. Meanwhile trackTouch records each move so onTouchEvent can pan by the finger's
	 * delta.
	 */
	private static class DragTracker {
		/**
		 * 1000/30 rounds to 33 ms, roughly 30 ticks per second.
		 */
		private static final int FRAME_INTERVAL_MS = Math.round(1000 / 30f); // 30fps
		private final double zoomFactor;
		private final ZoomStep zoomStep;
		DragTracker(float zoomStepPerSec, ZoomStep zoomStep) {
			// Per-tick factor chosen so ticks over one second multiply to zoomStepPerSec: with 2
			// and 33 ms ticks, 2^(33/1000) is about 1.0231.
			zoomFactor = Math.pow(zoomStepPerSec, 1 / (1000 / (double)FRAME_INTERVAL_MS));
			this.zoomStep = zoomStep;
		}

		interface ZoomStep {
			/**
			 * Called to scale the view by one step
			 * @param x0 x of the zoom center in view pixels
			 * @param y0 y of the zoom center in view pixels
			 * @param factor factor of the zoom scale
			 * @return true if the view has been scaled, false if no more scaling was required (the zoom level reached limit)
			 */
			boolean onZoomStep(float x0, float y0, double factor);
		}

		float anchorX = 0, anchorY = 0, deltaX = 0, deltaY = 0;
		private Timer timer = null;
		/**
		 * Bound to the looper of the thread that builds the view, so frameTask and therefore
		 * zoomAt run there rather than on the Timer thread.
		 */
		private final Handler handler = new Handler(Looper.myLooper());
		/**
		 * Set once a zoom step reports that no more zoom is possible; notifyBoundsLimitReached
		 * checks it to avoid repeating the limit callback.
		 */
		private boolean finished = false;
		private final Runnable frameTask = new Runnable() {
			@Override
			public void run() {
				if (!zoomStep.onZoomStep(anchorX, anchorY, zoomFactor)) {
					finished = true;
				}
			}
		};

		synchronized boolean isFinished() {
			return finished;
		}

		synchronized boolean isRunning() {
			return timer != null;
		}

		/**
		 * Keeps the movement since the previous touch in deltaX/deltaY and moves the anchor, so
		 * later zoom ticks centre on the finger's current position.
		 */
		synchronized void trackTouch(float x, float y) {
			deltaX = x - anchorX;
			deltaY = y - anchorY;
			anchorX = x;
			anchorY = y;
		}

		/**
		 * Stops any earlier timer first so only one ever ticks, then ticks immediately (delay 0)
		 * and every FRAME_INTERVAL_MS after.
		 */
		synchronized void startTracking(float x, float y) {
			stopTracking();
			finished = false;
			anchorX = x;
			anchorY = y;

			timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The timer thread only posts frameTask; the zoom itself runs on the handler's
					// thread.
					synchronized (DragTracker.this) {
						handler.post(frameTask);
					}
				}
			};
			timer.schedule(task, 0, FRAME_INTERVAL_MS);
		}

		/**
		 * Cancels the timer; frameTask posts already queued on the handler are not removed.
		 */
		synchronized void stopTracking() {
			if (isRunning()) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Long-press zoom doubles the magnification each second, applied through zoomAt without
	 * animation.
	 */
	private final DragTracker dragTracker = new DragTracker(2.0f, new DragTracker.ZoomStep() {
		@Override
		public boolean onZoomStep(float x0, float y0, double factor) {
			return zoomAt(x0, y0, (float)factor, false);
		}
	});

	private Animator scrollAnimator = null;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	/**
	 * The viewport starts at the default dB range (zoom 0..1) and the full frequency range;
	 * rebuildPaints also sets the grid margins that the geometry methods depend on.
	 */
	public SpectrumView(Context context, AttributeSet attrs) {
		super(context, attrs);

		peakInfoTypes.add(PeakInfoType.Hz);
		peakInfoTypes.add(PeakInfoType.dB);

		zoomTop = 0f;
		zoomBottom = 1f;
		freqLeft = getMinFrequency();
		freqRight = getMaxFrequency();

		rebuildPaints();

		gestureDetector = new GestureDetector(getContext(), new GestureHandler());
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleHandler());
	}

	/**
	 * Minor line colours are the main colour with one channel scaled by 0.7: 0xDD (221) becomes
	 * 155 in the green channel for the curve and in the red channel for peaks, keeping the alpha.
	 */
	private void rebuildPaints() {
		// Paints
		linePaints.setColors(0xFF22DD22, Color.argb(Color.alpha(0xFF22DD22), Color.red(0xFF22DD22), Math.round(Color.green(0xFF22DD22) * 0.7f), Color.blue(0xFF22DD22)), Color.GREEN);
		linePaints.setLabelSize(labelSize);

		gridPaint.setColor(Color.WHITE);
		gridPaint.setAlpha(196);
		gridPaint.setStrokeWidth(1);
		gridPaint.setStyle(Paint.Style.STROKE);

		dbGridPaint.setColor(Color.WHITE);
		dbGridPaint.setStrokeWidth(1);
		dbGridPaint.setStyle(Paint.Style.STROKE);

		freqGridPaint.setColor(Color.WHITE);
		freqGridPaint.setStrokeWidth(1);
		freqGridPaint.setStyle(Paint.Style.STROKE);

		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(labelSize.resolveDimension(getContext(), R.dimen.grid_label_text_size));
		labelPaint.setTypeface(Typeface.MONOSPACE);

		peakPaints.setColors(0x80DD4466, Color.argb(Color.alpha(0x80DD4466), Math.round(Color.red(0x80DD4466) * 0.7f), Color.green(0x80DD4466), Color.blue(0x80DD4466)), 0xFFDD4466);
		peakPaints.setLabelSize(labelSize);
		labelBackgroundPaint.setStyle(Paint.Style.FILL);

		// Grid Metrics
		this.gridMarginLeft = (int)Math.ceil(labelSize.resolveDimension(getContext(), R.dimen.grid_left_margin));
		this.gridMarginBottom = (int)Math.ceil(labelSize.resolveDimension(getContext(), R.dimen.grid_bottom_margin));
		this.gridMarginTop = (int)Math.ceil(labelSize.resolveDimension(getContext(), R.dimen.grid_top_margin));

		// Invalidate bitmap
		invalidateBitmap();
	}

	private void cancelAnimations() {
		cancelScrollAnimation();
		cancelRunningAnimator();
	}

	/**
	 * Skipped while a long-press drag is running and has already hit the limit, so a held finger
	 * does not report the limit again and again.
	 */
	private synchronized void notifyBoundsLimitReached() {
		if ((boundsListener != null)
			&& !(dragTracker.isRunning() && dragTracker.isFinished())
			) {
			boundsListener.onBoundsLimitReached(this);
		}
	}

	private synchronized void notifyBoundsDragged() {
		if (boundsListener != null) {
			boundsListener.onBoundsDragged(this);
		}
	}

	private synchronized void notifyScrollLocked() {
		if (boundsListener instanceof ResetBoundsListener) {
			((ResetBoundsListener)boundsListener).onScrollLocked(this);
		}
	}

	private synchronized void notifyBoundsChanged() {
		if (boundsListener != null) {
			boundsListener.onBoundsChanged(this);
		}
	}

	/**
	 * The lowest shown frequency is the width of one FFT bin, sampleRate/windowSize, which keeps
	 * log-scale mapping away from 0 Hz.
	 */
	public float getMinFrequency() {
		return getBaseFreq();
	}

	/**
	 * The highest shown frequency is the Nyquist frequency, half the sample rate.
	 */
	public float getMaxFrequency() {
		return getNyquistFreq();
	}

	/**
	 * @param factor ズーム率
	 * @return true 処理されたか、false ズームが限界に達して何もしなかったか
	 */
	private boolean zoomAt(float x0float, float y0float, double factor, boolean animated) {
		// Touch x as a fraction of the plot width, clamped at 0 on the left; NaN or infinity
		// appear when the plot has no width, and the zoom is then refused.
		float x0inView = Math.max(0, (x0float - gridMarginLeft) / (getWidth() - gridMarginLeft));
		if (Float.isNaN(x0inView) || Float.isInfinite(x0inView)) {
			ErrorReporter.logError(new AssertionError(String.format("Invalid x = %s (while xInView=%s, width=%s, gridMarginLeft=%s)", x0inView, x0float, getWidth(), gridMarginLeft)));
			return false;
		}

		// Touch y as a fraction of the height above the bottom margin, clamped to 1.
		float y0 = Math.min(1, y0float / (getHeight() - gridMarginBottom));

		// f0 is the frequency under the finger; curWindowWidth and maxWindowWidth are the current
		// and largest allowed magnifications at that point.
		float f0 = freqAtViewRatio(x0inView);
		float curWindowWidth = (float)getCurrentMagnification();
		float rightInView = 1 - x0inView;
		float maxWindowWidth = (float)maxMagnificationAt(f0, rightInView);
		// Refuses the zoom when less than factor^0.1 of room remains; for factor 4 that is about
		// 1.149, and onDoubleTap then resets the viewport instead.
		if ((maxWindowWidth / curWindowWidth) < Math.pow(factor, 0.1)) {
			return false;
		}

		float width = (float)Math.min(
			curWindowWidth * factor,
			maxWindowWidth
		);

		// Position of f0 as a fraction of the full frequency range under the current scale blend.
		float f0InFullRange = freqToFullRatio(f0);

		float y1 = getYTop(), y2 = getYBottom();
		// The dB axis zooms in step with the frequency axis, scaled by how far toward the maximum
		// this step goes: with width/cur 4 and maxWindowWidth 64, ln 4/ln 64 is 1/3 and yr is
		// 2^(1/3), about 1.26.
		float yr = (float)Math.pow(2.0, Math.log(width / curWindowWidth) / Math.log(maxWindowWidth));
		DecibelRange defaultRange = getDefaultYRange();
		float currentYZoom = defaultRange.span() / (y1 - y2);

		// max zoom limited by the dB axis
		float minDipPerDb = 30;
		// Caps the dB zoom at 30 dip per dB: with a grid 300 dip high and a 70 dB default span
		// (about 4.29 dip/dB), the largest zoom over default is 7, and yr is limited so
		// currentYZoom*yr does not exceed it.
		float maxZoomF = minDipPerDb / (getGridHeightInDip() / defaultRange.span());
		yr = Math.min(yr, maxZoomF / currentYZoom);

		// Top and bottom move toward the dB value under the finger by 1/yr, so that value stays
		// under the finger.
		float y0Db = ratioToDb(y0);
		float y1Db = y0Db + (y1 - y0Db) / yr;
		float y2Db = y0Db + (y2 - y0Db) / yr;
		// The new window in full-range fractions is 1/width wide and placed so f0 keeps its screen
		// position: width 2, f0 at 0.5 and x0inView 0.25 give 0.375..0.875. The last argument is
		// true when the magnification was capped, so the listener hears the limit was reached.
		animateViewport(f0InFullRange - x0inView / width, rightInView / width + f0InFullRange, y1Db, y2Db, animated ? 250 : 0, (width == maxWindowWidth));
		return true;
	}

	private boolean zoomAtTapPoint(float x0float, float y0float, boolean animated) {
		// Double tap zooms by 4 around the tapped point, animated.
		return zoomAt(x0float, y0float, 4.0, animated);
	}

	/**
	 * Animates back to the full frequency range and default dB range over 500 ms, or at once,
	 * unless the view already shows exactly that.
	 */
	public void resetViewport(boolean animated) {
		DecibelRange yRange = getDefaultYRange();

		float y1 = getYTop(), y2 = getYBottom();
		boolean noNeedToRecenter = (freqLeft == getMinFrequency() && freqRight == getMaxFrequency())
									&& y1 == yRange.top && y2 == yRange.bottom;
		if (!noNeedToRecenter) {
			long duration = animated ? 500L : 0L;
			animateViewport(0, 1, yRange.top, yRange.bottom, duration, false);
		}
	}

	public synchronized void setBoundsListener(BoundsListener listener) {
		boundsListener = listener;
	}

	/**
	 * lastTouchPoint remembers the down point of a scroll that has passed the slop, so later
	 * onScroll calls in the same gesture skip the slop test and the lock notification.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		private float[] lastTouchPoint = null;

		private boolean isStationaryTouch(MotionEvent event) {
			if ((lastTouchPoint != null) && (lastTouchPoint[0] == event.getX()) && (lastTouchPoint[1] == event.getY())) {
				return true;
			} else {
				lastTouchPoint = null;

				return false;
			}
		}

		/**
		 * Slop is 10 pixels: dx 6 and dy 8 give 100 and pass; a passing gesture stores its down
		 * point.
		 */
		private boolean exceedsSlop(MotionEvent e1, MotionEvent e2) {
			float dx = e1.getX() - e2.getX();
			float dy = e1.getY() - e2.getY();
			float ds2 = dx * dx + dy * dy;

			if (ds2 >= 100) {    // 100 = 10^2
				lastTouchPoint = new float[]{e1.getX(), e1.getY()};
				return true;
			} else {
				return false;
			}
		}

		@Override
		public synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!isStationaryTouch(e1)) {
				if (!exceedsSlop(e1, e2)) {
					return false;
				}

				if (isScrollLocked()) {
					notifyScrollLocked();
				}
			}
			if (isScrollLocked()) {
				return false;
			}

			// Snaps to one axis: a ratio up to 1/3 scrolls horizontally only, above 3 vertically
			// only, and in between both move. With distanceX 30 and distanceY 5 the ratio is about
			// 0.17, so only x moves; distanceX 0 gives infinity and only y moves.
			float verticalHorizontalRatio = Math.abs(distanceY / distanceX);

			if (verticalHorizontalRatio <= 1 / 3f) {
				distanceY = 0;	// 水平
			} else {
				if (verticalHorizontalRatio > 3) {
					distanceX = 0;    // 垂直
				}
			}

			scrollGridBy(distanceX, distanceY);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (isScrollLocked()) {
				notifyScrollLocked();
			} else {
				beginDragAt(e.getX(), e.getY());
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (isScrollLocked()) {
				return false;
			}

			float verticalHorizontalRatio = Math.abs(velocityY / velocityX);

			if (verticalHorizontalRatio <= 1 / 3f) {
				velocityY = 0;	// 水平
			} else {
				if (verticalHorizontalRatio > 3) {
					velocityX = 0;	// 垂直
				}
			}

			startFlingAnimation(velocityX, velocityY);

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (isScrollLocked()) {
				notifyScrollLocked();

				return false;
			} else {
				if (!zoomAtTapPoint(e.getX(), e.getY(), true)) {
					// We failed to zoom since we've reached a zoom limit.
					// Move back the viewport instead.
					resetViewport(true);
				}

				return true;
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (super.onSingleTapUp(e)) {
				return true;
			} else {
				return performClick();
			}
		}
	}

	/**
	 * Linear scale: full span over visible span in Hz. Log scale: 1 over the visible width in
	 * full-range fractions, so fractions 0.25..0.75 give 2.
	 */
	private double getCurrentMagnification() {
		if (isLinearScale()) {
			return (getMaxFrequency() - getMinFrequency()) / (freqRight - freqLeft);
		} else {
			// 1 / (r2 - r1)
			double r1 = freqToFullRatio(freqLeft), r2 = freqToFullRatio(freqRight);
			return 1 / (r2 - r1);
		}
	}

	/**
	 * The linear limit is constant; on the log scale the root for the zoom point is clamped
	 * between the log and exp scale roots.
	 */
	private double maxMagnificationAt(double freq, double r1) {
		if (isLinearScale()) {
			return linearMagnification();
		} else {
			return clamp(solveDecayRoot(freq, r1), solveLogScaleRoot(), solveExpScaleRoot());
		}
	}

	/**
	 * fMax/fMin is windowSize/2, so a 1024-point window gives 512/15, about 34.1.
	 */
	private double linearMagnification() {
		double fMin = getMinFrequency();
		double fMax = getMaxFrequency();
		return fMax / fMin / MIN_DIP_PER_F_BIN;
	}

	/**
	 * Solves x*(fMin/fMax)^(1/x) = ln(fMax/fMin)/MIN_DIP_PER_F_BIN through evaluate and its
	 * derivative; if the solver runs out of trials, TrialLimitException carries the inputs and the
	 * last step.
	 */
	private double solveLogScaleRoot() {
		final double fMin = getMinFrequency();
		final double fMax = getMaxFrequency();

		return new RootSolver() {
			@Override
			protected void onTrialLimit(int trialIndex, double x, double fx, double dx) {
				throw new TrialLimitException(String.format("fMin=%s, fMax=%s (i=%d, x=%s, fx=%s, dx=%s)", fMin, fMax, trialIndex, x, fx, dx));
			}

			@Override
			protected double evaluate(double x) {
				return x * Math.pow(fMin / fMax, 1 / x) - Math.log(fMax / fMin) / MIN_DIP_PER_F_BIN;
			}

			@Override
			protected double derivative(double x) {
				return Math.pow(fMin / fMax, 1 / x) * (Math.log(fMax / fMin) / x + 1);
			}
		}.solve(4, 1e-6, 100);
	}

	/**
	 * Solves (fMax/fMin)^(1/x) = exp(fMin/fMax*MIN_DIP_PER_F_BIN); this solver has no onTrialLimit
	 * override, so running out of trials is handled as NewtonSolver does by default.
	 */
	private double solveExpScaleRoot() {
		final double fMin = getMinFrequency();
		final double fMax = getMaxFrequency();

		return new RootSolver() {
			@Override
			protected double evaluate(double x) {
				return Math.pow(fMax / fMin, 1 / x) - Math.exp((fMin / fMax) * MIN_DIP_PER_F_BIN);
			}

			@Override
			protected double derivative(double x) {
				return -Math.log(fMax / fMin) * Math.pow(fMax / fMin, 1 / x) / (x * x);
			}
		}.solve(4, 1e-6, 100);
	}

	/**
	 * Resources such as dimensions can change with the configuration, so paints and margins are
	 * rebuilt.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		rebuildPaints();
	}

	public static class TrialLimitException extends RuntimeException {
		public TrialLimitException(String message) {
			super("Trial limit: " + message);
		}
	}

	private abstract static class RootSolver extends NewtonSolver {
	}
	/**
	 * Solves x*(fMax/fMin)^(-r/x) = freq*ln(fMax/fMin)/(fMin*MIN_DIP_PER_F_BIN), where freq is the
	 * zoom point and r the fraction of the plot to its right; derivative is the exact derivative
	 * of evaluate.
	 */
	private double solveDecayRoot(final double freq, final double r) {
		final double fMin = getMinFrequency();
		final double fMax = getMaxFrequency();
		return new RootSolver() {
			@Override
			protected double evaluate(double x) {
				return x * Math.pow(fMax / fMin, -r / x) - freq * Math.log (fMax / fMin) / (fMin * MIN_DIP_PER_F_BIN);
			}

			@Override
			protected void onTrialLimit(int trialIndex, double x, double fx, double dx) {
				throw new TrialLimitException(String.format("freq=%s, r=%s, fMin=%s, fMax=%s (i=%d, x=%s, fx=%s, dx=%s)", freq, r, fMin, fMax, trialIndex, x, fx, dx));
			}

			@Override
			protected double derivative(double x) {
				return Math.pow(fMax / fMin, -r / x) * (r * Math.log(fMax / fMin) / x + 1);
			}
		}.solve(4, 1e-6, 100);
	}

	/**
	 * left/right are fractions of the full frequency range and top/bottom are dB. With no duration
	 * the range is set at once, trackers fully reset and listeners notified. Otherwise a
	 * ValueAnimator moves a RectF from the current to the target viewport; any running animation
	 * is cancelled first, all under animationLock.
	 */
	private void animateViewport(float left, float right, float top, float bottom, long animationTimeMillis, final boolean notifyBoundsLimit) {
		synchronized (animationLock) {
			cancelAnimations();

			if (animationTimeMillis <= 0) {
				setFreqRange(freqAtFullRatio(left), freqAtFullRatio(right), false);
				setDbRange(top, bottom, false);

				invalidateBitmap();
				refreshSmoothers(true);
				notifyBoundsChanged();
				if (notifyBoundsLimit) {
					notifyBoundsLimitReached();
				}
			} else {
				float fMin = getMinFrequency(), fMax = getMaxFrequency();
				float currentTop = getYTop(), currentBottom = getYBottom();
				RectF currentRect = new RectF(freqToRatioInRange(freqLeft, fMin, fMax), currentTop, freqToRatioInRange(freqRight, fMin, fMax), currentBottom);
				RectF targetRect = new RectF(left, top, right, bottom);

				ValueAnimator animation =
					ValueAnimator.ofObject(new TypeEvaluator<RectF>() {
						private final RectF result = new RectF();

						public RectF interpolate(float t, RectF startValue, RectF endValue) {
								result.left = startValue.left + (endValue.left - startValue.left) * t;
								result.right = startValue.right + (endValue.right - startValue.right) * t;
								result.top = startValue.top + (endValue.top - startValue.top) * t;
								result.bottom = startValue.bottom + (endValue.bottom - startValue.bottom) * t;
								return result;
						}

						@Override
						public RectF evaluate(float t, RectF startValue, RectF endValue) {
							return interpolate(t, startValue, endValue);
						}
					} , currentRect, targetRect);
				animationLock.setValue(animation);

				animation.addListener(new AnimatorListenerAdapter() {
					// A cancelled animation leaves the viewport where it stopped and keeps tracker
					// state; a finished one also reports the limit and fully resets the trackers.
					@Override
					public void onAnimationCancel(Animator animation) {
						animationLock.clear();
						notifyBoundsChanged();
						refreshSmoothers(false);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animationLock.clear();

						notifyBoundsChanged();
						if (notifyBoundsLimit) {
							notifyBoundsLimitReached();
						}
						refreshSmoothers(true);
					}
				});
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						synchronized (SpectrumView.this) {
							RectF newRect = (RectF)animation.getAnimatedValue();
							// Each frame is clamped to the full frequency range and the scrollable
							// dB range before being applied, so overshooting targets stop at the
							// edges.
							float newFreqLeft = freqAtFullRatio(Math.max(newRect.left, 0));
							float newFreqRight = freqAtFullRatio(Math.min(newRect.right, 1));
							setFreqRange(newFreqLeft, newFreqRight, false);
							DecibelRange limitYRange = getScrollableYRange();
							float newTop = Math.min(newRect.top, limitYRange.top);
							float newBottom = Math.max(newRect.bottom, limitYRange.bottom);
							setDbRange(newTop, newBottom, false);
							invalidateBitmap();
							refreshSmoothersNoReset();
						}
					}
				});

				animation.setDuration(animationTimeMillis).start();
			}
		}
	}

	/**
	 * A dB interval with top above bottom; span is positive in that case.
	 */
	final static class DecibelRange {
		DecibelRange(float top, float bottom) {
			this.top = top;
			this.bottom = bottom;
		}

		final float top, bottom;

		float span() {
			return top - bottom;
		}
	}

	/**
	 * Height of the default range is client height times 55 over client width, at least 70 dB,
	 * centred on -35 dB: a 1000x500 plot gives 0..-70, a 500x1000 plot 20..-90. Cached until
	 * resetZoomLimits.
	 */
	private DecibelRange getDefaultYRange() {
		if (defaultYRangeCache == null) {
			float dipPerDb = 55;
			float maxRange = 70;
			float width = getGridClientWidth();
			float range = Math.max(getGridClientHeight() * dipPerDb / width, maxRange);
			float top = range / 2 + -35;
			defaultYRangeCache = new DecibelRange(top, top - range);
		}
		return defaultYRangeCache;
	}

	/**
	 * Scrolling may go up to at least 15 dB and down to at most -95 dB, further when the default
	 * range is taller: a 70 dB span gives 15..-95, a 110 dB span 20..-95.
	 */
	private DecibelRange getScrollableYRange() {
		if (scrollableYRangeCache == null) {
			DecibelRange yRange = getDefaultYRange();
			float maxDb = Math.max(yRange.span() / 2 + -35, 15);
			float minDb = Math.min(-35 - yRange.span() / 2, -95);
			scrollableYRangeCache = new DecibelRange(maxDb, minDb);
		}
		return scrollableYRangeCache;
	}

	/**
	 * The same 15 and -95 dB limits as zoom fractions of the default range: with 0..-70 that is
	 * -15/70 (about -0.21) to 95/70 (about 1.36), never narrower than 0..1.
	 */
	private ZoomRange getScrollableYZoomRange() {
		if (zoomRangeCache == null) {
			DecibelRange defaultDbRange = getDefaultYRange();
			float topZoom = Math.min(0f, (defaultDbRange.top - 15) / defaultDbRange.span());
			float bottomZoom = Math.max(1f, (defaultDbRange.top - -95) / defaultDbRange.span());
			zoomRangeCache = new ZoomRange(topZoom, bottomZoom);
		}
		return zoomRangeCache;
	}

	final static class ZoomRange {
		ZoomRange(float min, float max) {
			this.min = min;
			this.max = max;
		}

		final float min, max;
	}

	private static double clamp(double x, double low, double high) {
		return Math.max(low, Math.min(high, x));
	}

	/**
	 * Per-axis speeds under 100 px/s are dropped. With deceleration k = 10000 px/s², a speed v
	 * travels v²/(2k) over v/k seconds, so 2000 px/s moves 200 px in 200 ms. The property names
	 * only label values read back in the update listener; setGridScrollX/Y apply and clamp them.
	 */
	private void startFlingAnimation(float velocityX, float velocityY) {
		cancelScrollAnimation();

		if (velocityX * velocityX < 10000) {
			velocityX = 0;
		}
		if (velocityY * velocityY < 10000) {
			velocityY = 0;
		}
		if ((velocityX == 0) && (velocityY == 0)) {
			return;
		}

		float l = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		float k = 10000;	// 加速度

		final float scrollX = getGridScrollX();
		final float scrollY = getGridScrollY();
		float s = l * l / k / 2;	// 移動距離

		// Targets move against the fling velocity, matching onScroll where positive distances
		// scroll the viewport the other way from the finger.
		PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("gridScrollX", scrollX, scrollX + -velocityX * s / l),
							yHolder = PropertyValuesHolder.ofFloat("gridScrollY", scrollY, scrollY + s * -velocityY / l);
		ValueAnimator shiftAnimator = ValueAnimator.ofPropertyValuesHolder(yHolder, xHolder);
		shiftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (Float)animation.getAnimatedValue("gridScrollX");
				float y = (Float)animation.getAnimatedValue("gridScrollY");

				setGridScrollX(x);
				setGridScrollY(y);

				notifyBoundsChanged();
			}
		});
		shiftAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				scrollAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				scrollAnimator = null;
			}
		});
		shiftAnimator.setDuration((long)(l / k * 1000));
		shiftAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
		shiftAnimator.start();

		scrollAnimator = shiftAnimator;
	}

	private void cancelScrollAnimation() {
		if (scrollAnimator != null) {
			scrollAnimator.cancel();
		}
	}

	/**
	 * Cancelling runs the animator's cancel listener, which clears animationLock.
	 */
	private void cancelRunningAnimator() {
		synchronized (animationLock) {
			if (!animationLock.isNull()) {
				((ValueAnimator)animationLock.getValue()).cancel();
			}
		}
	}

	private void beginDragAt(float x0, float y0) {
		dragTracker.startTracking(x0, y0);
		notifyBoundsDragged();
	}

	private void stopDragging() {
		dragTracker.stopTracking();
	}

	/**
	 * x edges are fractions of the full frequency range and y edges are zoom fractions; they are
	 * stored without clamping, and only when something changed.
	 */
	public void applyZoomingBounds(RectF viewport, boolean notify) {
		float newFreqLeft = freqAtFullRatio(viewport.left);
		float newFreqRight = freqAtFullRatio(viewport.right);
		float newTop = viewport.top;
		float newBottom = viewport.bottom;
		if (newFreqLeft != freqLeft || newFreqRight != freqRight ||
			 newTop != zoomTop || newBottom != zoomBottom)
		{
			freqLeft = newFreqLeft;
			freqRight = newFreqRight;
			zoomTop = newTop;
			zoomBottom = newBottom;

			invalidateBitmap();
			refreshSmoothersNoReset();

			if (notify) {
				notifyBoundsChanged();
			}
		}
	}

	/**
	 * Stops analysis: active is passed to the trackers, and the held peaks are cleared so they
	 * rebuild after resuming.
	 */
	void pauseAnalysis() {
		active = false;
		if (peakBuffer != null) {
			peakBuffer.reset();
		}
	}

	/**
	 * Resets the scale transition and fully resets the trackers so peaks start over from new data.
	 */
	void resumeAnalysis() {
		active = true;
		freqScaleTransition.reset();

		refreshSmoothers(true);
		this.invalidate();
	}

	private float getDipPerBinAtEndEdge () {
		return dipBetweenFreqs(freqRight, freqLeft, freqRight);
	}

	private float dipBetweenFreqs(float dipPerBinAtEndEdge, float freq1, float freq2) {
		if (isLinearScale()) {
			float freqUnit = getMinFrequency();
			float binDelta = (freq2 - freq1) / freqUnit;
			float gridDelta = getGridWidthInDip() / binDelta;

			return gridDelta;
		} else {
			double magnification = 1 / (Math.log(freq2 / freq1) * dipPerBinAtEndEdge);
			double delta = getMinFrequency() * magnification;

			return (float)delta * getGridWidthInDip();
		}
	}

	/**
	 * Dip per dB for a dB range shown over the grid height; the pinch handler stops zooming in
	 * above 30.
	 */
	private float dipPerDb(float top, float bottom) {
		return getGridHeightInDip() / (top - bottom);
	}

	/**
	 * Every gesture handler checks this first; a locked view refuses gestures and, where the
	 * handler does so, tells a ResetBoundsListener.
	 */
	public synchronized boolean isScrollLocked() {
		return scrollLocked;
	}

	public synchronized void setScrollLock(boolean lock) {
		if (scrollLocked != lock) {
			scrollLocked = lock;
		}
	}

	/**
	 * Each onScale works from the spans and edges captured in onScaleBegin, not from the last
	 * frame, so rounding does not build up over a pinch.
	 */
	private class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float startSpanXPixels, startSpanYPixels;
		private float startFreqLeft, startFreqRight;
		private float startTop, startBottom;
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (isScrollLocked()) {
				return false;
			}

			float clientWidth = getGridClientWidth();
			float clientHeight = getGridClientHeight();
			float centerX = detector.getFocusX() - gridMarginLeft;
			float centerY = detector.getFocusY();

			float currentSpanXPixels = detector.getCurrentSpanX();
			float currentSpanYPixels = detector.getCurrentSpanY();
			float scaleXPixels = currentSpanXPixels / startSpanXPixels;
			float scaleYPixels = currentSpanYPixels / startSpanYPixels;

			// decide whether to zoom vertically or horizontally
			float slope = Math.abs((currentSpanYPixels - startSpanYPixels) / (currentSpanXPixels - startSpanXPixels));
			float slopeThreshold = 1.5f;
			if (slope <= slopeThreshold) {
				scaleYPixels = 1;
			} else {
				scaleXPixels = 1;
			}

			boolean modified = false;
			if (scaleXPixels != 1) {
				// Keeps the focus point fixed: the new window in start-view fractions is (c -
				// c/s)..(c + (W - c)/s) over W, so W 1000, c 250 and s 2 give 0.125..0.625.
				float leftViewRatio = (centerX - centerX / scaleXPixels) / clientWidth;
				float newFreqLeft = Math.max(interpolateFreq(leftViewRatio, startFreqLeft, startFreqRight), getMinFrequency());

				float rightViewRatio = (centerX + (clientWidth - centerX) / scaleXPixels) / clientWidth;
				float newFreqRight = Math.min(interpolateFreq(rightViewRatio, startFreqLeft, startFreqRight), getMaxFrequency());

				// Zooming out is always accepted; zooming in only while freqSpanDip stays at or
				// above MIN_DIP_PER_F_BIN.
				if (scaleXPixels < 1 || (freqSpanDip(newFreqRight, newFreqLeft, newFreqRight) >= MIN_DIP_PER_F_BIN)) {
					setFreqRange(newFreqLeft, newFreqRight, false);
					modified = true;
				}
			}
			if (scaleYPixels != 1) {
				DecibelRange scrollableYRange = getScrollableYRange();
				// Same fixed-focus rule for dB, clamped to the scrollable range; zooming in stops
				// once the grid would exceed 30 dip per dB.
				float topRatio = (centerY - centerY / scaleYPixels) / clientHeight;
				float newTop = Math.min(ratioToValue(topRatio, startTop, startBottom), scrollableYRange.top);

				float bottomRatio = (centerY + (clientHeight - centerY) / scaleYPixels) / clientHeight;
				float newBottom = Math.max(ratioToValue(bottomRatio, startTop, startBottom), scrollableYRange.bottom);

				float maxDipPerDb = 30.0f;
				if ((scaleYPixels < 1) || (dipPerDb(newTop, newBottom) <= maxDipPerDb)) {
					setDbRange(newTop, newBottom, false);
					modified = true;
				}
			}

			// Only an applied change redraws; listeners hear about the pinch in onScaleEnd.
			if (modified) {
				invalidateBitmap();
				refreshSmoothersNoReset();
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (isScrollLocked()) {
				notifyScrollLocked();

				return false;
			}

			// Captures the start of the pinch that every later onScale measures against.
			startSpanXPixels = detector.getCurrentSpanX();
			startSpanYPixels = detector.getCurrentSpanY();
			startFreqLeft = freqLeft;
			startFreqRight = freqRight;
			startTop = getYTop();
			startBottom = getYBottom();

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (isScrollLocked()) {
				return;
			}

			notifyBoundsChanged();
		}
	}

	/**
	 * Scroll deltas are in pixels; both setters clamp at the range edges before listeners are
	 * told.
	 */
	private void scrollGridBy (float dx, float dy) {
		setGridScrollX(getGridScrollX() + dx);
		setGridScrollY(getGridScrollY() + dy);

		notifyBoundsChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new touch stops any fling or viewport animation so the finger takes over at once.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cancelAnimations();
		}
		// While a drag zoom runs, every event goes here: moves pan by the finger's delta with the
		// same axis snapping as onScroll, and up or cancel ends the drag.
		if (this.dragTracker.isRunning()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopDragging();
					break;

				case MotionEvent.ACTION_MOVE:
					this.dragTracker.trackTouch(event.getX(), event.getY());

					float dx = -this.dragTracker.deltaX;
					float dy = -this.dragTracker.deltaY;
					float verticalHorizontalRatio = Math.abs(dy / dx);

					if (verticalHorizontalRatio <= 1 / 3f) {
						dy = 0;
					} else {
						if (verticalHorizontalRatio > 3) {
							dx = 0;
						}
					}

					scrollGridBy(dx, dy);
			}
			return true;
		} else {
			// Both detectors are called before combining the results, so the scale detector sees
			// every event even when the gesture detector consumed it.
			boolean gestureHandled = gestureDetector.onTouchEvent(event);
			boolean scaleHandled = scaleDetector.onTouchEvent(event);

			return gestureHandled || scaleHandled || super.onTouchEvent(event);
		}
	}

	private float pxToDip(float px) {
		return px / getDensity();
	}

	private float dpToPx(float dp) {
		return dp * getDensity();
	}

	private float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	private float getGridHeightInDip() {
		return pxToDip(getGridClientHeight());
	}

	private float getGridWidthInDip() {
		return pxToDip(getGridClientWidth());
	}

	int getGridClientWidth() {
		return (getWidth() - gridMarginLeft);
	}

	/**
	 * The plot height excludes both the top and bottom margins.
	 */
	int getGridClientHeight() {
		return (getHeight() - gridMarginTop - gridMarginBottom);
	}

	public int getGridMarginBottom() {
		return gridMarginBottom;
	}

	public int getGridMarginLeft() {
		return gridMarginLeft;
	}

	public int getGridMarginTop() {
		return gridMarginTop;
	}

	/**
	 * Half-pixel insets put the 1-pixel stroke on pixel centres, so it is drawn sharp inside the
	 * bitmap.
	 */
	private void drawGridFrame(Canvas canvas) {
		int width = canvas.getWidth(), height = canvas.getHeight();

		canvas.drawRect(
			gridMarginLeft + 0.5f, gridMarginTop + 0.5f, width - 0.5f, height - gridMarginBottom - 0.5f, gridPaint);
	}

	/**
	 * TextView.setTextSize takes scaled pixels and getTextSize returns pixels, so the result is
	 * pixels per unit at the given font size.
	 */
	private float measureTextUnit(float fontSize) {
		TextView textView = new TextView(getContext());
		textView.setTextSize(fontSize * 10);
		return textView.getTextSize() / 10;
	}

	/**
	 * Fills the cached bitmap with the dB axis and both frequency tick sets, then marks the bitmap
	 * valid.
	 */
	private void drawGrid(Canvas canvas) {
		// Text Size
		final float textSize = 5 * textSizeUnit;

		drawDbAxis(canvas, textSize);
		drawFreqGrid(canvas, textSize);

		this.bitmapValid = true;
	}

	/**
	 * Scale factor applied to dimension resources for grid labels, margins and peak labels.
	 */
	enum LabelSize {
		Small(1f),
		Medium(1.2f),
		Large(1.5f);

		static final LabelSize DEFAULT = LabelSize.Small;

		LabelSize(float scale) {
			this.scale = scale;
		}

		public final float scale;

		final float resolveDimension(Context context, int dimenId) {
			return context.getResources().getDimension(dimenId) * scale;
		}
	}

	/**
	 * Multiples of 1000 drop the decimals: 2000 gives "2k", 1500 "1.5k", 1250 "1.25k", while
	 * 1234.5 falls through to "1234". Below 1000, fractions are kept only under 100: 62.5 stays
	 * "62.5", 150.5 becomes "150".
	 */
	private static String formatFreqLabel(float freq) {
		if (freq >= 1000) {
			if (freq % 1000 == 0) {
				return String.format(Locale.US, "%dk", (int)freq / 1000);
			} else if (freq % 100 == 0) {
				return String.format(Locale.US, "%.1fk", freq / 1000);
			} else if (freq % 10 == 0) {
				return String.format(Locale.US, "%.2fk", freq / 1000);
			} else {
				return String.valueOf((int)freq);
			}
		} else {
			if (freq % 1 != 0 && !(freq >= 100)) {
				return String.valueOf(freq);
			} else {
				return String.valueOf((int)freq);
			}
		}
	}

	private float freqToViewRatio(float freq) {
		return freqToRatioInRange(freq, freqLeft, freqRight);
	}

	/**
	 * Fraction of the full frequency range at which freq sits, under the current blend of scales.
	 */
	private float freqToFullRatio(float freq) {
		return freqToRatioForScale(freq, freqScaleTransition.getWeight(FreqScale.LINEAR));
	}

	private float freqAtViewRatio(float r) {
		return interpolateFreq(r, freqLeft, freqRight);
	}

	private float freqAtFullRatio(float r) {
		return interpolateFreq(r, getMinFrequency(), getMaxFrequency());
	}

	/**
	 * Fraction to frequency, blending the linear and log mappings by the transition weight. With
	 * 20..20000 Hz and ratio 0.5, log gives 20*sqrt(1000), about 632, linear gives 10010, and
	 * weight 0.5 gives their mean, about 5321.
	 */
	private float interpolateFreq(float ratio, float fMin, float fMax) {
		float linearWeight = freqScaleTransition.getWeight(FreqScale.LINEAR);
		if (linearWeight == 1) {
			return fMin + ratio * (fMax - fMin);
		} else if (linearWeight == 0) {
			return fMin * (float)Math.pow(fMax / fMin, ratio);
		} else {
			return ((fMax - fMin) * ratio + fMin) * linearWeight + fMin * (float)Math.pow(fMax / fMin, ratio) * (1 - linearWeight);
		}
	}

	/**
	 * How many pixels the left edge lies past the minimum frequency: linear divides the Hz offset
	 * by Hz per pixel, log divides ln(freqLeft/fMin) by the log of the per-pixel frequency ratio.
	 * setGridScrollX works from the difference to this value.
	 */
	public float getGridScrollX() {
		float clientWidth = getGridClientWidth();
		float fMin = getMinFrequency();

		if (isLinearScale()) {
			float binsPerDip = (freqRight - freqLeft) / clientWidth;
			return (freqLeft - fMin) / binsPerDip;
		} else {
			double r = Math.pow(freqRight / freqLeft, (1 / (double)clientWidth));
			return (float)(Math.log((freqLeft / fMin)) / Math.log(r));
		}
	}

	/**
	 * dB per pixel is negative because dB falls downward; the result is only used as a base for
	 * deltas in setGridScrollY.
	 */
	public float getGridScrollY() {
		float top = getYTop();
		float valuePerPixel = (getYBottom() - top) / getGridClientHeight();	// ピクセルあたり何dB

		return top / valuePerPixel;
	}

	/**
	 * Bin index for a frequency: at 44100 Hz and window 1024, 1000 Hz maps to 1000/22050*512,
	 * about 23.2; binToFreq is the reverse for whole bins.
	 */
	private float freqToBin(float freq) {
		return freq / getNyquistFreq() * (getWindowSize() / 2);
	}

	private float binToFreq(int bin) {
		return getNyquistFreq() * bin / (getWindowSize() / 2);
	}

	/**
	 * Linear: number of bins between fMin and fMax. Log: ln(fMax/fMin) scaled by the first
	 * argument over the bin width.
	 */
	private float freqSpanDip(float dipPerBinAtEndEdge, float fMin, float fMax) {
		if (isLinearScale()) {
			return (fMax - fMin) / getMinFrequency();
		} else {
			return (float)Math.log(fMax / fMin) * dipPerBinAtEndEdge / getMinFrequency();
		}
	}

	/**
	 * During a scale transition both tick sets are drawn, each faded by its scale's weight.
	 */
	private void drawFreqGrid (Canvas canvas, float textSize) {
		drawFreqTicks(canvas, textSize, linearFreqTicks, freqScaleTransition.getWeight(FreqScale.LINEAR));
		drawFreqTicks(canvas, textSize, logFreqTicks, freqScaleTransition.getWeight(FreqScale.LOG));
	}

	/**
	 * A zero weight draws nothing. Lines use alpha 64 for major and 24 for minor ticks and labels
	 * 250 and 150, all scaled by the weight; the "Hz" unit is drawn at the bottom right.
	 */
	private void drawFreqTicks( Canvas canvas, float textSize, TickGenerator ticks, float alpha) {
		if (alpha == 0) {
			return;    // Skips drawing
		}

		int width = getWidth(), height = getHeight();
		float left = gridMarginLeft, clientWidth = width - gridMarginLeft;
		float top = gridMarginTop, bottom = height - gridMarginBottom;
		float freqLabelHeight = labelPaint.getTextSize() * 0.8f;

		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setAlpha(150);
		canvas.drawText("Hz", width - textSize, bottom - textSize, labelPaint);

		// grid lines
		float spacing = freqTickSpacing * clientWidth;

		TickGenerator.Tick tick = new TickGenerator.Tick();
		ticks.setRange(spacing, freqLeft, freqRight);

		while (ticks.next(tick)) {
			float x = freqToViewRatio((float)tick.value) * clientWidth + left;
			int baseAlpha = tick.major ? 64 : 24;
			freqGridPaint.setAlpha(Math.round(baseAlpha * alpha));
			canvas.drawLine(x, top, x, bottom, freqGridPaint);
		}

		// scale labels
		spacing = freqLabelSpacing * clientWidth;

		ticks.setRange(spacing, freqLeft, freqRight);
		while (ticks.next(tick)) {
			float x = left + clientWidth * freqToViewRatio((float)tick.value);
			int baseAlpha = tick.major ? 250 : 150;
			String text = formatFreqLabel((float)tick.value);

			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setAlpha(Math.round(baseAlpha * alpha));
			canvas.drawText(text, x, bottom + textSize + freqLabelHeight, labelPaint);
		}
	}

	private void drawDbAxis(Canvas canvas, float textSize) {
		int width = canvas.getWidth(), height = canvas.getHeight();

		float left = gridMarginLeft, right = width;
		float top = gridMarginTop, bottom = height - gridMarginBottom;
		float clientHeight = height - gridMarginTop - gridMarginBottom;
		float dbLabelHeight = labelPaint.getTextSize() * 0.8f;

		TickGenerator ticks = this.dbTicks;

		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setAlpha(150);
		canvas.drawText("dB", left + textSize, top + textSize + dbLabelHeight, labelPaint);

		// With no room for the plot, only the "dB" unit is drawn.
		if (bottom <= 0) {
			return;
		}

		// horizontal grid lines
		float spacing = dbTickSpacing * clientHeight;

		TickGenerator.Tick tick = new TickGenerator.Tick();
		float y1 = getYTop(), y2 = getYBottom();
		// Ticks are chosen in displayed dB (with the offset) so the labels fall on round numbers,
		// then placed by raw dB: with the FLOOR offset of about 45.15, a tick labelled 25 is drawn
		// at raw -20.15.
		ticks.setRange(spacing, applyDecibelOffset(y2), applyDecibelOffset(y1));
		while (ticks.next(tick)) {
			float dbPos = removeDecibelOffset((float) tick.value);
			float y = top + dbToRatio(dbPos) * clientHeight;
			if (top < y && y < bottom) {
				dbGridPaint.setAlpha(tick.major ? 64 : 24);
				canvas.drawLine(left, y, right, y, dbGridPaint);
			}
		}

		// scale labels
		spacing = clientHeight * dbLabelSpacing;

		ticks.setRange(spacing, applyDecibelOffset(y2), applyDecibelOffset(y1));
		while (ticks.next(tick)) {
			float dbPos = (float)tick.value;
			float y = dbToRatio(removeDecibelOffset(dbPos)) * clientHeight + top;

			// Labels keep one decimal only when needed: 25 shows "25", 2.5 shows "2.5".
			int tenTimesDb = Math.round(dbPos * 10);
			String label = (tenTimesDb % 10 == 0) ? String.valueOf(tenTimesDb / 10) : String.valueOf(tenTimesDb / 10f);
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			labelPaint.setAlpha(tick.major ? 250 : 150);
			canvas.drawText(label, left - textSize, y + dbLabelHeight / 2, labelPaint);
		}
	}

	private float freqToRatioInRange(float freq, float left, float right) {
		return mapWithScaleBlend(freq, left, right, freqScaleTransition.getWeight(FreqScale.LINEAR));
	}

	private float freqToRatioForScale(float freq, float linearWeight) {
		return mapWithScaleBlend(freq, getMinFrequency(), getMaxFrequency(), linearWeight);
	}

	/**
	 * Weight 1 is linear interpolation, weight 0 the log-scale fraction, and weights in between
	 * blend the two fractions.
	 */
	private float mapWithScaleBlend(float freq, float left, float right, float linearWeight) {
		if (linearWeight == 1) {
			return (freq - left) / (right - left);
		} else if (linearWeight == 0) {
			return (float)((Math.log(freq) - Math.log(left)) / (Math.log(right) - Math.log(left)));
		} else {
			return ((freq - left) / (right - left)) * linearWeight
			 + (float)((Math.log(freq) - Math.log(left)) / (Math.log(right) - Math.log(left))) * (1 - linearWeight);
		}
	}

	/**
	 * Maps top to 0 and bottom to 1; ratioToValue is the reverse.
	 */
	private float valueToRatioInRange(float value, float top, float bottom) {
		return (float)(1.0 - (value - bottom) / (top - bottom));
	}

	private float ratioToValue(float ratio, float top, float bottom) {
		return (float)((1.0 - ratio) * (top - bottom) + bottom);
	}

	private float ratioToDb(float yRatio) {
		float top = getYTop();
		float bottom = getYBottom();
		return (float)(bottom + (top - bottom) * (1.0 - yRatio));
	}

	private float removeDecibelOffset(float db) {
		return db - decibelOffset;
	}
	private float applyDecibelOffset(float db) {
		return db + decibelOffset;
	}

	private float dbToRatio(float db) {
		return valueToRatioInRange(db, getYTop(), getYBottom());
	}

	/**
	 * Turns the zoom fraction into dB: with a default range of 0..-70 and zoomTop -0.2 the top is
	 * 14 dB.
	 */
	public float getYTop() {
		DecibelRange range = getDefaultYRange();
		return range.top - range.span() * zoomTop;
	}

	public float getYBottom() {
		DecibelRange range = getDefaultYRange();
		return range.top - range.span() * zoomBottom;
	}

	/**
	 * Clips to the plot, then walks bins from the one at the left edge, keeping the largest power
	 * of bins closer together than about two pixels and drawing one vertex per group, until past
	 * the right edge. A null spectrum draws a flat line on the bottom margin.
	 */
	private void drawSpectrumLine(Canvas canvas, int width, int height, float[] spectrum, Paint linePaint) {
		// Draw Line
		int clientWidth = width - gridMarginLeft;
		int clientHeight = height - gridMarginTop - gridMarginBottom;
		canvas.save();
		canvas.clipRect(gridMarginLeft + 1, gridMarginTop, width - 1, height - gridMarginBottom, Region.Op.INTERSECT);

		if (spectrum == null) {
			canvas.drawLine(gridMarginLeft, height - gridMarginBottom, width, height - gridMarginBottom, linePaint);
		} else {
			int length = spectrum.length;

			ValueLookup cachedBins = this.binRatioCache.getCachedLookup();

			int bin1 = Math.max(0, (int)Math.floor(freqToBin(freqAtViewRatio(0))));
			if (bin1 < length - 1) {
				float rx1 = cachedBins.get(bin1);
				// Bin 0 is at 0 Hz, whose log-scale fraction is negative infinity, so the path
				// starts at the left edge of the plot instead.
				if (rx1 == Float.NEGATIVE_INFINITY) {
					rx1 = 0;
				} else {
					rx1 = clientWidth * rx1;
				}
				float maxPower = 0;
				final int SUB_PIXEL_DEFICIENCY = 2;
				// Power in dB is 10*log10(p). The factor 5 used here puts the curve on the same
				// scale as drawPeakLabel, where log10 * 10 / 2 is used. Power 100 maps to 10 dB.
				// A zero power starts at the bottom margin, as below.
				float y1 = dbToRatio((float)Math.log10(spectrum[bin1]) * 5) * clientHeight + gridMarginTop;
				spectrumPath.moveTo(gridMarginLeft + rx1, y1 < Float.POSITIVE_INFINITY ? y1 : gridMarginTop + clientHeight);
				for (int bin = bin1 + 1; bin < length && rx1 < clientWidth; ++bin) {
					float rx2 = clientWidth * cachedBins.get(bin);
					maxPower = Math.max(maxPower, spectrum[bin]);
					// A vertex is added only when the whole-pixel x moves more than two past the
					// last vertex: x 10.4 then 11.9 then 13.6 give one vertex at 13.6 with the
					// largest power of those bins.
					if ((int)rx2 > (int)rx1 + SUB_PIXEL_DEFICIENCY) {
						float y = dbToRatio((float)Math.log10(maxPower) * 5) * clientHeight + gridMarginTop;
						// A zero power gives log10 = -infinity, and the y ratio then becomes
						// +infinity. Such a point is pinned to the bottom margin so no infinite
						// coordinate reaches the Path.
						if (y < Float.POSITIVE_INFINITY) {
							spectrumPath.lineTo(gridMarginLeft + rx2, y);
						} else {
							spectrumPath.lineTo(gridMarginLeft + rx2, gridMarginTop + clientHeight);
						}

						// reset values
						rx1 = rx2;
						maxPower = 0;
					}
				}
			}
			canvas.drawPath(spectrumPath, linePaint);
			spectrumPath.reset();
		}

		canvas.restore();
	}

	/**
	 * Size changes alter the default and scrollable dB ranges, so caches and zoom limits are
	 * rebuilt before the grid and trackers are refreshed.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		resetZoomLimits();
		invalidateBitmap();
		refreshSmoothers(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawSpectrum(canvas, false);
	}

	/**
	 * Draws the grid bitmap, then the peak-hold curve and labels, then the live curve and labels;
	 * sharing labelBoxes lets live labels move clear of peak-hold labels, and the boxes go back to
	 * the pool at the end. halfAlpha picks the minor paints. Runs under the same lock as
	 * feedSpectrum, so buffers don't change mid-draw.
	 */
	public synchronized void drawSpectrum(Canvas canvas, boolean halfAlpha) {
		int width = getWidth(), height = getHeight();
		if (!bitmapValid) {
			ensureBitmap(width, height);
		}
		Bitmap b = this.bitmap;
		if (b != null) {
			canvas.drawBitmap(b, 0, 0, null);
		}

		ArrayList<LabelBox> labelBoxes = new ArrayList<>();

		// draw peak hold line
		if (hasPeakHold()) {
			PeakHoldBuffer buffer = peakBuffer;
			if (buffer != null) {
				Paint paint = halfAlpha ? peakPaints.minorLinePaint : peakPaints.linePaint;
				float[] lineValues = buffer.spectrum.values;
				drawSpectrumLine(canvas, width, height, lineValues, paint);

				Paint textPaint = peakPaints.textPaint;
				drawPeakLabels(canvas, width, height, peakBuffer.spectrum, textPaint, labelBoxes);
			}
		}

		// draw actual peak line
		float[] lineValues = spectrumBuffer != null ? spectrumBuffer.values : null;
		Paint linePaint = halfAlpha ? linePaints.minorLinePaint : linePaints.linePaint;
		drawSpectrumLine(canvas, width, height, lineValues, linePaint);

		// draw actual peak label
		drawPeakLabels(canvas, width, height, spectrumBuffer, linePaints.textPaint, labelBoxes);

		for (LabelBox box : labelBoxes) {
			LabelBox.recycle(box);
		}
	}

	/**
	 * The bitmap is replaced only when the size changes; a zero area leaves no bitmap and nothing
	 * is drawn, and the grid is cleared and redrawn on every call.
	 */
	private void ensureBitmap(int w, int h) {
		if ((bitmap == null) || (bitmap.getWidth() != w) || (bitmap.getHeight() != h)) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
			bitmapValid = false;
			if ((w * h) > 0) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}

			bitmapCanvas.setBitmap(bitmap);
		}

		if (bitmap != null) {
			bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			drawGrid(bitmapCanvas);

			drawGridFrame(bitmapCanvas); // draw this line >last< so that fill does not cover this line
			bitmapValid = true;
		}
		// No need to call invalidate() here because onDraw() invoked.
	}

	/**
	 * Screen rectangle of a peak label, taken from a shared pool by drawPeakLabel and returned by
	 * drawSpectrum after each draw.
	 */
	private static class LabelBox {
		private static final List<LabelBox> pool = new ArrayList<>();

		int left, right, top, bottom;

		LabelBox() {
			clear();
		}

		int getWidth() {
			return right - left;
		}

		int getHeight() {
			return bottom - top;
		}

		void clear() {
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
		}

		/**
		 * Compares center distances with the summed sizes of both boxes.
		 */
		boolean overlaps(LabelBox other) {
			// Works on doubled centres: boxes 0..10 and 8..20 give |10-28| = 18 against widths
			// 10+12 = 22, so they overlap.
			return Math.abs(left + right - (other.left + other.right)) < getWidth() + other.getWidth()
					&& Math.abs(top + bottom - (other.top + other.bottom)) < getHeight() + other.getHeight();
		}

		void shift(int dxPx, int dyPx) {
			left += dxPx;
			right += dxPx;
			top += dyPx;
			bottom += dyPx;
		}

		void setBounds(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		/**
		 * Reuses a pooled box when one is free; callers set bounds before use, so old coordinates
		 * don't matter.
		 */
		private static LabelBox obtain() {
			if (pool.isEmpty()) {
				return new LabelBox();
			} else {
				return pool.remove(pool.size() - 1);
			}
		}

		private static void recycle(LabelBox box) {
			pool.add(box);
		}
	}

	/**
	 * Alpha is measured outside the lock from the interval since the last call. Frames of the
	 * wrong length, or arriving before buffers exist, are dropped. During a freeze the data is
	 * still blended but not redrawn. When peak labels are shown, tracker updates run on the
	 * executor, which then requests the redraw.
	 */
	public void feedSpectrum(float[] newData) {
		float alpha = computeSmoothingAlpha();
		synchronized (this) {
			final SpectrumBuffer buffer = spectrumBuffer;
			if ((buffer == null) || (newData.length != buffer.binCount)) {
				return;
			}

			buffer.accumulate(newData, alpha);
			if (hasPeakHold()) {
				peakBuffer.update(spectrumBuffer.values, alpha, peakHoldTime);
			}
		}

		if (System.currentTimeMillis() < holdUntilMillis) {
			return;	// Freeze: データの中身は更新して、描画の更新だけ抑える処理
		}

		if (peakInfoCount > 0) {
			// Offloads the peak recomputation to the renderer thread
			renderExecutor.execute(() -> recomputeSpectra());
		} else {
			postInvalidate();
		}
	}

	private void recomputeSpectra() {
		synchronized (this) {
			// Under the view's lock so the buffers are not swapped or blended while their trackers
			// read them.
			updateSmoother(spectrumBuffer);
			if (hasPeakHold()) {
				updateSmoother(peakBuffer.spectrum);
			}
		}

		postInvalidate();
	}

	/**
	 * Gives a half-life of 0.025*smoothness seconds whatever the frame rate: at 45 frames/s and
	 * smoothness 2, frames per half-life are 1.125*2 = 2.25 and alpha is 1 - 0.5^(1/2.25), about
	 * 0.265.
	 */
	private float computeSmoothingAlpha() {
		long currentFrameNanos = System.nanoTime();
		long lastFrameNanos = this.lastFrameNanos;
		this.lastFrameNanos = currentFrameNanos;

		float alpha;    // alpha: データ点の値の更新率（0=更新しない，1=即表示）
		if (smoothness > 0) {
			double currentFramesPerSecond;
			if (lastFrameNanos == 0) {  // first time
				currentFramesPerSecond = expectedFrameRate;
			} else {
				currentFramesPerSecond = 1e9 / (double)(currentFrameNanos - lastFrameNanos);
			}

			// half-life of the smoothed value per smoothness step
			final double HALF_LIFE_SEC = 0.025;
			double framesPerHalfLife = currentFramesPerSecond * HALF_LIFE_SEC;
			alpha = 1 - (float)(Math.pow(0.5, 1 / (framesPerHalfLife * smoothness)));
		} else {
			alpha = 1;
		}

		return alpha;
	}

	/**
	 * The visible edges go to the tracker as multiples of the bin width, i.e. bin positions, along
	 * with the visible dB zoom span and the log weight as mix; running out of memory is logged,
	 * not thrown.
	 */
	private void updateSmoother(SpectrumBuffer buffer) {
		float freqLeftRatio = freqLeft / getMinFrequency();
		float freqRightRatio = freqRight / getMinFrequency();
		buffer.smoother.mix = 1 - freqScaleTransition.getWeight(FreqScale.LINEAR);
		try {
			buffer.smoother.update(buffer.values, freqLeftRatio, freqRightRatio, zoomBottom - zoomTop, active);
		} catch (OutOfMemoryError e) {
			ErrorReporter.logError(e);
		}
	}

	private void refreshSmoothersNoReset() {
		refreshSmoothers(false);
	}

	/**
	 * true discards tracker state, false only marks it for recomputation; either way the view is
	 * invalidated.
	 */
	private void refreshSmoothers(boolean reset) {
		if (spectrumBuffer != null) {
			spectrumBuffer.smoother.reset(reset);
		}
		if (peakBuffer != null) {
			peakBuffer.spectrum.smoother.reset(reset);
		}

		invalidate();
	}

	/**
	 * The marker sits at the peak's frequency and level, level in dB taken as log10(power)*5 to
	 * match the curve. Label alpha runs from 50 at strength 0 to 200 at strength 1. The box slides
	 * along with the peak: at the left edge it starts at the peak, at the right edge it ends
	 * there. Overlapping boxes push it down until clear, then text, underline and a leader line to
	 * the bottom margin are drawn.
	 */
	private boolean drawPeakLabel(Canvas canvas, int width, int height, PeakTracker.Peak peak, Paint textPaint, List<LabelBox> usedBoxes) {
		float peakFreq = peak.getFrequency() * getMinFrequency();
		float peakLevelDb = (float)Math.log10(peak.getPower()) * 10 / 2;
		int alpha = Math.round(peak.getStrength() * 150 + 50);
		textPaint.setAlpha(alpha);

		int lineCount = peakInfoTypes.size();
		String[] texts = new String[lineCount];
		float[] widths = new float[lineCount];
		float boxWidth = 0;

		// Collect labels and their sizes (pxs)
		float padding = 3 * textSizeUnit;
		for (int i = 0; i < lineCount; ++ i) {
			texts[i] = formatPeakLabel(peak, peakInfoTypes.get(i));
			widths[i] = textPaint.measureText(texts[i]);
			boxWidth = Math.max(boxWidth, widths[i] + padding * 2);
		}

		// Determines the box size
		float fontSize = textPaint.getTextSize();
		float textTop = 5 * textSizeUnit;
		float ratio = freqToViewRatio(peakFreq);
		float x = gridMarginLeft + (width - gridMarginLeft) * ratio;
		int boxLeft = (int) Math.floor(x - boxWidth * ratio);
		int boxRight = (int) Math.ceil(boxWidth * (1 - ratio) + x);
		int boxTop = (int) (gridMarginTop + textTop - padding);
		int boxBottom = (int) Math.ceil(gridMarginTop + (lineCount * fontSize + textTop) + padding);

		{
			// Vertical fitting
			LabelBox newLabel = LabelBox.obtain();
			newLabel.setBounds(boxLeft, boxTop, boxRight, boxBottom);

			boolean finished = false;
			while (!finished) {
				boolean allClear = true;
				for (LabelBox other : usedBoxes) {
					if (newLabel.overlaps(other)) {
						allClear = false;

						int dy = other.getHeight();
						newLabel.shift(0, dy);
						break;
					}
				}

				finished = allClear;
			}
			usedBoxes.add(newLabel);

			float y = gridMarginTop + (height - gridMarginTop - gridMarginBottom) * dbToRatio(peakLevelDb);

			canvas.save();
			canvas.translate(x, y);
			canvas.drawPath(peakMarkerPath, textPaint);
			canvas.restore();

			{
				ColorDrawable background = (ColorDrawable)getBackground();
				float backgroundOpacity = 200;
				// Label background alpha is half the text alpha, e.g. 200 gives 100, in the view's
				// background colour or transparent black when it has none.
				int backgroundColor1 = Math.round(alpha * 100f / backgroundOpacity);
				final int backgroundColor2 = background != null ? background.getColor() : 0;
				int backgroundColor = ColorUtils.setAlphaComponent(backgroundColor2, backgroundColor1);

				labelBackgroundPaint.setColor(backgroundColor);

				canvas.drawRect(newLabel.left, newLabel.top + 1, newLabel.right, newLabel.bottom, labelBackgroundPaint);
			}
			for (int i = 0; i < lineCount; ++ i) {
				String text = texts[i];

				canvas.drawText(text, newLabel.right - padding, newLabel.top + padding + (i + 1) * fontSize, textPaint);
			}

			// Underline
			canvas.drawLine(newLabel.left, newLabel.bottom, newLabel.right, newLabel.bottom, textPaint);

			// Line: start -> mid
			float xM = x - (newLabel.left + newLabel.right) / 2f;
			// The leader bends further the more the box is offset from the peak: an offset of half
			// the box width gives a bend of boxWidth/8.
			float leaderLength = boxWidth / 8 * (float)Math.sqrt(Math.abs(xM) / (boxWidth / 2));
			float xM2 = x - Math.signum(xM) * leaderLength;
			float yM = newLabel.bottom + leaderLength;
			canvas.drawLine(xM2, newLabel.bottom, x, yM, textPaint);

			// Line: mid -> end
			canvas.drawLine(x, yM, x, height - gridMarginBottom, textPaint);

			return true;
		}
	}

	/**
	 * Hz shows one decimal below 10 kHz, none below 100 kHz, and kHz with three decimals above. dB
	 * adds the display offset. MusicalPitch counts cents from C0, four octaves and nine semitones
	 * below A4: with A4 at 440, 445 Hz gives 5719.6 cents, note 57 (A4) and "+20c".
	 */
	private String formatPeakLabel(PeakTracker.Peak peak, PeakInfoType peakInfoType) {
		switch (peakInfoType) {
			case Hz:
				float frequency = peak.getFrequency() * getMinFrequency();
				if (frequency < 10000) {
					return String.format(Locale.US, "%.1f Hz", frequency);
				} else if (frequency < 100000) {
					return String.format(Locale.US, "%.0f Hz", frequency);
				} else {
					return String.format(Locale.US, "%.3fk Hz", frequency / 1000);
				}

			case dB:
				float peakLevelDb = (float)Math.log10(peak.getPower()) * 10 / 2;
				peakLevelDb = applyDecibelOffset(peakLevelDb);
				return String.format(Locale.US, "%.0f dB", peakLevelDb);

			case MusicalPitch:
				// Pitch estimation
				double frequency2 = peak.getFrequency() * getMinFrequency();
				final double centsFromC0 = (Math.log(frequency2 / freqOfA4) / LN_2 + 4) * 1200 + 900;
				int halfSteps = (int)Math.round(centsFromC0 / 100);
				int pitchClass = MathUtil.mod(halfSteps, 12);
				int noteLevel = (int)Math.floor(halfSteps / 12.0f);

				String noteName = NOTE_NAMES[pitchClass];
				String noteExpression = noteName.trim() + noteLevel;

				double deviationInCent = centsFromC0 - halfSteps * 100;
				return String.format(Locale.US, "%-3s%+3.0fc", noteExpression, deviationInCent);

			default:
				throw new AssertionError();
		}
	}

	private void drawPeakLabels(Canvas canvas, int width, int height, SpectrumBuffer buffer, Paint textPaint, List<LabelBox> usedBoxes) {
		if (peakInfoCount <= 0) {
			return;
		}
		if (buffer == null) {
			return;
		}

		PeakTracker smoother = buffer.smoother;
		// A tracker not yet recomputed is updated here on the drawing thread, so labels never use
		// stale peaks.
		if (!smoother.isReady()) {
			smoother.mix = 1 - freqScaleTransition.getWeight(FreqScale.LINEAR);
			float freqLeftRatio = freqLeft / getMinFrequency();
			float freqRightRatio = freqRight / getMinFrequency();
			smoother.update(buffer.values, freqLeftRatio, freqRightRatio, zoomBottom - zoomTop, active);
		}
		List peaks = smoother.getPeaks();

		// Peak Labels
		canvas.save();
		canvas.clipRect(gridMarginLeft, gridMarginTop, width, height - gridMarginBottom);
		int texted = 0;
		// Peaks with zero strength are skipped and at most peakInfoCount labels are drawn.
		for (Object o : peaks) {
			PeakTracker.Peak peak =  (PeakTracker.Peak)o;
			if (texted >= peakInfoCount) {
				break;
			}

			if (peak.getStrength() > 0) {
				if (drawPeakLabel(canvas, width, height, peak, textPaint, usedBoxes)) {
					++ texted;
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Replaces the live curve with data at once (alpha 1); a length other than the bin count
	 * throws.
	 */
	public synchronized void setRawData(float[] data) {
		SpectrumBuffer buffer = spectrumBuffer;
		if (data.length != buffer.binCount) {
			throw new RuntimeException("Wrong length of data");
		} else {
			buffer.accumulate(data, 1f);
		}
	}

	/**
	 * Builds buffers if needed and hands back a copy, so callers can't change the drawn values.
	 */
	public synchronized float[] getRawData() {
		ensureSpectrumBuffers();

		return spectrumBuffer.values.clone();
	}

	/**
	 * Bin count is windowSize/2+1 (513 for 1024). Empty bins hold 10^(bottom/5), so an empty curve
	 * sits on the scrollable floor: -95 dB gives 1e-19. Buffers are replaced only when missing or
	 * resized; a new peak-hold buffer starts from the live values, and turning the hold off drops
	 * it.
	 */
	private synchronized void ensureSpectrumBuffers() {
		int binCount = getWindowSize() / 2 + 1;
		float emptyValue = (float) Math.pow(10, getScrollableYRange().bottom / 5);
		if (spectrumBuffer == null || (spectrumBuffer.binCount != binCount)) {
			PeakTracker smoother = PeakTracker.create(windowFunction, peakInfoCount, expectedFrameRate);
			spectrumBuffer = new SpectrumBuffer(binCount, emptyValue, smoother);
		}
		if (hasPeakHold()) {
			if (peakBuffer == null || peakBuffer.binCount != binCount) {
				PeakTracker smoother = PeakTracker.create(windowFunction, peakInfoCount, expectedFrameRate);

				peakBuffer = new PeakHoldBuffer(binCount, emptyValue, smoother);
				peakBuffer.update(spectrumBuffer.values, 1, 0);
			}
		} else {
			peakBuffer = null;
		}
	}

	/**
	 * Recomputes the dB limits from the current size and pulls the zoom back inside them only when
	 * it now lies outside.
	 */
	private synchronized void resetZoomLimits() {
		defaultYRangeCache = scrollableYRangeCache = null;
		zoomRangeCache = null;

		ZoomRange zoomRange = getScrollableYZoomRange();
		if (zoomTop < zoomRange.min || zoomBottom > zoomRange.max) {
			setZoomRange(zoomRange.min, zoomRange.max, false);
		}

		invalidateBitmap();
		notifyBoundsChanged();
	}

	/**
	 * Turns a pixel delta into a frequency shift. Linear moves both edges by the same Hz, log
	 * multiplies both by the same ratio so the visible octave span stays: 100..1600 Hz over 400 px
	 * moved 100 px gives 16^0.25 = 2, i.e. 200..3200 Hz. The shift is cut so neither edge passes
	 * its limit.
	 */
	private void setGridScrollX(float scrollPx) {
		float deltaInClientWidth = (scrollPx - getGridScrollX());

		int clientWidth = getGridClientWidth();
		float fMin = getMinFrequency(), fMax = getMaxFrequency();

		if (isLinearScale()) {
			float binsPerDip = (freqRight - freqLeft) / clientWidth;
			float deltaInFreq = binsPerDip * deltaInClientWidth;

			float newFreqLeft = freqLeft + deltaInFreq;
			// Move left to fit the beginning edge
			if ((newFreqLeft < fMin)) {
				deltaInFreq = fMin - freqLeft;
			} else {
				float newFreqRight = freqRight + deltaInFreq;
				// Move right to fit the ending edge
				if (newFreqRight > fMax) {
					deltaInFreq = fMax - freqRight;
				}
			}

			setFreqRange(freqLeft + deltaInFreq, freqRight + deltaInFreq, false);
		} else {
			// Ensures that the bandwidth fits in the full-band limit.
			double ratioRatio = Math.pow((freqRight / freqLeft), (1 / (double)clientWidth));
			ratioRatio = Math.pow(ratioRatio, deltaInClientWidth);
			if (freqLeft * ratioRatio < fMin) {
				ratioRatio = fMin / freqLeft;
			} else if (freqRight * ratioRatio > fMax) {
				ratioRatio = fMax / freqRight;
			}

			// Clamps the range to minimum/maximum freq
			float newFreqLeft = Math.max(fMin, (float)(freqLeft * ratioRatio));
			float newFreqRight = Math.min(fMax, (float)(freqRight * ratioRatio));

			setFreqRange(newFreqLeft, newFreqRight, false);
		}

		invalidateBitmap();
		refreshSmoothersNoReset();
	}

	/**
	 * Converts the pixel delta with the current dB per pixel, then cuts the shift so the top stays
	 * under the scrollable maximum and the bottom above the minimum, keeping the span.
	 */
	private void setGridScrollY(float scrollPx) {
		float deltaPx = scrollPx - getGridScrollY();
		DecibelRange yRange = getScrollableYRange();
		float maxDb = yRange.top;
		float minDb = yRange.bottom;

		float top = getYTop();
		float bottom = getYBottom();
		float deltaDb = deltaPx * ((bottom - top) / getGridClientHeight());

		if (top + deltaDb > maxDb) {
			deltaDb = maxDb - top;
		} else if (bottom + deltaDb < minDb) {
			deltaDb = minDb - bottom;
		}

		setDbRange(top + deltaDb, bottom + deltaDb, false);

		invalidateBitmap();
		refreshSmoothersNoReset();
	}

	/**
	 * A valid range is kept; one only partly outside the limits is clipped, so 10..500 Hz with a
	 * 43 Hz minimum becomes 43..500; an inverted or fully outside range is logged and replaced by
	 * the full range.
	 */
	private void setFreqRange(float newFreqLeft, float newFreqRight, boolean redraw) {
		float fMin = getMinFrequency();
		float fMax = getMaxFrequency();
		if ((newFreqLeft < newFreqRight)
				&& (fMin <= newFreqLeft)
				&& (newFreqRight <= fMax)
			) {
			// ok
		} else {
			if (Math.max(newFreqLeft, fMin) < Math.min(newFreqRight, fMax)) { // new range is only off the limit
				newFreqLeft = Math.max(newFreqLeft, fMin);
				newFreqRight = Math.min(newFreqRight, fMax);
			} else {
				String message = String.format(Locale.US, "InvalidFreqRange: %f..%f (sampleRate=%d, windowSize=%d, minFreq=%f, maxFreq=%f)", newFreqLeft, newFreqRight, getSampleRate(), getWindowSize(), fMin, fMax);
				ErrorReporter.logError(new InvalidFreqRangeException(message));

				newFreqLeft = fMin;
				newFreqRight = fMax;
			}
		}

		this.freqLeft = newFreqLeft;
		this.freqRight = newFreqRight;

		if (redraw) {
			invalidateBitmap();
			refreshSmoothersNoReset();
		}
	}

	private void invalidateBitmap() {
		bitmapValid = false;
		invalidate();
	}

	/**
	 * Visible frequency edges as fractions of the full range under the current scale blend.
	 */
	public float[] getZoomingBoundsX() {
		return zoomingRatiosFor(freqScaleTransition.getWeight(FreqScale.LINEAR));
	}

	/**
	 * Lets callers compute the edges for a given scale weight, e.g. a scale they are switching to.
	 */
	public float[] zoomingRatiosFor(float linearWeight) {
		float freqLeftArg = freqToRatioForScale(freqLeft, linearWeight);
		float freqRightArg = freqToRatioForScale(freqRight, linearWeight);

		return new float[] {freqLeftArg, freqRightArg};
	}

	public RectF getZoomingBounds() {
		return new RectF(freqToFullRatio(freqLeft), zoomTop, freqToFullRatio(freqRight), zoomBottom);
	}

	public int getWindowSize() {
		return windowFunction.size;
	}

	/**
	 * Same rule as setFreqRange on zoom fractions, falling back to the default 0..1 when the
	 * request can't be clipped.
	 */
	private void setZoomRange(float newZoomTop, float newZoomBottom, boolean redraw) {
		ZoomRange limit = getScrollableYZoomRange();
		if ((newZoomTop < newZoomBottom)
				 && (newZoomTop >= limit.min) && (newZoomBottom <= limit.max)) {
			// ok
		} else {
			if (Math.max(newZoomTop, limit.min) < Math.min(newZoomBottom, limit.max)) {
				newZoomTop = Math.max(newZoomTop, limit.min);
				newZoomBottom = Math.min(newZoomBottom, limit.max);
			} else {
				String errorMessage = String.format(Locale.US, "InvalidZoomRange: %f..%f (limit=%f..%f)", newZoomTop, newZoomBottom, limit.min, limit.max);
				ErrorReporter.logError(new InvalidZoomRangeException(errorMessage));

				newZoomTop = 0f;
				newZoomBottom = 1f;
			}
		}

		this.zoomTop = newZoomTop;
		this.zoomBottom = newZoomBottom;

		if (redraw) {
			invalidateBitmap();
		}
	}

	/**
	 * Clamps like setFreqRange, then stores the result as zoom fractions of the default range:
	 * with 0..-70 default, a top of 14 dB becomes zoomTop -0.2.
	 */
	private void setDbRange(float newTop, float newBottom, boolean redraw) {
		DecibelRange scrollableRange = getScrollableYRange();
		float minDb = scrollableRange.bottom;
		float maxDb = scrollableRange.top;
		DecibelRange defaultRange = getDefaultYRange();
		if ((newBottom < newTop)
			&& (minDb <= newBottom)
			&& (newTop <= maxDb)
			) {
			// ok
		} else {
			if (Math.max(newBottom, minDb) < Math.min(newTop, maxDb)) { // new range is only off the limit
				newBottom = Math.max(newBottom, minDb);
				newTop = Math.min(newTop, maxDb);
			} else {
				String errorMessage = String.format(Locale.US, "InvalidDecibelRange: %f..%f (limit=%f..%f)", newBottom, newTop, minDb, maxDb);
				ErrorReporter.logError(new InvalidDecibelRangeException(errorMessage));

				newTop = defaultRange.top;
				newBottom = defaultRange.bottom;
			}
		}

		this.zoomTop = (defaultRange.top - newTop) / defaultRange.span();
		this.zoomBottom = (defaultRange.top - newBottom) / defaultRange.span();

		if (redraw) {
			invalidateBitmap();
		}
	}

	public static class InvalidFreqRangeException extends RuntimeException {
		InvalidFreqRangeException(String message) {
			super(message);
		}
	}

	public static class InvalidZoomRangeException extends RuntimeException {
		InvalidZoomRangeException(String message) {
			super(message);
		}
	}

	public static class InvalidDecibelRangeException extends RuntimeException {
		InvalidDecibelRangeException(String message) {
			super(message);
		}
	}

	private float getNyquistFreq() {
		return getSampleRate() / 2f;
	}

	private float getBaseFreq() {
		return getSampleRate() / ((float)getWindowSize());
	}

	public boolean hasPeakHold() {
		return peakHoldTime > 0;
	}

	/**
	 * Stops the scale transition, animations and drag timer, and shuts down the render executor
	 * before the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		freqScaleTransition.reset();

		cancelAnimations();
		stopDragging();
		renderExecutor.shutdown();

		super.onDetachedFromWindow();
	}

	/**
	 * Rebuilding the buffers creates or drops the peak-hold buffer according to the new time.
	 */
	public synchronized void setPeakHoldTime(float value) {
		if (peakHoldTime != value) {
			this.peakHoldTime = value;

			ensureSpectrumBuffers();
		}
	}

	public void setLabelSize(LabelSize labelSize) {
		if (labelSize != this.labelSize) {
			this.labelSize = labelSize;

			rebuildPaints();
		}
	}

	public LabelSize getLabelSize() {
		return labelSize;
	}

	public float getPeakHoldTime() {
		return peakHoldTime;
	}

	public int getPeakInfoCount() {
		return peakInfoCount;
	}

	/**
	 * Trackers are created with the peak count, so both buffers are rebuilt and their accumulated
	 * values start over.
	 */
	public synchronized void setPeakInfoCount(int count) {
		if (count != peakInfoCount) {
			peakInfoCount = count;

			spectrumBuffer = null;
			peakBuffer = null;

			ensureSpectrumBuffers();
		}
	}

	enum PeakInfoType {
		Hz, dB, MusicalPitch;
	}

	public void setPeakInfoElements(PeakInfoType[] peakInfoElements) {
		setPeakInfoElements(Arrays.asList(peakInfoElements));
	}

	public List<PeakInfoType> getPeakInfoElements() {
		return peakInfoTypes;
	}

	/**
	 * Replaces the contents of the same list object that getPeakInfoElements returns.
	 */
	public void setPeakInfoElements(final List<PeakInfoType> newElements) {
		synchronized (peakInfoTypes) {
			peakInfoTypes.clear();
			peakInfoTypes.addAll(newElements);

			invalidateBitmap();
			refreshSmoothersNoReset();
		}
	}

	public float getExpectedFrameRate() {
		return expectedFrameRate;
	}

	/**
	 * Only affects the labels while the base is CUSTOM; otherwise it is stored for later.
	 */
	public void setCustomDecibelOffset(float offset) {
		if (offset != customDecibelOffset) {
			customDecibelOffset = offset;

			if (decibelBase == DecibelBase.CUSTOM) {
				decibelOffset = offset;

				invalidateBitmap();
			}
		}
	}

	public float getCustomDecibelOffset() {
		return customDecibelOffset;
	}

	/**
	 * CEILING shows raw dB, FLOOR adds about 45.15 dB, and CUSTOM uses the stored custom offset.
	 */
	public void setDecibelBase(DecibelBase base) {
		if (base != this.decibelBase) {
			this.decibelBase = base;

			switch (base) {
				case CEILING:
					decibelOffset = 0;
					break;

				case FLOOR:
					decibelOffset = FULL_SCALE_DB;
					break;

				default:
					decibelOffset = customDecibelOffset;
			}

			invalidateBitmap();
		}
	}

	public DecibelBase getDecibelBase() {
		return decibelBase;
	}

	public float getDecibelOffset() {
		return decibelOffset;
	}

	enum DecibelBase {
		CEILING, FLOOR, CUSTOM;

		public static final DecibelBase DEFAULT = CEILING;
	}

	/**
	 * Uses the transition's target, so during an animated switch the geometry code already follows
	 * the new scale while drawing still blends weights.
	 */
	public boolean isLinearScale() {
		return getFreqScale() == FreqScale.LINEAR;
	}

	public FreqScale getFreqScale() {
		return freqScaleTransition.getTarget();
	}

	public void setFreqScale(FreqScale freqScale) {
		setFreqScaleAnimated(freqScale, false);
	}

	/**
	 * An animated switch is given 0.25 as duration, otherwise 0.
	 */
	public void setFreqScaleAnimated(FreqScale freqScale, boolean animated) {
		freqScaleTransition.animateTo(freqScale, animated ? 0.25f : 0.0f);
	}

	enum FreqScale {
		LOG("LOG"), LINEAR("LINEAR");

		public static FreqScale DEFAULT = LOG;

		public final String label;

		FreqScale(String label) {
			this.label = label;
		}

		/**
		 * Unknown labels give the caller's default instead of failing.
		 */
		public static FreqScale fromLabel(String label, FreqScale defaultFreqScale) {
			for (FreqScale freqScale : values()) {
				if (freqScale.label.equals(label)) {
					return freqScale;
				}
			}
			return defaultFreqScale;
		}
	}

	public void setFreqRangeAndRedraw(float freqLeft, float freqRight) {
		setFreqRange(freqLeft, freqRight, true);
	}

	/**
	 * Animates to new frequency edges while keeping the current dB range.
	 */
	public void animateFreqRange(float freqLeft, float freqRight, long durationMillis) {
		animateViewport(freqToFullRatio(freqLeft), freqToFullRatio(freqRight), getYTop(), getYBottom(), durationMillis, false);
	}

	/**
	 * Resets freq range to the initial freq range.
	 */
	public void resetFreqRange() {
		this.setFreqRangeAndRedraw(getMinFrequency(), getMaxFrequency());
	}

	public float getFreqLeft() {
		return freqLeft;
	}

	public float getFreqRight() {
		return freqRight;
	}

	public void setZoomRangeAndRedraw(float zoomTop, float zoomBottom) {
		setZoomRange(zoomTop, zoomBottom, true);
	}

	public float getZoomTop() {
		return zoomTop;
	}

	public float getZoomBottom() {
		return zoomBottom;
	}

	public void setFreqOfA4(float freqOfA4) {
		if (freqOfA4 != this.freqOfA4) {
			this.freqOfA4 = freqOfA4;

			invalidateBitmap();
			refreshSmoothersNoReset();
		}
	}

	public float getFreqOfA4() {
		return this.freqOfA4;
	}

	public boolean isActive() {
		return active;
	}

	public void setDimmerEnabled(boolean enabled) {
		dimmerEnabled = enabled;
		if (active) {
			invalidate();
		}
	}

	public SpectrumSource getWindowFunction() {
		return windowFunction;
	}

	/**
	 * Bin width sampleRate/size decides windowSizeAffected, so 44100/1024 to 48000/1024 counts as
	 * a change. Any change of sample rate, window or frame rate rebuilds the buffers under the
	 * lock; the frequency range is reset only when the bin width or sample rate changed.
	 */
	public void configureAnalyzer(int sampleRate, float expectedFrameRate, SpectrumSource windowFunction) {
		boolean sampleRateAffected = this.sampleRate != sampleRate;
		boolean windowSizeAffected = (float)this.sampleRate / this.windowFunction.size != (float)sampleRate / windowFunction.size;
		boolean freqRangeAffected = this.sampleRate != sampleRate;

		boolean windowAffected = sampleRateAffected || !this.windowFunction.equals(windowFunction);
		boolean isFrameRateChanged = this.expectedFrameRate != expectedFrameRate;

		boolean cacheAffected = windowAffected || isFrameRateChanged;
		this.sampleRate = sampleRate;
		this.expectedFrameRate = expectedFrameRate;
		this.windowFunction = windowFunction;

		if (cacheAffected) {
			// Under the view's lock, so a queued render task never sees the buffers missing.
			synchronized (this) {
				spectrumBuffer = null;
				peakBuffer = null;

				ensureSpectrumBuffers();
			}

			if (freqRangeAffected || windowSizeAffected) {
				resetFreqRange();
			}
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSmoothness() {
		return smoothness;
	}

	public void setSmoothness(int smoothness) {
		this.smoothness = smoothness;
	}

	/**
	 * Caches the view fraction of every bin for drawSpectrumLine, rebuilt when the bin count,
	 * scale weight or visible edges change. If the array can't be allocated, the lookup computes
	 * each fraction on request instead.
	 */
	private class BinRatioCache implements ValueLookup {
		private float[] cachedRatios = null;
		private float cachedFreqLeft = 0, cachedFreqRight = 0;
		private float cachedLinearRatio = 1;
		private final ValueLookup lookup;
		{
			lookup = new ValueLookup() {
				@Override
				public float get(int bin) {
					return ratioOfBin(bin);
				}
			};
		}

		private float ratioOfBin(int bin) {
			return freqToViewRatio(binToFreq(bin));
		}


		ValueLookup getCachedLookup() {
			// Sized from the live buffer; the peak-hold buffer always has the same bin count,
			// since ensureSpectrumBuffers builds both from one count.
			final int binCount = spectrumBuffer.binCount;
			float linearRatio = freqScaleTransition.getWeight(FreqScale.LINEAR);
			if (cachedRatios == null || cachedRatios.length != binCount
				    || (cachedLinearRatio != linearRatio)
						|| (cachedFreqLeft != freqLeft) || (cachedFreqRight != freqRight)) {
				try {
					cachedRatios = new float[binCount];

					for (int i = 0; i < binCount; ++i) {    // ratios
						cachedRatios[i] = freqToViewRatio(binToFreq(i));
					}
					cachedFreqLeft = freqLeft;
					cachedFreqRight = freqRight;
					cachedLinearRatio = linearRatio;
				} catch (OutOfMemoryError e) { // When the resolution is huge enough your device causes out-of-memory error.
					cachedRatios = null;
				}
			}

			// Returns itself when the array is filled, otherwise the per-call lookup.
			return (cachedRatios != null) ? this : lookup;
		}

		@Override
		public float get(int bin) {
			return cachedRatios[bin];
		}
	}

	/**
	 * Bin index to value; lets drawSpectrumLine use cached or computed fractions the same way.
	 */
	private interface ValueLookup {
		public float get(int index);
	}
}
