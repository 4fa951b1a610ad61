/*
 * Keeps a per-activity session state machine (DEAD, ACTIVE, PAUSED, STOPPED) in step with the
 * Android lifecycle and passes its transitions on to subclasses. onCreate builds the machine,
 * reusing a recently saved state when there is one. onResume starts or restarts the session, while
 * onPause, onStop and onDestroy send Pause. Transition hooks post the subclass callbacks
 * (onSessionActive, onSessionStopped, onStateChanged) to the UI looper instead of calling them
 * directly. onSaveInstanceState stores the state name with a timestamp that onCreate reads back. A
 * separate tracker registered on the Application logs when the number of started activities goes
 * from zero to one and back.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

//=================================================================================================
// 実行形態からセッションの定義。
//  lifecycleTracker: アプリ自体の生存をモニターするだけ。
//  stateMachine: Activity の生存状態から、セッションの継続を判定する。
//      DEAD -(Start)-> ACTIVE -(Pause)-> PAUSED
//               ACTIVE -(Stop)-> STOPPED
//=================================================================================================
abstract class BaseSessionActivity
        extends AppCompatActivity
{
    //=============================================================================================
    // Abstract 定義
    //=============================================================================================
    abstract void onSessionActive();

    abstract void onSessionStopped();

    /**
     * Checked on every onResume that finds the state DEAD, including the first one after creation
     * without a restored state.
     */
    abstract boolean canResume();
    // ここまで

    void onStateChanged(SessionState newState)
    {
    }

    /**
     * Registered on the Application, so it counts started activities across the whole app, not
     * only this one. Both counting callbacks are synchronized so the update and the 0/1 check
     * happen together.
     */
    private abstract static class LifecycleTracker
            implements Application.ActivityLifecycleCallbacks
    {
        abstract void onBackground();   // いまはダミー
        abstract void onForeground();

        //-----------------------------------------------------------------------------------------
        // open 定義が親の onActivityStarted() からの指定
        //-----------------------------------------------------------------------------------------
        @Override
        public synchronized void onActivityStarted(Activity activity)
        {
            runningCount++;
            Log.d("Lifecycle", "RunningActivity++ -> " + runningCount);
            // Fires only on the 0 → 1 step, such as when the first activity starts or the app
            // comes back from the background; a second activity starting (1 → 2) does not call it.
            if (runningCount == 1) {
                onForeground();
            }

        }

        // open 定義が親の onActivityStopped() からの指定
        //-----------------------------------------------------------------------------------------
        @Override
        public synchronized void onActivityStopped(Activity activity)
        {
            runningCount--;
            Log.d("Lifecycle", "RunningActivity++ -> " + runningCount);
            // Fires only when the last started activity stops (1 → 0).
            if (runningCount == 0) {
                onBackground();
            }
        }

        //----------------------------------------------------------------------------------------
        // 以下は未使用
        //----------------------------------------------------------------------------------------
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {

        }

        @Override
        public void onActivityResumed(Activity activity)
        {

        }

        @Override
        public void onActivityPaused(Activity activity)
        {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {

        }

        /**
         * onActivityStarted calls minus onActivityStopped calls seen since this tracker was
         * registered.
         */
        private int runningCount = 0;
    }

    /**
     * Inputs to the state machine; the transition table built in onCreate decides which event
     * moves which state.
     */
    enum SessionEvent
            implements StateMachine.Event
    {
        Start, Pause, Resume, Stop,
    }

    /**
     * DEAD is the state before any session; onCreate may start from a state restored from the
     * Bundle instead.
     */
    enum SessionState
            implements StateMachine.State
    {
        DEAD, ACTIVE, STOPPED, PAUSED,
    }

    /**
     * Called from onPause, onStop and onDestroy, so Pause can be sent several times per shutdown;
     * the table defines Pause only from ACTIVE.
     */
    private void pauseSession()
    {
        stateMachine.processEvent(SessionEvent.Pause);
    }

    //----------------------------------------------------------------------------------------
    final void startSession()
    {
        // Start is defined from DEAD, PAUSED and STOPPED, all leading to ACTIVE.
        stateMachine.processEvent(SessionEvent.Start);
    }

    final void stopSession()
    {
        stateMachine.processEvent(SessionEvent.Stop);
    }

    final SessionState currentState()
    {
        // Needs onCreate to have created stateMachine; the cast holds because only SessionState
        // values are given to it.
        return (SessionState) stateMachine.getState();
    }

    final void reportEvent(Object... obj)
    {
    }

    // ここまで
    //----------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------
    // open 定義が親の onCreate() からの指定
    //-----------------------------------------------------------------------------------------
    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; otherwise the Application would keep the
        // tracker, and through it this activity, after destruction.
        getApplication().registerActivityLifecycleCallbacks(lifecycleTracker);

        SessionState initialState = SessionState.DEAD;
        // Non-null only when the activity is being recreated, for example after a configuration
        // change.
        if (savedInstanceState != null) {
            // These key strings must match the ones written in onSaveInstanceState.
            final String SAVE_KEY_SESSION_STATE = "SessionManager.state";
            final String SAVE_KEY_SAVED_TIME = "SessionManager.time";

            String oldState = savedInstanceState.getString(SAVE_KEY_SESSION_STATE);
            long oldTime = savedInstanceState.getLong(SAVE_KEY_SAVED_TIME);

            final long STATE_LIFETIME_MSECS = 5 * 1000; // 5sec
            // A missing time reads as 0 from getLong and a missing state as null, so a Bundle
            // without these keys leaves the state DEAD.
            if ((oldState != null) && oldTime > 0) {
                long timePassed = System.currentTimeMillis() - oldTime;
                // A state saved at time t is reused on recreation at t+3000 ms, but discarded at
                // t+7000 ms, which leaves the session DEAD.
                if (timePassed <= STATE_LIFETIME_MSECS) {
                    initialState = SessionState.valueOf(oldState);
                    // ACTIVE has no Start row in the table, so a restored ACTIVE would never
                    // produce a transition; as PAUSED, the first onResume moves it to ACTIVE.
                    if (initialState == SessionState.ACTIVE) {
                        initialState = SessionState.PAUSED;
                    }
                    Log.i("SessionManager",
                            String.format(Locale.US, "Previous state loaded: %s", oldState));
                } else {
                    Log.i("SessionManager",
                            String.format(Locale.US, "Old state discarded: %s", oldState));
                }
            }
        }

        // Bound to the looper of the thread running onCreate (the main thread), so each posted
        // callback runs there after processEvent returns, not inside it.
        final Handler uiHandler = new Handler(Looper.myLooper());
        // Built here and not at field initialisation because the initial state depends on the
        // restored Bundle.
        stateMachine = new StateMachine(initialState);
        // Start is the only event into ACTIVE; Pause and Stop leave only from ACTIVE.
        stateMachine
                .addTransition(SessionState.DEAD, SessionEvent.Start, SessionState.ACTIVE)
                .addTransition(SessionState.ACTIVE, SessionEvent.Stop, SessionState.STOPPED)
                .addTransition(SessionState.ACTIVE, SessionEvent.Pause, SessionState.PAUSED)
                .addTransition(SessionState.PAUSED, SessionEvent.Start, SessionState.ACTIVE)
                .addTransition(SessionState.STOPPED, SessionEvent.Start, SessionState.ACTIVE)
                .addStateListener(SessionState.ACTIVE, new StateMachine.TransitionListener()
                {
                    // Both hooks of the ACTIVE listener post their subclass callback through
                    // uiHandler rather than calling it here.
                    @Override
                    public void onExit(StateMachine.State oldState, StateMachine.Event event)
                    {
                        SessionState old = (SessionState) oldState;
                        SessionEvent e = (SessionEvent) event;
                        postActive(old, e);
                    }

                    @Override
                    public void onEnter(StateMachine.Event event, StateMachine.State nextState)
                    {
                        SessionEvent e = (SessionEvent) event;
                        SessionState next = (SessionState) nextState;
                        postStopped(e, next);
                    }

                    public void postActive(SessionState oldState, SessionEvent event)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onSessionActive();
                            }
                        });
                    }

                    public void postStopped(SessionEvent event, SessionState nextState)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onSessionStopped();
                            }
                        });
                    }
                })
                .setGlobalListener(new StateMachine.StateListener()
                {

                    // Called for each transition; only the new state is passed to onStateChanged.
                    @Override
                    public void onTransition(StateMachine.State oldState,
                            StateMachine.State nextState, StateMachine.Event event)
                    {
                        SessionState last = (SessionState) oldState;
                        SessionState next = (SessionState) nextState;
                        SessionEvent e = (SessionEvent) event;
                        postStateChanged(last, next, e);
                    }

                    public void postStateChanged(SessionState last, SessionState next,
                            SessionEvent e)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onStateChanged(next);
                            }
                        });
                    }
                });
    }

    @Override
    @CallSuper
    protected void onDestroy()
    {
        pauseSession();

        getApplication().unregisterActivityLifecycleCallbacks(lifecycleTracker);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        pauseSession();

        super.onPause();
    }

    @Override
    @CallSuper
    protected void onResume()
    {
        super.onResume();

        // Only DEAD asks canResume. PAUSED restarts without asking, and STOPPED stays stopped
        // until startSession is called explicitly.
        switch ((SessionState) stateMachine.getState()) {
        case DEAD:
            // onCreate() で復旧機能を付けている関係で、ここでも2重に Dead 確認が必要。
            // 復旧・復帰が不要な場合は、onCreate() でもここでも何もしなくてよい。
            if (canResume()) {
                startSession();
            }
            break;

        case PAUSED:
        case ACTIVE:
            // ここは onPause() が入るので ACTIVE は起こり得ないが、とりあえず念のため用意
            startSession();
            break;

        case STOPPED: // Start <-> Stop は見てみぬふり
            break;
        }
    }

    @Override
    @CallSuper
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    @CallSuper
    protected void onStop()
    {
        pauseSession();
        super.onStop();
    }

    @Override
    @CallSuper
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        final String SAVE_KEY_SESSION_STATE = "SessionManager.state";
        final String SAVE_KEY_SESSION_TIME = "SessionManager.time";

        // This normally runs after onPause has sent Pause, so the name is mostly PAUSED; a saved
        // ACTIVE becomes PAUSED on restore.
        outState.putString(SAVE_KEY_SESSION_STATE, currentState().name());
        // The timestamp lets onCreate drop states older than 5000 ms.
        outState.putLong(SAVE_KEY_SESSION_TIME, System.currentTimeMillis());

        Log.i("SessionManager",
                String.format(Locale.US, "State saved: %s", currentState().name()));
    }

    /**
     * Null until onCreate runs, so currentState and the session methods must not be called before
     * it.
     */
    private StateMachine stateMachine;
    private final LifecycleTracker lifecycleTracker = new LifecycleTracker()
    {
        @Override
        void onBackground()
        {
            // 今のところ利用なし。ダミーkeep
            Log.i("SessionManager", "App going to background");
        }

        @Override
        void onForeground()
        {
            Log.i("SessionManager", "App coming back from background");
        }
    };
}
