/*
 * Fades a fixed set of views in and out on a timer, like auto-hiding controls. fadeInViews shows
 * the views, animates them to full opacity and posts fadeOutTask. fadeOutViews animates each
 * unpinned view to its resting alpha and posts goneTask, which sets to GONE the views whose
 * resting alpha is 0. Both tasks run on a Handler tied to the constructing thread's Looper, and
 * each fade first cancels pending tasks, so only the latest schedule applies. Pinned views are
 * skipped by every fade and held opaque.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

final class AutoFadeController {

    /**
     * alpha is the level a view fades down to; pinned keeps the view out of automatic fades.
     */
    private static class ViewState {
        float alpha;
        boolean pinned = false;
        ViewState(float alpha) {
            this.alpha = alpha;
        }
    }

    private final Map<View, ViewState> viewStates = new HashMap<>();
    /**
     * The constructing thread needs a Looper; all delayed tasks run on that thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private long displayDuration = 2500L;
    private long fadeInDuration = 100L;
    private long fadeOutDuration = 1500L;

    private final Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            fadeOutViews();
        }
    };

    private final Runnable goneTask = new Runnable() {
        @Override
        public void run() {
            setViewsGone();
        }
    };

    /**
     * A positive initDelay shows the views first and starts the fade-out after that delay; zero or
     * a negative value fades them out at once. Every view starts with the same resting alpha.
     */
    AutoFadeController(View[] views, float initAlpha, long initDelay) {
        for (View view: views) {
            viewStates.put(view, new ViewState(initAlpha));
        }
        if (initDelay > 0) {
            fadeInViews(initDelay);
        }
        else {
            fadeOutViews();
        }
    }

    private synchronized void fadeOutViews() {
        handler.removeCallbacks(fadeOutTask);
        handler.removeCallbacks(goneTask);
        for (Map.Entry<View, ViewState> entry: viewStates.entrySet()) {
            if (!entry.getValue().pinned) {
                ViewCompat.animate(entry.getKey()).setDuration(fadeOutDuration).alpha(entry.getValue().alpha).setListener(null).start();
            }
        }
        // Views reach their resting alpha when the fade ends, so goneTask is timed to run then.
        handler.postDelayed(goneTask, fadeOutDuration);
    }

    private synchronized void setViewsGone() {
        List<View> viewsToGone = new ArrayList<>();
        for (Map.Entry<View, ViewState> entry: viewStates.entrySet()) {
            ViewState state = entry.getValue();
            // Only views meant to vanish completely are removed from layout; partly transparent
            // ones stay visible.
            if (!state.pinned && state.alpha == 0F) {
                View view = entry.getKey();
                if (view.getVisibility() != View.GONE) {
                    viewsToGone.add(view);
                }
            }
        }
        if (viewsToGone.size() > 0) {
            // The first view's parent is the transition root. Every view must share that parent,
            // or an AssertionError is thrown.
            ViewGroup container = (ViewGroup)viewsToGone.get(0).getParent();
            Transition transition = new AutoTransition();
            transition.setStartDelay(0L).setDuration(250L);
            TransitionManager.beginDelayedTransition(container, transition);
            for (View view: viewsToGone) {
                if (view.getParent() != container) throw new AssertionError();
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * showDuration is how long the views stay before fadeOutTask runs, and the delay restarts on
     * each call.
     */
    synchronized void fadeInViews(long showDuration) {
        handler.removeCallbacks(fadeOutTask);
        handler.removeCallbacks(goneTask);
        List<View> views = new ArrayList<>();
        List<View> viewsVisible = new ArrayList<>();
        for (Map.Entry<View, ViewState> entry: viewStates.entrySet()) {
            View view = entry.getKey();
            if (!entry.getValue().pinned) {
                // Hidden views are made visible at alpha 0 so they fade in from transparent. Views
                // that are visible but faded animate from their current alpha.
                if (view.getVisibility() != View.VISIBLE) {
                    viewsVisible.add(view);
                    views.add(view);
                }
                else if (view.getAlpha() < 1F) {
                    views.add(view);
                }
            }
        }
        if (views.size() > 0) {
            if (viewsVisible.size() > 0) {
                Transition transition = new AutoTransition();
                for (View view: viewsVisible) {
                    transition.addTarget(view);
                }
                transition.setDuration(250L);
                TransitionManager.beginDelayedTransition((ViewGroup)viewsVisible.get(0).getParent(), transition);
                for (View view: viewsVisible) {
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(0F);
                }
            }
            for (View view: views) {
                ViewCompat.animate(view).setDuration(fadeInDuration).alpha(1F).setListener(null).start();
            }
        }
        handler.postDelayed(fadeOutTask, showDuration);
    }

    synchronized void setDisplayDuration(long duration) {
        if (displayDuration != duration) displayDuration = duration;
    }

    /**
     * Views not given to the constructor are ignored. Pinning cancels any running fade and makes
     * the view opaque. Unpinning fades it back to its resting alpha but does not hide it.
     */
    synchronized void setPinned(View view, boolean pinned) {
        ViewState state = viewStates.get(view);
        if (state == null) return;
        if (state.pinned != pinned) {
            state.pinned = pinned;
            ViewCompat.animate(view).cancel();
            if (pinned) view.setAlpha(1F);
            else ViewCompat.animate(view).setDuration(fadeOutDuration).alpha(state.alpha).setListener(null).start();
        }
    }
} // AutoFadeController
