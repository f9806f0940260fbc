/*
 * Runs one OpenVPN client at a time and relays its callbacks to attached receivers. A start intent
 * with a "profile" extra stops any current client and runs a new OpenVPNClient on its own thread.
 * The client calls event() and log() from that thread, and both hand their work to the main-thread
 * Handler created in onCreate. There, ASSIGN_IP builds the VPN interface and DISCONNECTED closes
 * it, the event is kept as the last event, and every attached receiver is told. Receivers get this
 * object through the LocalBinder, which is returned only for the BIND action, and then call
 * client_attach and client_detach.
 */
package com.evroria.vpn.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import net.openvpn.openvpn.OpenVPNClient;

/**
 * Runs the OpenVPN profile it is started with (extras "profile", "username", "password") and tells
 * its clients of each event and log line on the main thread.
 */
public class VPNServices extends VpnService implements OpenVPNClient.Callback {

    public interface EventReceiver {
        void event(EventMsg eventMsg);

        void log(LogMsg logMsg);

        /**
         * establish() calls this on each attached receiver with 0; since each non-null result
         * replaces the previous one, the last receiver that returns an intent wins.
         */
        PendingIntent get_configure_intent(int tosend);
    }

    public static class EventMsg {
        public String name;
        public String info;
    }

    public static class LogMsg {
        public String line;
    }

    public class LocalBinder extends Binder {
        public VPNServices getService() {
            return VPNServices.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * add does not check for duplicates, so attaching twice delivers each message twice; remove
     * drops only one occurrence.
     */
    private final ArrayList<EventReceiver> clients = new ArrayList<EventReceiver>();
    private Handler mHandler;
    private OpenVPNClient mClient;
    private ParcelFileDescriptor mTun;
    /**
     * Replayed by client_attach; written only on the main thread inside event().
     */
    private EventMsg mLastEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action falls through to VpnService's own binding.
        if ("net.openvpn.openvpn.BIND".equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    /** A new client hears the last event at once, so it shows the current state. */
    public void client_attach(EventReceiver client) {
        clients.add(client);
        if (mLastEvent != null) {
            client.event(mLastEvent);
        }
    }

    public void client_detach(EventReceiver client) {
        clients.remove(client);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a profile, starts nothing and leaves any current client
        // running.
        if (intent != null && intent.hasExtra("profile")) {
            // Stopping first keeps at most one client alive.
            stop_connection();
            log("OpenVPN Start");
            mClient = new OpenVPNClient(intent.getStringExtra("profile"), intent.getStringExtra("username"), intent.getStringExtra("password"), this);
            new Thread(mClient, "OpenVPNClient").start();
        }
        return START_NOT_STICKY;
    }

    public void stop_connection() {
        if (mClient != null) {
            // Logged before the stop, so the request comes ahead of the client's DISCONNECTED.
            log("OpenVPN Stop");
            mClient.stop();
            // Cleared so a second stop_connection, for example from onDestroy, does nothing.
            mClient = null;
        }
    }

    @Override
    public void onDestroy() {
        stop_connection();
        super.onDestroy();
    }

    @Override
    public void event(final String name, final String info) {
        // Each event is also logged as a line of the form "EVENT: name info".
        log("EVENT: " + name + " " + info);
        mHandler.post(new Runnable() {
            public void run() {
                EventMsg eventMsg = new EventMsg();
                eventMsg.name = name;
                eventMsg.info = info;
                // Stored before the receivers are told, so a receiver that attaches later sees
                // this same event.
                mLastEvent = eventMsg;
                if (name.equals("ASSIGN_IP")) {
                    establish(info);
                } else if (name.equals("DISCONNECTED")) {
                    closeTun();
                }
                for (EventReceiver client : new ArrayList<EventReceiver>(clients)) {
                    client.event(eventMsg);
                }
            }
        });
    }

    @Override
    public void log(final String line) {
        mHandler.post(new Runnable() {
            public void run() {
                LogMsg logMsg = new LogMsg();
                logMsg.line = line;
                for (EventReceiver client : new ArrayList<EventReceiver>(clients)) {
                    client.log(logMsg);
                }
            }
        });
    }

    private void establish(String address) {
        try {
            Builder builder = new Builder().setSession("OpenVPN")
                    .addAddress(InetAddress.getByName(address), 24)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            for (EventReceiver client : clients) {
                PendingIntent intent = client.get_configure_intent(0);
                if (intent != null) {
                    builder.setConfigureIntent(intent);
                }
            }
            mTun = builder.establish();
        } catch (IOException e) {
            // On failure the error goes out as a log line and mTun keeps its previous value.
            log(e.toString());
        }
    }

    private void closeTun() {
        try {
            if (mTun != null) mTun.close();
        } catch (IOException e) {
        }
        // Set to null so a later closeTun does nothing.
        mTun = null;
    }
}
