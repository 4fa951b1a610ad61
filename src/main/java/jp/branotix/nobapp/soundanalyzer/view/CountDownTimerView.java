/*
 * Shows a countdown of whole seconds as a label and a progress bar that drains over the full time,
 * and tells a listener whether it finished or was cancelled. start stores the listener, runs a
 * ValueAnimator with one 1000 ms cycle per second, and posts a timeout on the handler for the
 * whole span. The timeout, not the animator, decides completion. Both cancel and the timeout clear
 * their state before calling the listener, and isRunning reports whether timeoutTask is set.
 */
package jp.branotix.nobapp.soundanalyzer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import jp.branotix.nobapp.soundanalyzer.R;

public class CountDownTimerView extends FrameLayout {

    private static final class Counter {
        /**
         * Mutable holder so the anonymous listeners can count down a shared value.
         */
        int remaining;

        Counter(int nSeconds) {
            this.remaining = nSeconds;
        }
    }

    public interface CountDownListener {

        void onCancelled();

        void onFinished();
    }

    private ValueAnimator animator = null;

    private final ProgressBar progressBar;
    private final TextView countText;

    /**
     * Bound to the looper of the thread that builds the view, so the timeout runs on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private Runnable timeoutTask = null;
    private CountDownListener listener = null;

    public CountDownTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private synchronized void startAnimation(final int nSeconds) {
        progressBar.setMax(1000);
        progressBar.setProgress(1000);

        animator = ValueAnimator.ofInt(1000, 0);
        animator.setDuration(1000);
        // This gives nSeconds cycles in all: one first run plus nSeconds - 1 repeats, so nSeconds
        // of 1 runs a single cycle.
        animator.setRepeatCount(nSeconds - 1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // Within each second the value falls slowly at first and fast near the end.
        animator.setInterpolator(new AccelerateInterpolator(5));

        final Counter seconds = new Counter(nSeconds);

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                synchronized (CountDownTimerView.this) {
                    // The field is cleared only while this animator is still the current one, so a
                    // stale end event cannot clear a newer animator; the end event also fires on
                    // cancel, which frees start for reuse.
                    if (animation == CountDownTimerView.this.animator) {
                        CountDownTimerView.this.animator = null;
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                seconds.remaining -= 1;
                countText.setText(String.format(Locale.US, "%d", seconds.remaining));
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // This is the total milliseconds left: the seconds still shown minus one, times
                // 1000, plus this cycle's value. With nSeconds 3, the first frame gives 3000 and
                // progress 1000, the second cycle starts at 2000 and progress 667, and the last
                // frame gives 0.
                int milliseconds = 1000 * (seconds.remaining - 1) + (Integer) CountDownTimerView.this.animator.getAnimatedValue();
                int progress = Math.round((float) milliseconds / nSeconds);
                CountDownTimerView.this.progressBar.setProgress(progress);
            }
        });
        countText.setText(String.format(Locale.US, "%d", nSeconds));
        countText.requestLayout();
        animator.start();
    }

    private synchronized void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public synchronized void cancel() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            cancelAnimation();
            CountDownListener attached = listener;
            listener = null;
            timeoutTask = null;
            // The listener is read and the fields cleared before the call, so onCancelled may
            // start a new countdown.
            attached.onCancelled();
        }
    }

    public synchronized boolean isRunning() {
        return timeoutTask != null;
    }

    public synchronized void start(final int nSeconds, CountDownListener listener) {
        if (animator != null) {
            // The busy check uses the animator field, which onAnimationEnd clears, not
            // timeoutTask.
            throw new IllegalStateException("CountDownTimerView is already running");
        }
        this.listener = listener;
        timeoutTask = new Runnable() {
            public void run() {
                synchronized (CountDownTimerView.this) {
                    // A null task here means cancel already ran, so onFinished must not follow
                    // onCancelled. The animation, which may still be on its last frame, is ended
                    // and the state cleared first, so the listener can start again.
                    if (timeoutTask != null) {
                        cancelAnimation();
                        timeoutTask = null;
                        CountDownTimerView.this.listener = null;
                        // Here listener is the start parameter captured by this Runnable, since
                        // the field was just cleared.
                        listener.onFinished();
                    }
                }
            }
        };
        startAnimation(nSeconds);
        handler.postDelayed(timeoutTask, 1000 * nSeconds);
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Text size follows view height: a view 210 px tall gets 60 px text.
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 3.5f);
    }

    public CountDownTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates into this FrameLayout; the layout must contain countDownBar and countDownText.
        LayoutInflater.from(getContext()).inflate(R.layout.count_down_timer_view, this, true);
        progressBar = findViewById(R.id.countDownBar);
        countText = findViewById(R.id.countDownText);
    }
}
