/*
 * Tracks one external payment handoff at a time and reduces it to a single Outcome delivered
 * through its Completion. begin records the attempt and schedules a two-minute deadline. The
 * owner's pause and resume calls detect the user leaving and coming back, and a return with no
 * response resolves as UNKNOWN after a 1.5 second grace. respond maps the result code of a payment
 * response. finish is the single exit: it clears the attempt, cancels pending tasks and completes,
 * and all entry points synchronize on the instance while the Scheduler supplies time and delayed
 * tasks.
 */
package com.pelverel.sengineaiapp;

final class WechatPaymentHandoff {
    static final long DEADLINE_MS = 2 * 60 * 1_000L;
    static final long RETURN_GRACE_MS = 1_500L;

    /**
     * Injected clock and timer; after must return a handle whose cancel stops the task from
     * running.
     */
    interface Scheduler {
        Cancellation after(long delayMs, Runnable task);
        long now();
    }

    interface Cancellation {
        void cancel();
    }

    enum Outcome {
        RETURNED,
        CANCELED,
        UNKNOWN,
        LAUNCH_FAILED,
        UNAVAILABLE
    }

    interface Completion {
        void complete(Outcome outcome);
    }

    private final Scheduler scheduler;
    /**
     * At most one attempt at a time; null means idle.
     */
    private Attempt active;

    WechatPaymentHandoff(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Returns false with no side effects while an attempt is active; otherwise it validates its
     * inputs and throws if any is missing.
     */
    synchronized boolean begin(Object owner, String token, Completion completion) {
        if (active != null) {
            return false;
        }
        if (owner == null || token == null || token.isEmpty() || completion == null) {
            throw new IllegalArgumentException("Missing handoff identity");
        }
        active = new Attempt(owner, token, completion, scheduler.now() + DEADLINE_MS);
        active.deadlineTask = scheduler.after(
                DEADLINE_MS,
                () -> finish(token, Outcome.UNKNOWN)
        );
        return true;
    }

    /**
     * The owner is compared by identity, so only the object that began the attempt affects it.
     * Incrementing resumeEpoch invalidates a grace task that is already queued.
     */
    synchronized void pause(Object owner) {
        if (active == null || active.owner != owner) {
            return;
        }
        active.leftForeground = true;
        active.resumeEpoch += 1;
        if (active.returnTask != null) {
            active.returnTask.cancel();
        }
        active.returnTask = null;
    }

    synchronized void resume(Object owner) {
        if (active == null || active.owner != owner) {
            return;
        }
        // Checked before leftForeground, so a resume after the deadline finishes the attempt even
        // if the app never left.
        long remaining = active.deadline - scheduler.now();
        if (remaining <= 0) {
            finish(active.token, Outcome.UNKNOWN);
            return;
        }
        if (!active.leftForeground) {
            return;
        }
        active.leftForeground = false;
        Attempt attempt = active;
        // The grace is capped by the time left: with 800 ms remaining the task runs after 800 ms
        // instead of 1500. It finishes only if no later pause or resume changed the epoch.
        long epoch = ++attempt.resumeEpoch;
        attempt.returnTask = scheduler.after(
                Math.min(RETURN_GRACE_MS, remaining),
                () -> {
                    synchronized (WechatPaymentHandoff.this) {
                        if (active == attempt && attempt.resumeEpoch == epoch) {
                            finish(attempt.token, Outcome.UNKNOWN);
                        }
                    }
                }
        );
    }

    synchronized void destroy(Object owner) {
        if (active != null && active.owner == owner) {
            // The owner going away always resolves as UNKNOWN.
            finish(active.token, Outcome.UNKNOWN);
        }
    }

    synchronized boolean respond(
            String expectedToken,
            String responseToken,
            int resultCode
    ) {
        if (active == null) {
            return false;
        }
        // A response must carry at least one token, and each token it carries must match the
        // active attempt.
        boolean hasExpected = expectedToken != null && !expectedToken.isEmpty();
        boolean hasResponse = responseToken != null && !responseToken.isEmpty();
        if ((!hasExpected && !hasResponse)
                || (hasExpected && !active.token.equals(expectedToken))
                || (hasResponse && !active.token.equals(responseToken))) {
            return false;
        }
        // 0: returned, -2: canceled, anything else: unknown
        Outcome outcome = resultCode == 0
                ? Outcome.RETURNED
                : resultCode == -2
                ? Outcome.CANCELED
                : Outcome.UNKNOWN;
        return finish(active.token, outcome);
    }

    /**
     * Stale tokens are ignored, so a late deadline or grace task for a finished attempt does
     * nothing. active is cleared before completion runs, so the completion may begin a new
     * attempt; it runs while the lock is held.
     */
    synchronized boolean finish(String token, Outcome outcome) {
        if (active == null || !active.token.equals(token)) {
            return false;
        }
        Attempt complete = active;
        active = null;
        if (complete.deadlineTask != null) {
            complete.deadlineTask.cancel();
        }
        if (complete.returnTask != null) {
            complete.returnTask.cancel();
        }
        complete.completion.complete(outcome);
        return true;
    }

    /**
     * Per-attempt state; the two Cancellation handles let finish stop whichever tasks are still
     * pending.
     */
    private static final class Attempt {
        final Object owner;
        final String token;
        final Completion completion;
        final long deadline;
        Cancellation deadlineTask;
        Cancellation returnTask;
        boolean leftForeground;
        long resumeEpoch;

        Attempt(
                Object owner,
                String token,
                Completion completion,
                long deadline
        ) {
            this.owner = owner;
            this.token = token;
            this.completion = completion;
            this.deadline = deadline;
        }
    }
}
