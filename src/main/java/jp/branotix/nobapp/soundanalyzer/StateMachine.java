/*
 * Runs a table-driven state machine in which each (source state, event) pair maps to one target
 * state and a delay, and an event with no entry leaves the state unchanged. processEvent applies
 * an event at once. postEvent runs it on a new thread after the delay of the transition from the
 * state current at posting, and only the latest pending thread may act. On a change, the leaving
 * state's listener gets onEnter, then the state switches, the global listener is told, and the
 * entered state's listener gets onExit; every processed event is logged.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ステートマシン。
 */
public class StateMachine {

    /**
     * 状態を表す。実際の状態 ({@link State}) の種類はアプリ毎に定義する。
     */
    interface State {
    }

    /**
     * 状態が遷移したときに「遷移前の状態」「遷移後の状態」「イベント」を引数として呼ばれるリスナ。
     */
    interface StateListener {
        void onTransition(State previous, State current, Event event);
    }

    /**
     * イベントを表す。実際のイベント ({@link Event}) の種類はアプリ毎に定義する。
     */
    interface Event {
    }

    /**
     * 状態毎に登録し、その状態からの遷移の前、およびその状態への遷移の後に呼ばれるリスナ。
     */
    interface TransitionListener {
        /**
         * Called on the listener registered for the state being left, before currentState is
         * updated; targetState is the state being entered.
         */
        void onEnter(Event event, State targetState);

        /**
         * Called on the listener registered for the state being entered, after currentState is
         * updated; sourceState is the state that was left.
         */
        void onExit(State sourceState, Event event);
    }

    private static final class Transition {
        final long delay;
        final State target;

        Transition(State target, long delay) {
            this.target = target;
            this.delay = delay;
        }
    }

    private static final class TransitionTable {
        private final Map<State, Map<Event, Transition>> transitionsByState = new HashMap<>();

        void add(State sourceState, Event event, State targetState, long delay) {
            Map<Event, Transition> transitions = transitionsByState.get(sourceState);
            if (transitions == null) {
                transitions = new HashMap<>();
                transitionsByState.put(sourceState, transitions);
            }
            if (transitions.containsKey(event)) {
                // Each source state accepts one transition per event, so registering the same pair
                // twice fails at once.
                throw new AssertionError("duplicate transition");
            }
            transitions.put(event, new Transition(targetState, delay));
        }

        Transition find(State sourceState, Event event) {
            Map<Event, Transition> transitions = transitionsByState.get(sourceState);
            if (transitions == null) {
                return null;
            }
            return transitions.get(event);
        }
    }

    private final TransitionTable transitions = new TransitionTable();
    private final Map<State, TransitionListener> listeners = new HashMap<>();
    /**
     * kk prints hours as 01 to 24.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("kk:mm:ss.SS", Locale.US);
    private StateListener globalListener = null;
    /**
     * This is the only scheduled thread allowed to process its event; replacing or clearing it
     * makes any older thread drop its event when it wakes.
     */
    private Thread pendingThread = null;
    private int transitionCount = 0;
    private State currentState;

    public StateMachine(State initial) {
        currentState = initial;
    }

    private synchronized void notifyExit(State previous, Event event) {
        // This reads currentState, and processEvent calls it after the switch, so it reaches the
        // listener of the state just entered.
        TransitionListener listener = listeners.get(currentState);
        if (listener != null) {
            listener.onExit(previous, event);
        }
    }

    private synchronized void notifyEnter(Event event, State previous) {
        // processEvent calls this before the switch, so it reaches the listener of the state being
        // left.
        TransitionListener listener = listeners.get(currentState);
        if (listener != null) {
            listener.onEnter(event, previous);
        }
    }

    private synchronized void notifyTransition(State previous, Event event) {
        if (globalListener != null) {
            globalListener.onTransition(previous, currentState, event);
        }
    }

    private State resolveNext(Event event) {
        Transition transition = transitions.find(currentState, event);
        return transition == null ? currentState : transition.target;
    }

    private void logTransition(State switchedFrom, State switchedTo, Event event) {
        Package pkg = getClass().getPackage();
        // With no package there is no log tag, so nothing is logged and transitionCount does not
        // advance.
        if (pkg == null) {
            return;
        }
        Log.d(pkg.getName(),
                String.format("State [%d] %s: %s --[%s]--> %s ************************", transitionCount++, timeFormat.format(new Date()), switchedFrom.toString(), event.toString(), switchedTo.toString()));
    }

    private synchronized void scheduleEvent(final Event event, final long delay) {
        // The new thread replaces the previous one without interrupting it; the old thread still
        // sleeps, then finds it is no longer pendingThread and does nothing.
        pendingThread = new Thread() {
            public void run() {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex) {
                        // An interrupt comes from a direct processEvent, which has already cleared
                        // pendingThread.
                        return;
                    }
                }
                // Checking and processing under the machine's lock keeps a concurrent processEvent
                // or postEvent from slipping in between.
                synchronized (StateMachine.this) {
                    if (pendingThread == Thread.currentThread()) {
                        processEvent(event);
                    }
                }
            }
        };
        pendingThread.start();
    }

    public StateMachine addTransition(State sourceState, Event event, State targetState) {
        return addTransition(sourceState, event, targetState, 0);
    }

    public StateMachine addTransition(State sourceState, Event event, State targetState, long delay) {
        transitions.add(sourceState, event, targetState, delay);
        return this;
    }

    /**
     * 指定のイベントが発生したものとして、処理を行う。<br>
     * {@link #postEvent(Event)}メソッドで処理のスケジューリングを行っている場合、遅延時間のスケジューリングはキャンセルされ、このイベントは処理されない。<br>
     *
     * @param event イベント
     */
    public synchronized void processEvent(Event event) {
        if (pendingThread != null) {
            if (pendingThread != Thread.currentThread()) {
                pendingThread.interrupt();
                pendingThread = null;
                return;
            } else {
                // Here the pending thread itself is delivering its event, so it clears itself and
                // goes on.
                pendingThread = null;
            }
        }
        State previous = currentState;
        State next = resolveNext(event);
        // Listeners fire only on a real change; a transition back to the same state notifies
        // nobody, and only the log line is written.
        if (next != currentState) {
            notifyEnter(event, next);
            currentState = next;
            notifyTransition(previous, event);
            notifyExit(previous, event);
        }
        logTransition(previous, next, event);
    }

    public synchronized State getState() {
        return currentState;
    }

    /**
     * 指定のイベントの発生をスケジューリングする。<br>
     * このメソッド呼び出し以前に別のイベントが発生していた場合、その発生をスケジューリングした前回のイベントの発生はキャンセルされる。<br>
     *
     * @param event イベント
     */
    public synchronized void postEvent(Event event) {
        // The delay comes from the state current now, but the thread later resolves the event
        // against the state current then, so a change in between can apply a different transition.
        Transition transition = transitions.find(currentState, event);
        if (transition != null) {
            scheduleEvent(event, transition.delay);
        } else {
            // An unknown event still goes through a thread, with no sleep, so it is handled
            // asynchronously and leaves the state unchanged.
            scheduleEvent(event, 0);
        }
    }

    public synchronized StateMachine addStateListener(State state, TransitionListener listener) {
        listeners.put(state, listener);
        return this;
    }

    public synchronized StateMachine setGlobalListener(StateListener listener) {
        globalListener = listener;
        return this;
    }
}
