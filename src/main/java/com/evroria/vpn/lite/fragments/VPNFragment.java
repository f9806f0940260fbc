/*
 * Adds the service link to SSFragment's screen. While resumed it binds VPNServices and attaches as
 * an EventReceiver, so each service event updates the status text and the button; onPause detaches
 * and unbinds. The Connect button checks for a stored account, then starts or stops by its own
 * label. startVPNService sends the profile text to the service itself, not a file path. Service
 * log lines are ignored and no configure intent is offered.
 */
package com.evroria.vpn.lite.fragments;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evroria.vpn.core.VPNServices;
import com.evroria.vpn.lite.ProtectedBaseApplication;
import com.evroria.vpn.lite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * The OpenVPN-mode home: SSFragment's server list, with Connect running VPNServices on
 * files/OpenVPN.ovpn aimed at the chosen server. getServer() is SSFragment's.
 */
public class VPNFragment extends SSFragment implements VPNServices.EventReceiver {

    private VPNServices mService;
    /**
     * True only between a successful bindService in onResume and the unbind in onPause.
     */
    private boolean mBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, so this cast needs the service in the same
            // process; attaching replays its last event at once.
            mService = ((VPNServices.LocalBinder) service).getService();
            mService.client_attach(VPNFragment.this);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only drops the reference; no detach is possible once the connection is lost.
            mService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A view keeps one click listener, so this replaces any listener set in
        // super.onCreateView.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = ProtectedBaseApplication.getSharedPreferences();
                // Ask for the account through the drawer's Account entry until a user and VPN password are stored
                if (prefs.getString("user", "").equals("") || prefs.getString("vpnpass", "").equals("")) {
                    ((NavigationView) getActivity().findViewById(R.id.shitstuff)).getMenu().performIdentifierAction(R.id.account, 0);
                } else if (switchButton.getText().toString().equals("Connect")) {
                    // Only the label "Connect" starts a connection. Any other label stops the
                    // running client, and the tap does nothing while the service is unbound.
                    connect();
                } else if (mService != null) {
                    mService.stop_connection();
                }
            }
        });
        return v;
    }

    @Override
    protected void startVPNService() {
        SharedPreferences prefs = ProtectedBaseApplication.getSharedPreferences();
        try {
            Scanner scanner = new Scanner(new File(getActivity().getFilesDir(), "OpenVPN.ovpn"));
            // "\A" matches only at the start of input, so the single token is the whole file.
            String profile = scanner.useDelimiter("\\A").next();
            scanner.close();
            profile = profile.replaceAll("(?m)^remote\\s+\\S+", "remote " + prefs.getString("IP", ""));
            getActivity().startService(new Intent(getActivity(), VPNServices.class).putExtra("profile", profile)
                    .putExtra("username", prefs.getString("user", "")).putExtra("password", prefs.getString("vpnpass", "")));
        } catch (FileNotFoundException e) {
            // A missing profile is only reported in a toast; no service is started.
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching again tells this fragment the service's current state.
        mBound = getActivity().bindService(new Intent(getActivity(), VPNServices.class).setAction("net.openvpn.openvpn.BIND"), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        if (mBound) {
            if (mService != null) {
                // Detached before unbinding so the service stops calling a paused fragment.
                mService.client_detach(this);
            }
            getActivity().unbindService(mConnection);
            mBound = false;
            mService = null;
        }
        super.onPause();
    }

    @Override
    public void event(VPNServices.EventMsg eventMsg) {
        boolean down = eventMsg.name.equals("DISCONNECTED");
        // CONNECTED and DISCONNECTED are shown as "Connected" and "Disconnected"; every other
        // event name is passed on as it stands.
        onLogReceived(eventMsg.name.equals("CONNECTED") ? "Connected" : down ? "Disconnected" : eventMsg.name);
        // Every event except DISCONNECTED, intermediate ones included, sets the label to
        // "Disconnect", so the next tap stops a connection that is still in progress.
        switchButton.setText(down ? "Connect" : "Disconnect");
    }

    @Override
    public void log(VPNServices.LogMsg logMsg) {
    }

    @Override
    public PendingIntent get_configure_intent(int tosend) {
        // Null leaves establish() without a configure intent from this receiver.
        return null;
    }
}
