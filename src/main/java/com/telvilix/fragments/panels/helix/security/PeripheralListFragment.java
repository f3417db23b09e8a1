/*
 * A component list set to the PERIPHERALS type, whose rows are grouped under section headers drawn
 * by an item decoration.
 */
package com.telvilix.fragments.panels.helix.security;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.adapters.ComponentsCursorAdapter;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

/**
 * The key fobs, keypads, sirens and touchpads of one partition, under a header per section.
 */
public class PeripheralListFragment extends ComponentListFragment {

    public static PeripheralListFragment newInstance(String deviceId, int partition) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_PARTITION", partition);
        final PeripheralListFragment fragment = new PeripheralListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added after super.onViewCreated so that the list view exists. The cast requires the
        // list's adapter to be a ComponentsCursorAdapter, which also supplies the sections to the
        // decoration.
        getListView().addItemDecoration(new RecyclerSectionItemDecoration(R.layout.list_item_section_header, false,
                (ComponentsCursorAdapter) mAdapter));
    }

    @Override
    protected void setListParameters() {
        setEmptyText(R.string.no_devices);
        mListType = ListType.PERIPHERALS;
    }
}
