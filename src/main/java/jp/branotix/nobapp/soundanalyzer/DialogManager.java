/*
 * Tracks the dialogs it has shown and drops each one once it stops showing. A Timer task polls the
 * list every second, starting one second after the first tracked dialog, and cancels itself when
 * the list empties; showDialog starts it again as needed. The list and the task field are guarded
 * by the manager's lock, which the timer thread also takes.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Dialog;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class DialogManager {

    private final List<Dialog> dialogs = new ArrayList<>();
    private final Timer timer = new Timer();
    private TimerTask watchTask = null;

    private synchronized void startWatching() {
        // Only one polling task runs at a time.
        if (watchTask != null) return;
        watchTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (DialogManager.this) {
                    Iterator<Dialog> it = dialogs.iterator();
                    while (it.hasNext()) {
                        Dialog dialog = it.next();
                        if (!dialog.isShowing()) {
                            it.remove();
                        }
                    }
                    if (dialogs.isEmpty()) {
                        stopWatching();
                    }
                }
            }
        };
        timer.schedule(watchTask, 1000L, 1000L);
    }
    
    private synchronized void stopWatching() {
        if (watchTask != null) {
            // When called from the task's own run, this cancel stops later runs. The Timer stays
            // usable for a new task.
            watchTask.cancel();
            watchTask = null;
        }
    }

    /**
     * Dismisses and forgets every tracked dialog. Polling stops on its next tick, when it finds
     * the list empty.
     */
    synchronized void dismissAll() {
        Iterator<Dialog> it = dialogs.iterator();
        while (it.hasNext()) {
            Dialog dialog = it.next();
            dialog.dismiss();
            it.remove();
        }
    }

    synchronized void showDialog(Dialog dialog) {
        try {
            dialog.show();
        }
        catch (WindowManager.BadTokenException ignore) {
            return;
        }
        dialogs.add(dialog);
        startWatching();
    }

} // DialogManager
