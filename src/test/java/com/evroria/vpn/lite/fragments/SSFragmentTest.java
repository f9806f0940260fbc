/*
 * Runs the Shadowsocks page against local sockets. Before each test, ssMode sets "ckvpn" false and
 * makes VpnService.prepare report that no consent is needed, so Connect goes straight to starting
 * services. Robolectric only records service starts. connect() therefore checks the next started
 * service is LocalVpnService and runs it from the recorded intent. Tests then poll the page's text
 * while the tunnel thread works.
 */
package com.evroria.vpn.lite.fragments;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evroria.vpn.core.KeepAliveService;
import com.evroria.vpn.core.LocalVpnService;
import com.evroria.vpn.lite.Host;
import com.evroria.vpn.lite.ProtectedBaseApplication;
import com.evroria.vpn.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SSFragmentTest extends Host {

    @Before
    public void ssMode() {
        ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckvpn", false).commit();
        // A null prepare result means VPN permission is already granted.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Taps Connect and runs the service that it starts, as the phone would. */
    private ServiceController<LocalVpnService> connect() {
        click(R.id.switchButton);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and startId 1; this runs onCreate and onStartCommand, which starts the tunnel
        // thread.
        return Robolectric.buildService(LocalVpnService.class, intent).create().startCommand(0, 1);
    }

    private String startedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void connectRunsTheTunnelUntilDisconnect() throws Exception {
        // Port 0 picks a free port; backlog 1 is enough for the single connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Accepts one connection, sends five bytes, then blocks on read until the other side
        // closes.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write("hello".getBytes());
                socket.getInputStream().read();
            } catch (Exception e) {
            }
        }).start();
        localServer(server.getLocalPort());
        start();
        // With the keep box checked, connecting also starts KeepAliveService.
        click(R.id.ckKeep);
        ServiceController<LocalVpnService> service = connect();
        assertEquals("ss://aes-256-cfb:secret@127.0.0.1:" + server.getLocalPort(), LocalVpnService.ProxyUrl);
        // "hello" is five bytes, so "5 B" shows the tunnel received all of them.
        waitFor(() -> text(R.id.bytes_in).equals("5 B"));
        assertEquals("Connected", text(R.id.serverStatus));
        assertEquals("Disconnect", text(R.id.switchButton));
        assertEquals(KeepAliveService.class.getName(), startedService());

        // The second tap disconnects, and run() then ends by calling stopSelf.
        click(R.id.switchButton);
        waitFor(() -> text(R.id.switchButton).equals("Connect"));
        assertEquals("Disconnected", text(R.id.serverStatus));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        server.close();

        // KeepAliveService is built directly to check that the wake lock is held from create until
        // destroy.
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        keepAlive.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unreachableServerShowsItsError() throws Exception {
        // Opening and closing the socket leaves a port with no listener, so the connect is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        localServer(closed.getLocalPort());
        start();
        connect();
        waitFor(() -> text(R.id.serverStatus).contains("ConnectException"));
        assertEquals("Connect", text(R.id.switchButton));
        // run() clears the flag on failure as well.
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void connectWithoutPortOrPasswordAsksForTheAccount() {
        start();
        click(R.id.switchButton);
        assertEquals("Evroria Account", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
