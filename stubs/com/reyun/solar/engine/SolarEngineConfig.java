/* Part of the stand-in for the Solar Engine attribution SDK (see SolarEngineManager). */
package com.reyun.solar.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribution listeners. The builder's switches select what a real SDK collects; this one
 * collects nothing, so it takes them and keeps none.
 */
public final class SolarEngineConfig {
    private OnAttributionListener acquisition, retargeting;

    private SolarEngineConfig() {}

    public void setUAAttributionListener(OnAttributionListener listener) { acquisition = listener; }

    public void setREAttributionListener(OnAttributionListener listener) { retargeting = listener; }

    List<OnAttributionListener> listeners() {
        List<OnAttributionListener> listeners = new ArrayList<>();
        if (acquisition != null) listeners.add(acquisition);
        if (retargeting != null) listeners.add(retargeting);
        return listeners;
    }

    public static final class Builder {
        public Builder supportMultiProcess(boolean value) { return this; }
        public Builder enableAttribution(boolean value) { return this; }
        public Builder enableSeparatedAttribution(boolean value) { return this; }
        public Builder enableAnalytics(boolean value) { return this; }
        public Builder isDebugModel(boolean value) { return this; }
        public Builder isGDPRArea(boolean value) { return this; }
        public Builder adPersonalizationEnabled(boolean value) { return this; }
        public Builder adUserDataEnabled(boolean value) { return this; }
        public Builder isOAIDEnabled(boolean value) { return this; }
        public Builder isImeiEnabled(boolean value) { return this; }
        public Builder isAndroidIDEnabled(boolean value) { return this; }
        public Builder withDisableOAIDRetry(boolean value) { return this; }
        public Builder witDisableGAIDRetry(boolean value) { return this; }
        public Builder enableDeferredDeeplink(boolean value) { return this; }
        public Builder enableLanguage(boolean value) { return this; }
        public Builder enableLocale(boolean value) { return this; }
        public Builder enableTimeZone(boolean value) { return this; }
        public Builder enableScreenWH(boolean value) { return this; }
        public Builder enableDensity(boolean value) { return this; }
        public Builder enableNetworkType(boolean value) { return this; }
        public Builder enableUA(boolean value) { return this; }
        public Builder enableIPV6Address(boolean value) { return this; }

        public SolarEngineConfig build() { return new SolarEngineConfig(); }
    }
}
