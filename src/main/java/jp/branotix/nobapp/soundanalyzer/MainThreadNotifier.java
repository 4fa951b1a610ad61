package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Delivers add and remove notifications on the thread that created it, so it must be created on a
 * thread that has a Looper.
 */
final class MainThreadNotifier {
    private final Set observers = new HashSet();
    private final Handler handler;
    private final Thread thread;
    private NotifierCallback callback = null;

    interface NotifierCallback {
        void onAdded(Object observer, Set observers);

        void onRemoved(Object observer, Set observers);
    }

    MainThreadNotifier() {
        this.thread = Thread.currentThread();
        this.handler = new Handler(Looper.myLooper());
    }

    private synchronized void dispatchAdded(final Object observer, final Set observers) {
        if (callback == null) return;
        if (Thread.currentThread() == thread) {
            callback.onAdded(observer, observers);
        } else {
            // A copy is posted because the live set may change before the handler runs on the
            // owning thread.
            final Set observers2 = new HashSet(observers);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    dispatchAdded(observer, observers2);
                }
            });
        }
    }

    /**
     * Synchronized like dispatchAdded, so a posted dispatch also reads the callback under the
     * lock.
     */
    private synchronized void dispatchRemoved(final Object observer, final Set observers) {
        if (callback == null) return;
        if (Thread.currentThread() == thread) {
            callback.onRemoved(observer, observers);
        } else {
            final Set observers2 = new HashSet(observers);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    dispatchRemoved(observer, observers2);
                }
            });
        }
    }

    synchronized void add(Object observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
            dispatchAdded(observer, observers);
        }
    }

    synchronized void remove(Object observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
            dispatchRemoved(observer, observers);
        }
    }

    synchronized void setCallback(NotifierCallback callback) {
        this.callback = callback;
    }
}
