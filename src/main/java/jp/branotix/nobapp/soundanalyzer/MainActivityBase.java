/*
 * Drives an abstract Android activity that shows a live audio spectrum. It also shows a waterfall
 * plot, a waveform strip and overlay controls, and takes its configuration from shared
 * preferences. ViewHolder looks up and owns every view. Its AnalyzerViewManager keeps one or more
 * SpectrumViews in step, so a zoom in one view is copied to the others and each "All" setter
 * reaches every view. Analysis starts only once the startupState set holds all three
 * StartupEvents: welcome tips finished, record permission granted and session active.
 * startAnalysis then builds an AudioAnalyzer whose listener pushes spectra and samples into the
 * views. Every preference change re-runs applySettings, while zoom, layout sizes and colour map go
 * to a separate view-state preference file on pause and come back on resume.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import spectrum.SpectrumSource;
import util.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.branotix.nobapp.soundanalyzer.view.CountDownTimerView;
import jp.branotix.nobapp.soundanalyzer.view.DecibelRangeIndicatorView;
import jp.branotix.nobapp.soundanalyzer.view.WaterfallView;
import jp.branotix.nobapp.soundanalyzer.view.WaveformView;
import jp.branotix.nobapp.soundanalyzer.view.resizeable.ResizeableLinearLayout;

import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import jalleto.ConcertPitchEditDialog;
import jalleto.FreqRangeEditDialog;
import jalleto.ListPreferenceDialog;

/**
 * Besides its own preference listener, the activity receives results from the frequency-range,
 * list-preference and concert-pitch dialogs. Each result carries wasRunning, so a session stopped
 * before a dialog opened is started again when it closes.
 */
public abstract class MainActivityBase extends BaseSessionActivity implements SharedPreferences.OnSharedPreferenceChangeListener, FreqRangeEditDialog.RangeChangeListener, ListPreferenceDialog.PreferenceChangeListener, ConcertPitchEditDialog.PitchChangeListener {

    private static final String TAG = "MainActivityBase";

    /**
     * Instance-state Bundle keys written by saveViewState and read by restoreViewState. The
     * configured min and max frequency are stored with the zoom so a restore can tell whether the
     * range has changed since.
     */
    private static final String BUNDLE_KEY_MIN_FREQ = "minFreqSetting";
    private static final String BUNDLE_KEY_MAX_FREQ = "maxFreqSetting";
    private static final String BUNDLE_KEY_LOCK_VIEW = "lockView";
    private static final String BUNDLE_KEY_FREQ_LEFT = "freqLeft";
    private static final String BUNDLE_KEY_FREQ_RIGHT = "freqRight";
    private static final String BUNDLE_KEY_ZOOM_TOP = "zoomTop";
    private static final String BUNDLE_KEY_ZOOM_BOTTOM = "zoomBottom";
    private final static String BUNDLE_KEY_VIEW_COUNT = "viewCount";
    private final static String BUNDLE_KEY_VIEW_INDEX = "viewIndex";
    private final static String BUNDLE_KEY_WAVEFORM_TIME = "waveformTime";
    private static final String BUNDLE_KEY_WATERFALL_COLOR = "waterfallColor";

    /**
     * View state and hint flags live in their own preference files. The change listener is
     * registered only on the default preferences, so writes to these files never trigger
     * applySettings.
     */
    private static final String PREFS_VIEW_STATE_NAME = "prefs_view_state";
    private static final String PREFS_HINT_NAME = "prefs_hint";

    /**
     * A change to this key is the only one that does not reapply all settings in
     * onSharedPreferenceChanged.
     */
    private static final String APP_RESTRICTIONS_KEY = "App Restrictions";


    //--------------------------------------------------------------------------------
    // ViewHolder
    static class ViewHolder {

        /**
         * Stays true until the window first gains focus, when onWindowFocusChanged calls
         * disableFirstRun. While true, onAnalyzerTouchEnd returns without showing the decibel
         * indicator.
         */
        private boolean firstFrame = true;

        /**
         * The holder refers to the activity only weakly; renderBitmap throws IllegalStateException
         * once the activity has been collected.
         */
        final WeakReference<Activity> activityRef;

        final ViewGroup rootLayout;
        final ResizeableLinearLayout resizer;

        final ConstraintLayout analyzerContainer;
        final DecibelRangeIndicatorView decibelIndicator;
        final ConstraintLayout waterfallContainer;
        final WaterfallView waterfallView;
        final ImageButton colorMapButton;
        final ImageButton speedButton;
        final WaveformView waveformView;

        final CompoundButton scaleSwitch;
        final ViewGroup scaleSwitchContainer;

        final ImageButton startStopButton;
        final ImageButton screenshotButton;
        final ImageButton zoomOutButton;
        final ImageButton viewLockButton;
        final TextView concertPitchButton;

        /**
         * The buttons handed to the auto-fade controller. setViewVisible pins or unpins a view
         * only if it appears in this array.
         */
        final View[] controlViews;
        /**
         * Fades the control buttons in and out; resetHideTimer and scheduleHide restart its
         * timing.
         */
        final AutoFadeController autoHideController;

        final ImageView screenshotThumbnail;

        final CountDownTimerView countDownView;

        final TextView freqRangeText;
        final TextView fpsText;
        final View lowFrameRateIndicator;

        /**
         * Owns the analyzer SpectrumViews inside analyzerContainer and answers every single-value
         * query from the selected one.
         */
        final AnalyzerViewManager analyzerViews;

        final DrawerLayout drawerLayout;
        final NavigationView navView;

        /**
         * Must run after setContentView, because every field comes from findViewById on the
         * activity layout. The decibel indicator, waterfall, waveform, concert-pitch button and
         * screenshot thumbnail start hidden; applySettings and later events decide whether they
         * show.
         */
        ViewHolder(Activity activity) {
            this.activityRef = new WeakReference<>(activity);

            rootLayout = activity.findViewById(R.id.contentRootLayout);
            resizer = activity.findViewById(R.id.resizerLayout);

            analyzerContainer = activity.findViewById(R.id.analyzerViewContainer);

            decibelIndicator = activity.findViewById(R.id.decibelRangeIndicator);
            // Starts gone and fully transparent; onAnalyzerTouchEnd later calls show() on it once
            // the waterfall is visible.
            decibelIndicator.setVisibility(View.GONE);
            decibelIndicator.setAlpha(0f);

            waterfallContainer = activity.findViewById(R.id.waterfallViewContainer);
            waterfallContainer.setVisibility(View.GONE);

            waterfallView = activity.findViewById(R.id.waterfallView);
            waterfallView.setOptionalColorMapsEnabled(true);
            colorMapButton = activity.findViewById(R.id.waterfallColorMapToggleButton);
            speedButton = activity.findViewById(R.id.waterfallSpeedButton);

            waveformView = activity.findViewById(R.id.waveformView);
            waveformView.setVisibility(View.GONE);

            scaleSwitch = activity.findViewById(R.id.scaleSwitch);
            scaleSwitchContainer = activity.findViewById(R.id.scaleSwitchContainer);

            startStopButton = activity.findViewById(R.id.analyzerStartStopButton);
            screenshotButton = activity.findViewById(R.id.screenshotButton);
            zoomOutButton = activity.findViewById(R.id.zoomOutButton);
            viewLockButton = activity.findViewById(R.id.viewLockButton);
            concertPitchButton = activity.findViewById(R.id.concertPitchButton);
            concertPitchButton.setVisibility(View.GONE);
            controlViews = new View[] {
                startStopButton,
                screenshotButton,
                zoomOutButton,
                viewLockButton,
                colorMapButton,
                speedButton
            };
            // Creates the fade controller over the control buttons. The 2500 ms display duration
            // is the same delay resetHideTimer passes through scheduleHide.
            autoHideController = new AutoFadeController(controlViews, 0.3f, 0L);
            autoHideController.setDisplayDuration(2500L);
            // Buttons already GONE in the layout are pinned so the fade controller leaves them
            // hidden. setViewVisible unpins a control when it is made visible.
            for(View v : controlViews) {
                autoHideController.setPinned(v, v.getVisibility() == View.GONE);
            }

            screenshotThumbnail = activity.findViewById(R.id.screenshotThumbnail);
            screenshotThumbnail.setVisibility(View.GONE);

            countDownView = activity.findViewById(R.id.countDownTimer);

            freqRangeText = activity.findViewById(R.id.freqRangeIndicator);
            fpsText = activity.findViewById(R.id.fpsIndicator);
            lowFrameRateIndicator = activity.findViewById(R.id.lowFrameRateIndicator);

            // The manager's constructor already created one view, so setViewCount(1) here adds or
            // removes nothing and only confirms the single-view layout.
            analyzerViews = new AnalyzerViewManager(activity, analyzerContainer);
            analyzerViews.setViewCount(1);
            // Tapping an analyzer view makes it the selected one. The cast holds because the
            // manager attaches this click path only to the SpectrumViews it creates.
            analyzerViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analyzerViews.selectAnalyzer((SpectrumView)v);
                }
            });
            // setSelectionListener calls the listener at once with the current selection, so the
            // start button and scale switch are aligned at startup as well as on later changes.
            analyzerViews.setSelectionListener(new AnalyzerViewManager.OnViewSelectedListener() {
                @Override
                public void onViewSelected(View v) {
                    // Align the start button and the scale switch with the bottom of the selected view
                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(analyzerContainer);
                    int vid = v.getId();
                    cs.connect(startStopButton.getId(), ConstraintSet.BOTTOM, vid, ConstraintSet.BOTTOM);
                    cs.connect(scaleSwitchContainer.getId(), ConstraintSet.BOTTOM, vid, ConstraintSet.BOTTOM);
                    cs.applyTo(analyzerContainer);
                }
            });

            drawerLayout = activity.findViewById(R.id.drawerLayout);
            navView = activity.findViewById(R.id.navView);
        }

        /**
         * Shows one decimal below 9.95 and none at or above it. For example, 9.94 gives "9.9",
         * while 9.95 gives "10" rather than "10.0". Locale.US keeps the decimal separator a period
         * on every device.
         */
        private CharSequence formatFreqLabel(float value) {
            String format = value < 9.95f ? "%.1f" : "%.0f";
            return String.format(Locale.US, format, value);
        }

        /**
         * Turns a frequency into a pitch value as log2(value / A4) + 4.75. With A4 at 440, 880 Hz
         * gives 5.75 and 220 Hz gives 3.75. A zero value yields negative infinity from Math.log
         * before the result reaches NoteFormatter.formatPitch.
         */
        private CharSequence formatPitchLabel(float value) {
            float pitch = (float)(Math.log(value / analyzerViews.getFreqOfA4()) / Math.log(2.0) + 4.75);
            return NoteFormatter.formatPitch(pitch, 1.0f, 0.7f, 0.85f, 0.0f);
        }

        void disableFirstRun() {
            firstFrame = false;
        }

        /**
         * Builds a new ScreenshotRenderer over the resizer layout and the range label on every
         * call, and passes the background colour and hold options straight through.
         */
        Bitmap renderBitmap(int background, boolean running, long holdMillis) {
            Context ctx = activityRef.get();
            if(ctx == null) throw new IllegalStateException();

            ScreenshotRenderer renderer = new ScreenshotRenderer(ctx, resizer, freqRangeText);
            return renderer.render(background, running, holdMillis);
        }

        /**
         * Called after waterfall touches and changes to the colour map or decibel range. It shows
         * the decibel indicator only after first focus and only while the waterfall container is
         * visible.
         */
        void onAnalyzerTouchEnd() {
            if(firstFrame) return;

            if(waterfallContainer.getVisibility() == View.VISIBLE) {
                decibelIndicator.show();
            }
        }

        /**
         * Recomputes the decibel indicator from the selected analyzer and the waterfall's current
         * state.
         */
        void updateFreqIndicator() {
            decibelIndicator.updateFromWaterfall(analyzerViews.getSelectedAnalyzer(), waterfallView);
        }

        void updateFreqRangeText() {
            setFreqRangeText(analyzerViews.getFreqLeft(), analyzerViews.getFreqRight());
        }

        /**
         * In musical mode both ends become pitch labels. The SpannableStringBuilder keeps whatever
         * styling formatPitch put on each CharSequence. Otherwise the result is plain text, such
         * as left 5 and right 20000 giving "5.0 - 20000 Hz".
         */
        void setFreqRangeText(float left, float right) {
            if(analyzerViews.isMusicalPitchMode()) {
                CharSequence leftText = formatPitchLabel(left);
                CharSequence rightText = formatPitchLabel(right);
                final CharSequence formatted = new SpannableStringBuilder()
                        .append(leftText)
                        .append(" - ")
                        .append(rightText);
                freqRangeText.setText(formatted);
            } else {
                CharSequence minText = formatFreqLabel(left);
                CharSequence maxText = formatFreqLabel(right);
                String text = String.format(Locale.US, "%s - %s Hz", minText, maxText);
                freqRangeText.setText(text);
            }
        }

        /**
         * Gives the waterfall the frequency bounds of the selected view, asking zoomingRatiosFor
         * with 1 for a linear scale and 0 otherwise. It then sets the waterfall's adjustable range
         * to the middle half of the view's vertical span. For example, a bottom of -100 and top of
         * 0 give a span of 100 and a range of -75 to -25. It returns early when nothing is
         * selected.
         */
        void updateColorMapBounds() {
            SpectrumView v = analyzerViews.getSelectedAnalyzer();
            if(v == null) return;

            final float ratio = v.getFreqScale() == SpectrumView.FreqScale.LINEAR ? 1f : 0f;
            float[] range = v.zoomingRatiosFor(ratio);
            waterfallView.setFreqBounds(range[0], range[1]);
            final float range_bw = v.getYTop() - v.getYBottom();
            waterfallView.getDecibelRange().setBounds(
                    v.getYBottom() + range_bw * 0.25f,
                    v.getYBottom() + range_bw * 0.75f
                );
        }
    }


    //--------------------------------------------------------------------------------
    // AnalyzerViewManager
    private static class AnalyzerViewManager {

        /**
         * Context and container are held weakly so the manager does not keep them alive;
         * getContext and getContainer dereference them on each use.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<ConstraintLayout> layoutRef;
        /**
         * Holds the SpectrumViews in the same order as their children in the container. The first
         * entry is the template whose settings new views copy.
         */
        private final List<SpectrumView> views = new ArrayList<>();

        /**
         * Set in the constructor and moved by selectAnalyzer and removeAnalyzer, so it always
         * points at a view in the list. It alone receives pushSpectrum data and answers the
         * getters.
         */
        private SpectrumView selectedView;

        /**
         * Listeners supplied from outside. The forwarders below are attached to every view once
         * and read these fields on each event, so replacing a listener needs no rewiring of
         * existing views.
         */
        private SpectrumView.BoundsListener userBoundsListener = null;
        private View.OnTouchListener userTouchListener = null;
        private View.OnClickListener userClickListener = null;
        private OnViewSelectedListener selectionListener = null;

        /**
         * When one view's zoom changes, the outside listener is told first. Then the source's
         * zooming bounds are applied, with false, to every other view. Skipping the source avoids
         * applying its own bounds back to it, and all analyzers stay zoomed alike.
         */
        private final SpectrumView.BoundsListener boundsListener = new SpectrumView.ResetBoundsListener() {
            @Override
            public void onBoundsChanged(SpectrumView source) {
                if(userBoundsListener != null)
                    userBoundsListener.onBoundsChanged(source);
                RectF bounds = source.getZoomingBounds();
                for(SpectrumView v : views) {
                    if(v != source)
                        v.applyZoomingBounds(bounds, false);
                }
            }

            // Scroll-lock events go on only when the outside listener is a ResetBoundsListener,
            // because the plain BoundsListener type has no such method.
            @Override
            public void onScrollLocked(SpectrumView source) {
                if(userBoundsListener instanceof SpectrumView.ResetBoundsListener)
                    ((SpectrumView.ResetBoundsListener)userBoundsListener).onScrollLocked(source);
            }

            @Override
            public void onBoundsDragged(SpectrumView source) {
                if(userBoundsListener != null)
                    userBoundsListener.onBoundsDragged(source);
            }

            @Override
            public void onBoundsLimitReached(SpectrumView source) {
                if(userBoundsListener != null)
                    userBoundsListener.onBoundsLimitReached(source);
            }
        };

        /**
         * Returns false when no outside listener is set, so the view's own touch handling still
         * runs.
         */
        private final View.OnTouchListener touchForwarder = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return userTouchListener != null && userTouchListener.onTouch(v, event);
            }
        };

        private final View.OnClickListener clickForwarder = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userClickListener != null)
                    userClickListener.onClick(v);
            }
        };

        /**
         * Creates the first view at once, so selectedView is non-null before any getter or
         * forwarder can be used.
         */
        public AnalyzerViewManager(Context ctx, ConstraintLayout layout) {
            contextRef = new WeakReference<>(ctx);
            layoutRef = new WeakReference<>(layout);
            selectedView = createAnalyzer();
        }

        /**
         * Rebuilds the constraints of every analyzer view after a view is added or removed, and
         * does nothing when the list is empty. A single view is tied to all four container edges.
         * Several views are each tied left and right, and then all their ids go in one call
         * together with the container's top and bottom.
         */
        private void relayoutAnalyzers() {
            if(getViewCount() < 1) return;

            ConstraintSet cs = new ConstraintSet();
            cs.clone(getContainer());
            int lid = getContainer().getId();
            if(getViewCount() == 1) {
                int vid = views.get(0).getId();
                cs.clear(vid);
                cs.connect(vid, ConstraintSet.TOP, lid, ConstraintSet.TOP);
                cs.connect(vid, ConstraintSet.BOTTOM, lid, ConstraintSet.BOTTOM);
                cs.connect(vid, ConstraintSet.LEFT, lid, ConstraintSet.LEFT);
                cs.connect(vid, ConstraintSet.RIGHT, lid, ConstraintSet.RIGHT);
            } else {
                int[] ids = new int[getViewCount()];
                for(int i = 0; i < getViewCount(); i++) {
                    int vid = views.get(i).getId();
                    ids[i] = vid;
                    cs.clear(vid);
                    cs.connect(vid, ConstraintSet.LEFT, lid, ConstraintSet.LEFT);
                    cs.connect(vid, ConstraintSet.RIGHT, lid, ConstraintSet.RIGHT);
                }
                cs.createVerticalChain(lid, ConstraintSet.TOP, lid, ConstraintSet.BOTTOM, ids, null, ConstraintSet.CHAIN_SPREAD);
            }
            cs.applyTo(getContainer());
        }

        private ConstraintLayout getContainer() {
            return layoutRef.get();
        }

        private Context getContext() {
            return contextRef.get();
        }

        /**
         * Each new view gets a generated id, which the constraint code needs. The source is read
         * before the add, so the very first view has no template and keeps its own defaults. The
         * view is inserted at index size-1, so child order matches list order before the relayout.
         */
        private SpectrumView createAnalyzer() {
            SpectrumView v = new SpectrumView(getContext(), null);
            v.setId(View.generateViewId());
            SpectrumView source = null;
            if(views.size() != 0) {
                source = views.get(0);
            }
            views.add(v);
            copyAnalyzerSettings(v, source);
            getContainer().addView(v, views.size() - 1);
            relayoutAnalyzers();
            return v;
        }

        /**
         * Copies analysis, scale, range, decibel, peak, smoothing, label and A4 settings from the
         * template when there is one. The listeners and background are always set, so even the
         * first view reports bounds, touches and clicks.
         */
        private void copyAnalyzerSettings(SpectrumView dst, SpectrumView source) {
            if(source != null) {
                dst.configureAnalyzer(source.getSampleRate(), source.getExpectedFrameRate(), source.getWindowFunction());
                dst.setFreqScale(source.getFreqScale());
                dst.setFreqRangeAndRedraw(source.getFreqLeft(), source.getFreqRight());
                dst.setDecibelBase(source.getDecibelBase());
                dst.setCustomDecibelOffset(source.getCustomDecibelOffset());
                dst.setPeakInfoCount(source.getPeakInfoCount());
                dst.setPeakHoldTime(source.getPeakHoldTime());
                dst.setSmoothness(source.getSmoothness());
                dst.setLabelSize(source.getLabelSize());
                dst.setFreqOfA4(source.getFreqOfA4());
            }
            dst.setBoundsListener(boundsListener);
            dst.setOnTouchListener(touchForwarder);
            dst.setOnClickListener(clickForwarder);
            dst.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.analyzer_background));
        }


        /**
         * At least one view must remain, so removing the last one throws AssertionError. Listeners
         * are detached first. If the selected view is removed, selection moves to the next view,
         * or to the previous one when it was last; with three views, removing the third selects
         * the second. Selection moves before the list removal so indexOf still finds the view.
         */
        void removeAnalyzer(SpectrumView v) {
            if(views.size() <= 1)
                throw new AssertionError();

            v.setBoundsListener(null);
            v.setOnTouchListener(null);
            v.setOnClickListener(null);
            if(v == selectedView) {
                int idx = views.indexOf(v);
                if(idx + 1 < views.size()) {
                    selectAnalyzer(views.get(idx + 1));
                } else {
                    selectAnalyzer(views.get(idx - 1));
                }
            }
            views.remove(v);
            getContainer().removeView(v);
            relayoutAnalyzers();
        }

        /**
         * Does nothing when the view is already selected. Otherwise the old view's isActive result
         * decides whether resumeAnalysis and pauseAnalysis are called around the swap. The
         * selection listener runs on every real change.
         */
        void selectAnalyzer(SpectrumView v) {
            if(selectedView == v) return;

            if(selectedView.isActive()) {
                selectedView = v;
            } else {
                selectedView.resumeAnalysis();
                selectedView = v;
                v.pauseAnalysis();
            }
            if(selectionListener != null)
                selectionListener.onViewSelected(selectedView);
        }

        SpectrumView getSelectedAnalyzer() {
            return selectedView;
        }

        /**
         * Never -1 in practice, because removeAnalyzer moves the selection away before taking a
         * view out of the list.
         */
        int getSelectedIndex() {
            return views.indexOf(selectedView);
        }

        void setBoundsListener(SpectrumView.BoundsListener listener) {
            userBoundsListener = listener;
        }

        /**
         * A count below 1 throws AssertionError. Growing appends views without selecting them, and
         * shrinking removes the selected view each time. For example, going from 3 to 1 removes
         * two views, with selection moving to a neighbour after each removal.
         */
        void setViewCount(int count) {
            if(count < 1)
                throw new AssertionError();
            while(getViewCount() < count)
                addAnalyzer(false);
            while(getViewCount() > count)
                removeSelectedAnalyzer();
        }

        /**
         * This and the other "All" setters loop over every view so all analyzers share one
         * configuration; views added later copy it from the first view.
         */
        void setDecibelOffsetAll(float offset) {
            for(SpectrumView v : views) {
                v.setCustomDecibelOffset(offset);
            }
        }

        void setDecibelBaseAll(SpectrumView.DecibelBase base) {
            for(SpectrumView v : views) {
                v.setDecibelBase(base);
            }
        }

        void setFreqOfA4All(float freqOfA4) {
            for(SpectrumView v : views) {
                v.setFreqOfA4(freqOfA4);
            }
        }

        void setFreqRangeAll(float left, float right) {
            for(SpectrumView v : views) {
                v.setFreqRangeAndRedraw(left, right);
            }
        }

        /**
         * Animates every view to the new frequency range over the given duration instead of
         * jumping.
         */
        void zoomAllTo(float left, float right, long duration) {
            for(SpectrumView v : views) {
                v.animateFreqRange(left, right, duration);
            }
        }

        void setFreqScaleAll(SpectrumView.FreqScale scale, boolean animate) {
            for(SpectrumView v : views) {
                v.setFreqScaleAnimated(scale, animate);
            }
        }

        void setLabelSizeAll(SpectrumView.LabelSize size) {
            for(SpectrumView v : views) {
                v.setLabelSize(size);
            }
        }

        /**
         * Musical mode puts MusicalPitch ahead of Hz and dB in the peak labels. isMusicalPitchMode
         * detects the mode by looking for that element in the selected view. All views share the
         * same array instance.
         */
        void setPeakElementsAll(boolean musicalPitch) {
            final SpectrumView.PeakInfoType[] elements = musicalPitch ?
                    new SpectrumView.PeakInfoType[] {
                            SpectrumView.PeakInfoType.MusicalPitch,
                            SpectrumView.PeakInfoType.Hz,
                            SpectrumView.PeakInfoType.dB } :
                    new SpectrumView.PeakInfoType[] {
                            SpectrumView.PeakInfoType.Hz,
                            SpectrumView.PeakInfoType.dB };
            for(SpectrumView v : views) {
                v.setPeakInfoElements(elements);
            }
        }

        void setOnClickListener(View.OnClickListener listener) {
            userClickListener = listener;
        }

        void setOnTouchListener(View.OnTouchListener listener) {
            userTouchListener = listener;
        }

        void setSampleRateAll(int sampleRate, float expectedFrameRate, SpectrumSource windowFunction) {
            for(SpectrumView v : views) {
                v.configureAnalyzer(sampleRate, expectedFrameRate, windowFunction);
            }
        }

        void setPeakHoldTimeAll(float peakHoldTime) {
            for(SpectrumView v : views) {
                v.setPeakHoldTime(peakHoldTime);
            }
        }

        void setPeakCountAll(int peakCount) {
            for(SpectrumView v : views) {
                v.setPeakInfoCount(peakCount);
            }
        }

        void setScrollLockAll(boolean lock) {
            for(SpectrumView v : views) {
                v.setScrollLock(lock);
            }
        }

        /**
         * Calls the new listener at once with the current selection, so it never misses the
         * initial state.
         */
        void setSelectionListener(OnViewSelectedListener l) {
            selectionListener = l;
            if(l != null)
                l.onViewSelected(selectedView);
        }

        void setSmoothnessAll(int smoothness) {
            for(SpectrumView v : views) {
                v.setSmoothness(smoothness);
            }
        }

        void setZoomBoundsAll(float zoomTop, float zoomBottom) {
            for(SpectrumView v : views) {
                v.setZoomRangeAndRedraw(zoomTop, zoomBottom);
            }
        }

        void startSelectedAnalyzer() {
            selectedView.pauseAnalysis();
        }

        void stopSelectedAnalyzer() {
            selectedView.resumeAnalysis();
        }

        /**
         * Derives a sample rate of ceil(2 × maxFreq) and a window length from sampleRate /
         * minFreq. For example, maxFreq 20000 and minFreq 20 give 40000 and a quotient of 2000,
         * which goes to Utils.ceilPowerOfTwo before AudioAnalyzer.createWindow.
         */
        void applySampleRate(float minFreq, float maxFreq, float expectedFrameRate) {
            int sampleRate = (int)Math.ceil(maxFreq * 2f);
            setSampleRateAll(sampleRate, expectedFrameRate, AudioAnalyzer.createWindow(
                    Utils.ceilPowerOfTwo(sampleRate / minFreq)));
        }

        /**
         * Reconfigures every view from the analyzer's sample rate, frame rate and window function.
         */
        void applyAnalyzerConfig(AudioAnalyzer analyzer) {
            setSampleRateAll(
                    analyzer.getSampleRate(),
                    analyzer.getFrameRate(),
                    analyzer.getWindowFunction());
        }

        /**
         * Only the selected view receives spectrum data; the other views keep what they last
         * showed.
         */
        void pushSpectrum(float[] samples) {
            selectedView.feedSpectrum(samples);
        }

        /**
         * Calls resetViewport on every view. The zoom-out button passes true, and a min or max
         * frequency preference change passes false.
         */
        void resetViewportAll(boolean animated) {
            for(SpectrumView v : views) {
                v.resetViewport(animated);
            }
        }

        void addAnalyzer(boolean select) {
            SpectrumView v = createAnalyzer();
            if(select) selectAnalyzer(v);
        }

        int getViewCount() {
            return views.size();
        }


        float getDecibelOffset() {
            return selectedView.getDecibelOffset();
        }

        float getFreqLeft() {
            return selectedView.getFreqLeft();
        }

        float getFreqOfA4() {
            return selectedView.getFreqOfA4();
        }

        float getFreqRight() {
            return selectedView.getFreqRight();
        }

        SpectrumView.FreqScale getFreqScale() {
            return selectedView.getFreqScale();
        }

        int getGridMarginLeft() {
            return selectedView.getGridMarginLeft();
        }

        float getMaxFrequency() {
            return selectedView.getMaxFrequency();
        }

        float getMinFrequency() {
            return selectedView.getMinFrequency();
        }

        float getPeakHoldTime() {
            return selectedView.getPeakHoldTime();
        }

        int getPeakInfoCount() {
            return selectedView.getPeakInfoCount();
        }

        float getZoomBottom() {
            return selectedView.getZoomBottom();
        }

        float getZoomTop() {
            return selectedView.getZoomTop();
        }

        RectF getZoomingBounds() {
            return selectedView.getZoomingBounds();
        }

        boolean isMusicalPitchMode() {
            return selectedView.getPeakInfoElements().contains(SpectrumView.PeakInfoType.MusicalPitch);
        }

        boolean isScrollLocked() {
            return selectedView.isScrollLocked();
        }

        void removeSelectedAnalyzer() {
            removeAnalyzer(selectedView);
        }

        interface OnViewSelectedListener {

            void onViewSelected(View view);
        }
    }


    //--------------------------------------------------------------------------------
    private static class AudioConfig {

        /**
         * Result of pickSampleRate. sampleRate is a rate the source supports. bufferSize is an FFT
         * length doubled up from 128 until one bin is no wider than minFreq. maxFrameSize is the
         * number of samples per display frame, never below 128.
         */
        final int sampleRate;
        final int bufferSize;
        final int maxFrameSize;

        AudioConfig(int sampleRate, int bufferSize, int maxFrameSize) {
            this.sampleRate = sampleRate;
            this.bufferSize = bufferSize;
            this.maxFrameSize = maxFrameSize;
        }
    }


    //--------------------------------------------------------------------------------
    // StartupEvent
    private enum StartupEvent {
        /**
         * Analysis starts only when all three events are in startupState. Removing any event stops
         * it again.
         */
        WelcomeMessageDone,
        PermissionGranted,
        ShouldStartAnalysis
    }


    //--------------------------------------------------------------------------------
    interface OnHintDismissed {

        /**
         * userInteracted is false when the hint was already shown and skipped, and true once a
         * shown dialog is dismissed.
         */
        void onResult(boolean userInteracted);
    }


    //--------------------------------------------------------------------------------
    private interface LayoutParamsUpdater {

        /**
         * Lets applyLayoutParams change a view's ConstraintLayout params and then reapply them.
         */
        ConstraintLayout.LayoutParams updateParams(ConstraintLayout.LayoutParams params);
    }


    //--------------------------------------------------------------------------------
    final Handler uiHandler = new Handler(Looper.myLooper());

    /**
     * Set of StartupEvents whose add and remove callbacks, installed in onCreate, start and stop
     * analysis.
     */
    private final MainThreadNotifier startupState = new MainThreadNotifier();
    /**
     * Null whenever nothing is being analysed. A new one is built by each startAnalysis, and
     * stopAnalysis and onDestroy release and clear it.
     */
    private AudioAnalyzer audioAnalyzer = null;
    /**
     * Cached result of resolveAudioSource; it is refreshed only when that method is called with
     * forceRefresh true.
     */
    private AudioUtils.AudioParams audioSourceInfo = null;
    /**
     * Built lazily by startAnalysis. restartAnalysisIfNeeded clears it so the next start builds a
     * recorder with the current settings.
     */
    private AudioRecorder audioRecorder = null;
    /**
     * True from onPause until the very end of onResume; onFreqRangeClick opens its dialog only
     * while this is false.
     */
    private boolean paused = true;

    ViewHolder views;
    /**
     * Screenshot name pattern: the quoted prefix is literal and is followed by year-month-day and
     * hour-minute-second fields. Locale.US keeps the digits ASCII on every device.
     */
    final SimpleDateFormat screenshotNameFormat = new SimpleDateFormat("'SoundAnalyzer'_yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * Background Timer that schedules screenshot-thumbnail hiding. hideTimerTask is the pending
     * task, compared by identity so an old task never clears a newer one.
     */
    private Timer hideTimer = new Timer();
    private TimerTask hideTimerTask = null;
    /**
     * Computed on the first isLandscape call and never updated by this code afterwards.
     */
    private Boolean landscape = null;
    /**
     * Zero means no timestamp has been recorded yet; throttleClick treats zero as "allow".
     */
    private long lastClickNanos = 0;
    /**
     * Holds the toast on screen so the next showToastMessage can cancel it first. Access is
     * synchronized on the holder.
     */
    private final Wrapper toastHolder = new Wrapper(null);
    /**
     * Tracks shown dialogs so releaseDialogs can dismiss them all in onDestroy.
     */
    private final DialogManager dialogHelper = new DialogManager();
    PermissionRequester permissionHelper;


    //--------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Holds the activity's monitor, the same lock as the synchronized screenshot methods and
        // restartAnalysisIfNeeded, so teardown does not interleave with them. The inner block
        // locks the same monitor again, which Java allows on the same thread. The preference
        // listener, dialogs, the countdown, the timer and the analyzer are all released before
        // super.onDestroy.
        synchronized(this) {
            reportEvent();
            getPrefs().unregisterOnSharedPreferenceChangeListener(this);
            releaseDialogs();
            views.countDownView.cancel();
            hideTimer.cancel();
            // After this, showScreenshotThumbnail relies on its isDestroyed check so it never
            // schedules on the cleared timer.
            hideTimer = null;
            synchronized(this) {
                if(audioAnalyzer != null) {
                    audioAnalyzer.release();
                    audioAnalyzer = null;
                }
            }
            views.analyzerViews.stopSelectedAnalyzer();
            dismissHelpOverlay();
            super.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        // Set first so a frequency-range tap arriving during pause does not open its dialog.
        // saveSessionState then writes zoom, lock, colour map and layout sizes to the view-state
        // file that onResume reads back.
        paused = true;
        reportEvent();
        saveSessionState();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int nRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(nRequestCode, permissions, grantResults);
        // PermissionRequester turns the raw result into the granted, denied or rationale callbacks
        // set up in requestRecordPermission.
        permissionHelper.onRequestPermissionsResult(nRequestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        reportEvent();
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        reportEvent();
        // Applies the saved Bundle once onCreate has built the views, so ViewHolder and the
        // analyzer views already exist.
        restoreViewState(state);
    }

    @Override
    protected void onResume() {
        // Records the resume time. A stop click within 100 ms afterwards is ignored, because the
        // start/stop button checks throttleClick(false) before stopping.
        throttleClick(true);
        reportEvent();
        // Resolves the audio source and sample configuration again, since settings may have
        // changed while the activity was away. Saved view state is restored next and the controls
        // refreshed; paused is cleared only after super.onResume.
        restartAnalysisIfNeeded();
        restoreSavedState();
        refreshAllUi();
        super.onResume();
        paused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        reportEvent();
        super.onSaveInstanceState(savedInstanceState);
        saveViewState(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        reportEvent();
        // Any change except the restrictions key reapplies every setting. A change to max or min
        // frequency also drops the stored range and zoom from the view-state file and resets all
        // viewports, because the old positions refer to the previous range.
        if(!APP_RESTRICTIONS_KEY.equals(key))
            applySettings(false);
        if(getString(R.string.pref_key_max_freq).equals(key) ||
                getString(R.string.pref_key_min_freq).equals(key))
        {
            getViewStatePrefs()
                    .edit()
                        .remove(getString(R.string.pref_key_state_freq_left))
                        .remove(getString(R.string.pref_key_state_freq_right))
                        .remove(getString(R.string.pref_key_state_zoom_top))
                        .remove(getString(R.string.pref_key_state_zoom_bottom))
                    .apply();
            views.analyzerViews.resetViewportAll(false);
        }
    }

    @Override
    protected void onStart() {
        reportEvent();
        super.onStart();
    }

    @Override
    protected void onStop() {
        reportEvent();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        reportEvent();
        super.onWindowFocusChanged(hasFocus);
        // The first focus allows the decibel indicator to appear on later waterfall touches.
        views.disableFirstRun();
    }

    //--------------------------------------------------------------------------------
    protected void showErrorDialog(int titleId, int messageId) {
        // The alert icon is tinted with a fixed opaque colour through an SRC_IN filter; if the
        // drawable fails to load, the dialog is built with a null icon. Showing it through
        // dialogHelper means onDestroy dismisses it.
        Drawable icon = AppCompatResources.getDrawable(this, android.R.drawable.ic_dialog_alert);
        if(icon != null) icon.setColorFilter(new PorterDuffColorFilter(0xFFFFBB00, PorterDuff.Mode.SRC_IN));
        Dialog dialog = new AlertDialog.Builder(this, R.style.AnalyzerAppTheme)
            .setIcon(icon)
            .setTitle(titleId)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok, null)
            .create();
        showDialog(dialog);
    }

    //--------------------------------------------------------------------------------
    abstract boolean isAnalysisRunning();

    /**
     * The pitch value is not handled here. The method only restarts the session when it was
     * running before openConcertPitchEditDialog stopped it.
     */
    @Override
    public void onPitchChanged(boolean applied, int pitch, boolean wasRunning) {
        if(wasRunning)
            startSession("End concert pitch edit");
    }

    /**
     * For the peak-hold dialog, the enabled flag becomes the applied result. For the
     * waterfall-speed dialog, the orientation's waterfall visibility flag becomes the applied
     * result, so cancelling that dialog when opened from the waterfall switch leaves the waterfall
     * hidden. Either way, the session restarts if it was running.
     */
    @Override
    public void onPreferenceChanged(int dialogId, boolean applied, String value, boolean wasRunning) {
        if(dialogId == R.string.pref_key_peak_hold_time) {
            setPrefFlag(R.string.pref_key_peak_hold_enabled, applied);
        } else if(dialogId == R.string.pref_key_waterfall_speed) {
            setPrefFlag(
                    pickByOrientation(
                            R.string.pref_key_waterfall_view,
                            R.string.pref_key_waterfall_view_landscape),
                    applied);
        }
        if(wasRunning)
            startSession("ListPreferenceEditDialog closed");
    }

    /**
     * An applied range animates every view to the new bounds over 500 ms. The label is set to the
     * target at once, while the bounds callbacks catch up during the animation.
     */
    @Override
    public void onRangeChanged(boolean applied, float min, float max, boolean wasRunning) {
        if(applied) {
            views.analyzerViews.zoomAllTo(min, max, 500L);
            views.setFreqRangeText(min, max);
        }
        if(wasRunning)
            startSession("End freq range edit");
    }

    //--------------------------------------------------------------------------------
    protected void showToast(int messageId, int duration) {
        showToastMessage(getString(messageId), duration);
    }

    /**
     * Posted to uiHandler so it may be called from any thread. A toast still on screen is
     * cancelled before the new one shows, so messages replace each other instead of queueing. The
     * new toast is offset horizontally by half the analyzer's left grid margin.
     */
    protected void showToastMessage(final String message, final int duration) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(toastHolder) {
                    if(!toastHolder.isNull()) {
                        Toast toast = (Toast)toastHolder.getValue();
                        toast.cancel();
                        toastHolder.clear();
                    }
                    Toast newToast = Toast.makeText(MainActivityBase.this, message, duration);
                    toastHolder.setValue(newToast);
                    newToast.setGravity(Gravity.CENTER, views.analyzerViews.getGridMarginLeft() / 2, 0);
                    newToast.show();
                }
            }
        });
    }


    //--------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 1 holds the delay entries added in onCreateContextMenu, whose item id is the delay
        // in seconds.
        if(item.getGroupId() == 1) {
            startScreenshotCountdown(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: ViewHolder needs the inflated layout, and listeners and settings
        // need ViewHolder. The sample rate set here comes only from preferences;
        // restartAnalysisIfNeeded refines it once the audio source is known.
        reportEvent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        views = new ViewHolder(this);
        views.analyzerViews.applySampleRate(getMinFreq(), getMaxFreq(), getRefreshRate());
        // Every zoom or scroll change refreshes the waterfall bounds, the range label, the
        // decibel indicator and the control state. A zoom-limit hit shows a toast, and a scroll
        // lock flashes the lock button.
        views.analyzerViews.setBoundsListener(new SpectrumView.ResetBoundsListener() {
            @Override
            public void onBoundsChanged(SpectrumView source) {
                views.updateColorMapBounds();
                views.updateFreqRangeText();
                views.updateFreqIndicator();
                refreshAllUi();
            }

            @Override
            public void onScrollLocked(SpectrumView source) {
                PressFeedback.flashPressed(views.viewLockButton, 400L, 1);
            }

            @Override
            public void onBoundsDragged(SpectrumView source) {
            }

            @Override
            public void onBoundsLimitReached(SpectrumView source) {
                showToast(R.string.message_zoom_limit, Toast.LENGTH_SHORT);
            }
        });
        // The two overrides switch the drawer's lock mode, to unlocked in one and to locked closed
        // in the other, before calling super. The drawer starts locked closed.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                views.drawerLayout,
                toolbar,
                R.string.open_menu,
                R.string.close_menu)
        {
            @Override
            public void onDrawerOpened(View drawerView) {
                views.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                views.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                super.onDrawerClosed(drawerView);
            }
        };
        views.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        views.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toolbar.setNavigationOnClickListener((this::onNavigationClick));
        views.navView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
        setupMenuItems();
        permissionHelper = new PermissionRequester(this);
        // Adding WelcomeMessageDone asks for record permission, and adding PermissionGranted
        // reconfigures audio. After any add with all three events present, startAnalysis runs, and
        // a failure ends the session. For example, if the session becomes active before permission
        // arrives, analysis begins only when the later grant completes the set. Any removal stops
        // analysis.
        startupState.setCallback(new MainThreadNotifier.NotifierCallback() {
            @Override
            public void onRemoved(Object value, Set values) {
                handleRemoved((StartupEvent)value, values);
            }

            @Override
            public void onAdded(Object value, Set values) {
                handleAdded((StartupEvent)value, values);
            }

            public void handleAdded(StartupEvent event, Set events) {
                if(event == StartupEvent.WelcomeMessageDone) {
                    requestRecordPermission();
                }
                if(event == StartupEvent.PermissionGranted)
                    restartAnalysisIfNeeded();
                if(events.contains(StartupEvent.WelcomeMessageDone) &&
                        events.contains(StartupEvent.PermissionGranted) &&
                        events.contains(StartupEvent.ShouldStartAnalysis) &&
                        !startAnalysis())
                {
                    stopSession("Failed to start");
                }
            }

            public void handleRemoved(StartupEvent event, Set events) {
                stopAnalysis();
            }
        });
        initControls();
        // New-feature dialogs run first. WelcomeMessageDone is added only after the queue
        // finishes, which starts the permission request chain.
        showNewFeatureTips(new Runnable() {
            @Override
            public void run() {
                startupState.add(StartupEvent.WelcomeMessageDone);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The screenshot button's context menu offers 3, 5 and 10 second delays, each in group 1
        // with the delay as item id and its position as order.
        if(v.getId() == views.screenshotButton.getId()) {
            int[] delays = { 3, 5, 10 };
            for(int i = 0; i < delays.length; i++) {
                int delay = delays[i];
                menu.add(1, delay, i, getString(R.string.format_screenshot_delay_time, delay));
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }


    //--------------------------------------------------------------------------------
    private void initControls() {
        // Click listeners come before applySettings(true), which may also restore saved state. The
        // preference listener is registered last, so preference writes made during this first
        // applySettings, such as migrations, happen before the listener exists.
        setupClickListeners();
        applySettings(true);

        views.waterfallView.setOnTouchListener(this::onWaterfallTouch);
        views.waterfallView.setOnDecibelRangeChangeListener(this::onFreqRangeChanged);
        views.colorMapButton.setOnClickListener((this::onColorMapClick));
        views.colorMapButton.setOnTouchListener(this::onColorMapTouch);
        views.speedButton.setOnClickListener((this::onWaterfallSpeedClick));
        views.speedButton.setOnTouchListener(this::onSpeedButtonTouch);
        views.waveformView.setOnTouchListener(this::onWaveformTouch);
        views.scaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means LOG and unchecked means LINEAR. The stored label reaches the views
                // through onSharedPreferenceChanged and applySettings, while the waterfall colour
                // bounds are updated here directly.
                SpectrumView.FreqScale scale = isChecked ?
                        SpectrumView.FreqScale.LOG :
                        SpectrumView.FreqScale.LINEAR;
                getPrefs()
                        .edit()
                        .putString(getString(R.string.pref_key_freq_scale), scale.label)
                        .apply();
                views.updateColorMapBounds();
            }
        });

        // Controls stay visible for 5000 ms after startup, longer than the 2500 ms used after
        // later interaction.
        scheduleHide(5000);

        views.analyzerViews.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // A touch-down on any analyzer view restarts the fade delay. Returning false
                // leaves the view's own touch handling in place.
                if(e.getAction() == MotionEvent.ACTION_DOWN)
                    resetHideTimer();
                return false;
            }
        });

        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }


    //--------------------------------------------------------------------------------
    private void setupClickListeners() {
        views.startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetHideTimer();
                // reportEvent receives the action about to happen. Stopping is throttled against
                // the last recorded timestamp, so a stop within 100 ms of resume is dropped;
                // starting is never throttled.
                boolean isRunning = currentState() == SessionState.ACTIVE;
                reportEvent(!isRunning);
                if(isRunning) {
                    if(throttleClick(false))
                        stopSession("Stop button clicked");
                } else {
                    startSession("Start button clicked");
                }
            }
        });

        views.freqRangeText.setOnClickListener((this::onFreqRangeClick));

        views.zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                // Resets every viewport with true, which the bounds callbacks then reflect in the
                // controls.
                views.analyzerViews.resetViewportAll(true);
            }
        });

        views.viewLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new lock state is the opposite of the selected view's and is applied to
                // every view, so all views stay consistent.
                boolean locked = !views.analyzerViews.isScrollLocked();
                views.analyzerViews.setScrollLockAll(locked);
                refreshAllUi();
                resetHideTimer();
                showToast(locked ? R.string.message_view_locked : R.string.message_view_unlocked, Toast.LENGTH_SHORT);
            }
        });

        views.screenshotButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_DOWN) resetHideTimer();
                return false;
            }
        });

        views.screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a countdown is running, the click only cancels it; otherwise a screenshot is
                // taken at once. The activity lock is the one the countdown and screenshot methods
                // use.
                synchronized(MainActivityBase.this) {
                    if(!tryTakeScreenshot())
                        takeScreenshot();
                }
            }
        });

        views.screenshotButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Cancels a running countdown. Returning false lets the long press go on to open
                // the context menu registered below.
                tryTakeScreenshot();
                return false;
            }
        });

        registerForContextMenu(views.screenshotButton);

        views.countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryTakeScreenshot();
            }
        });

        views.concertPitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConcertPitchEditDialog();
            }
        });
    }


    //--------------------------------------------------------------------------------
    private void applyLayoutParams(View view, LayoutParamsUpdater updater) {
        // Assumes the view sits in a ConstraintLayout. Setting the params again makes the change
        // take effect.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
        params = updater.updateParams(params);
        view.setLayoutParams(params);
    }


    //--------------------------------------------------------------------------------
    private void applySettings(boolean isActivityInit) {
        // Safe to call repeatedly: it runs once at startup and again on every preference change.
        // Keep-screen-on follows whether the analyzer is running at this moment.
        setKeepScreenOn(audioAnalyzer != null && audioAnalyzer.isRunning());
        final String orientation = getStringPref(
                R.string.pref_key_orientation_mode,
                getString(R.string.pref_default_orientation_mode));

        // The preference value is compared literally; anything other than "Landscape" or
        // "Portrait" lets the system choose.
        if(orientation.equals("Landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if(orientation.equals("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        String scale_string = getStringPref(R.string.pref_key_freq_scale, null);
        // Legacy migration: a stored "MUSICAL" scale becomes the musical-pitch flag, and the scale
        // key is removed, so the default scale applies from now on.
        if("MUSICAL".equals(scale_string)) {
            getPrefs()
                    .edit()
                    .putBoolean(getString(R.string.pref_key_musical_pitch_mode), true)
                    .remove(getString(R.string.pref_key_freq_scale))
                    .apply();
            scale_string = null;
        }
        SpectrumView.FreqScale scale = SpectrumView.FreqScale.fromLabel(scale_string,
                SpectrumView.FreqScale.DEFAULT);
        views.analyzerViews.setFreqScaleAll(scale, true);
        // The waterfall log ratio is 0 for linear and 1 otherwise, the opposite of the ratio
        // updateColorMapBounds passes to the view.
        views.waterfallView.setLogScaleRatio(scale == SpectrumView.FreqScale.LINEAR ? 0f : 1f);
        updateControls();

        boolean musical_pitch = getBooleanPref(R.string.pref_key_musical_pitch_mode, false);
        views.analyzerViews.setPeakElementsAll(musical_pitch);

        // The concert pitch is stored as an int with a default of 440 and widened to float for the
        // views.
        int concert_pitch = getIntPref(R.string.pref_key_pitch_of_A4, 440);
        views.analyzerViews.setFreqOfA4All(concert_pitch);
        views.updateFreqRangeText();
        updateControls();

        String base_text = getStringPref(
                R.string.pref_key_decibel_value_base,
                SpectrumView.DecibelBase.DEFAULT.name());
        // An unknown or corrupted stored name falls back to DEFAULT instead of throwing.
        SpectrumView.DecibelBase base = null;
        try {
            base = SpectrumView.DecibelBase.valueOf(base_text);
        } catch(IllegalArgumentException e) {
            base = SpectrumView.DecibelBase.DEFAULT;
        }
        views.analyzerViews.setDecibelBaseAll(base);

        float offset = getFloatPref(R.string.pref_key_custom_decibel_offset, 0.0f);
        views.analyzerViews.setDecibelOffsetAll(offset);

        // Defaults to the count the selected view already has, so a missing key leaves the count
        // unchanged.
        String peak_info_text = getStringPref(
                R.string.pref_key_max_peak_number,
                String.valueOf(views.analyzerViews.getPeakInfoCount()));
        int peak_info_count = Integer.parseInt(peak_info_text);
        views.analyzerViews.setPeakCountAll(peak_info_count);

        // A peak-hold time of 0 means disabled. An old-style string value is moved to the new
        // keys. For example, old "2" becomes enabled with time "2" and 2 is applied now, while old
        // "0" becomes disabled with the default time string stored. Without the old key, the time
        // is read only when the enabled flag is true.
        float peak_hold_time = 0.0f;
        String oldPeakHoldKey = getString(R.string.pref_key_peak_hold_old);
        if(getPrefs().contains(oldPeakHoldKey)) {
            // Migrate the old peak hold preference
            String old_peak_hold_time = getStringPref(R.string.pref_key_peak_hold_old, "0");
            peak_hold_time = Float.parseFloat(old_peak_hold_time);
            getPrefs().edit()
                .remove(oldPeakHoldKey)
                .putBoolean(
                        getString(R.string.pref_key_peak_hold_enabled),
                        peak_hold_time > 0.0f)
                .putString(
                        getString(R.string.pref_key_peak_hold_time),
                        peak_hold_time > 0.0f ?
                                old_peak_hold_time : getString(R.string.pref_default_peak_hold_time))
                .apply();
        } else if(getBooleanPref(R.string.pref_key_peak_hold_enabled,
                Boolean.parseBoolean(getString(R.string.pref_default_peak_hold_enabled))))
        {
            String peak_hold_time_text = getStringPref(R.string.pref_key_peak_hold_time,
                    getString(R.string.pref_default_peak_hold_time));
            peak_hold_time = Float.parseFloat(peak_hold_time_text);
        }
        views.analyzerViews.setPeakHoldTimeAll(peak_hold_time);

        String smoothness_text = getStringPref(R.string.pref_key_smoothness, getString(R.string.pref_default_smoothness));
        // Falls back to 2 when the stored text is not an integer; NumberFormatException is an
        // IllegalArgumentException, so the catch covers it.
        int smoothness_value = 2;
        try {
            smoothness_value = Integer.parseInt(smoothness_text);
        } catch(IllegalArgumentException e) {
        }
        views.analyzerViews.setSmoothnessAll(smoothness_value);

        String label_size_text = getStringPref(R.string.pref_key_label_size, SpectrumView.LabelSize.DEFAULT.name());
        SpectrumView.LabelSize label_size = null;
        try {
            label_size = SpectrumView.LabelSize.valueOf(label_size_text);
        } catch(IllegalArgumentException e) {
            label_size = SpectrumView.LabelSize.DEFAULT;
        }
        views.analyzerViews.setLabelSizeAll(label_size);
        views.waterfallView.setTextSizeRatio(label_size.scale);

        // The label size scales the info text and the start-button and scale-switch margins from
        // dimension resources, so the controls stay aligned with the grid margins at every size.
        final SpectrumView.LabelSize ls = label_size;
        float s = label_size.resolveDimension(this, R.dimen.analysis_info_text_size);
        views.fpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
        views.freqRangeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
        views.concertPitchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
        applyLayoutParams(views.startStopButton, new LayoutParamsUpdater() {
            @Override
            public ConstraintLayout.LayoutParams updateParams(ConstraintLayout.LayoutParams params) {
                params.setMargins(
                        Math.round(ls.resolveDimension(MainActivityBase.this, R.dimen.grid_left_margin)),
                        params.topMargin,
                        params.rightMargin,
                        Math.round(ls.resolveDimension(MainActivityBase.this, R.dimen.grid_bottom_margin)));
                return params;
            }
        });
        applyLayoutParams(views.scaleSwitchContainer, new LayoutParamsUpdater() {
            @Override
            public ConstraintLayout.LayoutParams updateParams(ConstraintLayout.LayoutParams params) {
                params.setMargins(
                        params.leftMargin,
                        params.topMargin,
                        params.rightMargin,
                        Math.round(ls.resolveDimension(MainActivityBase.this, R.dimen.grid_bottom_margin)));
                return params;
            }
        });

        // The waterfall and its decibel indicator share one orientation-specific visibility flag.
        boolean is_waterfall_visible = getBooleanPrefEither(
                R.string.pref_key_waterfall_view,
                R.string.pref_key_waterfall_view_landscape,
                true);
        views.waterfallContainer.setVisibility(is_waterfall_visible ? View.VISIBLE : View.GONE);
        views.decibelIndicator.setVisibility(is_waterfall_visible ? View.VISIBLE : View.GONE);
        // Speed settings 1, 2 and 3 map to 1.0, 2.0 and 3.5 and pick the matching icon. Any other
        // value leaves both speed and icon as they were.
        int speed_value = getWaterfallSpeed();
        float speed = 0.0f;
        switch(speed_value) {
        case 1:
            speed = 1.0f;
            break;
        case 2:
            speed = 2.0f;
            break;
        case 3:
            speed = 3.5f;
            break;
        }
        if(speed > 0.0f) {
            views.waterfallView.setSpeed(speed);
            int res = speed_value == 1 ? R.drawable.ic_waterfall_speed1 :
                    (speed_value == 2 ? R.drawable.ic_waterfall_speed2 :
                    R.drawable.ic_waterfall_speed3);
            views.speedButton.setImageResource(res);
        }
        // Read after setDecibelOffsetAll, so the waterfall labels use the offset just applied.
        float offset2 = views.analyzerViews.getDecibelOffset();
        views.waterfallView.setDecibelShiftForLabel(offset2);

        float frame_rate = getRefreshRate();
        views.waterfallView.setExpectedFrameRate(frame_rate);

        boolean is_waveform_visible = getBooleanPrefEither(
                R.string.pref_key_waveform_view,
                R.string.pref_key_waveform_view_landscape,
                true);
        views.waveformView.setVisibility(is_waveform_visible ? View.VISIBLE : View.GONE);

        // Saved state is restored here only during activity creation and only when the save-state
        // preference is on.
        if(isSaveStateEnabled() && isActivityInit)
            restoreSavedState();
        updateMenuChecks();
        refreshAllUi();
    }


    //--------------------------------------------------------------------------------
    // Reloads the audio source and reconfigures (or restarts) the analysis
    private synchronized boolean restartAnalysisIfNeeded() {
        // Always re-reads the audio source parameters. Returns false when there is no source or no
        // usable sample rate.
        AudioUtils.AudioParams info = resolveAudioSource(true);
        if(info == null) return false;

        int maxFreq = getMaxFreq();
        float minFreq = getMinFreq();
        float refreshRate = getRefreshRate();
        AudioConfig config = pickSampleRate(info, maxFreq, minFreq, refreshRate);
        if(config == null) return false;

        // Drops the recorder so the next startAnalysis builds one for the new configuration.
        audioRecorder = null;
        // A running analysis is restarted so it picks up the new settings.
        if(audioAnalyzer != null && audioAnalyzer.isRunning()) {
            stopAnalysis();
            startAnalysis();
        } else {
            // When idle, the views are configured ahead of time. The frame rate is sampleRate /
            // maxFrameSize; for example, 48000 at a 30 Hz refresh gives a frame size of 1600 and a
            // frame rate of 30.
            SpectrumSource window = AudioAnalyzer.createWindow(Utils.ceilPowerOfTwo(config.sampleRate / minFreq));
            int sampleRate = config.sampleRate;
            float frameRate = (float)sampleRate / config.maxFrameSize;
            views.analyzerViews.setSampleRateAll(sampleRate, frameRate, window);
            views.updateFreqRangeText();
            showRefreshRate(refreshRate);
        }
        return true;
    }


    //--------------------------------------------------------------------------------
    final Drawable makeThumbnail(Bitmap bitmap) {
        // Centre-crops the bitmap into a square thumbnail. The scale is the larger of the two side
        // ratios. For example, a 400×200 image into 100 px scales by 0.5 to 200×100 and shifts
        // left by 50 so its middle shows.
        int length = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        float s = Math.max(
                (float)length / (float)bitmap_width,
                (float)length / (float)bitmap_height);
        matrix.setScale(s, s);

        float tx = bitmap_width > bitmap_height ? ((float)length - (float)bitmap_width * s) / 2f : 0f;
        float ty = bitmap_height > bitmap_width ? ((float)length - (float)bitmap_height * s) / 2f : 0f;
        matrix.postTranslate(tx, ty);
        canvas.drawBitmap(bitmap, matrix, null);

        // Draws translucent white over the image in the default source-over mode, lightening the
        // thumbnail.
        canvas.drawColor(0x20FFFFFF);

        // Draw border
        float density = getResources().getDisplayMetrics().density;
        // The stroke is one density unit wide and centred on its path, so insetting by half the
        // stroke keeps the border fully inside the bitmap.
        float offset = density / 2f;
        float radius = getResources().getDimension(R.dimen.thumbnail_corner_radius);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        canvas.drawRoundRect(new RectF(offset, offset, (float)length - offset, (float)length - offset),
                radius, radius, paint);

        // Mask outer area
        Bitmap roundMask = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(roundMask);
        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(0xFFFFFFFF);
        canvas2.drawRoundRect(new RectF(0, 0, (float)length, (float)length), radius, radius, paint2);
        Paint paint3 = new Paint();
        paint3.setFilterBitmap(false);
        // DST_IN keeps the thumbnail only where the opaque rounded mask is drawn, which rounds off
        // the corners.
        paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(roundMask, 0, 0, paint3);

        return new BitmapDrawable(getResources(), result);
    }


    //--------------------------------------------------------------------------------
    private void saveViewState(Bundle outState) {
        outState.putFloat(BUNDLE_KEY_MIN_FREQ, getMinFreq());
        outState.putFloat(BUNDLE_KEY_MAX_FREQ, getMaxFreq());
        outState.putBoolean(BUNDLE_KEY_LOCK_VIEW, views.analyzerViews.isScrollLocked());
        outState.putFloat(BUNDLE_KEY_FREQ_LEFT, views.analyzerViews.getFreqLeft());
        outState.putFloat(BUNDLE_KEY_FREQ_RIGHT, views.analyzerViews.getFreqRight());
        outState.putFloat(BUNDLE_KEY_ZOOM_TOP, views.analyzerViews.getZoomTop());
        outState.putFloat(BUNDLE_KEY_ZOOM_BOTTOM, views.analyzerViews.getZoomBottom());
        outState.putInt(BUNDLE_KEY_VIEW_COUNT, views.analyzerViews.getViewCount());
        outState.putInt(BUNDLE_KEY_VIEW_INDEX, views.analyzerViews.getSelectedIndex());
        outState.putFloat(BUNDLE_KEY_WAVEFORM_TIME, views.waveformView.getWindowTimeMillis());
        outState.putString(BUNDLE_KEY_WATERFALL_COLOR, views.waterfallView.getColorMap().name);
    }

    //--------------------------------------------------------------------------------
    private void restoreViewState(Bundle bundle) {
        // Only non-null bundles are applied. The lock is always restored, but range and zoom only
        // when the min and max frequency preferences still match the saved ones, since saved
        // positions refer to that range.
        if(bundle == null) return;

        boolean zoomLocked = bundle.getBoolean(BUNDLE_KEY_LOCK_VIEW, false);
        views.analyzerViews.setScrollLockAll(zoomLocked);
        updateLockButton();

        float currentMin = getMinFreq();
        float currentMax = getMaxFreq();
        float bundleMin = bundle.getFloat(BUNDLE_KEY_MIN_FREQ, currentMin);
        float bundleMax = bundle.getFloat(BUNDLE_KEY_MAX_FREQ, currentMax);

        if(bundleMin == currentMin && bundleMax == currentMax) {
            float freqLeft = bundle.getFloat(BUNDLE_KEY_FREQ_LEFT);
            float freqRight = bundle.getFloat(BUNDLE_KEY_FREQ_RIGHT);
            views.analyzerViews.setFreqRangeAll(freqLeft, freqRight);

            float zoomTop = bundle.getFloat(BUNDLE_KEY_ZOOM_TOP);
            float zoomBottom = bundle.getFloat(BUNDLE_KEY_ZOOM_BOTTOM);
            // Zoom bounds are applied only when neither value is NaN.
            if(!Float.isNaN(zoomTop) && !Float.isNaN(zoomBottom))
                views.analyzerViews.setZoomBoundsAll(zoomTop, zoomBottom);
        }

        float waveformTime = bundle.getFloat(BUNDLE_KEY_WAVEFORM_TIME);
        // A missing key reads as 0, so the waveform window is set only for a positive stored time.
        if(waveformTime > 0)
            views.waveformView.setWindowTimeMillis(waveformTime);

        final String color = bundle.getString(BUNDLE_KEY_WATERFALL_COLOR);
        if(color != null) views.waterfallView.setColorMap(WaterfallView.ColorMap.fromName(color));
    }

    //--------------------------------------------------------------------------------
    private AudioRecorder createRecorder() {
        // Callers must already have a non-null audio source, as startAnalysis checks before
        // calling this. When no sample rate fits, the method shows an error dialog and returns
        // null.
        final AudioUtils.AudioParams info = currentAudioSource();
        final int maxFreq = getMaxFreq();
        final float minFreq = getMinFreq();
        float refreshRate = getRefreshRate();
        final AudioConfig config = pickSampleRate(info, maxFreq, minFreq, refreshRate);
        if(config == null) {
            Log.i(getPackageName(), "No sample rate available for audio source " + info.source);
            showErrorDialog(R.string.alert_title_error, R.string.alert_message_mic_may_be_disabled);
            return null;
        }
        return AudioRecorder.create(info.source, config.sampleRate, info.channelConfig, info.encoding, config.maxFrameSize);
    }

    //--------------------------------------------------------------------------------
    private void restoreSavedState() {
        // Each stored value falls back to the current view value, so a missing key leaves that
        // setting unchanged. The waterfall size is a weight fraction, so 0.3 gives the analyzer
        // 0.7 and the waterfall 0.3. The waveform size is a fixed pixel height. Both keys are
        // orientation-specific, and non-positive sizes are ignored.
        SharedPreferences prefs = getViewStatePrefs();
        boolean lockView = prefs.getBoolean(getString(R.string.pref_key_state_lock_view), views.analyzerViews.isScrollLocked());
        views.analyzerViews.setScrollLockAll(lockView);
        updateLockButton();

        float left = prefs.getFloat(getString(R.string.pref_key_state_freq_left), views.analyzerViews.getFreqLeft());
        float right = prefs.getFloat(getString(R.string.pref_key_state_freq_right), views.analyzerViews.getFreqRight());
        float zoomTop = prefs.getFloat(getString(R.string.pref_key_state_zoom_top), views.analyzerViews.getZoomTop());
        float zoomBottom = prefs.getFloat(getString(R.string.pref_key_state_zoom_bottom), views.analyzerViews.getZoomBottom());
        views.analyzerViews.setFreqRangeAll(left, right);
        if(!Float.isNaN(zoomTop) && !Float.isNaN(zoomBottom))
            views.analyzerViews.setZoomBoundsAll(zoomTop, zoomBottom);

        String color = prefs.getString(getString(R.string.pref_key_state_waterfall_color), null);
        views.waterfallView.setColorMap(WaterfallView.ColorMap.fromName(color));

        float decibel_shift = prefs.getFloat(getString(R.string.pref_key_state_waterfall_shift), 0.0f);
        views.waterfallView.getDecibelRange().setShift(decibel_shift);

        float waveform_time = prefs.getFloat(getString(R.string.pref_key_state_waveform_time),
                views.waveformView.getWindowTimeMillis());
        views.waveformView.setWindowTimeMillis(waveform_time);

        ResizeableLinearLayout resizer = views.resizer;
        String key = getString(pickByOrientation(
                R.string.pref_key_state_waterfall_view_size,
                R.string.pref_key_state_waterfall_view_size_landscape));
        String key2 = getString(pickByOrientation(
                R.string.pref_key_state_waveform_view_size,
                R.string.pref_key_state_waveform_view_size_landscape));
        float waterfallSize = resizer.getWeight(views.waterfallContainer);
        float waterfallSize2 = prefs.getFloat(key, waterfallSize);
        int waveformSize = resizer.getLayoutSize(views.waveformView);
        int waveformSize2 = prefs.getInt(key2, waveformSize);
        if(waterfallSize2 > 0f) {
            resizer.setWeight(views.analyzerContainer, 1f - waterfallSize2);
            resizer.setWeight(views.waterfallContainer, waterfallSize2);
        }
        if(waveformSize2 > 0) {
            resizer.setFixedSize(views.waveformView, waveformSize2);
        }
    }

    /**
     * Mirror of restoreSavedState. Each orientation has its own keys, so portrait and landscape
     * layouts are remembered separately.
     */
    private void saveSessionState() {
        SharedPreferences prefs = getViewStatePrefs();
        String key = getString(pickByOrientation(
                R.string.pref_key_state_waterfall_view_size,
                R.string.pref_key_state_waterfall_view_size_landscape));
        String key2 = getString(pickByOrientation(
                R.string.pref_key_state_waveform_view_size,
                R.string.pref_key_state_waveform_view_size_landscape));
        prefs
            .edit()
            .putBoolean(getString(R.string.pref_key_state_lock_view), views.analyzerViews.isScrollLocked())
            .putFloat(getString(R.string.pref_key_state_freq_left), views.analyzerViews.getFreqLeft())
            .putFloat(getString(R.string.pref_key_state_freq_right), views.analyzerViews.getFreqRight())
            .putFloat(getString(R.string.pref_key_state_zoom_top), views.analyzerViews.getZoomTop())
            .putFloat(getString(R.string.pref_key_state_zoom_bottom), views.analyzerViews.getZoomBottom())
            .putInt(getString(R.string.pref_key_state_view_count), views.analyzerViews.getViewCount())
            .putString(getString( R.string.pref_key_state_waterfall_color), views.waterfallView.getColorMap().name)
            .putFloat(getString(R.string.pref_key_state_waterfall_shift), views.waterfallView.getDecibelRange().getShift())
            .putFloat(getString(R.string.pref_key_state_waveform_time), views.waveformView.getWindowTimeMillis())
            .putFloat(key, views.resizer.getWeight(views.waterfallContainer))
            .putInt(key2, views.resizer.getLayoutSize(views.waveformView))
            .apply();
    }


    //--------------------------------------------------------------------------------
    private boolean startAnalysis() {
        // Returns true at once if an analyzer is already running. Otherwise it resolves the
        // source, builds the recorder if needed, opens and initializes it, and then builds and
        // starts the analyzer. Each failure returns false, and the startup callback then ends the
        // session.
        reportEvent();

        if(audioAnalyzer != null && audioAnalyzer.isRunning()) {
            Log.i(getPackageName(), "Analysis already running");
            return true;
        }

        AudioUtils.AudioParams info = currentAudioSource();
        if(info == null) {
            Log.i(getPackageName(), "No valid audio source");
            showErrorDialog(R.string.alert_title_error, R.string.alert_message_no_valid_audio_source);
            return false;
        }

        if(audioRecorder == null) {
            audioRecorder = createRecorder();
            if(audioRecorder == null) return false;
        }

        final AudioSource audioSource;
        try {
            // A runtime exception while opening the recorder is logged and treated as a failed
            // start.
            audioSource = audioRecorder.open();
        } catch(RuntimeException e) {
            ErrorReporter.logError(e);
            return false;
        }
        if(!audioSource.initialize()) {
            audioSource.release();
            return false;
        }

        final float minFreq = getMinFreq();
        final float refreshRate = getRefreshRate();
        final int sampleRate = audioSource.getSampleRate();
        // The frame-rate tracker window holds ceil(refreshRate) samples, so a 30 Hz refresh tracks
        // the last 30 frames.
        final AudioAnalyzer.AnalyzerListener listener = new AudioAnalyzer.AnalyzerListener() {
            private final FrameRateTracker tracker = new FrameRateTracker(
                    (int)Math.ceil(refreshRate), 0.25f, refreshRate);

            @Override
            public void onFinished(AudioAnalyzer.AnalyzerException exception) {
                boolean was_interrupted = exception instanceof AudioAnalyzer.AnalyzerException.InterruptedAnalysisException;
                if(!was_interrupted)
                    stopSession("AudioAnalyzer.onEndAnalysis");
                refreshAllUi();

                if(exception instanceof AudioAnalyzer.AnalyzerException.AnalysisFailureException) return;
                if(was_interrupted) return;
                if(exception instanceof AudioAnalyzer.AnalyzerException.OutOfMemoryException) {
                    ErrorReporter.logError(exception);
                    showErrorDialog(R.string.alert_title_out_of_memory, R.string.err_msg_out_of_memory);
                } else {
                    showErrorDialog(R.string.alert_title_error, R.string.err_msg_analysis_stopped);
                }
                exception.printStackTrace();
            }

            @Override
            public void onDiscarded(float[] samples) {
                views.waveformView.updateSamples(samples, sampleRate);
            }

            @Override
            public void onResult(float[] spectrum, float[] samples) {
                views.analyzerViews.pushSpectrum(spectrum);
                views.waterfallView.pushSpectrum(spectrum);
                views.waveformView.updateSamples(samples, sampleRate);

                float actualFrameRate = tracker.getRate();
                showRefreshRate(actualFrameRate);
                float alpha = tracker.getAlpha();
                views.lowFrameRateIndicator.setAlpha(alpha);
            }
        };
        try {
            // A large FFT setup can exhaust memory, so OutOfMemoryError is caught here and
            // reported as a failed start.
            audioAnalyzer = new AudioAnalyzer(audioSource, minFreq, refreshRate, listener);
        } catch(OutOfMemoryError e) {
            ErrorReporter.logError(e);
            audioSource.release();
            showErrorDialog(R.string.alert_title_out_of_memory, R.string.err_msg_out_of_memory);
            return false;
        }

        // Views are reconfigured from the analyzer and the waterfall frame counter is reset before
        // start, so the first result arrives with matching settings.
        views.analyzerViews.applyAnalyzerConfig(audioAnalyzer);
        views.waterfallView.resetFrameCounter();
        try {
            audioAnalyzer.start();
        } catch(AudioAnalyzer.AnalyzerException.NotInitializedException e) {
            e.printStackTrace();
            return false;
        }
        views.analyzerViews.startSelectedAnalyzer();
        setKeepScreenOn(true);
        refreshAllUi();
        return true;
    }


    //--------------------------------------------------------------------------------
    private void stopAnalysis() {
        // With no analyzer, only the selected view and the keep-screen-on flag are reset.
        reportEvent();
        if(audioAnalyzer != null) {
            audioAnalyzer.stopAnalysis();
            audioAnalyzer.release();
            audioAnalyzer = null;
        }
        views.analyzerViews.stopSelectedAnalyzer();
        setKeepScreenOn(false);
    }


    //--------------------------------------------------------------------------------
    private void setViewVisible(View view, boolean visibleOnly) {
        // A control being hidden is pinned so the fade controller will not bring it back.
        // INVISIBLE keeps its layout space. Visibility is changed only when it differs, which
        // avoids needless layout passes.
        if(Utils.contains(views.controlViews, view)) {
            views.autoHideController.setPinned(view, !visibleOnly);
        }
        int wantedVisibility = visibleOnly ? View.VISIBLE : View.INVISIBLE;
        if(view.getVisibility() != wantedVisibility) {
            view.setVisibility(wantedVisibility);
        }
    }

    /**
     * The write also reaches onSharedPreferenceChanged, while the menu switches are refreshed here
     * directly.
     */
    private void setPrefFlag(int keyId, boolean state) {
        getPrefs().edit().putBoolean(getString(keyId), state).apply();
        updateMenuChecks();
    }

    /**
     * Unknown names fall back to 0. So do VOICE_PERFORMANCE before API 29 and UNPROCESSED before
     * API 24.
     */
    private int audioSourceFromName(String name) {
        int result = MediaRecorder.AudioSource.DEFAULT;
        switch(name) {
        case "MIC":
            result = MediaRecorder.AudioSource.MIC;
            break;
        case "CAMCORDER":
            result = MediaRecorder.AudioSource.CAMCORDER;
            break;
        case "VOICE_COMMUNICATION":
            result = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            break;
        case "VOICE_RECOGNITION":
            result = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            break;
        case "VOICE_PERFORMANCE":
            if(android.os.Build.VERSION.SDK_INT >= 29) result = MediaRecorder.AudioSource.VOICE_PERFORMANCE;
            break;
        case "UNPROCESSED":
            if(android.os.Build.VERSION.SDK_INT >= 24) result = MediaRecorder.AudioSource.UNPROCESSED;
            break;
        }
        return result;
    }

    /**
     * The max frequency is stored as integer text and the min frequency as decimal text; both are
     * parsed on every call.
     */
    private int getMaxFreq() {
        return Integer.parseInt(getStringPref(
                R.string.pref_key_max_freq,
                getString(R.string.pref_default_max_freq)));
    }

    private float getMinFreq() {
        return Float.parseFloat(getStringPref(
                R.string.pref_key_min_freq,
                getString(R.string.pref_default_min_freq)));
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
        views.drawerLayout.closeDrawer(views.navView, false);
    }

    /**
     * Stops an active session and passes that fact to the dialog, so onPitchChanged can start it
     * again.
     */
    private void openConcertPitchEditDialog() {
        final int pitch = getIntPref(R.string.pref_key_pitch_of_A4, 440);
        final boolean playing = currentState() == SessionState.ACTIVE;
        if(playing) stopSession("Start concert pitch edit");
        ConcertPitchEditDialog.showDialog(getSupportFragmentManager(), pitch, playing);
    }

    /**
     * The switch items flip their action-view switch, whose listener from addMenuSwitch does the
     * work. The add and delete items are consumed with no action; setupMenuItems hides them.
     * Unknown ids return false.
     */
    private boolean onDrawerItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.menu_item_add_view || itemId == R.id.menu_item_delete_view) {
        } else if(itemId == R.id.menu_item_peak_hold) {
            toggleMenuItem(item);
        } else if(itemId == R.id.menu_item_musical_note_mode) {
            toggleMenuItem(item);
        } else if(itemId == R.id.menu_item_waterfall_view) {
            toggleMenuItem(item);
        } else if(itemId == R.id.menu_item_waveform_view) {
            toggleMenuItem(item);
        } else if(itemId == R.id.menu_item_settings) {
            openSettings();
        } else if(itemId == R.id.menu_item_about) {
            openAbout();
        } else if(itemId == R.id.menu_item_quick_guide) {
            onShowHelpClicked();
        } else if(itemId == R.id.menu_item_users_manual) {
            openUsersManual();
        } else {
            return false;
        }
        return true;
    }

    private AudioUtils.AudioParams currentAudioSource() {
        return resolveAudioSource(false);
    }

    private void showDialog(Dialog dialog) {
        dialogHelper.showDialog(dialog);
    }

    /**
     * Resolves the source by the preference name and caches the result; a later call re-resolves
     * only when forced or when nothing is cached yet.
     */
    private AudioUtils.AudioParams resolveAudioSource(boolean forceRefresh) {
        if(audioSourceInfo == null || forceRefresh) {
            int source = audioSourceFromName(getStringPref(
                    R.string.pref_key_audio_source,
                    getString(R.string.pref_default_audio_source)));
            audioSourceInfo = AudioUtils.findAudioParams(this, source);
        }
        return audioSourceInfo;
    }

    /**
     * If the stored value has a different type, getBoolean throws ClassCastException and the
     * default is returned. The other typed getters below do the same.
     */
    private boolean getBooleanPref(int keyId, boolean defaultValue) {
        SharedPreferences prefs = getPrefs();
        String key = getResources().getString(keyId);
        boolean result = defaultValue;
        try {
            result = prefs.getBoolean(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return result;
    }

    /**
     * When both orientation keys exist, the current orientation's key is read. When only one
     * exists, its value is copied to the other key and returned; for example, a portrait value of
     * true read in landscape also writes a landscape value of true. The copy is written with
     * apply, which notifies the registered change listener. With neither key, the default is
     * returned.
     */
    private boolean getBooleanPrefEither(int keyId1, int keyId2, boolean defaultValue) {
        SharedPreferences prefs = getPrefs();
        String key1 = getString(keyId1);
        String key2 = getString(keyId2);
        boolean has1 = prefs.contains(key1);
        boolean has2 = prefs.contains(key2);
        if(has1 && has2) {
            int key = pickByOrientation(keyId1, keyId2);
            return getBooleanPref(key, defaultValue);
        } else if(has1) {
            boolean value = getBooleanPref(keyId1, defaultValue);
            prefs.edit().putBoolean(getString(keyId2), value).apply();
            return value;
        } else if(has2) {
            boolean value = getBooleanPref(keyId2, defaultValue);
            prefs.edit().putBoolean(getString(keyId1), value).apply();
            return value;
        } else {
            return defaultValue;
        }
    }

    private int getIntPref(int keyId, int defaultValue) {
        SharedPreferences prefs = getPrefs();
        String key = getResources().getString(keyId);
        int result = defaultValue;
        try {
            result = prefs.getInt(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return result;
    }

    private float getFloatPref(int keyId, float defaultValue) {
        SharedPreferences prefs = getPrefs();
        String key = getResources().getString(keyId);
        float result = defaultValue;
        try {
            result = prefs.getFloat(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return result;
    }

    private String getStringPref(int keyId, String defaultValue) {
        SharedPreferences prefs = getPrefs();
        String key = getResources().getString(keyId);
        String result = defaultValue;
        try {
            result = prefs.getString(key, defaultValue);
        } catch(ClassCastException e) {
        }
        return result;
    }

    /**
     * An active session is stopped for the overlay and restarted when the overlay closes. When
     * idle, the overlay is shown with nothing to restart.
     */
    private void onShowHelpClicked() {
        if(currentState() == SessionState.ACTIVE) {
            stopSession("Showing help");
            showHelpOverlay(() -> onHelpClosed());
        } else {
            showHelp();
        }
        views.drawerLayout.closeDrawers();
    }

    private void onHelpClosed() {
        startSession("Help closed");
    }

    private static void onHelpCloseClick(View view) {
        HelpOverlay.dismissCurrent(true);
    }

    private void showHelp() {
        showHelpOverlay(null);
    }

    /**
     * The close button uses a themed context. Each tip is attached to a control, and the listener
     * keeps the shown controls pinned visible until the overlay hides, then runs onDismissed if
     * one was given.
     */
    private void showHelpOverlay(final Runnable onDismissed) {
        final ViewGroup parent = views.rootLayout;
        ContextThemeWrapper ctx = new ContextThemeWrapper(this, R.style.HelpCloseButtonStyle);
        AppCompatImageButton closeButton = new AppCompatImageButton(ctx, null, 0);
        closeButton.setImageResource(R.drawable.ic_close);
        closeButton.setOnClickListener((MainActivityBase::onHelpCloseClick));

        HelpOverlay
                .create(this, parent)
                .addTipWithOffset(views.analyzerContainer,
                        HelpOverlay.Placement.Center,
                        50, -20,
                        R.string.help_tip_tap_to_start)
                .addTip(views.freqRangeText,
                        HelpOverlay.Placement.Bottom,
                        R.string.help_tip_freq_range_indicator)
                .addTipWithOffset(views.scaleSwitch,
                        HelpOverlay.Placement.Top,
                        0, -30,
                        R.string.help_tip_scale_switch)
                .addTip(views.concertPitchButton,
                        HelpOverlay.Placement.Top,
                        R.string.help_tip_concert_pitch_button)
                .addTip(views.screenshotButton,
                        HelpOverlay.Placement.Bottom,
                        R.string.help_tip_screenshot_button)
                .addTip(views.startStopButton,
                        HelpOverlay.Placement.Top,
                        R.string.help_tip_toggle_button)
                .addTip(views.zoomOutButton,
                        HelpOverlay.Placement.Bottom,
                        R.string.help_tip_zoom_out_button)
                .addTip(views.viewLockButton,
                        HelpOverlay.Placement.Top,
                        R.string.help_tip_view_lock_button)
                .addTip(views.waterfallView,
                        HelpOverlay.Placement.Top,
                        R.string.help_tip_waterfall_view)
                .addTip(views.waveformView,
                        HelpOverlay.Placement.Center,
                        R.string.help_tip_waveform_view)
                .addTip(views.colorMapButton,
                        HelpOverlay.Placement.Top,
                        R.string.help_tip_waterfall_color_map_button)
                .addTip(views.speedButton,
                        HelpOverlay.Placement.Left,
                        R.string.help_tip_waterfall_speed_button)
                .anchorTo(closeButton, 1.0f, 0.0f, 0, 0)
                .show(new HelpOverlay.Listener() {

                    // Keeps the list from onShown so onHidden unpins exactly the views that were
                    // pinned.
                    private final List<View> shownViews = new ArrayList<>();

                    @Override
                    public void onShown(List<View> views) {
                        shownViews.addAll(views);
                        for(View view : views) {
                            MainActivityBase.this.views.autoHideController.setPinned(view, true);
                        }
                    }

                    @Override
                    public void onHidden() {
                        for(View view : shownViews) {
                            MainActivityBase.this.views.autoHideController.setPinned(view, false);
                        }
                        if(onDismissed != null)
                            onDismissed.run();
                    }
                });
    }

    private SharedPreferences getViewStatePrefs() {
        return getSharedPreferences(PREFS_VIEW_STATE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The hint id is a boolean key in the hint preference file. If it is already true, the
     * listener gets false and no dialog appears. On OK, the hint is marked shown unless the
     * never-show checkbox exists and is unchecked, so a layout without the checkbox always marks
     * it. Dismissal reports true.
     */
    final void showHintOnce(String hintId, int messageId, boolean showDontShowAgain, OnHintDismissed listener) {
        SharedPreferences prefs = getHintPrefs();
        final boolean already_shown = prefs.getBoolean(hintId, false);
        if(already_shown) {
            if(listener != null) listener.onResult(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_hint)
                .setTitle(R.string.dialog_title_hint)
                .setMessage(messageId);

        if(showDontShowAgain)
            builder.setView(R.layout.dont_show_hint_again);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                View v = ((AlertDialog)dialog).findViewById(R.id.checkNeverShowHint);
                boolean should_not_show_again = true;
                if(v != null && !((CompoundButton)v).isChecked()) {
                    should_not_show_again = false;
                }
                if(should_not_show_again) {
                    prefs.edit().putBoolean(hintId, true).apply();
                }
            }
        });
        if(listener != null) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onResult(true);
                }
            });
        }
        showDialog(builder.create());
    }

    private void onWaterfallSpeedClick(View view) {
        // Cycles speed 1 → 2 → 3 → 1, since 3 % 3 + 1 is 1. The value is stored as text, and the
        // change listener applies it.
        int speed = getWaterfallSpeed() % 3 + 1;
        getPrefs()
                .edit()
                .putString(getString(R.string.pref_key_waterfall_speed), String.valueOf(speed))
                .apply();
    }

    /**
     * Logs the reason and delegates to the base session, whose onSessionActive and
     * onSessionStopped hooks drive startupState.
     */
    private void startSession(String reason) {
        Log.i(TAG, String.format("startSession(%s) --->>>", reason));
        startSession();
    }

    private void stopSession(String reason) {
        Log.i(TAG, String.format("stopSession(%s) <<<---", reason));
        stopSession();
    }

    /**
     * Down and move events restart the fade delay and may show the decibel indicator. Returning
     * false lets the waterfall handle the gesture itself.
     */
    private boolean onWaterfallTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            resetHideTimer();
            views.onAnalyzerTouchEnd();
        }
        return false;
    }

    private void onFreqRangeChanged() {
        views.updateFreqIndicator();
        views.onAnalyzerTouchEnd();
    }

    private void onColorMapClick(View view) {
        views.waterfallView.cycleColorMap();
        views.updateFreqIndicator();
        views.onAnalyzerTouchEnd();
    }

    private SharedPreferences getHintPrefs() {
        return getSharedPreferences(PREFS_HINT_NAME, Context.MODE_PRIVATE);
    }

    private void onNavigationClick(View view) {
        if(views.drawerLayout.isOpen()) {
            views.drawerLayout.close();
        } else {
            views.drawerLayout.open();
        }
    }

    /**
     * Stops an active session and passes that fact on, so onPreferenceChanged restarts it when the
     * dialog closes.
     */
    private void openListPreference(int titleId, int iconId, int keyId, int entriesId, int valuesId, String orientation) {
        boolean playing = currentState() == SessionState.ACTIVE;
        if(playing) stopSession("Open preference dialog");
        ListPreferenceDialog.showDialog(getSupportFragmentManager(), titleId, iconId, keyId, entriesId, valuesId, orientation, playing);
    }

    private int pickByOrientation(int portraitItem, int landscapeItem) {
        return isLandscape() ? landscapeItem : portraitItem;
    }

    /**
     * A grant adds PermissionGranted to startupState. A denial shows a dialog whose single button
     * ends the session, finishes the activity and completes the request with false. A rationale
     * shows a dialog whose retry button completes the request with true.
     */
    private void requestRecordPermission() {
        permissionHelper.requestPermission(
                Manifest.permission.RECORD_AUDIO,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        startupState.add(StartupEvent.PermissionGranted);
                    }

                    @Override
                    public void onDenied(PermissionRequester.RequestState request) {
                        AlertDialog dialog = new AlertDialog.Builder(MainActivityBase.this)
                                .setCancelable(false)
                                .setTitle(R.string.dialog_title_permissionIsRejected)
                                .setMessage(R.string.dialog_message_permissionIsRejected)
                                .setPositiveButton(R.string.button_label_finish, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        stopSession("Permission denied");
                                        finish();
                                        request.complete(false);
                                    }
                                })
                                .create();
                        MainActivityBase.this.showDialog(dialog);
                    }

                    @Override
                    public void onRationale(PermissionRequester.RequestState request) {
                        AlertDialog dialog = new AlertDialog.Builder(MainActivityBase.this)
                                .setCancelable(false)
                                .setTitle(R.string.dialog_title_permissionRequired)
                                .setMessage(R.string.dialog_message_permissionRequired)
                                .setPositiveButton(R.string.button_label_retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request.complete(true);
                                    }
                                })
                                .create();
                        MainActivityBase.this.showDialog(dialog);
                    }
                });
    }

    /**
     * The label updates at once; the views pick up the new mode through the change listener and
     * applySettings.
     */
    private void onMusicalModeToggled(CompoundButton compoundButton, boolean isChecked) {
        getPrefs()
                .edit()
                .putBoolean(getString(R.string.pref_key_musical_pitch_mode), isChecked)
                .apply();
        views.updateFreqRangeText();
    }

    /**
     * Hides the add-view and delete-view items and gives each toggle item a switch whose listener
     * writes the related preference.
     */
    private void setupMenuItems() {
        final Menu menu = views.navView.getMenu();
        MenuItem item1 = menu.findItem(R.id.menu_item_add_view);
        MenuItem item2 = menu.findItem(R.id.menu_item_delete_view);
        if(item1 != null) item1.setVisible(false);
        if(item2 != null) item2.setVisible(false);

        addMenuSwitch(menu.findItem(R.id.menu_item_peak_hold),
                true, this::onPeakHoldToggled);
        addMenuSwitch(menu.findItem(R.id.menu_item_musical_note_mode),
                true, this::onMusicalModeToggled);
        addMenuSwitch(menu.findItem(R.id.menu_item_waterfall_view),
                false, this::onWaterfallToggled);
        addMenuSwitch(menu.findItem(R.id.menu_item_waveform_view),
                false, this::onWaveformToggled);
    }

    /**
     * Attaches a fresh switch as the item's action view; updateMenuChecks later sets its state
     * from the current settings.
     */
    private void addMenuSwitch(MenuItem menuItem, boolean isSwitchChecked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton switchCompat = new androidx.appcompat.widget.SwitchCompat(this);
        switchCompat.setOnCheckedChangeListener(listener);
        menuItem.setActionView(switchCompat);
    }

    /**
     * Writes only when the switch differs from the stored flag. For example, when updateMenuChecks
     * sets the switch to the already-stored state, nothing is written.
     */
    private void onPeakHoldToggled(CompoundButton compoundButton, boolean isChecked) {
        final String key = getString(R.string.pref_key_peak_hold_enabled);
        final boolean def = Boolean.parseBoolean((getString(R.string.pref_default_peak_hold_enabled)));
        boolean enabled = getPrefs().getBoolean(key, def);
        if(isChecked != enabled) {
            getPrefs().edit().putBoolean(key, isChecked).apply();
        }
    }

    /**
     * Turning the waterfall on while it is hidden opens the speed dialog instead of writing the
     * flag; onPreferenceChanged writes visibility from the dialog result. Turning it off, or on
     * while already visible, writes the flag directly.
     */
    private void onWaterfallToggled(CompoundButton compoundButton, boolean isChecked) {
        int prefKeyId = pickByOrientation(R.string.pref_key_waterfall_view,
                R.string.pref_key_waterfall_view_landscape);
        if(isChecked && views.waterfallContainer.getVisibility() != View.VISIBLE) {
            openListPreference(
                    R.string.pref_title_waterfall_speed, R.drawable.ic_waterfall_speed3,
                    R.string.pref_key_waterfall_speed,
                    R.array.pref_entries_waterfall_speed,
                    R.array.pref_values_waterfall_speed,
                    getString(R.string.pref_default_waterfall_speed));
        } else {
            getPrefs().edit().putBoolean(getString(prefKeyId), isChecked).apply();
        }
    }

    private void onWaveformToggled(CompoundButton compoundButton, boolean isChecked) {
        final int prefKeyId = pickByOrientation(
                R.string.pref_key_waveform_view,
                R.string.pref_key_waveform_view_landscape);
        getPrefs().edit().putBoolean(getString(prefKeyId), isChecked).apply();
    }

    private boolean isVisibleView(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void toggleMenuItem(MenuItem menuItem) {
        CompoundButton compoundButton = (CompoundButton)menuItem.getActionView();
        boolean checked = !compoundButton.isChecked();
        compoundButton.setChecked(checked);
    }

    private int getRefreshRate() {
        return Integer.parseInt(getStringPref(
                R.string.pref_key_refresh_rate,
                getString(R.string.pref_default_refresh_rate)));
    }

    // Picks a supported sample rate of at least twice the max frequency and an FFT size fine enough for the min frequency
    private AudioConfig pickSampleRate(AudioUtils.AudioParams info, int maxFreq, float minFreq, float refreshRate) {
        int[] rates = AudioUtils.getSupportedRates(this, info);
        if(rates.length == 0) return null;

        int sampleRate = 0;
        for(int i = rates.length - 1; i >= 0; i--) {
            if(rates[i] >= maxFreq * 2) {
                sampleRate = rates[i];
                break;
            }
        }
        if(sampleRate == 0) sampleRate = rates[0];

        int fftSize = 128;
        while((float)sampleRate / fftSize > minFreq) {
            fftSize *= 2;
        }
        int maxFrameSize = Math.max((int)((float)sampleRate / refreshRate), 128);
        return new AudioConfig(sampleRate, fftSize, maxFrameSize);
    }

    /**
     * Each switch mirrors the current state. Because a CompoundButton calls its listener when
     * setChecked changes it, every switch listener must accept being driven from here.
     */
    private void updateMenuChecks() {
        final Menu menu = views.navView.getMenu();
        CompoundButton peakHoldSwitch = (CompoundButton)menu.findItem(R.id.menu_item_peak_hold).getActionView();
        peakHoldSwitch.setChecked(views.analyzerViews.getPeakHoldTime() > 0.0f);

        CompoundButton musicalPitchSwitch = (CompoundButton)menu.findItem(R.id.menu_item_musical_note_mode).getActionView();
        musicalPitchSwitch.setChecked(views.analyzerViews.isMusicalPitchMode());

        CompoundButton waterfallSwitch = (CompoundButton)menu.findItem(R.id.menu_item_waterfall_view).getActionView();
        waterfallSwitch.setChecked(views.waterfallContainer.getVisibility() == View.VISIBLE);

        CompoundButton waveformSwitch = (CompoundButton)menu.findItem(R.id.menu_item_waveform_view).getActionView();
        waveformSwitch.setChecked(views.waveformView.getVisibility() == View.VISIBLE);
    }

    private void openSettings() {
        SettingsActivity.startSettingsActivity(this);
        views.drawerLayout.closeDrawer(views.navView, false);
    }

    private void openUsersManual() {
        ActivityLauncher.startActivitySafely(this,
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.users_manual_url))));
        views.drawerLayout.closeDrawer(views.navView, false);
    }

    /**
     * Checking the scale switch runs its listener, which stores the scale and updates the
     * waterfall bounds. The concert-pitch button shows A4 rounded to a whole number of hertz.
     */
    private void updateControls() {
        SpectrumView.FreqScale freq_scale = views.analyzerViews.getFreqScale();
        views.scaleSwitch.setChecked(freq_scale == SpectrumView.FreqScale.LOG);
        boolean musical_pitch = views.analyzerViews.isMusicalPitchMode();
        views.concertPitchButton.setVisibility(musical_pitch ? View.VISIBLE : View.GONE);
        int freq_of_A4 = Math.round(views.analyzerViews.getFreqOfA4());
        views.concertPitchButton.setText(
                getString(R.string.format_concert_pitch_button, freq_of_A4));
    }

    /**
     * Each new-feature entry is keyed by the number passed with it. The queue shows pending
     * dialogs and then runs onFinished, which lets startup move on.
     */
    private void showNewFeatureTips(Runnable onFinished) {
        DialogQueue queue = new DialogQueue(this, getPrefs());

        queue.showNewFeatures(1120000, R.string.new_feature_1_12_resizer);
        queue.showPreferenceDialog(
                1120000,
                R.string.new_feature_1_12_waterfallView,
                new int[] { R.string.pref_key_waterfall_view, R.string.pref_key_waterfall_view_landscape },
                Boolean.TRUE,
                Boolean.FALSE,
                true
                );

        queue.showNewFeatures(1130000, R.string.new_feature_1_13_waterfall_speed_button_and_quick_settings_panel);
        queue.showNewFeatures(1140000, R.string.new_feature_1_14);

        queue.showPending(onFinished, 0, 0);
    }

    private void releaseDialogs() {
        dialogHelper.dismissAll();
    }

    private boolean isSaveStateEnabled() {
        return getBooleanPref(R.string.pref_key_save_state, false);
    }

    private void dismissHelpOverlay() {
        HelpOverlay.dismissCurrentImmediately();
    }

    /**
     * The flag is set only when requested and the keep-active preference (default true) allows it;
     * in every other case it is cleared.
     */
    private void setKeepScreenOn(boolean keepOn) {
        if(keepOn && getBooleanPref(R.string.pref_key_keep_active, true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows the pause icon and description while the analyzer runs, and play otherwise.
     */
    private void updateStartStopButton() {
        boolean is_running = audioAnalyzer != null && audioAnalyzer.isRunning();
        int resId = is_running ? R.drawable.ic_pause : R.drawable.ic_play;
        views.startStopButton.setImageResource(resId);
        resId = is_running ? R.string.desc_pause_button : R.string.desc_start_button;
        views.startStopButton.setContentDescription(getString(resId));
    }

    private boolean isLandscape() {
        if(landscape == null) {
            landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return landscape;
    }


    private int getWaterfallSpeed() {
        return Integer.parseInt(getStringPref(
                R.string.pref_key_waterfall_speed,
                getString(R.string.pref_default_waterfall_speed)));
    }

    private boolean onColorMapTouch(View view, MotionEvent event) {
        resetHideTimer();
        return false;
    }

    private boolean onSpeedButtonTouch(View view, MotionEvent event) {
        resetHideTimer();
        return false;
    }

    private boolean onWaveformTouch(View view, MotionEvent event) {
        resetHideTimer();
        return false;
    }

    /**
     * The base session's active state becomes the ShouldStartAnalysis event, so analysis starts
     * only alongside the other two startup events.
     */
    @Override
    void onSessionActive() {
        reportEvent();
        startupState.add(StartupEvent.ShouldStartAnalysis);
    }

    @Override
    void onSessionStopped() {
        reportEvent();
        startupState.remove(StartupEvent.ShouldStartAnalysis);
    }

    /**
     * Automatic resume follows the autostart preference, which defaults to true.
     */
    @Override
    boolean canResume() {
        return getBooleanPref(R.string.pref_key_autostart, true);
    }

    SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    // Returns false when called within 100 ms of the last recorded timestamp
    private boolean throttleClick(boolean updateTimestamp) {
        // 100000000 ns is the 100 ms window. Only onResume records a timestamp, so the stop
        // button's check is measured against the last resume.
        long nowNanos = System.nanoTime();
        long last = lastClickNanos;
        boolean allowed = last == 0L || nowNanos - last >= 100000000L;
        if(updateTimestamp) {
            lastClickNanos = nowNanos;
        }
        return allowed;
    }

    /**
     * Skipped once destroyed. Any pending hide is cancelled before the thumbnail is shown with a
     * transition. Tapping it opens the image in a viewer with read permission granted and hides
     * it, or shows a toast when no viewer exists. After 5 s the Timer thread posts the hide to the
     * UI thread.
     */
    final synchronized void showScreenshotThumbnail(Drawable drawable, final Uri uri) {
        if(isDestroyed()) return;
        cancelHideTimer();
        views.screenshotThumbnail.setImageDrawable(drawable);
        TransitionManager.beginDelayedTransition((ViewGroup)views.screenshotThumbnail.getParent());
        views.screenshotThumbnail.setVisibility(View.VISIBLE);
        views.screenshotThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    ActivityLauncher.startActivitySafely(MainActivityBase.this, intent);
                    hideScreenshotThumbnail();
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                    showToast(R.string.message_no_image_viewer_found, Toast.LENGTH_SHORT);
                }
            }
        });
        hideTimerTask = new TimerTask() {
            private final TimerTask self = this;

            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the field only if it still holds this task, so a newer
                        // thumbnail's task is not lost.
                        if(hideTimerTask == self) hideTimerTask = null;
                        hideScreenshotThumbnail();
                    }
                });
            }
        };
        hideTimer.schedule(hideTimerTask, 5000L);
    }

    private void hideScreenshotThumbnail() {
        cancelHideTimer();
        TransitionManager.beginDelayedTransition((ViewGroup)views.screenshotThumbnail.getParent());
        views.screenshotThumbnail.setVisibility(View.GONE);
    }

    /**
     * Returns true only when it cancelled a running countdown; the countdown's onCancelled then
     * hides it and shows a toast.
     */
    private synchronized boolean tryTakeScreenshot() {
        if(views.countDownView.isRunning()) {
            views.countDownView.cancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a new ScreenshotThread for this activity on every call.
     */
    private synchronized void takeScreenshot() {
        new ScreenshotThread(this).start();
    }

    /**
     * Any running countdown is cancelled first, which fires its own cancel toast. A finished
     * countdown hides itself and takes the screenshot.
     */
    private synchronized void startScreenshotCountdown(int seconds) {
        views.countDownView.cancel();
        views.countDownView.setVisibility(View.VISIBLE);
        views.countDownView.requestLayout();
        views.countDownView.start(seconds, new CountDownTimerView.CountDownListener() {
            private void hideCountDown() {
                views.countDownView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled() {
                hideCountDown();
                showToast(R.string.message_screenshot_canceled, Toast.LENGTH_SHORT);
            }

            @Override
            public void onFinished() {
                hideCountDown();
                takeScreenshot();
            }
        });
    }

    private void resetHideTimer() {
        scheduleHide(2500);
    }

    /**
     * The session is stopped before the range dialog opens, and the dialog is shown only while the
     * activity is resumed. The running flag lets onRangeChanged restart the session.
     */
    private void onFreqRangeClick(View view) {
        boolean isRunning = currentState() == SessionState.ACTIVE;
        if(isRunning) stopSession("Start freq range edit");
        if(!paused) {
            FreqRangeEditDialog.showDialog(getSupportFragmentManager(),
                    views.analyzerViews.getMinFrequency(),
                    views.analyzerViews.getMaxFrequency(),
                    views.analyzerViews.getFreqLeft(),
                    views.analyzerViews.getFreqRight(),
                    views.analyzerViews.isMusicalPitchMode(),
                    views.analyzerViews.getFreqScale() == SpectrumView.FreqScale.LINEAR,
                    views.analyzerViews.getFreqOfA4(),
                    isRunning);
        }
    }

    private synchronized void cancelHideTimer() {
        if(hideTimerTask != null) {
            hideTimerTask.cancel();
            hideTimerTask = null;
        }
    }

    private void scheduleHide(int delayMillis) {
        views.autoHideController.fadeInViews(delayMillis);
    }

    /**
     * When the zoom-out button's visibility changes, the fade delay restarts so the change is
     * seen.
     */
    private void refreshAllUi() {
        updateStartStopButton();
        updateControls();
        updateLockButton();
        if(updateLockState()) resetHideTimer();
    }

    /**
     * The concert-pitch button follows musical mode. The zoom-out button shows when views are
     * unlocked and the zoom differs from the full 0..1 rect, for example when left is 0.2. Only a
     * real change is animated on the analyzer container and returns true.
     */
    private boolean updateLockState() {
        final ViewHolder ui = views;
        setViewVisible(ui.concertPitchButton, ui.analyzerViews.isMusicalPitchMode());

        RectF zoom = ui.analyzerViews.getZoomingBounds();
        boolean bounded = !ui.analyzerViews.isScrollLocked() &&
                (zoom.left != 0f || zoom.right != 1f || zoom.top != 0f || zoom.bottom != 1f);
        if(bounded != isVisibleView(ui.zoomOutButton)) {
            TransitionSet transition = new AutoTransition();
            transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
            TransitionManager.beginDelayedTransition(ui.analyzerContainer, transition);
            setViewVisible(ui.zoomOutButton, bounded);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Below API 21, the icon is always tinted with the analyzer background colour. From API 21, a
     * locked view gets that tint plus a button background, and an unlocked view gets a white tint
     * and no background. A missing drawable throws AssertionError.
     */
    private void updateLockButton() {
        boolean locked = views.analyzerViews.isScrollLocked();
        int resId = locked ? R.drawable.ic_lock : R.drawable.ic_lock_open;
        if(android.os.Build.VERSION.SDK_INT < 21) {
            Drawable d = AppCompatResources.getDrawable(this, resId);
            if(d == null) throw new AssertionError();
            int color = ContextCompat.getColor(this, R.color.analyzer_background);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(filter);
            views.viewLockButton.setImageDrawable(d);
        } else {
            Drawable d = AppCompatResources.getDrawable(this, resId);
            if(d == null) throw new AssertionError();
            int color = locked ? ContextCompat.getColor(this, R.color.analyzer_background) : 0xFFFFFFFF;
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(filter);
            views.viewLockButton.setImageDrawable(d);
            Drawable background = locked ? AppCompatResources.getDrawable(this, R.drawable.button_background) : null;
            views.viewLockButton.setBackground(background);
        }
    }

    /**
     * A rate of 0 means nothing has been measured yet, so the configured refresh rate is shown
     * instead. Negative values leave the text unchanged.
     */
    private void showRefreshRate(float actualFrameRate) {
        if(actualFrameRate == 0.0f) {
            actualFrameRate = getRefreshRate();
        }
        if(actualFrameRate > 0.0f) {
            String info_text = String.format(
                    Locale.US,
                    getString(R.string.format_refresh_rate_info),
                    actualFrameRate);
            views.fpsText.setText(info_text);
        }
    }
}
