package com.pelverel.sengineaiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

/**
 * The app's second process as the host gives it: the process list names the main and the ":solar"
 * process, SolarAttributionService is created in the latter, and bindService hands over its
 * binder. Calls into the binder run under the SDK's pid; once that pid is killed the binder is
 * dead, and the next BEGIN finds a new process.
 */
final class SolarProcess extends Binder {
    static final int HOST_PID = 4100;
    static final int SDK_PID = 4200;
    private IBinder endpoint;

    static void start() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(HOST_PID);
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Arrays.asList(
            new ActivityManager.RunningAppProcessInfo(application.getPackageName(), HOST_PID, null),
            new ActivityManager.RunningAppProcessInfo(application.getPackageName() + ":solar", SDK_PID, null)));
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, SolarAttributionService.class), new SolarProcess());
    }

    @Override
    public boolean isBinderAlive() {
        return !ShadowProcess.wasKilled(SDK_PID);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        ShadowProcess.setPid(SDK_PID);
        try {
            if (endpoint == null || ShadowProcess.wasKilled(SDK_PID)) {
                ShadowProcess.clearKilledProcesses();
                endpoint = Robolectric.buildService(SolarAttributionService.class).create().get().onBind(new Intent());
            }
            return endpoint.transact(code, data, reply, flags);
        } finally {
            ShadowProcess.setPid(HOST_PID);
        }
    }
}
