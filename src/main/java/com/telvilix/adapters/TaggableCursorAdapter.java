/*
 * Lists items of one kind as checkable rows and lets the user put a single tag, mTagId, on or off
 * each of them. The content URI the rows came from is matched against fixed paths to pick a
 * fallback label for rows without a name. One TagHandler is shared by all rows. Binding points it
 * at the row's item id and tags to decide the check mark, and a click points it at the clicked row
 * again before adding or removing the tag.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.util.TagHandler;

public class TaggableCursorAdapter extends CursorRecyclerViewAdapter {
    /**
     * Maps the list's content URI to one of the item-kind codes below; a URI that matches none of
     * them returns NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int CAMERA = 100;
    private static final int GROUP = 200;
    private static final int HELIX_ZONE = 300;
    private static final int SCENE = 400;
    private static final int ZWAVE_DEVICE = 500;

    private final String mTagId;
    private final DeviceType mDeviceType;
    private final Uri mUri;

    private final Context mContext;
    private final LayoutInflater mInflater;

    private final TagHandler mTagHandler;

    static {
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "devices", CAMERA);
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "helix_scenes", SCENE);

        // The * segment accepts any device id, so zone lists for every device share one code.
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "helix_zones/deviceId/*", HELIX_ZONE);

        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "zwave_devices", ZWAVE_DEVICE);
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "tags", GROUP);
    }

    public TaggableCursorAdapter(final Context context, final String deviceId, final String tagId, Uri uri) {
        this.mContext = context;
        this.mDeviceType = DeviceType.determineDeviceType(deviceId);
        this.mInflater = LayoutInflater.from(context);
        this.mTagId = tagId;
        this.mUri = uri;
        this.mTagHandler = new TagHandler(context);
        this.mTagHandler.setDeviceId(deviceId);
        this.mTagHandler.setItemUri(uri);
    }

    /**
     * Formats the kind-specific unknown-item string with the row's id. A URI that matches no kind
     * gives null, which leaves the row's text empty.
     */
    private String getAlternateName(final String id) {
        switch (sUriMatcher.match(mUri)) {
            case CAMERA:
                return mContext.getString(R.string.unknown_camera, id);
            case ZWAVE_DEVICE:
                return mContext.getString(R.string.unknown_device, id);
            case HELIX_ZONE:
                return mContext.getString(R.string.unknown_zone, id);
            case GROUP:
                return mContext.getString(R.string.unknown_group, id);
            case SCENE:
                return mContext.getString(R.string.unknown_scene, id);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        TaggableViewHolder itemHolder = (TaggableViewHolder)holder;
        itemHolder.mItemId = cursor.getString(cursor.getColumnIndex("_id"));
        itemHolder.mTags = cursor.getString(cursor.getColumnIndex("tags"));
        // Points the shared handler at this row before asking whether the row carries mTagId.
        mTagHandler.setItemId(itemHolder.mItemId);
        mTagHandler.setTags(itemHolder.mTags);

        String name = cursor.getString(cursor.getColumnIndex("item_name"));

        if (TextUtils.isEmpty(name)) {
            name = getAlternateName(itemHolder.mItemId);
        } else if (sUriMatcher.match(mUri) == HELIX_ZONE && mDeviceType == DeviceType.SIMON_CONNECT) {
            name = ZoneTextToken.getZoneName(mContext, name);
        }

        itemHolder.mCheckedTextView.setText(name);
        itemHolder.mCheckedTextView.setChecked(mTagHandler.isTaggedWith(mTagId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, viewGroup, false);
        return new TaggableViewHolder(v);
    }

    private class TaggableViewHolder extends RecyclerView.ViewHolder {
        String mItemId;
        String mTags;

        private final CheckedTextView mCheckedTextView;

        TaggableViewHolder(final View view) {
            super(view);
            mCheckedTextView = view.findViewById(android.R.id.text1);

            mCheckedTextView.setOnClickListener(view1 -> {
                // The handler may still point at whichever row was bound last, so the clicked
                // row's id and tags are loaded before toggling.
                mTagHandler.setItemId(mItemId);
                mTagHandler.setTags(mTags);

                if (mCheckedTextView.isChecked()){
                    mTagHandler.removeTag(mTagId);
                } else {
                    mTagHandler.addTag(mTagId);
                }
            });
        }
    }
}
