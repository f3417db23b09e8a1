/*
 * Binds the Z-Wave device rows of a group list and can ask the panel to re-read them. forceRefresh
 * walks the shared cursor and sends a basic get for each device row over the web socket.
 * onBindViewHolder reads any stored basic report from state and writes the device's name and a
 * state label. When no report is stored, it labels the device by its kind, taken from extra.
 * setOnline decides whether bound rows take taps.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.SharedWebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Z-Wave device rows of a group: item_id is the node, extra its generic and specific types, state
 * its stored state. A row takes taps only while the panel is online.
 */
public class DevicesCursorAdapter extends GroupItemTypeAdapter<BaseDeviceViewHolder> {

    /**
     * Starts false, so rows stay disabled until setOnline(true) is called and the rows are bound
     * again.
     */
    private boolean mOnline;

    public DevicesCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(context, listener, longListener);
    }

    /**
     * Asks each device of the rows for its state again.
     */
    public void forceRefresh() {
        // The cursor is shared with the parent list, so this loop moves its position; binding
        // always moves it again before reading.
        if (mDataValid && mCursor.moveToFirst()) {
            do {
                // Rows of other item types in the same cursor are skipped; only rows whose
                // item_type equals R.string.devices get a request.
                if (mCursor.getInt(mCursor.getColumnIndexOrThrow("item_type")) == R.string.devices) {
                    SharedWebSocket.getInstance().requestZwaveBasicGetState(getString(mCursor, "device_id_fkey"),
                            mCursor.getInt(mCursor.getColumnIndexOrThrow("item_id")));
                }
            } while (mCursor.moveToNext());
        }
    }

    /**
     * Every device row has the one view type R.string.devices.
     */
    @Override
    public int getItemViewType(int position) {
        return R.string.devices;
    }

    @NonNull
    @Override
    public BaseDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseDeviceViewHolder(inflate(parent), mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(BaseDeviceViewHolder holder, Cursor cursor) {
        // Only extra is passed, so the node's types alone pick one of the ZWaveDevicesTable URIs,
        // which decides how the state is worded.
        final Uri kind = ZWaveResponseUtil.getZwaveNodeUri(getString(cursor, "extra"), null);
        final JSONObject basic = basicReport(getString(cursor, "state"));
        // For example, a stored basicReport of {"currentValue":40} on a light shows the
        // level_percent text for 40; a value of 0 shows off and 255 shows on.
        final int value = basic == null ? 0 : basic.optInt("currentValue");
        holder.mName.setText(getString(cursor, "name"));
        if (basic == null) {
            holder.mState.setText(kind == ZWaveDevicesTable.CONTENT_URI_LOCKS ? R.string.lock
                    : kind == ZWaveDevicesTable.CONTENT_URI_LIGHTS ? R.string.light
                    : kind == ZWaveDevicesTable.CONTENT_URI_THERMOSTATS ? R.string.thermostat : R.string.devices);
        } else if (kind == ZWaveDevicesTable.CONTENT_URI_LOCKS) {
            holder.mState.setText(value == 0 ? R.string.scene_unlocked : R.string.scene_locked);
        } else {
            holder.mState.setText(value == 0 ? mContext.getString(R.string.off)
                    : value < 100 ? mContext.getString(R.string.level_percent, value) : mContext.getString(R.string.on));
        }
        // This is set on every bind, so a change made through setOnline only shows once the rows
        // are bound again.
        holder.itemView.setEnabled(mOnline);
    }

    /**
     * The basic report that forceRefresh's requests store in the device's state (state_data):
     * currentValue 0 is off or unlocked, 1 to 99 a level, 255 on or locked. Null while none is stored.
     */
    private static JSONObject basicReport(String state) {
        try {
            return state == null ? null : new JSONObject(state).optJSONObject("basicReport");
        } catch (JSONException e) {
            return null;
        }
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }
}
