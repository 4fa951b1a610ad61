/*
 * Collects dialog tasks tagged with a minimum version. On showPending(), those that apply to the
 * stored and current version are shown one after another on the handler's thread. Each task gets a
 * callback that posts the continuation, so the next dialog opens only after the previous one is
 * dismissed. Once none remain, the VersionTracker state is saved and the final callback is posted.
 * Contexts are held weakly: a task whose context is gone completes at once, and a missing context
 * at showPending skips to the final callback without saving.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * QUEUE OF DIALOG TASKS SELECTED BY THE APP'S VERSION HISTORY
 * 
 * Tasks are added with the <i>showXxx()</i> methods. Calling
 * <i>showPending(...)</i> selects the tasks that apply to the
 * stored and current version and runs them one after another in
 * the order in which they were added. Once all of them have been
 * completed, the version state is saved and the final callback is
 * posted to the handler's thread.
 */
public class DialogQueue {
    private final WeakReference<Context> contextRef;
    private final SharedPreferences preferences;
    /**
     * Kept across showPending calls; each call filters it into a fresh list, so this one is never
     * emptied.
     */
    private final List<DialogTask> tasks = new ArrayList<>();
    private final DialogManager host = new DialogManager();
    /**
     * Bound to the constructing thread's Looper; continuations and the final callback run there.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    
    public DialogQueue(Context context, SharedPreferences preferences) {
        this.contextRef = new WeakReference<>(context);
        this.preferences = preferences;
    }
    
    private Context getContext() { return contextRef.get(); }
    
    /**
     * Runs the next task in the queue.
     */
    private void continueQueue(
            final List tasksLeft, 
            final Runnable finalCallback,
            final VersionTracker versionInfo) {
        runNext(tasksLeft, finalCallback, versionInfo);
    }
    
    /**
     * Posting lets the dismiss handler that triggered it return before the next dialog is built.
     */
    private void postContinue(
            final List tasksLeft, 
            final Runnable finalCallback, 
            final VersionTracker versionInfo) {
        handler.post(new Runnable() {
            public void run() { continueQueue(tasksLeft, finalCallback, versionInfo); }
        });
    }
    
    /**
     * On a first launch only tasks with minVersion 0 apply; otherwise a task applies when
     * storedVersion < minVersion <= currentVersion. With stored 5 and current 8, tasks for 6, 7
     * and 8 run, while 0, 5 and 9 do not.
     */
    private boolean isApplicable(DialogTask task, VersionTracker versionInfo) {
        final int minVersion = task.minVersion;
        
        if (versionInfo.isFirstLaunch()) return minVersion == 0;
        if (minVersion <= versionInfo.storedVersion) return false;
        if (minVersion > versionInfo.currentVersion) return false;
        
        return true;
    }
    
    private void runNext(
            List tasksLeft,
            Runnable finalCallback,
            VersionTracker versionInfo) {
        // Version state is saved only here, after every applicable dialog has finished, so an
        // unfinished queue leaves the stored version unchanged.
        if (tasksLeft.isEmpty()) {
            versionInfo.saveState();
            handler.post(finalCallback);
        } else {
            ((DialogTask)tasksLeft.remove(0)).execute(
                    new Runnable() {

                        // These carry the remaining list, final callback and tracker through
                        // init(), and run() posts the continuation when the task reports it is
                        // done.
                        private List tasks;
                        private Runnable callback;
                        private VersionTracker versionInfo;
                        
                        public void run() {
                            postContinue(tasks, callback, versionInfo);
                        }
                        
                        public Runnable init(List tasks, Runnable callback, VersionTracker versionInfo) {
                            this.tasks = tasks;
                            this.callback = callback;
                            this.versionInfo = versionInfo;
                            return this;
                        }
                        
                    }.init(tasksLeft, finalCallback, versionInfo));
        }
    }
    
    /**
     * The context is captured at enqueue time; if it is already gone, execute() finds none and the
     * task completes without a dialog.
     */
    public void showNewFeatures(int minVersion, int stringId) {
        enqueue(new DialogTask.MessageDialogTask(minVersion, getContext(), host, stringId));
    }

    /**
     * is and isNot are the values written for a checked and an unchecked box; a null value writes
     * nothing.
     */
    public void showPreferenceDialog(int minVersion, int stringId, 
            int[] keyIds, Object is, Object isNot, boolean isCheckedByDefault) {
        enqueue(new DialogTask.PreferenceDialogTask(
                minVersion, getContext(), host, stringId, preferences,
                keyIds, is, isNot, isCheckedByDefault));
    }
    
    
    /**
     * Adds a DialogTask to the queue
     */
    public void enqueue(DialogTask task) {
        tasks.add(task);
    }
    
    static interface Step {
        /**
         * 
         * @param callback notified at the end of the step
         */
        public void execute(Runnable callback);
    }
    

    /**
     * Show any enqueued dialogs
     * 
     * @param finalCallback posted when all initiated dialogs have been dismissed
     */
    public void showPending(Runnable finalCallback, int lastStoredVersion, int currentVersion) {
        // Without a context no dialog can be shown, so the final callback is posted and version
        // state is not saved.
        Context context = getContext();
        if (context == null) {
            handler.post(finalCallback);
            return;
        }
        
        VersionTracker versionInfo = new VersionTracker(context, lastStoredVersion, currentVersion);
        List<DialogTask> applicableTasks = new ArrayList<>();
        for (DialogTask each: tasks) {
            if (isApplicable(each, versionInfo)) {
                applicableTasks.add(each);
            }
        }
        runNext(applicableTasks, finalCallback, versionInfo);
    }
    
    /**
     * Generic class to represent a modal dialog window.
     */
    abstract static class DialogTask implements Step {
        public final int minVersion;
        
        public DialogTask(int minVersion) { this.minVersion = minVersion; }
        
        abstract static class ContextDialogTask extends DialogTask {
    
            private final WeakReference<Context> contextRef;
            
            public ContextDialogTask(int minVersion, Context context) {
                super(minVersion);
                contextRef = new WeakReference<>(context);
            }
            
            protected Context getContext() { return contextRef.get(); }
        }
        
        /**
         *  WINDOW WITH OK BUTTON
         *  
         * Builds an AlertDialog and shows it through the DialogManager.
         * 
         * Subclasses set up the dialog in the buildDialog() method.
         */
        abstract static class BaseDialogTask extends ContextDialogTask {

            protected final DialogManager host;
            
            public BaseDialogTask(int minVersion, Context context, DialogManager host) {
                super(minVersion, context);
                this.host = host;
            }
            
            /**
             * A collected context finishes the task at once, running the callback on the current
             * thread so the queue still continues.
             */
            public void execute(Runnable callback) {
                Context context = getContext();
                if (context == null) {
                    callback.run();
                    return;
                }
                
                AlertDialog.Builder builder = buildDialog(context, callback);
                host.showDialog(builder.create());
            }
            
            /**
             * Implementations should set the dialog's title, content,
             * etc. and add the callback to the dismiss listener.
             * 
             * @return Builder to create the dialog
             */
            protected abstract AlertDialog.Builder buildDialog(Context context, Runnable callback);
        }
        
        static class MessageDialogTask extends BaseDialogTask {
            protected final int messageId;
            
            /**
             * @param id string resource ID
             */
            public MessageDialogTask(int minVersion, Context context, DialogManager host, int id) {
                super(minVersion, context, host);
                this.messageId = id;
            }
            
            @Override
            protected AlertDialog.Builder buildDialog(Context context, final Runnable callback) {
                // Not cancelable, so only the OK button closes it; the dismiss listener is what
                // advances the queue.
                return new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_info)
                    .setTitle(R.string.dialog_title_new_features)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) { callback.run(); }
                        
                    });
            }
            
        }
        
        /**
         * WINDOW WITH CHECK BOX AND OK BUTTON
         * 
         * Dialog with a text message, a check box and a default
         * button to dismiss the dialog. On OK, the checked or
         * unchecked value is written to every given preference key.
         */
        static class PreferenceDialogTask extends MessageDialogTask {
            protected final SharedPreferences preferences;
            protected final int[] keyIds;
            protected final Object checkedValue, uncheckedValue;
            protected final boolean defaultChecked;
            
            public PreferenceDialogTask(int minVersion, Context context, DialogManager host, int messageId, 
                    SharedPreferences preferences, int[] keyIds,
                    Object checkedValue, Object uncheckedValue, boolean isCheckedByDefault) {
                super(minVersion, context, host, messageId);
                this.preferences = preferences;
                this.keyIds = keyIds;
                this.checkedValue = checkedValue;
                this.uncheckedValue = uncheckedValue;
                this.defaultChecked = isCheckedByDefault;
            }
            
            @Override
            protected AlertDialog.Builder buildDialog(final Context context, final Runnable callback) {
                // Builds on the message dialog, so its dismiss listener still advances the queue,
                // and replaces its OK button with one that stores the check box state.
                AlertDialog.Builder builder = super.buildDialog(context, callback);
                
                // Drop in a check box ...
                View customView = View.inflate(context, R.layout.enable_now_checkbox, null);
                builder.setView(customView);
                final CheckBox checkBox = customView.findViewById(R.id.enableNowCheckbox);
                checkBox.setChecked(defaultChecked);
                
                // ... for the positive outcome
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The same value goes to every key. Types other than String, Boolean,
                        // Long, Integer and Float are skipped, and apply() writes in the
                        // background.
                        Object newValue = checkBox.isChecked()? checkedValue:uncheckedValue;
                        if (newValue != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            for (int keyId: keyIds) {
                                String key = context.getString(keyId);
                                
                                     if (newValue instanceof String  ) editor.putString  (key, (String)  newValue);
                                else if (newValue instanceof Boolean ) editor.putBoolean (key, (Boolean) newValue);
                                else if (newValue instanceof Long    ) editor.putLong    (key, (Long)    newValue);
                                else if (newValue instanceof Integer ) editor.putInt     (key, (Integer) newValue);
                                else if (newValue instanceof Float   ) editor.putFloat   (key, (Float)   newValue);
                            }
                            editor.apply();
                        }
                    }
                });
                
                return builder;
            }
        }
    }
}
