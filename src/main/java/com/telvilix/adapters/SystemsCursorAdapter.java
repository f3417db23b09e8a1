/*
 * Binds a cursor of devices into a RecyclerView list, splitting the rows into a security systems
 * section and a cameras section by the is_panel column. On request it also appends an orange dot
 * to a device's name. A section header is placed wherever is_panel differs from the row before it,
 * so the cursor must keep panels and cameras contiguous or a header repeats. The two flags from
 * setShowMissingPins and setShowNewEvents are read on every bind, so a change shows only after the
 * rows are bound again.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SystemViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.NotificationReceiptsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.util.PanelUtils;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

public class SystemsCursorAdapter extends CursorRecyclerViewAdapter<SystemViewHolder>
		implements DevicesTable, RecyclerSectionItemDecoration.SectionCallback {
	
	final Context mContext;

	final LayoutInflater mInflater;

	final OnItemClickListener mListener;

	private final AccountUser mMe;
	
	/**
	 * Used for the PIN lookups run during binding.
	 */
	private final ContentResolver mResolver;
	
	/**
	 * Both flags default to false, so no extra queries run until a setter turns them on.
	 */
	private boolean mShowMissingPins;
	
	private boolean mShowNewEvents;

	public SystemsCursorAdapter(Context context, OnItemClickListener listener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
		mMe = AccountUser.getSelf();
		mResolver = context.getContentResolver();
	}

	/**
	 * Returns true only when the panel is online, the type is SIMON_CONNECT, BAT_CONNECT or Alder
	 * WTP (BatMini and new Helix types are excluded first), the sub panel is not a key switch, and
	 * at least one user row for the device has a null user_pin. The query runs on the binding
	 * thread.
	 */
	private boolean checkForMissingPins(String deviceId) {
		if (!PanelUtils.isOnline(deviceId)) {
			return false;
		}
		boolean ret = false;
		DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
		if (!DeviceType.isBatMini(deviceType) && !DeviceType.isNewHelixFamily(deviceType)) {
			if (deviceType == DeviceType.SIMON_CONNECT || deviceType == DeviceType.BAT_CONNECT ||
					DeviceType.isAlderWtp(deviceType)) {
				// Key switch sub panels are not checked for missing PINs
				final SubPanelType subPanelType = SubPanelType.determineSubPanelType(deviceId);
				final boolean hasPinSensor = SubPanelType.isKeySwitch(subPanelType);
				if (!hasPinSensor) {
					Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
							new String[]{"user_pin"},
							"device_id_fkey = ? AND user_pin IS NULL",
							new String[]{deviceId}, null);
					if (cursor != null) {
						// One user without a PIN is enough to flag the device.
						if (cursor.getCount() > 0) {
							ret = true;
						}
						cursor.close();
					}
				}
			}
		}
		return ret;
	}

	@Override
	public CharSequence getSectionHeader(int position) {
		final Cursor cursor = getCursor();
		// Moving the shared cursor changes its position for any other reader. An empty string
		// comes back when there is no cursor or the position is out of range.
		if (cursor != null && cursor.moveToPosition(position)) {
			final boolean isPanel = cursor.getInt(cursor.getColumnIndexOrThrow("is_panel")) == 1;
			if (isPanel) {
				return mContext.getString(R.string.security_systems);
			}
			return mContext.getString(R.string.cameras);
		}
		return "";
	}

	@Override
	public boolean isSection(int position) {
		// The first row always opens a section, so there is no previous row to compare with.
		if (position == 0) {
			return true;
		}
		final Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			final boolean isPanel = cursor.getInt(cursor.getColumnIndexOrThrow("is_panel")) == 1;
			// Position is at least 1 here, so position - 1 is a valid row. The cursor is left on
			// that previous row.
			cursor.moveToPosition(position - 1);
			final boolean wasPanel = cursor.getInt(cursor.getColumnIndexOrThrow("is_panel")) == 1;
			// A header appears where the flag flips. For is_panel values 1, 1, 0, only positions 0
			// and 2 are sections.
			return isPanel != wasPanel;
		}
		return false;
	}

	@Override
	public void onBindViewHolder(SystemViewHolder holder, Cursor cursor) {
		holder.processCursor(cursor);
		final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
		boolean missingPin = false;
		boolean newEvents = false;
		if (mShowMissingPins) {
			// In missing-PIN mode the online, status and trouble indicators are hidden, and the
			// dot is the only marker.
			holder.mOnline.setVisibility(View.GONE);
			holder.mStatus.setVisibility(View.GONE);
			holder.mTrouble.setVisibility(View.GONE);
			missingPin = checkForMissingPins(deviceId);
		}
		if (mShowNewEvents) {
			// Any notification receipt stored for the device counts as new events, whatever its
			// content.
			Cursor cursorEvents = App.getInstance().getContentResolver()
					.query(NotificationReceiptsTable.CONTENT_URI, null,
							"device_id_fkey = ?", new String[]{deviceId},
							null);
			if (cursorEvents != null) {
				if (cursorEvents.getCount() > 0) {
					newEvents = true;
				}
				cursorEvents.close();
			}
		}
		final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		if (missingPin || newEvents) {
			// Two trailing spaces are added, and the image span replaces only the last one, so one
			// space separates the name from the dot. For "Home", the string has length 6 and the
			// span covers index 5 to 6.
			SpannableString s = new SpannableString(name+"  ");
			s.setSpan(new ImageSpan(mContext, R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE),
					s.length() - 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.mName.setText(s);
		} else {
			holder.mName.setText(name);
		}
	}

	@Override
	public SystemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = mInflater.inflate(R.layout.list_item_system, parent, false);
		return new SystemViewHolder(v, mListener);
	}

	public void setShowMissingPins(boolean show) {
		mShowMissingPins = show;
	}

	public void setShowNewEvents(boolean show) {
		mShowNewEvents = show;
	}
}
