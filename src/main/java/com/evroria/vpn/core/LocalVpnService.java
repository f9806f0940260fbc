/*
 * Runs a Shadowsocks tunnel on a worker thread. onStartCommand sets the static IsRunning flag and
 * starts run(). run() builds a VPN interface that routes everything, opens an SSTunnel to the host
 * and port at the end of ProxyUrl, and polls every half second while IsRunning stays true. When
 * the flag is cleared or the tunnel dies, run() stops the tunnel, closes the interface, reports
 * Disconnected and any error, then stops the service. Reports go through a Handler made in
 * onCreate, so onCreate must come before run(), and listeners run on the thread that created the
 * Handler.
 */
package com.evroria.vpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import shadowsocks.SSTunnel;

/**
 * Runs the Shadowsocks tunnel to the server in ProxyUrl while IsRunning holds. Listeners hear of
 * it on the main thread.
 */
public class LocalVpnService extends VpnService implements Runnable {

    /**
     * Read once, at the start of run(); a change made while the tunnel is up has no effect until
     * the next start.
     */
    public static String ProxyUrl;
    /**
     * Shared between callers and the worker thread: set true on start, cleared from outside to end
     * the poll loop, and set false again by run() on every exit.
     */
    public static boolean IsRunning = false;

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning, long rx, long tx);

        void onLogReceived(String logString);
    }

    /**
     * Static, so listeners added before the service exists still hear from it;
     * addOnStatusChangedListener skips a listener that is already present.
     */
    private static final ArrayList<onStatusChangedListener> m_Listeners = new ArrayList<onStatusChangedListener>();
    private Handler m_Handler;

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        if (!m_Listeners.contains(listener)) {
            m_Listeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        m_Listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_Handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        // The connect and the polling block, so they run off the thread that delivered the start
        // command.
        new Thread(this, "LocalVpnService").start();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        ParcelFileDescriptor tun = null;
        SSTunnel tunnel = null;
        String error = null;
        try {
            // ss://method:password@host:port, split from the end since the password may hold any character
            String server = ProxyUrl.substring(ProxyUrl.lastIndexOf('@') + 1);
            int colon = server.lastIndexOf(':');
            tun = new Builder().setSession(server)
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            // A port that is not a number throws NumberFormatException, which ends in the same
            // Disconnected-plus-error path as a failed connect.
            tunnel = new SSTunnel(this, tun, server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            while (IsRunning) {
                if (!tunnel.isAlive()) {
                    // Rethrows the tunnel's own failure, so its text becomes the error posted
                    // after Disconnected.
                    throw tunnel.error;
                }
                // Posted on every pass, so listeners get running rx and tx totals about twice a
                // second.
                post("Connected", true, tunnel.rx, tunnel.tx);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            error = e.toString();
        }
        // Cleared here as well, so the flag reads false whether the loop ended on request or
        // through an exception.
        IsRunning = false;
        if (tunnel != null) {
            tunnel.stop();
        }
        try {
            if (tun != null) tun.close();
        } catch (IOException e) {
        }
        // The counters fall back to 0 when the tunnel was never created.
        post("Disconnected", false, tunnel == null ? 0 : tunnel.rx, tunnel == null ? 0 : tunnel.tx);
        if (error != null) {
            // A null isRunning makes post() deliver the error as a log line, after the
            // Disconnected status.
            post(error, null, 0, 0);
        }
        stopSelf();
    }

    /** Tells the listeners on the main thread; with no isRunning, text is a log line. */
    private void post(final String text, final Boolean isRunning, final long rx, final long tx) {
        m_Handler.post(new Runnable() {
            public void run() {
                // Iterates over a copy, so a listener may remove itself inside its callback
                // without breaking the loop.
                for (onStatusChangedListener listener : new ArrayList<onStatusChangedListener>(m_Listeners)) {
                    if (isRunning == null) {
                        listener.onLogReceived(text);
                    } else {
                        listener.onStatusChanged(text, isRunning, rx, tx);
                    }
                }
            }
        });
    }
}
