package com.evroria.vpn.lite.utils;

import android.content.Context;
import android.content.SharedPreferences;

public interface Utils {
    /**
     * All stored settings are read through here; the implementation picks the file and mode.
     */
    SharedPreferences getSecurePreferences(Context context);

    /** The real application label; a renamed build no longer matches it. */
    String name();

    /** The real package name; a repackaged build no longer matches it. */
    String packagename();

    /** Where the newest server list is downloaded from. */
    String updatelink();
}
