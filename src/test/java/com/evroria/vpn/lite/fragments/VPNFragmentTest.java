/*
 * Robolectric tests that drive the VPN screen through the Host helpers: tap the switch, grant
 * consent, run the service's start command, then read the log list and the status texts. connect()
 * and log() are shared by the tests. The first test runs a loopback server on a background thread
 * that records the two credential lines it receives into a StringBuilder, which the test reads
 * once the screen shows Connected. The second test points the profile at a port with no listener.
 * The third checks what clearing the log keeps.
 */
package com.evroria.vpn.lite.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.evroria.vpn.lite.Host;
import com.evroria.vpn.lite.ProtectedBaseApplication;
import com.evroria.vpn.lite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VPNFragmentTest extends Host {

    /** Taps Connect, gives consent and runs the start on the bound service. */
    private void connect() {
        click(R.id.switchButton);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Sending RESULT_OK back for the recorded consent request acts as the user accepting the
        // VPN prompt.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        idle();
        // Robolectric only records started services, so the test runs the recorded start intent
        // through onStartCommand itself.
        vpnService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    /** The log tab's entries without their time. */
    private List<String> log() {
        ListView list = (ListView) activity.findViewById(R.id.statusList);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Drops the first eight characters of every entry, so an entry shorter than that would
            // throw.
            lines.add(list.getAdapter().getItem(i).toString().substring(8));
        }
        return lines;
    }

    private void assertLogged(String... expected) {
        List<String> log = log();
        int at = 0;
        for (String line : expected) {
            // Matches in order but not adjacently: for log [a, x, b] and expected (a, b), a is
            // found at 0 so at becomes 1, then b is found at index 1 of [x, b] so at becomes 3. A
            // repeated expected line needs a second occurrence.
            int found = log.subList(at, log.size()).indexOf(line);
            assertTrue(line + " in " + log, found >= 0);
            at += found + 1;
        }
    }

    @Test
    public void connectLogsEachStepUntilDisconnect() throws Exception {
        // Port 0 picks a free port; the backlog of one is enough for the single client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final StringBuilder account = new StringBuilder();
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                account.append(in.readLine()).append(':').append(in.readLine());
                // Blocks until the client closes, which keeps the session up while the test checks
                // the Connected state.
                in.read();
            } catch (Exception e) {
            }
        }).start();
        localServer(server.getLocalPort());
        start();
        connect();
        waitFor(() -> text(R.id.serverStatus).equals("Connected"));
        assertEquals("Disconnect", text(R.id.switchButton));
        assertLogged("Using VPN service", "[START] service requested", "Resolving server host", "Connecting to server",
                "Server: Local", "Getting server configuration", "Pushing request to server", "Assigning IP address", "Connected");
        assertEquals("me:pw", account.toString());

        click(R.id.switchButton);
        waitFor(() -> text(R.id.switchButton).equals("Connect"));
        assertEquals("Disconnected", text(R.id.serverStatus));
        assertLogged("Connected", "[STOP] service requested", "Disconnected");
        server.close();
    }

    @Test
    public void connectAsksForTheAccountThenFailsWhereNothingListens() throws Exception {
        // Binding and then closing frees a port that nothing listens on, so the connect attempt
        // fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        localServer(closed.getLocalPort());
        // With no stored user, tapping the switch opens the account dialog before consent is
        // asked.
        ProtectedBaseApplication.getSharedPreferences().edit().remove("user").commit();
        start();
        click(R.id.switchButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edUsername)).setText("me");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        connect();
        waitFor(() -> log().contains("Disconnected"));
        assertEquals("Connect", text(R.id.switchButton));
    }

    @Test
    public void clearLeavesTheHeaderLines() {
        start();
        vpnService.log("OpenVPN Start");
        idle();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.clear);
        List<String> log = log();
        // Two header lines plus "Log Cleared" remain; the "OpenVPN Start" entry logged above is
        // gone.
        assertEquals(3, log.size());
        assertTrue(log.get(0).startsWith("Running on "));
        assertTrue(log.get(1).startsWith("Application version: "));
        assertEquals("Log Cleared", log.get(2));
    }
}
