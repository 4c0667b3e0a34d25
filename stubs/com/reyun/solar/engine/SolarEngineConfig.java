/* Part of the stand-in for the Solar Engine attribution SDK (see SolarEngineManager). */
package com.reyun.solar.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The SDK's switches as the builder was given them, and the attribution listeners. */
public final class SolarEngineConfig {
    private final Map<String, Boolean> switches;
    private OnAttributionListener acquisition, retargeting;

    private SolarEngineConfig(Map<String, Boolean> switches) {
        this.switches = Collections.unmodifiableMap(new LinkedHashMap<>(switches));
    }

    public void setUAAttributionListener(OnAttributionListener listener) { acquisition = listener; }

    public void setREAttributionListener(OnAttributionListener listener) { retargeting = listener; }

    List<OnAttributionListener> listeners() {
        List<OnAttributionListener> listeners = new ArrayList<>();
        if (acquisition != null) listeners.add(acquisition);
        if (retargeting != null) listeners.add(retargeting);
        return listeners;
    }

    public static final class Builder {
        private final Map<String, Boolean> switches = new LinkedHashMap<>();

        private Builder set(String name, boolean value) {
            switches.put(name, value);
            return this;
        }

        public Builder supportMultiProcess(boolean value) { return set("supportMultiProcess", value); }
        public Builder enableAttribution(boolean value) { return set("attribution", value); }
        public Builder enableSeparatedAttribution(boolean value) { return set("separatedAttribution", value); }
        public Builder enableAnalytics(boolean value) { return set("analytics", value); }
        public Builder isDebugModel(boolean value) { return set("debug", value); }
        public Builder isGDPRArea(boolean value) { return set("gdprArea", value); }
        public Builder adPersonalizationEnabled(boolean value) { return set("adPersonalization", value); }
        public Builder adUserDataEnabled(boolean value) { return set("adUserData", value); }
        public Builder isOAIDEnabled(boolean value) { return set("oaid", value); }
        public Builder isImeiEnabled(boolean value) { return set("imei", value); }
        public Builder isAndroidIDEnabled(boolean value) { return set("androidId", value); }
        public Builder withDisableOAIDRetry(boolean value) { return set("disableOaidRetry", value); }
        public Builder witDisableGAIDRetry(boolean value) { return set("disableGaidRetry", value); }
        public Builder enableDeferredDeeplink(boolean value) { return set("deferredDeeplink", value); }
        public Builder enableLanguage(boolean value) { return set("language", value); }
        public Builder enableLocale(boolean value) { return set("locale", value); }
        public Builder enableTimeZone(boolean value) { return set("timeZone", value); }
        public Builder enableScreenWH(boolean value) { return set("screenSize", value); }
        public Builder enableDensity(boolean value) { return set("density", value); }
        public Builder enableNetworkType(boolean value) { return set("networkType", value); }
        public Builder enableUA(boolean value) { return set("userAgent", value); }
        public Builder enableIPV6Address(boolean value) { return set("ipv6Address", value); }

        public SolarEngineConfig build() { return new SolarEngineConfig(switches); }
    }
}
