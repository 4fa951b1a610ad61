package jp.branotix.nobapp.soundanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity the way a user meets it: launched by Robolectric, the microphone fed by
 * {@link Microphone}, the main looper run while the analysis thread works.
 */
final class App {
    private App() {
    }

    /** Launches MainActivity; with grant, record permission is granted the way Robolectric does. */
    static ActivityController<MainActivity> launch(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return controller;
    }

    /** Launches with permission granted and waits until the analysis labels the tone's peak. */
    static ActivityController<MainActivity> launchHearing(float hz) {
        Microphone.playTone(hz);
        ActivityController<MainActivity> controller = launch(true);
        waitForPeakLabel(controller.get(), hz);
        return controller;
    }

    /** Answers the pending permission request as the system would after the user's choice. */
    static void answerPermission(MainActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Runs the main looper for the given virtual time, so animations and delays run out. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch path: down at the first point, a move to each further one, up at the last. */
    static void swipe(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, down, down + i * 20L, action, xy[i], xy[i + 1]);
        }
        touch(view, down, down + xy.length * 20L, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        idle();
    }

    static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t, t + 30, MotionEvent.ACTION_UP, x, y);
        touch(view, t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t + 100, t + 130, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Chooses a drawer item as a user taps it. */
    static void drawerItem(MainActivity activity, int id) {
        activity.views.navView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static SpectrumView spectrum(MainActivity activity) {
        ViewGroup container = activity.views.analyzerContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof SpectrumView) return (SpectrumView) container.getChildAt(i);
        }
        throw new AssertionError("no spectrum view");
    }

    /** The texts that the view draws. */
    static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        view.draw(canvas);
        return texts;
    }

    /** The texts of the TextViews in the view's tree. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result;
    }

    /** Waits until the spectrum view labels a peak within 1 Hz of the frequency. */
    static void waitForPeakLabel(MainActivity activity, float hz) {
        waitFor("a peak labelled " + hz + " Hz", () -> peakLabels(activity).stream().anyMatch(f -> Math.abs(f - hz) <= 1));
    }

    /** The frequencies of the peak labels that the spectrum view draws. */
    static List<Float> peakLabels(MainActivity activity) {
        List<Float> result = new ArrayList<>();
        for (String text : drawnTexts(spectrum(activity))) {
            if (text.matches("[0-9.]+ Hz")) result.add(Float.parseFloat(text.replace(" Hz", "")));
        }
        return result;
    }
}
