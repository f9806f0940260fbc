/*
 * Gives Utils fixed answers: preferences come from one named private SharedPreferences file, and
 * the label, package name and update address are constants.
 */
package com.evroria.vpn.lite.utils.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.evroria.vpn.lite.utils.Utils;

public class UtilsImpl implements Utils {

    @Override
    public SharedPreferences getSecurePreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences("evroria", Context.MODE_PRIVATE);
    }

    @Override
    public String name() {
        return "EvroriaVPN Lite";
    }

    @Override
    public String packagename() {
        return "com.evroria.vpn.lite";
    }

    @Override
    public String updatelink() {
        return "http://update.evroria.example/configcfg.json";
    }
}
