/*
 * Drives the main activity through Host. Each test calls start(), works the drawer menu or the
 * views, runs the main looper, and then checks stored preferences, files in the app's files
 * directory, dialogs, toasts, snackbars and started activities. The update test points the JVM's
 * HTTP proxy properties at a local HttpServer and changes the body it serves between steps. This
 * covers a bad reply, a newer list and an unreachable server in turn.
 */
package com.evroria.vpn.lite;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evroria.vpn.lite.fragments.SSFragment;
import com.evroria.vpn.lite.fragments.VPNFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EvroriaVPNActivityTest extends Host {

    private SharedPreferences prefs() {
        return ProtectedBaseApplication.getSharedPreferences();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The first child fragment of the fragment in containerView, which these tests treat as the
     * Home page.
     */
    private Fragment home() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView)
                .getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Reads the whole file as UTF-8 and throws if the file does not exist.
     */
    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
    }

    @Test
    public void firstStartImportsTheBundledServerListAndProfile() throws Exception {
        start();
        assertEquals("EvroriaVPN Lite", activity.getSupportActionBar().getTitle());
        // The first start copies the bundled list, version 1.4, and the profile, then clears the
        // "First" flag.
        assertTrue(file("configcfg.json").contains("\"Version\": \"1.4\""));
        assertTrue(file("OpenVPN.ovpn").contains("auth-user-pass"));
        assertFalse(prefs().getBoolean("First", true));
    }

    @Test
    public void choosingAServerStoresItsAddressAndMethod() {
        start();
        assertEquals("Config Version 1.4", text(R.id.newsTitle));
        Spinner servers = (Spinner) activity.findViewById(R.id.serverSpin);
        assertEquals("Japan 1", servers.getItemAtPosition(1));
        // The selection callback is posted to the looper, so idle() must run before the stored
        // values are checked.
        servers.setSelection(1);
        idle();
        assertEquals(1, prefs().getInt("ServerSpin", 0));
        assertEquals("jp1.vpn-server.example", prefs().getString("IP", ""));
        assertEquals("aes-256-cfb", prefs().getString("Method", ""));

        Fragment home = home();
        // Detaching and reattaching rebuilds the page's view; the spinner must still hold all
        // three servers afterwards.
        home.getFragmentManager().beginTransaction().detach(home).commitNow();
        home.getFragmentManager().beginTransaction().attach(home).commitNow();
        assertEquals(3, ((Spinner) activity.findViewById(R.id.serverSpin)).getCount());
    }

    @Test
    public void accountDialogStoresTheAccount() {
        start();
        drawer(R.id.account);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edUsername)).setText("me");
        ((EditText) dialog.findViewById(R.id.edPassword)).setText("vpn");
        ((EditText) dialog.findViewById(R.id.edPasswordSS)).setText("ss");
        ((EditText) dialog.findViewById(R.id.edPort)).setText("8388");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("me", prefs().getString("user", ""));
        assertEquals("vpn", prefs().getString("vpnpass", ""));
        assertEquals("ss", prefs().getString("sspass", ""));
        assertEquals(8388, prefs().getInt("port", 0));

        // A second save with an empty port must store 0 rather than keep 8388. Reading with
        // default -1 proves a value was actually written.
        drawer(R.id.account);
        ((EditText) dialog().findViewById(R.id.edPort)).setText("");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, prefs().getInt("port", -1));
    }

    @Test
    public void vpnModeSwitchesToShadowsocks() {
        start();
        // With "ckvpn" unset, its default of true picks the OpenVPN page.
        assertEquals(VPNFragment.class, home().getClass());
        drawer(R.id.mode);
        AlertDialog dialog = dialog();
        CheckBox ckovpn = (CheckBox) dialog.findViewById(R.id.ckovpn);
        assertTrue(ckovpn.isChecked());
        // Checking the Shadowsocks box unchecks the OpenVPN one, so the two act as a choice of
        // one.
        dialog.findViewById(R.id.ckss).performClick();
        assertFalse(ckovpn.isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean("ckvpn", true));
        assertTrue(prefs().getBoolean("ckss", false));
        // Both the toolbar title and the Home page follow the saved mode.
        assertEquals("Evroria SS", activity.getSupportActionBar().getTitle());
        assertEquals(SSFragment.class, home().getClass());
    }

    @Test
    public void updateReplacesTheServerListWithANewerVersion() throws Exception {
        // A valid list, newer than the bundled 1.4, with no servers.
        final String served = "{\"Version\":\"1.5\",\"Message\":\"New list\",\"NewUP\":\"Two servers added\",\"Server\":[]}";
        // A one-element array, so the handler lambda can see the body change from one step to the
        // next.
        final String[] body = {"Not found"};
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The JVM-wide proxy settings send plain HTTP requests that honour them to the local
        // server, whatever host the update link names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            start();
            String bundled = file("configcfg.json");
            drawer(R.id.update);
            // The first body, "Not found", is not JSON. It must give a parse-error toast, no
            // dialog and an unchanged file.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Json parsing error"));
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals(bundled, file("configcfg.json"));

            body[0] = served;
            drawer(R.id.update);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Server Update", dialogText(dialog(), android.support.v7.appcompat.R.id.alertTitle));
            // In this dialog the negative button is the one that applies the update.
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(served, file("configcfg.json"));
            assertEquals("1.5", prefs().getString("curver", ""));
            assertEquals("New list", prefs().getString("Message", ""));
            assertEquals("Successfully updated", text(android.support.design.R.id.snackbar_text));

            // With the server stopped the request cannot connect, and the failure is shown in a
            // snackbar.
            server.stop(0);
            drawer(R.id.update);
            waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null
                    && text(android.support.design.R.id.snackbar_text).equals(activity.getString(R.string.import_url_open_fail)));
        } finally {
            // Runs even when a step fails, so the server and the proxy properties do not leak into
            // other tests.
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void supportOpensTheSupportPage() {
        start();
        drawer(R.id.support);
        // Robolectric records the started activity instead of opening it, so the intent can be
        // inspected.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://community.example/support", intent.getDataString());
    }

    @Test
    public void guideShowsTheUserGuide() {
        start();
        drawer(R.id.guide);
        assertEquals("Contact your respective reseller for SS tutorial!", dialogText(dialog(), android.R.id.message));
    }

    @Test
    public void aboutShowsTheAboutPage() {
        start();
        drawer(R.id.about);
        assertTrue(dialogText(dialog(), android.R.id.message).contains("An OpenVPN and Shadowsocks client."));
    }
}
