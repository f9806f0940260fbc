/*
 * Puts a two-page pager, Home and Log, inside this fragment. TabLayout takes its tabs from the
 * adapter. The pages are managed by the child fragment manager, so they belong to this fragment.
 * The Home page is either the OpenVPN or the Shadowsocks screen, depending on a stored preference.
 */
package com.evroria.vpn.lite.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evroria.vpn.lite.ProtectedBaseApplication;
import com.evroria.vpn.lite.R;

public class TabFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_layout, null);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // The child fragment manager ties the pages' lifecycle to this fragment rather than to the
        // activity.
        viewPager.setAdapter(new TabAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        return v;
    }

    class TabAdapter extends FragmentPagerAdapter {

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The home tab follows the mode chosen in the "VPN Mode" dialog; OpenVPN is the default.
            if (position == 1) {
                return new VPNLogFragment();
            }
            // "ckvpn" is read on each call and defaults to true, so a fresh install gets
            // VPNFragment; false selects SSFragment.
            if (ProtectedBaseApplication.getSharedPreferences().getBoolean("ckvpn", true)) {
                return new VPNFragment();
            }
            return new SSFragment();
        }

        @Override
        public int getCount() {
            // Fixed at two pages: position 0 is Home and position 1 is Log.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 is titled "Log".
            return position == 0 ? "Home" : "Log";
        }
    }
}
