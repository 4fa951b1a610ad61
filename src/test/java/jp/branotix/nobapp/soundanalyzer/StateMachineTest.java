/*
 * Builds a three-state machine with two instant transitions, one transition delayed by 100 ms, a
 * listener on state B and a global listener, all of which log to calls. The tests check which
 * events move the state, the order in which the listeners fire, and how a posted delayed event
 * behaves with or without a direct event before it fires.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The session's state machine: its transitions, listeners and delayed events. */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    enum S implements StateMachine.State { A, B, C }

    enum E implements StateMachine.Event { GO, BACK, LATER }

    private final List<String> calls = new ArrayList<>();

    private StateMachine machine() {
        return new StateMachine(S.A)
                .addTransition(S.A, E.GO, S.B)
                .addTransition(S.B, E.BACK, S.A)
                .addTransition(S.A, E.LATER, S.C, 100)
                .addStateListener(S.B, new StateMachine.TransitionListener() {
                    @Override public void onEnter(StateMachine.Event event, StateMachine.State target) { calls.add("leaving B for " + target); }
                    @Override public void onExit(StateMachine.State source, StateMachine.Event event) { calls.add("in B from " + source); }
                })
                .setGlobalListener((previous, current, event) -> calls.add(previous + "-" + event + "->" + current));
    }

    @Test
    public void eventsMoveAlongTheTableAndOthersAreIgnored() {
        StateMachine machine = machine();
        // BACK has no transition from A, so it changes nothing and logs nothing.
        machine.processEvent(E.BACK);
        assertEquals(S.A, machine.getState());
        machine.processEvent(E.GO);
        // The second GO arrives in B, where GO has no transition, so it adds no entries.
        machine.processEvent(E.GO);
        machine.processEvent(E.BACK);
        assertEquals(S.A, machine.getState());
        // The expected list fixes the order: on entering B, the global entry comes first, then the
        // B listener's (source, event) callback; on leaving B, the (event, target) callback comes
        // before the global entry.
        assertEquals(List.of("A-GO->B", "in B from A", "leaving B for A", "B-BACK->A"), calls);
    }

    @Test
    public void aPostedEventWaitsItsDelayUnlessADirectEventCancelsIt() throws Exception {
        StateMachine machine = machine();
        machine.postEvent(E.LATER);
        assertEquals(S.A, machine.getState());
        // Sleeping, not idling the looper, is enough for the posted event to take effect.
        Thread.sleep(300);
        assertEquals(S.C, machine.getState());

        StateMachine other = machine();
        other.postEvent(E.LATER);
        // As the assertion below states, a direct event while a posted one is pending cancels the
        // posted one and moves nothing itself, so the state stays A.
        other.processEvent(E.GO);
        Thread.sleep(300);
        assertEquals("both the posted and the direct event are dropped", S.A, other.getState());
    }
}
