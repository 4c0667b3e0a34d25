/*
 * Serializes the attribution lifecycle behind one monitor. begin() claims a single window, sets
 * the fence and starts the driver; business() forwards events only while that window is started;
 * invalidate() retires the instance for good. A generation counter is bumped on each start and
 * each invalidation, so late driver callbacks and in-flight business checks can detect that their
 * window is no longer current. Because begin() retires the fence before starting, a later instance
 * built on the same fence starts retired.
 */
package com.pelverel.sengineaiapp;

/** Serializes the only initialize/reset–stop/business boundary. */
public final class AttributionState {
    public interface Fence {
        /** Forbids future initialization; false when the fence could not be set. */
        boolean retire();

        /** True when initialization is already forbidden. */
        boolean retired();
    }

    private final AttributionDriver driver;
    private final Fence fence;
    private String status = "idle";
    /**
     * Id of the claimed window; null before begin() and after invalidate().
     */
    private String window;
    /**
     * Bumped on each start and each invalidation, so previously captured tokens become stale.
     */
    private long generation;
    private boolean retired;

    /**
     * If the fence is already retired, the object starts retired, and begin() only echoes
     * retired_cache_unverified.
     */
    public AttributionState(AttributionDriver driver, Fence fence) {
        this.driver = driver;
        this.fence = fence;
        retired = fence.retired();
        if (retired) status = "retired_cache_unverified";
    }

    public synchronized String status() { return status; }

    public synchronized boolean permitsInstallationContext(String attributionWindowId) {
        return !retired && window != null && window.equals(attributionWindowId)
            && ("started".equals(status) || "initialized_no_install_reporting".equals(status));
    }

    /**
     * Checks run in this order: retired; then the window id shape (16 to 96 letters, digits,
     * underscores or hyphens); then an existing window. For an existing window, the same id
     * returns the current status and a different id returns window_already_owned.
     */
    public synchronized void begin(String windowId, AttributionDriver.Completion completion) {
        if (retired) { completion.finish(status); return; }
        if (windowId == null || !windowId.matches("[A-Za-z0-9_-]{16,96}")) {
            completion.finish("invalid_window"); return;
        }
        if (window != null) {
            completion.finish(window.equals(windowId) ? status : "window_already_owned");
            return;
        }
        // The fence is set before the driver starts; if it cannot be set, nothing is started and
        // no window is claimed.
        if (!fence.retire()) {
            status = "fence_unavailable";
            completion.finish(status);
            return;
        }
        window = windowId;
        long token = ++generation;
        // The done flag lets the driver's report callback finish the completion at most once, even
        // if the driver reports repeatedly.
        boolean[] done = {false};
        status = "starting";
        try {
            // The monitor is held during beginWindow. The report callback re-enters it, which Java
            // allows on the same thread; on another thread it waits until begin() returns.
            driver.beginWindow(windowId, () -> current(token), reported -> {
                synchronized (AttributionState.this) {
                    // A report for an older token, or after invalidation, stops the driver again
                    // and answers retired_late_init without changing status.
                    if (!current(token)) {
                        quiesce();
                        if (!done[0]) { done[0] = true; completion.finish("retired_late_init"); }
                        return;
                    }
                    // Only these three reports are kept as status; anything else, including null,
                    // becomes start_failed and retires the instance.
                    if ("started".equals(reported)
                        || "prepared_no_reporting".equals(reported)
                        || "initialized_no_install_reporting".equals(reported)) {
                        status = reported;
                    } else {
                        status = "start_failed";
                        invalidate();
                    }
                    if (done[0]) return;
                    done[0] = true;
                    completion.finish(status);
                }
            });
        } catch (Throwable failure) {
            status = "start_failed";
            invalidate();
            completion.finish(status);
        }
    }

    public synchronized String business(String attributionWindowId, AttributionBusinessEvent event) {
        // Requires status to be exactly started, so initialized_no_install_reporting passes
        // permitsInstallationContext but is blocked here.
        if (event == null || !"started".equals(status)
            || !permitsInstallationContext(attributionWindowId)) return "blocked";
        // The captured token makes the driver's check fail if the window is invalidated while the
        // event is in flight.
        long token = generation;
        try {
            return driver.business(attributionWindowId, event,
                () -> current(token) && "started".equals(status));
        } catch (Throwable failure) {
            return "unknown";
        }
    }

    private synchronized boolean current(long token) {
        return !retired && window != null && generation == token;
    }

    private void quiesce() {
        try {
            if (!driver.stop()) status = "stop_failed";
        } catch (Throwable failure) {
            status = "stop_failed";
        }
    }

    /**
     * Idempotent. Bumping generation and clearing window make every outstanding token stale before
     * the driver is stopped.
     */
    public synchronized void invalidate() {
        if (retired) return;
        retired = true;
        ++generation;
        window = null;
        quiesce();
        // A stop failure keeps stop_failed, and a start failure start_failed, instead of being
        // overwritten.
        if (!"stop_failed".equals(status) && !"start_failed".equals(status))
            status = driver.runtimeStopSupported() ? "stopped_cache_unverified" : "prepared_retired";
    }

    /** Invalidates only when a window has been claimed. */
    public synchronized void invalidateStartedWindow() {
        if (window != null) invalidate();
    }

    /**
     * Retires first when needed, then asks the driver to stop again and returns that second
     * result, so a driver stop can run twice.
     */
    public synchronized boolean stopped() {
        if (!retired) invalidate();
        try {
            return driver.stop();
        } catch (Throwable failure) {
            status = "stop_failed";
            return false;
        }
    }

    /**
     * Does not retire the instance or check status; any driver exception reports false.
     */
    public synchronized boolean identityCleared() {
        try {
            return driver.clearIdentity();
        } catch (Throwable failure) {
            return false;
        }
    }

    public boolean queuePurged() {
        return false;
    }
}
