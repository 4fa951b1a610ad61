/*
 * Keeps a set of distinct values and tells one callback about each addition and removal on the
 * thread that created the notifier, which must have a Looper. A change made on that thread reaches
 * the callback at once with the live set. A change made on another thread posts a copy of the set
 * to that thread's Handler, so the callback sees the set as it was at the time of the change.
 * While no callback is set, changes are recorded but not reported.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

final class MainThreadNotifier {
    private final Set values = new HashSet();
    private final Handler handler;
    private final Thread thread;
    private NotifierCallback callback = null;

    interface NotifierCallback {
        void onAdded(Object value, Set values);

        void onRemoved(Object value, Set values);
    }

    MainThreadNotifier() {
        this.thread = Thread.currentThread();
        // The Handler and the owner thread are captured together, so a posted dispatch runs on the
        // very thread that the identity check compares against.
        this.handler = new Handler(Looper.myLooper());
    }

    private synchronized void dispatchAdded(final Object value, final Set values) {
        if (callback == null) return;
        if (Thread.currentThread() == thread) {
            callback.onAdded(value, values);
        } else {
            // A copy is needed because the live set may change again before the posted Runnable
            // runs.
            final Set snapshot = new HashSet(values);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The dispatch re-enters on the owner thread, so the callback null check runs
                    // again there, and the event is dropped if the callback has been cleared in
                    // the meantime.
                    dispatchAdded(value, snapshot);
                }
            });
        }
    }

    /**
     * Synchronized like dispatchAdded, so a posted dispatch also reads the callback under the
     * lock.
     */
    private synchronized void dispatchRemoved(final Object value, final Set values) {
        if (callback == null) return;
        if (Thread.currentThread() == thread) {
            callback.onRemoved(value, values);
        } else {
            final Set snapshot = new HashSet(values);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    dispatchRemoved(value, snapshot);
                }
            });
        }
    }

    synchronized void add(Object value) {
        // Adding a value already present, or removing one that is absent, changes nothing and
        // reports nothing.
        if (!values.contains(value)) {
            values.add(value);
            dispatchAdded(value, values);
        }
    }

    synchronized void remove(Object value) {
        if (values.contains(value)) {
            values.remove(value);
            dispatchRemoved(value, values);
        }
    }

    synchronized void setCallback(NotifierCallback callback) {
        this.callback = callback;
    }
}
