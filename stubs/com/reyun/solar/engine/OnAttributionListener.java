/* Part of the stand-in for the Solar Engine attribution SDK (see SolarEngineManager). */
package com.reyun.solar.engine;

import org.json.JSONObject;

public interface OnAttributionListener {
    void onAttributionSuccess(JSONObject data);

    void onAttributionFail(int errorCode);
}
