/* Part of the stand-in for the Solar Engine attribution SDK (see SolarEngineManager). */
package com.reyun.solar.engine;

public interface InitializationCallback {
    /** 0 when the SDK is ready. */
    void onInitializationCompleted(int code);
}
