/*
 * Stand-in for the Solar Engine attribution SDK, an attribution and ad service that no registry
 * here serves. It logs each event it is given with android.util.Log instead of sending it. Its
 * initialize answers 0 once preInit has happened; no attribution server can be reached here, so
 * after that it reports an attribution failure to each listener set on the config.
 */
package com.reyun.solar.engine;

import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.infos.SECustomEventModel;
import com.reyun.solar.engine.infos.SELoginEventModel;

import org.json.JSONObject;

public final class SolarEngineManager {
    /** Answered to initialize before preInit. */
    public static final int ERROR_NOT_PREINITIALIZED = 101;
    /** Reported to each attribution listener: no attribution server is reachable. */
    public static final int ERROR_ATTRIBUTION_UNREACHABLE = 202;
    private static final String TAG = "SolarEngine";
    private static final SolarEngineManager instance = new SolarEngineManager();
    private Context context;

    private SolarEngineManager() {}

    public static SolarEngineManager getInstance() { return instance; }

    public void disableAutoTrack() {}

    public void disableAutoTrackAppClick() {}

    public void disableAutoTrackApViewScreen() {}

    public synchronized void preInit(Context context, String appKey) { this.context = context; }

    public void initialize(Context context, String appKey, SolarEngineConfig config,
                           InitializationCallback callback) {
        synchronized (this) {
            if (this.context == null) {
                callback.onInitializationCompleted(ERROR_NOT_PREINITIALIZED);
                return;
            }
        }
        callback.onInitializationCompleted(0);
        for (OnAttributionListener listener : config.listeners()) {
            listener.onAttributionFail(ERROR_ATTRIBUTION_UNREACHABLE);
        }
    }

    public void setPresetEventProperties(PresetEventType type, JSONObject properties) {
        Log.i(TAG, "preset " + type + " " + properties);
    }

    public void track(SECustomEventModel event) {
        Log.i(TAG, "track " + event.eventName + " " + event.customProperties);
    }

    public void trackAppLogin(SELoginEventModel event) {
        Log.i(TAG, "login " + event.loginType + " " + event.loginStatus + " " + event.customProperties);
    }
}
