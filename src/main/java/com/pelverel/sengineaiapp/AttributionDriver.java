package com.pelverel.sengineaiapp;

import java.util.Map;

/** One regional attribution SDK as AttributionState and SenclubAttributionPlugin drive it. */
public interface AttributionDriver {
    /** Asked before each step; false once the generation that started the step has ended. */
    interface Current {
        boolean valid();
    }

    /** Receives the driver's status for a start. */
    interface Completion {
        void finish(String status);
    }

    void begin(Current current, Completion completion);

    void beginWindow(String receipt, Current current, Completion completion);

    String business(String receipt, AttributionBusinessEvent event, Current current);

    /** True once the SDK is confirmed stopped. */
    boolean stop();

    boolean runtimeStopSupported();

    boolean clearIdentity();

    String provider();

    String version();

    String lastNativeEventUUID();

    String lastBusinessEventUUID();

    String lastBusinessEventName();

    String lastBusinessStatus();

    int businessAttemptCount();

    int businessSdkSubmittedCount();

    String installationEventUUID();

    Map<String, Object> lastAcquisitionAttribution();

    Map<String, Object> lastRetargetingAttribution();
}
