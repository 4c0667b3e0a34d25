/* Part of the stand-in for the Solar Engine attribution SDK (see SolarEngineManager). */
package com.reyun.solar.engine.infos;

public enum PresetEventType {
    AppInstall
}
