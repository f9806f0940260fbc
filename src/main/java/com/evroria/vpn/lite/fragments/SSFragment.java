/*
 * Shows the VPN connection screen. It lists servers from a JSON file in app-private storage and
 * copies the chosen server's address and cipher method into preferences. It then starts or stops a
 * local VPN service, using a proxy URL built from those preferences. Connecting needs a nonzero
 * port and a nonempty password; until both are stored, the button opens an account dialog instead.
 * The fragment registers as a status listener of the VPN service when its view is built and
 * unregisters in onDestroy; each callback updates the byte counters, the status text and the
 * button label. That label also serves as the connection state that connect reads.
 */
package com.evroria.vpn.lite.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evroria.vpn.core.KeepAliveService;
import com.evroria.vpn.core.LocalVpnService;
import com.evroria.vpn.lite.ProtectedBaseApplication;
import com.evroria.vpn.lite.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSFragment extends Fragment implements AdapterView.OnItemSelectedListener, LocalVpnService.onStatusChangedListener  {

    /**
     * Ties the system VPN consent result received in onActivityResult back to the request started
     * in connect.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 1985;
	/**
	 * Static so that getServer can read the selection without a fragment reference; it holds a
	 * spinner only after onCreateView has run.
	 */
	private static Spinner serverSpin;
	protected Button switchButton;
	private TextView status, received, sent;
	private TextView newsTitle;
	private CheckBox ckKeep;


	/**
	 * Returns the display name of the selected server and requires a built view with a selected
	 * item.
	 */
	public static String getServer() {
		return serverSpin.getSelectedItem().toString();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onLogReceived(String logString) {
		// An empty message leaves the current status text in place; bold tags are stripped before
		// the text is shown.
		if (!logString.equals(""))
			status.setText(logString.replace("<b>","").replace("</b>",""));
		// With keep-alive checked, the plain messages Connected and Disconnected start and stop
		// the keep-alive service; any other message only changes the status text.
		if (ckKeep.isChecked()){
			if (logString.replace("<b>","").replace("</b>","").equals("Connected")){
				getActivity().startService(new Intent(getActivity(),KeepAliveService.class));
			}
			if (logString.replace("<b>","").replace("</b>","").equals("Disconnected")){
				getActivity().stopService(new Intent(getActivity(), KeepAliveService.class));
			}
		}
	}

	/**
	 * Formats the received and sent byte counts, passes the status text on to onLogReceived, and
	 * sets the button label from the running flag, which connect later reads.
	 */
	@Override
	public void onStatusChanged(String status, Boolean isRunning, long rx, long tx) {
		 
		
		 sent.setText(render_bandwidth(tx));
		 received.setText(render_bandwidth(rx));
		 onLogReceived(status);
		if (isRunning){ 
			 switchButton.setText("Disconnect");
		}else{
			 switchButton.setText("Connect");
		}
	}

	
	protected void startVPNService() {

		LocalVpnService.ProxyUrl = "ss://" + ProtectedBaseApplication.getSharedPreferences().getString("Method", "aes-256-cfb") + ":" + ProtectedBaseApplication.getSharedPreferences().getString("sspass", "") + "@" + ProtectedBaseApplication.getSharedPreferences().getString("IP", "sg1.vpn-server.example") + ":" +  ProtectedBaseApplication.getSharedPreferences().getInt("port", 0);
		getActivity().startService(new Intent(getActivity(), LocalVpnService.class));



	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Only the VPN consent request is handled here. A refusal restores the Connect label, and
		// any other request code goes to the superclass.
		if(request == START_VPN_SERVICE_REQUEST_CODE)
		{
			if (result == Activity.RESULT_OK){
				startVPNService();
			}
			else{
				switchButton.setText("Connect");
			}
			
		}
		else{super.onActivityResult(request, result, data);}
	}

	protected void connect() {
		// The button label is the connection state: Connect means start, and any other label means
		// stop.
		if(switchButton.getText().toString().equals("Connect"))
		{
			// prepare returns null when consent has already been granted, so the service starts at
			// once. Otherwise the consent screen opens, and onActivityResult finishes the start.
			Intent vpnIntent = VpnService.prepare(getActivity());
			if(vpnIntent != null) {
				startActivityForResult(vpnIntent, START_VPN_SERVICE_REQUEST_CODE);
			}else {
				startVPNService();
			}}
		else {
			// Stopping only clears the static flag; this method does not call stopService.
			LocalVpnService.IsRunning = false;
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.homess_fragment, null);

		setHasOptionsMenu(true);
                    // Exit if the app label or package name has been altered
                    ApplicationInfo app = getActivity().getApplicationInfo();
	    	        PackageManager pm = getActivity().getPackageManager();
	   	            String title,packageName;
	   	            title = (String)pm.getApplicationLabel(app);
	   	            packageName = getActivity().getPackageName();
	            	// Repeats the identity check from application start. A label or package name
	            	// that differs from the utility object's values shows a message and ends the
	            	// process before any view is bound.
	            	if (!title.equals(ProtectedBaseApplication.getUtils().name()) || !packageName.equals(ProtectedBaseApplication.getUtils().packagename()))
                              { 
                              Toast.makeText(getContext(),"Please download the real apk of this app! Fuck you remodder .!.",Toast.LENGTH_LONG).show();
                              System.exit(0);
                              }
		received = (TextView) v.findViewById(R.id.bytes_in);
		sent = (TextView) v.findViewById(R.id.bytes_out);
		status = (TextView) v.findViewById(R.id.serverStatus);
		serverSpin = (Spinner) v.findViewById(R.id.serverSpin);
		serverSpin.setOnItemSelectedListener(this);
		switchButton = (Button) v.findViewById(R.id.switchButton);
		newsTitle = (TextView) v.findViewById(R.id.newsTitle);
		ckKeep= (CheckBox) v.findViewById(R.id.ckKeep);
		// Restores the keep-alive checkbox from preferences; the click listener below writes each
		// change back at once.
		if(ProtectedBaseApplication.getSharedPreferences().getBoolean("ckKeep", false))
		{ckKeep.setChecked(true);}
		else{ckKeep.setChecked(false);}

		ckKeep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ckKeep.isChecked())
					ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckKeep", false).commit();
				else
					ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckKeep", true).commit();
			}
		});
		
		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A port of 0 or an empty password counts as missing account details. The click
				// then opens the dialog instead of connecting, and the user must tap the button
				// again after saving.
				int port = ProtectedBaseApplication.getSharedPreferences().getInt("port", 0);
				String password = ProtectedBaseApplication.getSharedPreferences().getString("sspass", "");

				// Ask for account details until a port and password are stored
				if (port ==0 || password.equals("")){

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					final View dialoglayout = inflater.inflate(R.layout.dialog_account, null);
					builder.setTitle("Evroria Account");
					final EditText edPassword = (EditText)dialoglayout.findViewById(R.id.edPassword);
					final EditText edSSPassword = (EditText) dialoglayout.findViewById(R.id.edPasswordSS);
					final EditText edUsername = (EditText) dialoglayout.findViewById(R.id.edUsername);
					final EditText edPort = (EditText) dialoglayout.findViewById(R.id.edPort);

					// The dialog fields are filled from stored values, so the port field shows 0
					// when no port has been set.
					edPassword.setText(ProtectedBaseApplication.getSharedPreferences().getString("vpnpass",""));
					edSSPassword.setText(ProtectedBaseApplication.getSharedPreferences().getString("sspass",""));
					edUsername.setText(ProtectedBaseApplication.getSharedPreferences().getString("user",""));
					edPort.setText(String.valueOf(ProtectedBaseApplication.getSharedPreferences().getInt("port",0)));


					builder.setView(dialoglayout);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each value is committed in its own edit, so pressing OK makes four
							// separate synchronous writes.
							ProtectedBaseApplication.getSharedPreferences().edit().putString("vpnpass",edPassword.getText().toString()).commit();
							ProtectedBaseApplication.getSharedPreferences().edit().putString("sspass",edSSPassword.getText().toString()).commit();
							ProtectedBaseApplication.getSharedPreferences().edit().putString("user",edUsername.getText().toString()).commit();
							int enteredPort;
							try {
								enteredPort = Integer.parseInt(edPort.getText().toString());
							} catch (NumberFormatException e) {
								// A blank or invalid port counts as unset
								enteredPort = 0;
							}
							ProtectedBaseApplication.getSharedPreferences().edit().putInt("port", enteredPort).commit();
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();


				}else {
					connect();
				}



			}
		});


		// conf returns an empty string when the file is missing or unreadable. Parsing that empty
		// text throws a JSON error, which shows a toast and leaves the server list empty.
		String conf = conf(getContext());
		serverList.clear();
		parse(conf);
		loadSpinnerData();
		// Registered only after the views are bound, since the callbacks write to them; onDestroy
		// removes it again.
		LocalVpnService.addOnStatusChangedListener(this);
		return v;
	}

	/**
	 * Appended to by parse, and cleared before each parse so that a recreated view lists each
	 * server once.
	 */
	ArrayList<String> serverList = new ArrayList<String>();
	
	/**
	 * Restores the last selected index from preferences. When the spinner reports that selection,
	 * onItemSelected rewrites IP and Method for that server.
	 */
	private void loadSpinnerData() {
		ArrayAdapter adp = new ArrayAdapter(getContext(),  android.R.layout.simple_spinner_item, serverList );
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverSpin.setAdapter(adp);
		serverSpin.setSelection(ProtectedBaseApplication.getSharedPreferences().getInt("ServerSpin",0));
	}
	
	
	 /**
	  * Thresholds are decimal but the divisors are binary. For example, 1,500,000 bytes is at
	  * least 1E06, so it is shown as 1500000 / 1048576 = "1.43 MB". Values under 1000 are shown as
	  * whole bytes with the "B" label.
	  */
	 private static String render_bandwidth(long bytes) {
	        float divisor = 1;
	        String unit = "B";
	        
	        // Comparisons are made in float. For example, 2E12 bytes gives 2E12 / 2^40 = "1.82
	        // TB".
	        if (bytes >= 1E12F) {
	            divisor = 0x10000000000L;
	            unit = "TB";
	        } else if (bytes >= 1E09F) {
	            divisor = 0x40000000;
	            unit = "GB";
	        } else if (bytes >= 1E06F) {
	            divisor = 0x100000;
	            unit = "MB";
	        } else if (bytes >= 1000.0F) {
	            // For example, 1500 bytes gives 1500 / 1024 = "1.46 KB".
	            divisor = 1024;
	            unit = "KB";
	        } else {
	            return String.format("%.0f", 1f * bytes) + " " + unit;
	        }
	        
	        return String.format("%.2f " + unit, bytes / divisor);
	    }
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {


	}
	
	/**
	 * Reads configcfg.json from app-private storage line by line and joins the lines without line
	 * breaks. A missing or unreadable file is logged and yields an empty string.
	 */
	private String conf(Context context) {
		
		String c = "";
		try {
			InputStream inputStream = context.openFileInput("configcfg.json");
			
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				c = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}
		
		return c;
	}
	
	/**
	 * Expects an object with a Server array whose entries each hold a Name, plus top-level Version
	 * and Message strings. The version label and the Message preference are rewritten with the
	 * same values once per entry. A missing key throws a JSONException, which shows a toast; names
	 * added before the failure stay in the list.
	 */
	private void parse(String conf) {
		try {
			
			if(conf != null) {
				
				JSONObject obj = new JSONObject(conf);
				JSONArray m_jArry = obj.getJSONArray("Server");

				for (int i = 0; i < m_jArry.length(); i++) {
			        JSONObject jo_inside = m_jArry.getJSONObject(i);
			        
			        String Name = jo_inside.getString("Name");
		        	
			        newsTitle.setText("Config Version " + obj.getString("Version"));
		        	
			        serverList.add(Name);
			        ProtectedBaseApplication.getSharedPreferences().edit().putString("Message",obj.getString("Message")).commit();

			    }
				
			}
			else {
				getActivity().runOnUiThread(new Runnable() {
		    		
		    		@Override
		    		public void run() {
		    		}
		    	});
			}
			
		} catch (JSONException e) {
			getActivity().runOnUiThread(new Runnable() {
	    		
	    		@Override
	    		public void run() {
	    			Toast.makeText(getContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
	    		}
	    	});
		}
	}
	
	@Override
	public void onResume() {
		
		// connect decides what to do from the button label, so the label is reset from the static
		// running flag each time the fragment resumes.
		if (LocalVpnService.IsRunning) {
			switchButton.setText("Disconnect");
		}else{
			switchButton.setText("Connect");
		}
		super.onResume();
	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Saves the index, then rereads and reparses the config file to copy that server's IP and
        // Method into preferences, where startVPNService reads them. The index matches the Server
        // array position because parse adds names in array order.
        if (parent.getId()==R.id.serverSpin){
            ProtectedBaseApplication.getSharedPreferences().edit().putInt("ServerSpin",position).commit();
            String ip = "",method ="";
             JSONObject obj = null;
            try {
                obj = new JSONObject(conf(getContext()));
                JSONArray servers = obj.getJSONArray("Server");
                JSONObject ser = servers.getJSONObject(serverSpin.getSelectedItemPosition());
                ip = ser.getString("IP");
                method = ser.getString("Method");
                ProtectedBaseApplication.getSharedPreferences().edit().putString("IP",ip).commit();
                ProtectedBaseApplication.getSharedPreferences().edit().putString("Method",method).commit();
            } catch (JSONException e) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreateView.
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }
}
