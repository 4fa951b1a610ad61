/*
 * Flashes a view's pressed state. Each round sets it pressed, clears it on the next pass of the
 * calling thread's Looper, and after duration milliseconds starts the next round, until
 * repetitions reaches zero.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class PressFeedback {
    private static void unpress(View view) {
        view.setPressed(false);
    }
    
    private static void continuePress(final View view, final long duration, int repetitions) {
        flashPressed(view, duration, repetitions - 1);
    }
    
    public static void flashPressed(final View view, long duration, final int repetitions) {
        // Zero or negative repetitions do nothing.
        if (repetitions <= 0) return;
        
        view.setPressed(true);
        Handler handler = new Handler(Looper.myLooper());
        handler.post(new Runnable() { public void run() { unpress(view); } });
        handler.postDelayed(new Runnable(){ public void run() { continuePress(view, duration, repetitions); } }, duration);
    }
}
