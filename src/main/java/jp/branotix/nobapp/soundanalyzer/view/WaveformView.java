package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import freeze.SpectrumListener;

/**
 * Renders a scrolling waveform plot.
 */
public class WaveformView extends View
    implements SpectrumListener {

  private static final float[] windowTimesMillis = {42f, 13f, 4.2f};
  private static final float logWindowTimesMean =
      util.ArrayMath.logMean(windowTimesMillis);

  private int windowIndex = 1;
  private final Curve enhancementCurve = Curve.create();

  private final Paint paint = new Paint();
  private final Path timeGridPath = new Path();
  private final Path amplitudeGridPath = new Path();
  private final WaveformCache cache = new WaveformCache();

  private final ValueAnimator animator = new ValueAnimator();

  /**
   * __WaveformView(Context, AttributeSet)__<br>
   * Constructs a WaveformView and sets up the member classes.
   * @param context
   * @param attrs
   */
  public WaveformView(Context context,
                      AttributeSet attrs) {
    super(context, attrs);

    // Starts the animator at the log of the initial window. end() pins the animated value, so
    // getAnimatedWindowTimeMillis() is valid before any animation runs.
    animator.setFloatValues((float)Math.log(windowTimesMillis[windowIndex]));
    animator.end();
    animator.setDuration(500);
    animator.addUpdateListener(animator -> onAnimationUpdate(animator));

    tempPath = new Path();
    matrix = new Matrix();
    bounds = new RectF();
    holdUntilMillis = Long.MIN_VALUE;

    rebuildGrid();
  }

  // implements SpectrumListener
  @Override
  public boolean getFreezeBounds(Rect dirty) {
    return false;
  }

  // implements SpectrumListener
  private long holdUntilMillis;

  /**
   * __void freezeFor(long durationMillis)__<br>
   * Keeps the current waveform view for the specified duration.
   * @param durationMillis the duration to hold in milliseconds.
   */
  @Override
  public void freezeFor(long durationMillis) {
    if (durationMillis > 0) {
      holdUntilMillis = System.currentTimeMillis() + durationMillis;
    }
  }

  /**
   * __float getWindowTimeMillis()__<br>
   * @return the current time window to display in milliseconds.
   */
  public float getWindowTimeMillis() {
    return windowTimesMillis[windowIndex];
  }

  /**
   * __float getYScaleEnhancement()<br>
   * @return the current value of enhancement.
   */
  public float getYScaleEnhancement() {
    return enhancementCurve.getEnhancement();
  }

  public synchronized void
      updateSamples(float[] samples, int sampleRate) {
    if (getVisibility() == GONE) {
      return;
    }
    // During a hold the samples are not stored either, since storing them drops the path, so the
    // drawn waveform stays frozen.
    if (System.currentTimeMillis() < holdUntilMillis) {
      return;
    }
    cache.updateSamples(samples, sampleRate);
    updateCache();
  }

  private void updateCache() {
    final float widthPx = getWidth();
    final float windowTimeMillis = getAnimatedWindowTimeMillis();
    cache.requestPath(windowTimeMillis, widthPx, () -> {
      postInvalidate();
    });
  }

  private float getAnimatedWindowTimeMillis() {
    // The animator runs in log space, so exp() turns it back into milliseconds.
    return (float)Math.exp((float)animator.getAnimatedValue());
  }

  /**
   * __void onDraw(Canvas)__<br>
   * Implements a paint method of this class.
   * @param canvas
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final float widthPx = getWidth();
    final float heightPx = getHeight();

    // Clips the displayed region.
    canvas.save();
    canvas.clipRect(0, 0, widthPx, heightPx);

    // Displays information about the recorded sound.
    final float windowTimeMillis = getAnimatedWindowTimeMillis();
    final Path soundPath = cache.shape(windowTimeMillis);
    float yScale = 1.0f;
    if (soundPath != null) {
      synchronized (cache) {
        soundPath.computeBounds(bounds, true);
      }
      // The path is drawn around zero, so the peak magnitude comes from whichever vertical bound
      // is farther from zero.
      float bottom = Math.max(Math.abs(bounds.top), Math.abs(bounds.bottom));
      yScale = computeYScale(bottom);
    }
    // Negative scales mirror the grid paths. The grids are symmetric about the centre, so
    // mirroring does not change their drawn position.
    matrix.setScale(-widthPx / windowTimeMillis,
        -heightPx / 2.f * yScale);

    // Draws the grids in respect to the sound amplitude.
    matrix.postTranslate(widthPx / 2.f, heightPx / 2.f);
    amplitudeGridPath.transform(matrix, tempPath);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.f);
    final int gridColor = 0x80ffffff;
    paint.setColor(gridColor);
    canvas.drawPath(tempPath, paint);

    // Draws the grids in respect to the time in the recorded sound.
    matrix.setScale(-widthPx / windowTimeMillis,
        -heightPx / 2.f);
    matrix.postTranslate(widthPx / 2.f, heightPx / 2.f);
    timeGridPath.transform(matrix, tempPath);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.f);
    // Time grid lines fade as the window widens. For example, 42 ms gives alpha of about 0.47, and
    // 4.2 ms gives about 0.75.
    final float timeGridAlpha = (float)Math.pow(windowTimeMillis, -0.2);
    final int timeGridColor = scaleColorAlpha(0xffa0a0a0, timeGridAlpha);
    paint.setColor(timeGridColor);
    canvas.drawPath(tempPath, paint);

    // Draws the graduation scale for time.
    final float timeStepMillis = chooseTimeStep();
    final float dt = timeStepMillis;
    final float animatedWindowTimeMillis = getAnimatedWindowTimeMillis();
    final float xt = dt / animatedWindowTimeMillis * widthPx;
    // Counts whole steps from the centre to the left edge, minus one. The scale bar then starts at
    // a grid-aligned position inside the view.
    final int c = (int)Math.ceil(widthPx / 2.f *
                        animatedWindowTimeMillis /
                        timeStepMillis / widthPx -
                    1.f);
    final float xs = widthPx / 2.f - xt * c;
    final float xe = xs + widthPx * dt / animatedWindowTimeMillis;
    final float pad = dpToPx(4.f);
    final float ye = heightPx - pad;
    final float ys = ye - 6.f - dpToPx(6.f);
    paint.setStyle(Paint.Style.FILL);
    // Clears a patch behind the scale bar. This requires the background to be a ColorDrawable,
    // otherwise the cast throws.
    paint.setColor(((ColorDrawable)getBackground()).getColor());
    canvas.drawRect(xs - pad, ys - pad, xe + pad, ye + pad, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0xffa0a0a0);
    paint.setStrokeWidth(6.f);
    canvas.drawLine(xs, ye - 3.f, xe, ye - 3.f, paint);
    paint.setStrokeWidth(2.f);
    canvas.drawLine(xs, ye, xs, ys, paint);
    canvas.drawLine(xe, ye, xe, ys, paint);
    paint.setTextSize(spToPx(12.f));
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    // Whole-number steps print without decimals, for example "5ms". Fractional steps use the
    // float's string form, for example "0.1ms".
    final String timeFormat = dt % 1.f == 0.f ? "%.0fms" : "%sms";
    final String timeLabel = String.format(Locale.US, timeFormat, dt);
    final float dpx = dpToPx(4.f);
    canvas.drawText(timeLabel, xe + dpx, ye, paint);

    // Displays the sound wave.
    if (soundPath != null) {
      synchronized (cache) {
        // The x scale is positive here, unlike the grids, so older samples appear to the left of
        // the centre.
        matrix.setScale(widthPx / windowTimeMillis,
            -heightPx / 2.f * yScale);
        matrix.postTranslate(widthPx / 2.f, heightPx / 2.f);
        soundPath.transform(matrix, tempPath);

        paint.setColor(0xfff0f0f0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1.f));
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(tempPath, paint);
      }
    }

    canvas.restore();
    // Clears the scratch path so the next draw starts empty.
    tempPath.reset();
  }

  /**
   * __void onSizeChanged(int,int,int,int)__<br>
   * Requests the waveform path to be rebuilt.
   * @param newWidth
   * @param newHeight
   * @param oldWidth
   * @param oldHeight
   */
  @Override
  protected void onSizeChanged(int newWidth, int newHeight,
                               int oldWidth, int oldHeight) {
    super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    updateCache();
  }

  /**
   * __void onDetachedFromWindow()__<br>
   * Ends the worker thread, since a detached view is done with.
   */
  @Override
  protected void onDetachedFromWindow() {
    cache.worker.interrupt();
    super.onDetachedFromWindow();
  }

  /**
   * __boolean onTouchEvent(MotionEvent)__<br>
   * Processes a touch event.
   * @param event
   * @return
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final String format = "onTouchEvent: action=%s";
    Log.d(">>>", String.format(format, event.getAction()));
    super.onTouchEvent(event);
    // Every event is consumed by returning true, and a finished touch counts as a click.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      performClick();
    }
    return true;
  }

  /**
   * __boolean performClick()__<br>
   * Toggles the time scale.
   * @return
   */
  @Override
  public boolean performClick() {
    // Cycles the window only when no click listener handled the click.
    if (!super.performClick()) {
      setWindowIndex((windowIndex + 1) % windowTimesMillis.length, true);
    }
    return true;
  }

  private void setWindowIndex(int windowIndex, boolean animated) {
    // The index must stay in [0, windowTimesMillis.length).
    if (windowIndex < 0 || windowIndex >= windowTimesMillis.length) {
      throw new AssertionError();
    }
    if (windowIndex != this.windowIndex) {
      // Cancels a running animation first, so the new animation starts from the value currently
      // shown.
      if (animator.isRunning()) {
        animator.cancel();
      }
      this.windowIndex = windowIndex;
      if (animated) {
        final float value0 = getAnimatedWindowTimeMillis();
        final float value1 = getWindowTimeMillis();
        // Animates on a logarithmic scale.
        animator.setFloatValues(
            (float)Math.log(value0),
            (float)Math.log(value1));
        animator.start();
      } else {
        animator.setFloatValues((float)Math.log(getWindowTimeMillis()));
        animator.end();
      }
    }
  }

  private void onAnimationUpdate(ValueAnimator animator) {
    rebuildGrid();
  }

  /**
   * __void setWindowTimeMillis(float)__<br>
   * Sets the specified time window to display.
   * @param timeMillis the time window in milliseconds.
   */
  public void setWindowTimeMillis(float timeMillis) {
    // Snaps to the nearest preset window. On ties the earlier index wins, and a NaN input leaves
    // index 0.
    float minValue = Float.POSITIVE_INFINITY;
    int minIndex = 0;
    for (int i = 0; i < windowTimesMillis.length; i++) {
      final float value = Math.abs(windowTimesMillis[i] - timeMillis);
      if (value < minValue) {
        minIndex = i;
        minValue = value;
      }
    }
    setWindowIndex(minIndex, false);
  }

  /**
   * __void setYScaleEnhancement(float)__<br>
   * Sets the value of enhancement.
   * @param enhancement
   */
  public void setYScaleEnhancement(float enhancement) {
    enhancementCurve.setEnhancement(enhancement);
    invalidate();
  }

  private static final float[] timeSteps =
      {0.1f, 0.5f, 1.0f, 5.0f, 10.0f, 50.0f, 100.0f};

  private float chooseTimeStep() {
    final float widthPx = getWidth();
    // A tick must span at least 1/20 of the width or 40 dp, whichever is smaller. The first step
    // meeting this is used, otherwise the largest step.
    final float threshold = Math.min(widthPx / 20.f, dpToPx(40.f));
    final float windowTime = getAnimatedWindowTimeMillis();
    for (float step : timeSteps) {
      if (step / windowTime * widthPx >= threshold) {
        return step;
      }
    }
    return timeSteps[timeSteps.length - 1];
  }

  private static final float[] horizontalGridSteps = {1.0f};
  private static final float[] verticalGridSteps = {1.0f, 10.0f};

  private int scaleColorAlpha(int color, float alpha) {
    final int r = Color.red(color);
    final int g = Color.green(color);
    final int b = Color.blue(color);
    // The alpha is clamped to [0, 255], because a factor above 1 could overflow the channel.
    int a = Math.round(Color.alpha(color) * alpha);
    if (a < 0) {
      a = 0;
    } else if (a > 255) {
      a = 255;
    }
    return Color.argb(a, r, g, b);
  }

  /**
   * __void rebuildGrid()__<br>
   * Rebuilds the grid paths to display across this view.
   */
  private synchronized void rebuildGrid() {
    final float windowTimeMillis = getAnimatedWindowTimeMillis();

    amplitudeGridPath.reset();
    for (float di : horizontalGridSteps) {
      // With a step of 1, only i = 0 is drawn, so the amplitude grid is just the centre line.
      for (float i = 0.f; i < 1.f; i += di) {
        amplitudeGridPath.moveTo(-windowTimeMillis / 2.f, i);
        amplitudeGridPath.lineTo(windowTimeMillis / 2.f, i);
        amplitudeGridPath.moveTo(-windowTimeMillis / 2.f, -i);
        amplitudeGridPath.lineTo(windowTimeMillis / 2.f, -i);
      }
    }

    timeGridPath.reset();
    for (float dt : verticalGridSteps) {
      // Vertical lines run every 1 ms and every 10 ms outward from the centre. Lines on a 10 ms
      // mark are drawn twice and appear brighter.
      for (float t = 0.f; t < windowTimeMillis / 2.f; t += dt) {
        timeGridPath.moveTo(-t, -1.f);
        timeGridPath.lineTo(-t, 1.f);

        timeGridPath.moveTo(t, -1.f);
        timeGridPath.lineTo(t, 1.f);
      }
    }

    invalidate();
  }

  /**
   * __float dpToPx(float)__<br>
   * Converts the value in [density pixel] to pixel.
   * @param dp the value in [density pixel].
   * @return the value in pixel.
   */
  private float dpToPx(float dp) {
    return dp * getResources().getDisplayMetrics().density;
  }

  /**
   * __float spToPx(float)__<br>
   * Converts the value in scale pixel to the value in pixel.
   * @param sp the value in [scale pixel].
   * @return the value in pixel.
   */
  private float spToPx(float sp) {
    return sp * getResources().getDisplayMetrics().scaledDensity;
  }

  /**
   * __float computeYScale(float)__<br>
   * Computes a scale factor so that the enhanced waveform fits to
   * this view.
   * @param peak the max amplitude of the original waveform.
   * @return the scale factor for enhancement.
   */
  private float computeYScale(float peak) {
    final float width = getWidth();
    final float height = getHeight();
    final float g = enhancementCurve.gain(peak);
    // The enhancement grows slightly with the aspect ratio. The result is at least 1 and at most
    // 0.99 / peak, so the peak stays inside the view.
    final float y = (float)Math.pow(width / height / 5.f, 0.2f) * g;
    return clampRange(y, 1.f, 0.99f / peak);
  }

  /**
   * __float clampRange(float,float,float)__<br>
   * Clamps a value between the given range.
   * @param value value to clamp.
   * @param min min value allowed.
   * @param max max value allowed.
   * @return the clamped value.
   */
  private float clampRange(float value, float min, float max) {
    // min is checked first, so it wins when max < min, for example when a peak above 0.99 makes
    // 0.99 / peak less than 1.
    return value <= min ? min : Math.min(value, max);
  }

  private final Path tempPath;
  private final Matrix matrix;
  private final RectF bounds;


  // Inner Classes ============================================================
  /**
   * __WaveformCache__<br>
   * Keeps the latest samples and builds the waveform path on a worker
   * thread.
   */
  private static class WaveformCache {
    private final SampleBuffer samples = new SampleBuffer();
    private final Path path = new Path();
    private int sampleRate = 0;
    private float peakIndex = 0.f;
    private float cachedWindowMillis = 0.f;

    private final PendingTask pending = new PendingTask();
    private final Thread worker = new Thread() {
      @Override
      public void run() {
        // Runs every pending task before it waits. A notify that arrives while a task is running
        // is not lost, because the next takeTask() sees the new task.
        while (true) {
          final Runnable task = (Runnable) pending.takeTask();
          if (task != null) {
            task.run();
            continue;
          }
          try {
            // A task set after takeTask() is seen here, so its notify cannot be lost.
            synchronized (this) {
              if (pending.task == null) {
                wait();
              }
            }
          } catch (InterruptedException ex) {
            break;
          }
        }
      }
    };

    private void buildPath(float windowTimeMillis, float widthPx,
                           Runnable completion) {
      synchronized (this) {
        path.reset();
        final float[] data = samples.getData();
        if (data.length > 0) {
          // Window length in samples. For example, 13 ms at 48000 Hz gives 624 samples, centred on
          // peakIndex.
          final float windowSamples =
              sampleRate * windowTimeMillis / 1000;
          final float origin = peakIndex - windowSamples / 2.f;
          final int start = Math.max(
              (int)Math.floor(origin),
              0);
          final int end = Math.min(
              (int)Math.ceil(origin + windowSamples),
              data.length - 1);
          // Takes about one point per horizontal pixel, and never fewer than one sample per step.
          final float step = Math.max(1.f, (end - start) / widthPx);
          // x is in milliseconds relative to the peak, so 0 is drawn at the view's horizontal
          // centre.
          path.moveTo((start - peakIndex) / sampleRate * 1000.f,
              data[start]);
          for (float idx = start + step; idx <= end; idx += step) {
            final int index = Math.round(idx);
            path.lineTo((index - peakIndex) / sampleRate * 1000.f,
                data[index]);
          }
          cachedWindowMillis = windowTimeMillis;
        }
      }
      // Runs outside the lock, so the completion callback can post an invalidate without holding
      // the cache lock.
      completion.run();
    }

    synchronized Path shape(float windowTimeMillis) {
      return (cachedWindowMillis == windowTimeMillis) ? path : null;
    }

    synchronized void updateSamples(float[] time, int sampleRate) {
      // A new sample block makes the old path stale. Setting cachedWindowMillis to 0 makes shape()
      // return null and makes requestPath() schedule a rebuild, because real window times are
      // never 0.
      path.reset();
      cachedWindowMillis = 0.f;
      this.sampleRate = sampleRate;

      // Sizes the buffer from the geometric mean of the window times plus a margin of one
      // twentieth of a second of samples. At 44100 Hz the margin is 2205 samples.
      final float windowSamples =
          sampleRate * logWindowTimesMean / 1000;
      final float topMargin = sampleRate / 20.f;
      samples.resize((int) Math.ceil(windowSamples + topMargin));
      samples.append(time);

      final float[] data = samples.getData();
      final float center = data.length - 1 - windowSamples / 2.f;
      final int max = (int) Math.max(Math.floor(center - topMargin),
          Math.ceil(windowSamples / 2.f));
      final int min = (int) Math.floor(data.length - windowSamples / 2.f);

      // Skips to the start of the next rising part of the wave.
      int fall = max;
      while (fall < min && data[fall] > 0.f) {
        ++fall;
      }
      int rise = fall;
      while (rise < min && data[rise] < 0.f) {
        ++rise;
      }
      final int upper = findMaxIndex(data, rise, min);

      // Default anchor: the peak lies half a mean window before the newest sample. The crossing
      // search below replaces it only when an upward zero crossing is found before the peak.
      peakIndex = data.length - 1 - windowSamples / 2.f;
      if (upper >= 0 && upper < data.length) {
        // The threshold is 99% of the peak value, so lower marks the latest sample near the top
        // still inside [upper, min). The search begins at upper, so the result is never below
        // upper when it is found.
        final int lower = findPeakBelow(data, upper, min, data[upper] * 0.99f);
        if (upper <= lower && lower < min) {
          int i = upper;
          while (i >= 0 && 0.f < data[i]) {
            --i;
          }
          if (i >= 0) {
            if (data[i] < data[i + 1]) {
              // Linear interpolation of the zero crossing between i and i + 1. For example,
              // data[i] = -0.2 and data[i + 1] = 0.6 give peakIndex = i + 0.25.
              peakIndex = i + (-data[i]) / (data[i + 1] - data[i]);
            } else {
              peakIndex = i;
            }
          }
        } else {
          throw new AssertionError();
        }
      }
    }

    synchronized void requestPath(float windowTimeMillis,
                                  float widthPx,
                                  Runnable completion) {
      // Skips the rebuild when a path for this exact window already exists. Exact float equality
      // is enough because the same animated value is passed to shape().
      if (windowTimeMillis == cachedWindowMillis) {
        return;
      }
      // Only the newest request is kept. An older request that has not run yet is replaced, so the
      // worker never falls behind.
      pending.setTask((Runnable) () -> {
        buildPath(windowTimeMillis, widthPx, completion);
      });
      // The worker thread is started lazily on the first request. After that it is woken from
      // wait(), where it sleeps on its own monitor.
      if (worker.getState() == Thread.State.NEW) {
        worker.start();
      } else {
        synchronized (worker) {
          worker.notify();
        }
      }
    }

    private static final class PendingTask {
      private Object task = null;

      synchronized void setTask(Object newTask) {
        task = newTask;
      }

      synchronized Object takeTask() {
        final Object ret = task;
        task = null;
        return ret;
      }
    }
  }


  private static class SampleBuffer {
    private float[] data = new float[0];

    float[] getData() {
      return data;
    }

    /**
     * Shifts the buffer left and writes newData at the end, so the newest samples always end at
     * the last index. When newData is at least as long as the buffer, only its last data.length
     * values are kept.
     */
    void append(float[] newData) {
      final int newLength = newData.length;
      final int length = data.length;
      if (length <= newLength) {
        System.arraycopy(newData, newLength - length,
                         data, 0, length);
      } else {
        final int dstOffset = length - newLength;
        System.arraycopy(data, newLength, data, 0, dstOffset);
        System.arraycopy(newData, 0, data, dstOffset, newLength);
      }
    }

    /**
     * Reallocates only when the length changes. The new array is zero-filled, so old samples are
     * discarded.
     */
    void resize(int length) {
      if (data.length != length) {
        data = new float[length];
      }
    }
  }


  public abstract static class Curve {
    private float enhancement;

    public final float gain(float y) {
      // The gain is 1 for zero or negative input, which avoids dividing by zero.
      if (y <= 0.f) {
        return 1.f;
      } else {
        return shape(y) / y;
      }
    }

    public final float getEnhancement() {
      return enhancement;
    }

    public void setEnhancement(float enhancement) {
      this.enhancement = enhancement;
    }

    Curve(float enhancement) {
      this.enhancement = enhancement;
    }

    /**
     * __Curve.create()__<br>
     * Returns an instance of the default implementation of
     * enhancement curve.
     * @return
     */
    static Curve create() {
      return new BlendCurve(0.8f);
    }

    /**
     * __float shape(float)__<br>
     * Returns the enhanced value.
     * @param y the original value.
     * @return the enhanced value
     */
    protected abstract float shape(float y);


    static class PowerCurve extends Curve {
      public PowerCurve(float enhancement) {
        super(enhancement);
      }

      @Override
      protected float shape(float y) {
        return (float) Math.pow(y, 1.f - getEnhancement());
      }
    }


    static class InvertedCurve extends Curve {
      public InvertedCurve(float enhancement) {
        super(enhancement);
      }

      @Override
      protected float shape(float y) {
        return 1.f - (float) Math.pow(1.f - y,
                                      1.f / (1.f - getEnhancement()));
      }
    }


    static class BlendCurve extends Curve {
      private final PowerCurve powerCurve;
      private final InvertedCurve invertedCurve;
      private static final float blendRate = 0.1f;

      public BlendCurve(float enhancement) {
        super(enhancement);
        powerCurve = new PowerCurve(enhancement);
        invertedCurve = new InvertedCurve(enhancement);
      }

      @Override
      protected float shape(float y) {
        final float p = powerCurve.shape(y);
        final float i = invertedCurve.shape(y);
        // The result is 90% inverted curve and 10% power curve.
        return i + (p - i) * blendRate;
      }

      @Override
      public void setEnhancement(float enhancement) {
        // Passes the value on to both child curves, because they each keep their own copy.
        super.setEnhancement(enhancement);
        powerCurve.setEnhancement(enhancement);
        invertedCurve.setEnhancement(enhancement);
      }
    }


  }


  // Static Methods ===========================================================
  /**
   * __int findMaxIndex(float[],int,int)__<br>
   * Returns the index of the maximum value in the input data.
   * @param data
   * @param start
   * @param end
   * @return the index of the maximum value.
   */
  private static int findMaxIndex(float[] data, int start, int end) {
    final int length = data.length;
    // end is exclusive and clamped to the array length. The method returns -1 when the range is
    // empty or start is negative.
    end = Math.min(end, length);
    if (start < 0 || start >= end) {
      return -1;
    }
    float max = data[start];
    int index = start;
    for (int i = start + 1; i < end; ++i) {
      final float value = data[i];
      if (value > max) {
        max = value;
        index = i;
      }
    }
    return index;
  }


  /**
   * __int findPeakBelow(float[],int,int,float)__<br>
   * Searches backwards from the end for the last run of values not less
   * than the threshold.
   * @param data
   * @param start
   * @param end
   * @param threshold
   * @return the index of the maximum value within that run, or -1 if no
   * value reaches the threshold.
   */
  private static int findPeakBelow(float[] data, int start,
                                   int end, float threshold) {
    final int length = data.length;
    end = Math.min(end, length);
    if (start < 0 || start >= end) {
      return -1;
    }
    // Scans backwards to the last value at or above the threshold, then returns the largest
    // value's index within that contiguous run. Equal values keep the later index.
    int i = end - 1;
    while (start <= i && data[i] < threshold) {
      --i;
    }
    if (start > i) {
      return -1;
    }
    float max = data[i];
    int upper = i;
    while (start <= i && data[i] >= threshold) {
      if (data[i] > max) {
        max = data[i];
        upper = i;
      }
      --i;
    }
    return upper;
  }


}
