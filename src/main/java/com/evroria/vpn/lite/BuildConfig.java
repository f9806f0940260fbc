package com.evroria.vpn.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
