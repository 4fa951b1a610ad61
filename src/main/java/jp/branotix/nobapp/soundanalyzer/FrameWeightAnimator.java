/*
 * Eases a set of per-state weights toward one target state, frame by frame on the Choreographer.
 * Each frame raises the target's weight and lowers every other weight by the same step, clamped to
 * 0..1, until the target is at 1 and the rest are at 0. animateTo sets the target and duration and
 * posts the first frame, and the frame callback reposts itself until done. Subclasses get
 * onWeightsUpdated after each frame and when reset stops a running animation.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.view.Choreographer;

import java.util.HashMap;
import java.util.Map;

public abstract class FrameWeightAnimator<T> {

    /**
     * A state enters this map once it has been a target; getWeight reports 0 for any state not in
     * it.
     */
    private final Map<T, Float> weights = new HashMap<>();
    private boolean running = false;
    private T target;
    private float duration = 0;
    private long lastFrameTime = 0;
    private final Choreographer choreographer = Choreographer.getInstance();

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // The first frame after a start has no previous timestamp, so it moves nothing and
            // only records the time.
            float dt = lastFrameTime > 0 ? ((float) (frameTimeNanos - lastFrameTime) / 1.0e9f) : 0;
            lastFrameTime = frameTimeNanos;
            // The step is the share of the duration this frame took: at 0.5 s and a 16.7 ms frame
            // it is about 0.033, so going from 0 to 1 takes about 30 frames.
            float diff = dt / duration;

            float newWeight = Math.min(1.0f, getWeight(target) + diff);
            weights.put(target, newWeight);

            // Exact comparison works because the clamps land precisely on 1 and 0.
            boolean finished = newWeight == 1.0f;
            for (T state : weights.keySet()) {
                if (state != target) {
                    newWeight = Math.max(0, getWeight(state) - diff);
                    weights.put(state, newWeight);
                    finished &= newWeight == 0;
                }
            }
            if (!finished) {
                choreographer.postFrameCallback(frameCallback);
            } else {
                running = false;
                lastFrameTime = 0;
            }
            onWeightsUpdated(finished);
        }
    };

    public FrameWeightAnimator(T initialTarget) {
        target = initialTarget;
        weights.put(initialTarget, 1.0f);
    }

    /**
     * Jumps straight to the end state, with the target at 1 and all else at 0, and drops any
     * pending frame.
     */
    public synchronized void reset() {
        choreographer.removeFrameCallback(frameCallback);
        for (T state : weights.keySet()) {
            weights.put(state, 0.0f);
        }
        weights.put(target, 1.0f);
        if (isRunning()) {
            running = false;
            lastFrameTime = 0;
            onWeightsUpdated(true);
        }
    }

    public synchronized float getWeight(Object state) {
        Float weight = weights.get(state);
        return weight != null ? weight : 0;
    }

    /**
     * アニメーションの目標値を取得する。
     *
     * @return アニメーションの目標値
     */
    public synchronized T getTarget() {
        return target;
    }

    /**
     * アニメーションが実行中か否かを返す。
     *
     * @return アニメーションが実行中の場合true
     */
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void animateTo(T target, float duration) {
        running = true;
        this.target = target;
        this.duration = duration;

        if (duration > 0) {
            choreographer.postFrameCallback(frameCallback);
        } else {
            // With a non-positive duration the weights snap to their end values. running was set
            // just above, so reset clears it and reports onWeightsUpdated(true).
            reset();
        }
    }

    protected abstract void onWeightsUpdated(boolean finished);
}
