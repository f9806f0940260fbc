package com.evroria.vpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Holds a partial wake lock from start to destroy, so the connection is not dropped while the
 * device sleeps.
 */
public class KeepAliveService extends Service {

    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // A partial lock keeps the CPU running while the screen and keyboard may switch off.
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Evroria:KeepAlive");
        mWakeLock.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the single acquire in onCreate, so the lock lives only as long as the
        // service.
        mWakeLock.release();
        super.onDestroy();
    }
}
