/*
 * A component list of the zones of one partition, built through newInstance.
 */
package com.telvilix.fragments.panels.helix.security;

import android.os.Bundle;

/**
 * The zones of one partition.
 */
public class ZoneListFragment extends ComponentListFragment {

    public static ZoneListFragment newInstance(String deviceId, int partition) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_PARTITION", partition);
        final ZoneListFragment fragment = new ZoneListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setListParameters() {
        super.setListParameters();
        // Set after super, so ZONES replaces whatever list type the parent chose while the
        // parent's other parameters are kept.
        mListType = ListType.ZONES;
    }
}
