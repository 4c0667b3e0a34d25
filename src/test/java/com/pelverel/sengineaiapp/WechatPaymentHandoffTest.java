/*
 * Checks WechatPaymentHandoff's rules with a hand-driven clock instead of real time. The rules are
 * one attempt at a time, one completion per attempt, matching response tokens, the overall
 * deadline, the grace period after the owner returns, and owner-only pause, resume and destroy.
 * TestClock implements the handoff's Scheduler: timers are stored with their due times and run
 * only when a test calls advance. Tests can also set now directly to jump time without running
 * timers.
 */
package com.pelverel.sengineaiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WechatPaymentHandoffTest {
    /** A clock that only moves when told to, running the tasks that fall due. */
    private static final class TestClock implements WechatPaymentHandoff.Scheduler {
        /**
         * Holds due times at the same index as tasks; each entry is a one-element array so that
         * the cancellation lambda can change it.
         */
        private final List<long[]> due = new ArrayList<>();
        private final List<Runnable> tasks = new ArrayList<>();
        long now, lastDelay;

        @Override public WechatPaymentHandoff.Cancellation after(long delayMs, Runnable task) {
            lastDelay = delayMs;
            long[] at = {now + delayMs};
            due.add(at);
            tasks.add(task);
            // Cancelling pushes the due time to Long.MAX_VALUE, so advance never runs that task.
            return () -> at[0] = Long.MAX_VALUE;
        }

        @Override public long now() { return now; }

        void advance(long ms) {
            now += ms;
            for (int i = 0; i < tasks.size(); i++) {
                if (due.get(i)[0] <= now) {
                    // The due time is cleared before the task runs, so each task runs at most once
                    // even if advance is called again.
                    due.get(i)[0] = Long.MAX_VALUE;
                    tasks.get(i).run();
                }
            }
        }
    }

    private final TestClock clock = new TestClock();
    private final WechatPaymentHandoff handoff = new WechatPaymentHandoff(clock);
    private final List<WechatPaymentHandoff.Outcome> outcomes = new ArrayList<>();
    private final Object owner = new Object();

    @Test
    public void onlyOneAttemptAtATimeAndEachCompletesOnce() {
        // A second begin is refused while the first attempt is still open.
        assertTrue(handoff.begin(owner, "prepay-1", outcomes::add));
        assertFalse(handoff.begin(owner, "prepay-2", outcomes::add));
        assertTrue(handoff.respond("prepay-1", null, 0));
        assertFalse(handoff.respond("prepay-1", null, 0));
        // Advancing by the whole deadline adds nothing, because the attempt has already completed
        // with RETURNED.
        clock.advance(WechatPaymentHandoff.DEADLINE_MS);
        assertEquals(List.of(WechatPaymentHandoff.Outcome.RETURNED), outcomes);
        assertTrue(handoff.begin(owner, "prepay-2", outcomes::add));
    }

    @Test
    public void aResponseMustNameTheActiveToken() {
        handoff.begin(owner, "prepay-1", outcomes::add);
        // A response must carry the active token in prepayId or extData; blanks, another token, or
        // two disagreeing tokens are all refused.
        assertFalse(handoff.respond(null, "", 0));
        assertFalse(handoff.respond("prepay-2", null, 0));
        assertFalse(handoff.respond(null, "prepay-2", 0));
        assertFalse(handoff.respond("prepay-1", "prepay-2", 0));
        // A token in extData alone is enough, and code -1 maps to UNKNOWN.
        assertTrue(handoff.respond(null, "prepay-1", -1));
        assertEquals(List.of(WechatPaymentHandoff.Outcome.UNKNOWN), outcomes);
    }

    @Test
    public void theDeadlineEndsAnUnansweredAttempt() {
        handoff.begin(owner, "prepay-1", outcomes::add);
        // One millisecond short of the deadline nothing has happened; the final millisecond ends
        // the attempt as UNKNOWN.
        clock.advance(WechatPaymentHandoff.DEADLINE_MS - 1);
        assertTrue(outcomes.isEmpty());
        clock.advance(1);
        assertEquals(List.of(WechatPaymentHandoff.Outcome.UNKNOWN), outcomes);
    }

    @Test
    public void aReturnWithoutAnswerEndsAfterTheGrace() {
        handoff.begin(owner, "prepay-1", outcomes::add);
        // A resume with no pause before it starts no grace timer, so advancing by the grace here
        // ends nothing.
        handoff.resume(owner);
        clock.advance(WechatPaymentHandoff.RETURN_GRACE_MS);
        handoff.pause(owner);
        handoff.resume(owner);
        // Pausing again cancels the grace timer started by the resume above.
        handoff.pause(owner);
        clock.advance(WechatPaymentHandoff.RETURN_GRACE_MS);
        assertTrue(outcomes.isEmpty());
        // A pause from another object is ignored; the owner's earlier pause still counts, so the
        // next resume starts the grace.
        handoff.pause(new Object());
        handoff.resume(owner);
        clock.advance(WechatPaymentHandoff.RETURN_GRACE_MS - 1);
        assertTrue(outcomes.isEmpty());
        clock.advance(1);
        assertEquals(List.of(WechatPaymentHandoff.Outcome.UNKNOWN), outcomes);
    }

    @Test
    public void theGraceIsCappedByTheDeadline() {
        handoff.begin(owner, "prepay-1", outcomes::add);
        handoff.pause(owner);
        // Setting now directly jumps time without running the deadline timer.
        clock.now = WechatPaymentHandoff.DEADLINE_MS - 800;
        handoff.resume(owner);
        // Only 800 ms remain before the deadline, so the grace delay is cut to 800.
        assertEquals(800, clock.lastDelay);
        clock.now = WechatPaymentHandoff.DEADLINE_MS;
        handoff.resume(owner);
        // A resume at the deadline itself ends the attempt at once as UNKNOWN, without waiting for
        // any timer.
        assertEquals(List.of(WechatPaymentHandoff.Outcome.UNKNOWN), outcomes);
    }

    @Test
    public void onlyTheOwnersDestroyEndsTheAttempt() {
        handoff.begin(owner, "prepay-1", outcomes::add);
        // Destroy from an object other than the owner leaves the attempt open.
        handoff.destroy(new Object());
        assertTrue(outcomes.isEmpty());
        handoff.destroy(owner);
        assertEquals(List.of(WechatPaymentHandoff.Outcome.UNKNOWN), outcomes);
    }
}
