package com.evroria.vpn.lite;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: Robolectric is the Android host here. It creates ProtectedBaseApplication and the
 * launcher activity as a phone would and prints what the main screen shows.
 */
public class Start extends Host {

    /**
     * Runs as a plain Java program; the exit code is 0 only when show passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        start();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        System.out.println(text(R.id.newsTitle));
        Spinner servers = (Spinner) activity.findViewById(R.id.serverSpin);
        for (int i = 0; i < servers.getCount(); i++) {
            System.out.println("Server: " + servers.getItemAtPosition(i));
        }
    }
}
