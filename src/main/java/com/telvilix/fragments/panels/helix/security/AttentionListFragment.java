/*
 * Lists the security components in one partition of a device that currently need attention,
 * grouped under section headers. The zone query takes its filter from buildSelectionClause. Loader
 * ids 2 to 8 each query one component table, or one set of mobile-device types, with that table's
 * own trouble flags. Any other id goes to ComponentListFragment. Each projection adds constant
 * item_type and section columns, so rows from different tables carry their kind and their header
 * in the same columns. The section decoration added in onViewCreated reads those through the
 * adapter.
 */
package com.telvilix.fragments.panels.helix.security;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.adapters.ComponentsCursorAdapter;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

public class AttentionListFragment extends ComponentListFragment
{
	/**
	 * Uses partition 0 when none is given.
	 */
	public static AttentionListFragment newInstance(@NonNull String deviceId)
	{
		return newInstance(deviceId, 0);
	}

	public static AttentionListFragment newInstance(@NonNull String deviceId, int partition)
	{
		Bundle args = new Bundle();
		args.putString("EXTRA_DEVICE_ID", deviceId);
		args.putInt("EXTRA_PARTITION", partition);

		AttentionListFragment fragment = new AttentionListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Used by the zone loader at id 2, and binds the device id and partition as its two arguments.
	 * A zone is listed if any one flag is 1. ac_fail, low_temp and high_temp are projected but are
	 * not in this clause, so those alone do not list a zone.
	 */
	@Override
	String buildSelectionClause()
	{
		return "device_id_fkey = ? " +
				"AND partition_index_fkey = ? " +
				"AND (bypassed = 1 OR " +
				"general_trouble = 1 OR " +
				"low_battery_trouble = 1 OR " +
				"sensor_eol_trouble = 1 OR " +
				"sensor_malfunction_trouble = 1 OR " +
				"supervisory_trouble = 1 " +
				" OR chatty = 1" +
				" OR open = 1 " +
				"OR alarm = 1 " +
				"OR momentary_open = 1 " +
				"OR tamper = 1 " +
				"OR protesting = 1)";
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if (id == 2)  // zones
		{
			// R.string.zones is an int resource id, so item_type and section hold that id as
			// quoted digits, not the translated text. The CASE picks ui_type_user when it is set
			// and otherwise ui_type. Rows sort by name_sort, then zone_index.
			return new CursorLoader(requireContext(),
				HelixZonesTable.CONTENT_URI,
				new String[]{
						"'" + R.string.zones + "' AS item_type",
						"'" + R.string.zones + "' AS section",
						"_id",
						"device_id_fkey",
						"partition_index_fkey",
						"zone_index",
						"name",
						"open",
						"alarm",
						"momentary_open",
						"ac_fail",
						"low_temp",
						"high_temp",
						"tamper",
						"low_battery_trouble",
						"sensor_eol_trouble",
						"general_trouble",
						"sensor_malfunction_trouble",
						"supervisory_trouble",
						"protesting",
						"bypassed",
						"chatty",
						"device_data",
						"input_index",
						"device_type_data",
						"device_type",
						"CASE WHEN ui_type_user IS NULL THEN " +
								"ui_type ELSE ui_type_user END AS " +
								"ui_type"
				},
				buildSelectionClause(),
				new String[]{mDeviceId, String.valueOf(mPartition)},
				"name_sort, zone_index");
		}
		else if (id == 3)  // keyfobs
		{
			// Key fobs use their own flag set, with fob_seq_sync in place of the other tables'
			// sequence flag.
			return new CursorLoader(requireContext(),
				HelixKeyFobsTable.CONTENT_URI,
				new String[]{
						"'" + R.string.keyfobs + "' AS item_type",
						"'" + R.string.keyfobs + "' AS section",
						"*"
				},
				"device_id_fkey = ? " +
						"AND partition_index_fkey = ? " +
						"AND (ac_fail = 1 " +
						"OR low_batt = 1 " +
						"OR panel_seq_sync = 1 " +
						"OR receiver_sup_fail = 1 " +
						"OR fob_seq_sync = 1 " +
						"OR superv_fail = 1 " +
						"OR tamper = 1)",
				new String[]{mDeviceId, String.valueOf(mPartition)},
				"fob_index");
		}
		else if (id == 4)  // pin pads
		{
			// item_type marks these rows as pin pads, but section is keypads, so they share one
			// header with the Helipad and LED Keypad rows from id 6.
			return new CursorLoader(requireContext(),
				HelixPinpadsTable.CONTENT_URI,
				new String[]{
						"'" + R.string.pinpads + "' AS item_type",
						"'" + R.string.keypads + "' AS section",
						"*"
				},
				"device_id_fkey = ? " +
						"AND partition_index_fkey = ? " +
						"AND (ac_fail = 1 " +
						"OR low_batt = 1 " +
						"OR panel_seq_sync = 1 " +
						"OR receiver_sup_fail = 1 " +
						"OR pin_pad_seq_sync = 1 " +
						"OR superv_fail = 1 " +
						"OR tamper = 1)",
				new String[]{mDeviceId, String.valueOf(mPartition)},
				"pin_pad_index");
		}
		else if (id == 5)  // sirens
		{
			return new CursorLoader(requireContext(),
				HelixSirensTable.CONTENT_URI,
				new String[]{
						"'" + R.string.sirens + "' AS item_type",
						"'" + R.string.sirens + "' AS section",
						"*"
				},
				"device_id_fkey = ? " +
						"AND partition_index_fkey = ? " +
						"AND (ac_fail = 1 " +
						"OR low_batt = 1 " +
						"OR panel_seq_sync = 1 " +
						"OR receiver_sup_fail = 1 " +
						"OR siren_seq_sync = 1 " +
						"OR superv_fail = 1 " +
						"OR tamper = 1)",
				new String[]{mDeviceId, String.valueOf(mPartition)},
				"siren_index");
		}
		else if (id == 6)  // helipad / led keypads
		{
			// The mobile-devices table holds several kinds, so the two type names are bound as the
			// third and fourth arguments. This table uses seq_sync and has no receiver_sup_fail
			// flag.
			return new CursorLoader(requireContext(),
				HelixMobileDevicesTable.CONTENT_URI,
				new String[]{
						"'" + R.string.mobile_devices + "' AS item_type",
						"'" + R.string.keypads + "' AS section",
						"*"
				},
				"device_id_fkey = ? " +
						"AND partition_index_fkey = ? " +
						"AND (type = ? " +
						"OR type = ?) " +
						"AND (ac_fail = 1 " +
						"OR low_batt = 1 " +
						"OR seq_sync = 1 " +
						"OR superv_fail = 1 " +
						"OR tamper = 1)",
				new String[]
						{
								mDeviceId, String.valueOf(mPartition),
								"Helipad", "LED Keypad"
						},
				"mob_dev_index");
		}
		else if (id == 7)  // Helirazors
		{
			// HeliRazor rows are mobile devices but are placed under the sirens section beside id
			// 5's rows. Only one type is bound here.
			return new CursorLoader(requireContext(),
				HelixMobileDevicesTable.CONTENT_URI,
				new String[]{
						"'" + R.string.mobile_devices + "' AS item_type",
						"'" + R.string.sirens + "' AS section",
						"*"
				},
				"device_id_fkey = ? " +
						"AND partition_index_fkey = ? " +
						"AND type = ? " +
						"AND (ac_fail = 1 " +
						"OR low_batt = 1 " +
						"OR seq_sync = 1 " +
						"OR superv_fail = 1 " +
						"OR tamper = 1)",
				new String[]{mDeviceId, String.valueOf(mPartition), "HeliRazor Siren"},
				"mob_dev_index");
		}
		else if (id == 8)  // Helitouches
		{
			// HeliTouch and Touchpad Pro rows get the touchpads section.
			return new CursorLoader(requireContext(),
				HelixMobileDevicesTable.CONTENT_URI,
				new String[]{
						"'" + R.string.mobile_devices + "' AS item_type",
						"'" + R.string.touchpads + "' AS section",
						"*"
				},
				"device_id_fkey = ? " +
						"AND partition_index_fkey = ? " +
						"AND (type = ? " +
						"OR type = ?) " +
						"AND (ac_fail = 1 " +
						"OR low_batt = 1 " +
						"OR seq_sync = 1 " +
						"OR superv_fail = 1 " +
						"OR tamper = 1)",
				new String[]
						{
								mDeviceId, String.valueOf(mPartition),
								"HeliTouch", "Touchpad Pro"
						},
				"mob_dev_index");
		}

		// Reached only for ids outside 2 to 8.
		return super.onCreateLoader(id, args);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(
				R.layout.list_item_section_header,
				false,
				(ComponentsCursorAdapter) mAdapter);
		// The decoration reads section values from the same ComponentsCursorAdapter that holds the
		// rows.
		getListView().addItemDecoration(sectionItemDecoration);
	}

	@Override
	protected void setListParameters()
	{
		setEmptyText(R.string.no_attention);
		mListType = ListType.BOTH;
	}
}
