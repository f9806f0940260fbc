/*
 * The base class for the Robolectric tests. start() builds VPNServices itself and registers its
 * binder for bind requests to that component, then runs the launcher activity through setup() and
 * drains the main looper. Helpers write fixture files and preferences, run the looper, poll while
 * background threads work, open drawer entries, read text and click views. finish() takes the
 * activity through pause, stop and destroy after each test.
 */
package com.evroria.vpn.lite;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.evroria.vpn.core.VPNServices;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone would: ProtectedBaseApplication, then the launcher activity, with
 * VPNServices bound for the fragments that bind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected Application app;
    protected VPNServices vpnService;
    protected EvroriaVPNActivity activity;
    private ActivityController<EvroriaVPNActivity> controller;

    protected EvroriaVPNActivity start() {
        app = RuntimeEnvironment.getApplication();
        // Created before the activity, so the binder is registered by the time a fragment binds in
        // onResume.
        vpnService = Robolectric.buildService(VPNServices.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VPNServices.class),
                vpnService.onBind(new Intent("net.openvpn.openvpn.BIND")));
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(EvroriaVPNActivity.class).setup();
        activity = controller.get();
        idle();
        // Binding is recorded as a start; only the starts that follow are of interest.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A server list and profile pointing at a server on this machine, with an account stored. */
    protected void localServer(int port) throws IOException {
        write("configcfg.json", "{\"Version\":\"1.4\",\"Message\":\"Hello\",\"NewUP\":\"\",\"Server\":"
                + "[{\"Name\":\"Local\",\"IP\":\"127.0.0.1\",\"Method\":\"aes-256-cfb\"}]}");
        // The placeholder host in the remote line lets the profile rewrite be seen; the port is
        // the one given.
        write("OpenVPN.ovpn", "client\nremote vpn.example " + port + "\nauth-user-pass\n");
        // Sets "First" false, the value a first start leaves, and stores an account with the given
        // port; commit writes synchronously, so start() sees these values.
        ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("First", false).putString("user", "me")
                .putString("vpnpass", "pw").putString("sspass", "secret").putInt("port", port).commit();
    }

    private void write(String name, String text) throws IOException {
        // Mode 0 is MODE_PRIVATE, which replaces any existing file.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 25 ms, about five seconds, draining the looper each time so posted
        // callbacks run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Checked once more so a timeout fails as an assertion.
        assertTrue(condition.call());
    }

    /**
     * Performs the drawer entry's action as if it were selected, then runs what it posted.
     */
    protected void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
