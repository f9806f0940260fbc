/*
 * Shows the VPN connection's progress as a scrolling list of timestamped lines. onCreateView
 * builds a fresh list and adapter, seeds it with a device line and an app-version line, then binds
 * to VPNServices. Once connected, the fragment passes itself to client_attach, and log turns raw
 * service lines that contain known markers into readable entries through addLog. addLog relies on
 * onCreateView having created mCalendar, arrayList and adapter first. onDestroy detaches and
 * unbinds, and the clear menu item resets the list to the header lines plus a "Log Cleared" line.
 */
package com.evroria.vpn.lite.fragments;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evroria.vpn.core.VPNServices;
import com.evroria.vpn.lite.EvroriaVPNActivity;
import com.evroria.vpn.lite.ProtectedBaseApplication;
import com.evroria.vpn.lite.R;

import java.util.ArrayList;
import java.util.Calendar;

public class VPNLogFragment extends Fragment implements VPNServices.EventReceiver {
    private VPNServices mBoundService =null;
    private boolean mBound = false;

    /**
     * One Calendar is reused for every timestamp, so each caller sets it to the current time
     * before reading hour and minute.
     */
    private Calendar mCalendar;
    class LogServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast only holds when the binder is the service's LocalBinder, which requires an
            // in-process service.
            mBoundService = ((VPNServices.LocalBinder)service).getService();

            // Attaching right after connecting is what lets log callbacks reach this fragment;
            // nothing is logged from the service before this point.
            mBoundService.client_attach(VPNLogFragment.this);


        }

        public void onServiceDisconnected(ComponentName name)
        {
            // The service is gone, so it is not detached from later. The binding is still
            // released on unbind.
            mBoundService = null;

        }
    }
    private ListView list;
    /**
     * Each onCreateView replaces both, so a later view drops entries shown by an earlier one.
     */
    private ArrayList<Spanned> arrayList;
    private ArrayAdapter<Spanned> adapter;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        View pView = inflater.inflate(R.layout.log_fragment, null);
        // Without this, onCreateOptionsMenu is never called and the clear item never appears.
        setHasOptionsMenu(true);
        mCalendar = Calendar.getInstance();

        // Produces text such as "Running on brand model (product) maker, Android API 23", using
        // the string form of the SDK level.
        String device = "Running on " +Build.BRAND + " " + Build.MODEL
                + " (" + Build.PRODUCT + ") " + Build.MANUFACTURER + ", "
                + "Android API " + Build.VERSION.SDK;

        list = (ListView) pView.findViewById(R.id.statusList);

        arrayList = new ArrayList<Spanned>();
        // The adapter wraps arrayList itself, so entries added to the list appear once
        // notifyDataSetChanged is called.
        adapter = new ArrayAdapter<Spanned>(getContext(), R.layout.item_text, arrayList);
        list.setAdapter(adapter);

        // Both header lines share this one clock reading.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // With hour 9 and minute 5 the entry reads "[09:05] text". It goes through Html.fromHtml,
        // so tags such as <b> render as formatting rather than as text.
        arrayList.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), device)));
        String appVersion = String.format("Application version: %1$s Build %2$s", getVersionName(), getVersionCode());

        arrayList.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), appVersion)));
        adapter.notifyDataSetChanged();
        doBindService();
        return pView;
    }
    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
    public void doBindService()
    {

        FragmentActivity activity = getActivity();

        Intent intent = new Intent(getActivity(), VPNServices.class).setAction("net.openvpn.openvpn.BIND");
        // BIND_AUTO_CREATE starts the service if it is not already running, so the log works
        // before any connection is requested.
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        // Set without checking bindService's result, so doUnbindService will still try to unbind.
        mBound = true;

    }
    /**
     * Unbinds whenever a bind was made, even if the service has gone or has not connected yet, so
     * a second call is a no-op. The client is detached before unbinding, so no callbacks reach a
     * fragment that is going away.
     */
    protected void doUnbindService()
    {
        if (mBoundService!=null)
        {
            mBoundService.client_detach(this);
        }
        if (mBound)
        {
            getActivity().unbindService(mConnection);

            mBoundService = null;
            mBound = false;
        }
    }

    /**
     * Initialised at construction, so it already exists when onCreateView calls doBindService.
     */
    private ServiceConnection mConnection= new LogServiceConnection();

    private void stop()
    {
        doUnbindService();
    }

    @Override
    public void event(VPNServices.EventMsg eventMsg) {

    }

    @Override
    public void log(VPNServices.LogMsg logMsg) {
        String cmd = logMsg.line;
        // The checks are independent, not else-if, so one line can add several entries, in the
        // order of these blocks. For example, "EVENT: WAIT_PROXY" adds "Waiting for proxy" and
        // then "Waiting for server reply", and "EVENT: RECONNECTING" adds "Reconnecting..." and
        // then "Connecting to server".
        if(cmd.contains("OpenVPN Start")){
            addLog("<b>Using VPN service</b>");
            addLog("<b>[START] service requested</b>");
        }
        if(cmd.contains("RESOLVE")){
            addLog("Resolving server host");
        }
        if(cmd.contains("WAIT_PROXY")){
            addLog("Waiting for proxy");
        }
        if(cmd.contains("EVENT: WAIT")){
            addLog("Waiting for server reply");
        }
        if(cmd.contains("EVENT: RECONNECTING")){
            addLog("Reconnecting...");
        }
        if(cmd.contains("CONNECTING")){
            addLog("Connecting to server");
        }
        if(cmd.contains("GET_CONFIG")){
            // The server name and the stored "Message" preference are logged just before the
            // configuration step; a missing preference shows as an empty message.
            addLog("<b>Server: </b>"+ VPNFragment.getServer());
            addLog("<b>Server Message </b>"+ ProtectedBaseApplication.getSharedPreferences().getString("Message",""));
            addLog("Getting server configuration");
        }
        if(cmd.contains("PUSH_REQUEST")){
            addLog("Pushing request to server");
        }
        if(cmd.contains("EVENT: AUTH_FAILED")){
            addLog("Authentication Failed");
        }
        if(cmd.contains("ASSIGN_IP")){
            addLog("Assigning IP address");
        }
        if(cmd.contains("EVENT: CONNECTED")){
            addLog("<b>Connected</b>");
        }
        if(cmd.contains("DISCONNECTED")){
            addLog("<b>Disconnected</b>");
        }
        if(cmd.contains("OpenVPN Stop")){
            addLog("<b>[STOP] service requested</b>");
        }
    }

    public void addLog(String text){
        // Timestamps have minute resolution, so entries made in the same minute share a stamp.
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        arrayList.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE), text)));
        adapter.notifyDataSetChanged();
    }

    String getVersionName() {
        // Falls back to "0.0" when the lookup throws, for example when no activity is attached.
        // getVersionCode likewise falls back to 1.
        String versionName = "0.0";

        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return versionName;
    }
    int getVersionCode() {
        int versionCode = 1;

        try {
            versionCode = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        return versionCode;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch(item.getItemId()) {
            case R.id.clear:
                // ArrayAdapter.clear empties the list it wraps, which is arrayList, so the lines
                // added below start a new log.
                adapter.clear();

                adapter.notifyDataSetChanged();
                mCalendar.setTimeInMillis(System.currentTimeMillis());


                String device = "Running on " + Build.BRAND + " " + Build.MODEL
                        + " (" + Build.PRODUCT + ") " + Build.MANUFACTURER + ", "
                        + "Android API " + Build.VERSION.SDK;
                arrayList.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE), device)));

                String appVersion = String.format("Application version: %1$s Build %2$s", getVersionName(), getVersionCode());
                arrayList.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE), appVersion)));
                arrayList.add(Html.fromHtml(String.format("[%1$02d:%2$02d] %3$s",
                        mCalendar.get(Calendar.HOUR_OF_DAY),
                        mCalendar.get(Calendar.MINUTE), "Log Cleared")));

                adapter.notifyDataSetChanged();
                break;
            default:
                // Other items are left to the superclass, and its result is returned.
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    @Override
    public PendingIntent get_configure_intent(int tosend) {

            FragmentActivity activity = getActivity();

            Intent intent = new Intent(activity, EvroriaVPNActivity.class);
            // tosend is the request code. FLAG_CANCEL_CURRENT cancels any existing matching
            // PendingIntent before a new one is made, so a holder of the old one can no longer
            // fire it.
            return PendingIntent.getActivity(getActivity(), tosend, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The log menu is inflated before the superclass call, so its items come first.
        inflater.inflate(R.menu.log_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
