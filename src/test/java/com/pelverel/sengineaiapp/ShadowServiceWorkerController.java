/*
 * Supplies Robolectric with a ServiceWorkerController by replacing its static getInstance, so code
 * that asks for the controller gets one shared instance that does nothing.
 */
package com.pelverel.sengineaiapp;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's service worker controller, which Robolectric does not provide. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Returns null settings and ignores any client it is given, so callers must tolerate a null
     * ServiceWorkerWebSettings.
     */
    private static final ServiceWorkerController controller = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return controller; }
}
