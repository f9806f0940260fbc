/*
 * Runs the app's main screen: a navigation drawer, a toolbar whose title follows the saved mode,
 * and a container holding a TabFragment. On a launch where the "First" preference is still true,
 * onCreate copies the bundled OpenVPN profile and server config from raw resources into the app's
 * files directory. It then checks the app label and package name, and only after that clears the
 * flag. Drawer dialogs write the mode and account fields straight into the shared preferences from
 * ProtectedBaseApplication. The update item starts an AsyncURL download of updatecfg.json; on
 * success UpdateAccounts compares its Version with the stored curver and, if the user accepts,
 * UpdateServers copies the file over configcfg.json.
 */
package com.evroria.vpn.lite;

import adrt.ADRTLogCatReader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evroria.vpn.core.VPNServices;
import com.evroria.vpn.lite.fragments.TabFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses deprecation warnings for the older APIs used here, such as ProgressDialog, the
 * single-argument Html.fromHtml and setDrawerListener.
 */
@SuppressWarnings("deprecation")
public class EvroriaVPNActivity extends AppCompatActivity
{
    /**
     * Both are reassigned each time the container fragment is replaced, because a
     * FragmentTransaction can be committed only once and each replace needs a new one.
     */
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;

    DrawerLayout mDrawerLayout;
    NavigationView mNavigationView;

    /**
     * main is the anchor view for every Snackbar. toolbar is assigned after the drawer listener is
     * registered, which works because the listener's dialogs only read it after a later user tap.
     */
    private LinearLayout main;
    private Toolbar toolbar;
    /**
     * Result codes returned by AsyncURL.doInBackground and mapped to string resources in
     * onPostExecute.
     */
    private static final int URL_RESULT_SUCCESS = 0;
    private static final int URL_RESULT_INVALID_URL = 1;
    private static final int URL_RESULT_OPEN_FAIL = 2;
    private static final int URL_RESULT_DL_FAIL = 3;
    private static final int URL_RESULT_TOO_LARGE = 4;
    /**
     * Holds the update task while it runs; onPostExecute sets it back to null.
     */
    private AsyncURL asyncUrl;
    /**
     * ONE_MBSIZE is 1024 * 1024 = 1,048,576 bytes, so the download cap of two megabytes is
     * 2,097,152 bytes.
     */
    private static final long ONE_KBSIZE = 1024L;
    private static final long ONE_MBSIZE = ONE_KBSIZE * ONE_KBSIZE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        // The theme is set before super.onCreate and setContentView so it is in place when the
        // layout is inflated.
        setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main);

        // Defaults to true, so a fresh install takes the import branch until the flag is written
        // as false further down.
        Boolean First = ProtectedBaseApplication.getSharedPreferences().getBoolean("First", true);

        if (First)
        {
            // Both imports overwrite any existing copies in the files directory with the bundled
            // resources.
            ImportServer();
            ImportJson();
        }

        String appName = "";
        ApplicationInfo applicationInfo = getApplicationInfo();
        PackageManager packageManager = getPackageManager();

        appName = (String) packageManager.getApplicationLabel(applicationInfo);
        // Quit if the app label or package name has been changed
        if (!(appName.equals(ProtectedBaseApplication.getUtils().name())) || !(getPackageName().equals(ProtectedBaseApplication.getUtils().packagename())))
        {
            Toast.makeText(this, "Please download the real apk of this app! Fuck you remodder .!.", Toast.LENGTH_LONG).show();
            System.exit(0);
        }

        // Written only after the label and package check passes, so a launch that exits there
        // leaves the flag true and repeats the import next time.
        ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("First", false).commit();

        main = (LinearLayout) findViewById(R.id.main);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        mNavigationView = (NavigationView)findViewById(R.id.shitstuff);
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.containerView,new TabFragment()).commit();
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                // The drawer closes first whatever item was tapped; each branch below then tests
                // the item id on its own.
                mDrawerLayout.closeDrawers();
                if(menuItem.getItemId() == R.id.support)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://community.example/support"));
                    startActivity(i);
                }
                if(menuItem.getItemId() == R.id.mode)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EvroriaVPNActivity.this);
                    LayoutInflater inflater = EvroriaVPNActivity.this.getLayoutInflater();
                    builder.setTitle("VPN Mode");
                    View view =inflater.inflate(R.layout.dialog_mode, null);
                    final CheckBox ckovpn = (CheckBox) view.findViewById(R.id.ckovpn);
                    final CheckBox ckss = (CheckBox) view.findViewById(R.id.ckss);

                    // With nothing saved, ckvpn defaults to true and ckss to false, so the first
                    // mode starts checked.
                    ckovpn.setChecked(ProtectedBaseApplication.getSharedPreferences().getBoolean("ckvpn", true));
                    ckss.setChecked(ProtectedBaseApplication.getSharedPreferences().getBoolean("ckss", false));
                    // Each box clears the other when clicked, so at most one stays checked;
                    // clicking the checked box simply unchecks it and leaves both off.
                    ckovpn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            ckss.setChecked(false);
                        }
                    });
                    ckss.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            ckovpn.setChecked(false);
                        }
                    });
                    builder.setView(view);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Both flags are committed only on OK; Cancel leaves the saved mode
                            // untouched.
                            ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckvpn", ckovpn.isChecked()).commit();
                            ProtectedBaseApplication.getSharedPreferences().edit().putBoolean("ckss", ckss.isChecked()).commit();

                            // The title depends on ckovpn alone, so if the user leaves both boxes
                            // unchecked the else branch still sets the second title.
                            if(ckovpn.isChecked())
                            {
                                toolbar.setTitle("EvroriaVPN Lite");
                            }
                            else
                            {
                                toolbar.setTitle("Evroria SS");
                            }

                            // A new TabFragment is built only after the preferences are committed,
                            // so anything it reads when created sees the new mode.
                            mFragmentManager = getSupportFragmentManager();
                            mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragmentTransaction.replace(R.id.containerView,new TabFragment()).commit();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                if(menuItem.getItemId() == R.id.update)
                {
                    // The URL comes from getUtils. The download goes to updatecfg.json in the
                    // files directory, and THREAD_POOL_EXECUTOR lets it run without queuing behind
                    // other AsyncTasks on the default serial executor.
                    String url = ProtectedBaseApplication.getUtils().updatelink();
                    asyncUrl = new AsyncURL(getFilesDir(), "updatecfg.json");
                    asyncUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {url});
                }
                if(menuItem.getItemId() == R.id.exit)
                {
                    new AlertDialog.Builder(EvroriaVPNActivity.this).setTitle("Exit").setMessage("Do you really want to exit?").setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // VPNServices is stopped before the process ends so the service is not
                            // left running on its own.
                            stopService(new Intent(EvroriaVPNActivity.this, VPNServices.class));
                            System.runFinalization();
                            System.exit(0);
                        }
                    }).setNegativeButton("Cancel", null).show();
                }
                if(menuItem.getItemId() == R.id.guide)
                {
                    new AlertDialog.Builder(EvroriaVPNActivity.this).setTitle("User Guide").setMessage("Contact your respective reseller for SS tutorial!").setNegativeButton("Ok", null).show();
                }
                if(menuItem.getItemId() == R.id.about)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EvroriaVPNActivity.this);
                    builder.setTitle("About");
                    try
                    {
                        AssetManager assetManager = EvroriaVPNActivity.this.getAssets();
                        // The whole asset is read in one call into a buffer sized by available(),
                        // then Html.fromHtml turns the markup into a Spanned for the dialog
                        // message.
                        InputStream inputStream = assetManager.open("about.html");
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        @SuppressWarnings("deprecation") Spanned spanned = Html.fromHtml(new String(buffer));
                        builder.setMessage(spanned);
                    }
                    catch( IOException e)
                    {
                        // An unreadable asset is rethrown unchecked from inside the click listener
                        // instead of showing a dialog.
                        throw new RuntimeException(e);
                    }
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                if(menuItem.getItemId() == R.id.account)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EvroriaVPNActivity.this);
                    LayoutInflater inflater = EvroriaVPNActivity.this.getLayoutInflater();
                    builder.setTitle("Evroria Account");
                    View view =inflater.inflate(R.layout.dialog_account, null);
                    final EditText edPassword = (EditText)  view.findViewById(R.id.edPassword);
                    final EditText edSSPassword = (EditText)  view.findViewById(R.id.edPasswordSS);
                    final EditText edUsername = (EditText) view.findViewById(R.id.edUsername);
                    final EditText edPort = (EditText) view.findViewById(R.id.edPort);

                    // Fields are pre-filled from preferences; an unset port shows as "0".
                    edPassword.setText(ProtectedBaseApplication.getSharedPreferences().getString("vpnpass", ""));
                    edSSPassword.setText(ProtectedBaseApplication.getSharedPreferences().getString("sspass", ""));
                    edUsername.setText(ProtectedBaseApplication.getSharedPreferences().getString("user", ""));
                    edPort.setText(String.valueOf(ProtectedBaseApplication.getSharedPreferences().getInt("port", 0)));

                    builder.setView(view);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Each value is committed on its own. The port is parsed last, so a
                            // blank or non-numeric port cannot stop the text fields from being
                            // saved.
                            ProtectedBaseApplication.getSharedPreferences().edit().putString("vpnpass", edPassword.getText().toString()).commit();
                            ProtectedBaseApplication.getSharedPreferences().edit().putString("sspass", edSSPassword.getText().toString()).commit();
                            ProtectedBaseApplication.getSharedPreferences().edit().putString("user", edUsername.getText().toString()).commit();
                            int port;
                            try
                            {
                                // For example, "8080" stores 8080. A value outside the int range
                                // also throws NumberFormatException and is stored as 0.
                                port = Integer.parseInt(edPort.getText().toString());
                            }
                            catch (NumberFormatException e)
                            {
                                // A blank or invalid port counts as unset
                                port = 0;
                            }
                            ProtectedBaseApplication.getSharedPreferences().edit().putInt("port", port).commit();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                // Returning false means the tapped item is not shown as selected in the drawer.
                return false;
            }
        });

        // The saved ckvpn flag picks the starting title; with nothing saved it defaults to true
        // and the first title is used.
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        if(ProtectedBaseApplication.getSharedPreferences().getBoolean("ckvpn", true))
        {
            toolbar.setTitle("EvroriaVPN Lite");
        }
        else
        {
            toolbar.setTitle("Evroria SS");
        }

        setSupportActionBar(toolbar);

        // The toggle links the drawer to the toolbar's navigation button, and syncState sets its
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.app,R.string.app);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Copies the bundled configcfg resource to configcfg.json in the files directory, replacing
     * any existing file. Any exception is shown as a toast with its message.
     */
    private void ImportJson()
    {
        try
        {
            InputStream json = getResources().openRawResource(R.raw.configcfg);

            String configcfg = this.getFilesDir()+"/configcfg.json";

            OutputStream output = new FileOutputStream(configcfg);

            copyFile(json, output);

            json.close();
            output.flush();
            output.close();
        } catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same copy pattern as ImportJson, for the bundled OpenVPN profile written to OpenVPN.ovpn.
     */
    private void ImportServer()
    {
        try
        {
            InputStream inputStream = getResources().openRawResource(R.raw.openvpn);
            String file = this.getFilesDir()+"/OpenVPN.ovpn";
            OutputStream outputStream = new FileOutputStream(file);
            copyFile(inputStream,outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces configcfg.json with the downloaded updatecfg.json. On failure it shows a toast and
     * returns early, so neither the success Snackbar nor the spinner resets happen.
     */
    private void UpdateServers()
    {
        try
        {
            InputStream updatecfg = openFileInput("updatecfg.json");
            String configcfg = this.getFilesDir()+"/configcfg.json";

            OutputStream output = new FileOutputStream (configcfg);

            copyFile(updatecfg, output);

            updatecfg.close();
            output.flush();
            output.close();
        } catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
            return;
        }

        Snackbar.make(main, "Successfully updated", Snackbar.LENGTH_LONG).show();

        // After a successful copy, both saved spinner positions go back to 0, the first entry.
        ProtectedBaseApplication.getSharedPreferences().edit().putInt("ServerSpin1", 0).commit();
        ProtectedBaseApplication.getSharedPreferences().edit().putInt("ServerSpin", 0).commit();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte input is written as 1024, 1024
     * and 452 bytes. The caller closes both streams.
     */
    private void copyFile (InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the downloaded file's text with its lines joined and no separators, so lines "{" and
     * "\"a\":1}" become "{\"a\":1}". Dropping newlines leaves JSON valid because they are only
     * whitespace there. A missing file gives "" with an error toast, and any other IOException
     * gives whatever was read so far, usually "".
     */
    private String updateconf (Context context)
    {
        String ret = "";

        try
        {
            InputStream inputStream = context.openFileInput("updatecfg.json");

            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString ;
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }

        catch (FileNotFoundException e)
        {
            Toast.makeText(this, "ERROR: Importing config", Toast.LENGTH_LONG).show();
        }

        catch (IOException e)
        {

        }

        return ret;
    }

    /**
     * All three keys are required, because getString throws JSONException when a key is absent.
     * The dialog is offered only when Version differs from the stored curver, which defaults to
     * "1.4". For example, stored "1.4" with file Version "1.5" shows the dialog, while a file
     * Version of "1.4" does nothing.
     */
    public void UpdateAccounts()
    {
        String Message;
        String newUP;
        String Version;

        Version = "";
        newUP = "";
        Message = "";

        try
        {
            JSONObject jupAccount = new JSONObject(updateconf(this));
            Version = jupAccount.getString("Version");
            newUP = jupAccount.getString("NewUP");
            Message = jupAccount.getString("Message");
        }
        catch (JSONException e)
        {
            // A file that is not a server list is not offered as an update
            Toast.makeText(this, "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // The file is read a second time here; an empty file has already returned above, because
        // parsing "" throws JSONException.
        if(!updateconf(this).equals(""))
        {
            if(!ProtectedBaseApplication.getSharedPreferences().getString("curver", "1.4").equals(Version))
            {
                update(Version, newUP, Message);
            }
        }
    }

    /**
     * Shows the NewUP text. Tapping Update copies the new server file, then stores the version and
     * message, so the same Version is not offered again. The Update action sits on the negative
     * button and Cancel on the positive one.
     */
    private void update(final String version, final String NewUP, final String Message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Server Update");
        builder.setMessage("Please update your server\n\n" + NewUP)
                .setNegativeButton("Update", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UpdateServers();
                        ProtectedBaseApplication.getSharedPreferences().edit().putString("curver", version).commit();
                        ProtectedBaseApplication.getSharedPreferences().edit().putString("Message", Message).commit();
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Downloads one URL into parentDir/tmpFileName on a background thread and returns one of the
     * URL_RESULT codes. It is an inner class so onPostExecute can call UpdateAccounts and use main
     * and asyncUrl.
     */
    class AsyncURL extends AsyncTask<String, Void, Integer>
    {
        private File parentDir = null;
        private String tmpFileName = null;
        private ProgressDialog pDialog;

        public AsyncURL(File parentDir, String tmpFileName)
        {
            this.parentDir = parentDir;
            this.tmpFileName = tmpFileName;
        }

        @Override
        protected Integer doInBackground(String...params)
        {
            try
            {
                // MalformedURLException is a subclass of IOException, so a malformed URL is caught
                // by the outer IOException handler and reported as URL_RESULT_OPEN_FAIL. The final
                // generic catch only gets other runtime errors, such as calling with no parameter.
                URL url = new URL(params[0]);
                InputStream bis = url.openStream();

                try
                {
                    // Each download overwrites the previous file of the same name.
                    File file = new File(parentDir, tmpFileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[4096];
                    long totalReadSize = 0L;
                    int numberOfBytesRead;

                    while ((numberOfBytesRead = bis.read(buf, 0, buf.length)) != -1)
                    {
                        fos.write(buf, 0, numberOfBytesRead);
                        totalReadSize += numberOfBytesRead;

                        // Give up on downloads larger than 2 MB
                        if (totalReadSize > ONE_MBSIZE * 2L)
                        {
                            // The limit trips once the running total passes 2,097,152 bytes. With
                            // full 4096-byte reads, the 512th read lands exactly on the limit and
                            // the 513th, at 2,101,248 bytes, exceeds it; the partial file is left
                            // on disk.
                            fos.close();
                            bis.close();
                            return URL_RESULT_TOO_LARGE;
                        }
                    }

                    fos.close();
                    bis.close();
                }
                catch (FileNotFoundException e)
                {
                    // The inner handlers come first, so failures while creating, writing or
                    // reading the file are reported as download failures. Only failures from new
                    // URL or openStream reach the outer handlers.
                    return URL_RESULT_DL_FAIL;
                }
                catch (IOException e)
                {
                    return URL_RESULT_DL_FAIL;
                }
            }
            catch (IOException e)
            {
                return URL_RESULT_OPEN_FAIL;
            }
            catch (Exception e)
            {
                return URL_RESULT_INVALID_URL;
            }

            return URL_RESULT_SUCCESS;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it
            // stays up until onPostExecute dismisses it.
            pDialog = new ProgressDialog(EvroriaVPNActivity.this);
            pDialog.setMessage("Updating...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Integer result)
        {
            int msg;
            // The boxed result is compared with each int code; compareTo returns 0 only when the
            // codes match.
            if (result.compareTo(URL_RESULT_SUCCESS) == 0)
            {
                // Only a successful download calls UpdateAccounts, which reads the file just
                // written. The success message chosen here is never shown, because the Snackbar
                // below runs only for other results.
                UpdateAccounts();
                msg = R.string.import_success;
            }
            else if (result.compareTo(URL_RESULT_INVALID_URL) == 0)
            {
                msg = R.string.import_url_invalid;
            }
            else if (result.compareTo(URL_RESULT_OPEN_FAIL) == 0)
            {
                msg = R.string.import_url_open_fail;
            }
            else if (result.compareTo(URL_RESULT_DL_FAIL) == 0)
            {
                msg = R.string.import_url_dl_fail;
            }
            else if (result.compareTo(URL_RESULT_TOO_LARGE) == 0)
            {
                msg = R.string.import_url_too_large;
            }
            else
            {
                msg = R.string.import_url_unknown;
            }
            // The activity drops its reference to the finished task, so a later update tap creates
            // a new one.
            asyncUrl = null;

            if (result.compareTo(URL_RESULT_SUCCESS) != 0)
            {
                Snackbar.make(main, getResources().getString(msg), Snackbar.LENGTH_LONG).show();
            }

            // Checked first so that a dialog that is no longer showing is not dismissed again.
            if (pDialog.isShowing())
            {
                pDialog.dismiss();
            }
        }
    }
}
