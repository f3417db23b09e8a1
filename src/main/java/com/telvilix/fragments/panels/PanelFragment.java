/*
 * Shows one panel: a header row built from the device cursor, a partition chooser, and a tab per
 * section. Loader 0 loads the device row and loader 1 the panel's partitions. Each result
 * refreshes the header through onDeviceLoaded, which subclasses can override, and loader 1 also
 * fills the spinner. Picking a tab puts that section's fragment in panel_frame, built from this
 * screen's arguments plus the chosen partition. Picking another partition rebuilds the current
 * tab, so mPartition must be set before the section is made.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SystemViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.fragments.panels.helix.dashboard.DashboardItemListFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneListFragment;
import com.telvilix.fragments.panels.helix.security.AttentionListFragment;
import com.telvilix.fragments.panels.helix.security.PeripheralListFragment;
import com.telvilix.fragments.panels.helix.security.TroublesListFragment;
import com.telvilix.fragments.panels.helix.security.ZoneListFragment;
import com.telvilix.network.remote.SubscriptionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A panel's screen (argument EXTRA_DEVICE_ID): its row as the system list shows it (name, online,
 * arming level), kept up to date from the live link, over the panel's sections, one tab each. A
 * panel with more than one partition shows a chooser of them; each section gets the chosen one.
 */
public class PanelFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TabLayout.OnTabSelectedListener {

    /**
     * The sections in tab order: the title's string id and the fragment shown, which gets this
     * screen's arguments and the chosen partition (EXTRA_PARTITION).
     */
    static final LinkedHashMap<Integer, Class<? extends Fragment>> SECTIONS = new LinkedHashMap<>();

    static {
        // Insertion order is tab order: onTabSelected maps a tab position to the value at the same
        // index, so reordering these lines reorders both the titles and the fragments together.
        SECTIONS.put(R.string.scenes, SceneListFragment.class);
        SECTIONS.put(R.string.zones, ZoneListFragment.class);
        SECTIONS.put(R.string.peripherals, PeripheralListFragment.class);
        SECTIONS.put(R.string.attention, AttentionListFragment.class);
        SECTIONS.put(R.string.troubles, TroublesListFragment.class);
        SECTIONS.put(R.string.favorites, DashboardItemListFragment.class);
    }

    /**
     * Read from the arguments in onCreate; subclasses rely on it being set before any view or
     * loader work.
     */
    protected String mDeviceId;

    /**
     * The sections of a Helix-family panel; a legacy keypad panel has none of them.
     */
    protected Map<Integer, Class<? extends Fragment>> getSections() {
        // A subclass returns an empty map to get no tabs; onViewCreated then hides the tab bar.
        return SECTIONS;
    }
    /**
     * Latest cursor from loader 0, and null after a reset. It is kept so that a partition load can
     * also redraw the header.
     */
    private Cursor mDevice;
    private SystemViewHolder mHeader;
    /**
     * The query aliases partition_index as _id, so the spinner's item id is the partition index
     * itself.
     */
    private SimpleCursorAdapter mPartitions;
    /**
     * The partition handed to sections; 0 until the spinner picks another one.
     */
    private int mPartition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceId = requireArguments().getString("EXTRA_DEVICE_ID");
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 is the single device row, addressed by appending the id to the devices URI; any
        // other id is the partition query.
        if (id == 0) {
            return new CursorLoader(requireContext(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    null, null, null, null);
        }
        // The header reads a Helix panel's arming level from its partitions, the chooser their names.
        return new CursorLoader(requireContext(), HelixPartitionsTable.CONTENT_URI,
                new String[]{"partition_index AS _id", "name", "arming_level"}, "device_id_fkey = ?", new String[]{mDeviceId}, "partition_index");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_panel, container, false);
    }

    /**
     * The default passes the row, already on its first position, to the header holder; subclasses
     * can extend or replace this.
     */
    protected void onDeviceLoaded(Cursor device) {
        mHeader.processCursor(device);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            mDevice = data;
        } else {
            mPartitions.swapCursor(data);
            // The chooser shows only when there are at least two partitions; with 0 or 1 it is
            // GONE.
            requireView().findViewById(R.id.panel_partition).setVisibility(data != null && data.getCount() > 1 ? View.VISIBLE : View.GONE);
        }
        // This runs after either loader finishes, so a partition reload also redraws the header
        // once the device row exists. moveToFirst positions the cursor that onDeviceLoaded reads.
        if (mDevice != null && mDevice.moveToFirst()) {
            onDeviceLoaded(mDevice);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A reset of loader 0 leaves the header showing its last values.
        if (loader.getId() == 0) {
            mDevice = null;
        } else {
            mPartitions.swapCursor(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps this panel's subscriptions when others are dropped for room.
        SubscriptionManager.getInstance().protect(mDeviceId);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The section is built by class name through the fragment factory, so each section class
        // needs a no-argument constructor. The position indexes a fresh list of the map's values.
        final Fragment section = getChildFragmentManager().getFragmentFactory().instantiate(
                requireContext().getClassLoader(), new ArrayList<>(getSections().values()).get(tab.getPosition()).getName());
        // Copies the arguments so that adding EXTRA_PARTITION never changes this fragment's own
        // bundle.
        final Bundle args = new Bundle(getArguments());
        args.putInt("EXTRA_PARTITION", mPartition);
        section.setArguments(args);
        // Replacing the fragment keeps a single section in panel_frame; re-selecting a partition
        // swaps in a new instance.
        getChildFragmentManager().beginTransaction().replace(R.id.panel_frame, section).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeader = new SystemViewHolder(view.findViewById(R.id.panel_header), null);

        final TabLayout tabs = view.findViewById(R.id.panel_tabs);
        // The listener is added before the tabs, so when addTab selects the first tab on an empty
        // bar, onTabSelected fires and the first section loads.
        tabs.addOnTabSelectedListener(this);
        for (int title : getSections().keySet()) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.setVisibility(getSections().isEmpty() ? View.GONE : View.VISIBLE);

        // Starts with no cursor; loader 1 swaps one in.
        mPartitions = new SimpleCursorAdapter(requireContext(), android.R.layout.simple_spinner_item, null,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        mPartitions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner partitions = view.findViewById(R.id.panel_partition);
        partitions.setAdapter(mPartitions);
        partitions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // The spinner also reports its initial selection. Comparing ids skips a rebuild
                // when nothing changed, for example partition 0 picked while mPartition is already
                // 0.
                if (id != mPartition) {
                    mPartition = (int) id;
                    // Re-runs the selection of the current tab, so the same section is rebuilt
                    // with the new partition.
                    onTabSelected(tabs.getTabAt(tabs.getSelectedTabPosition()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The loaders start last because their callbacks use mHeader and mPartitions, which are
        // created above.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }
}
