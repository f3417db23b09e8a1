/*
 * Lists tags as checkable rows for one item, whose current tags, id, device id and content URI are
 * loaded into a TagHandler at construction. Each bound row reads its tag name and _id from the
 * cursor, and the row is checked when the handler says the item carries that tag. Tapping a row
 * adds or removes that tag through the handler and then rebinds every row, so the check marks are
 * read again from the handler.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.util.TagHandler;

public class GroupPickerCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;

    private final TagHandler mTagHandler;

    public GroupPickerCursorAdapter(final Context context, final String deviceId, final String tags, final long id, final Uri uri) {
        this.mInflater = LayoutInflater.from(context);
        this.mTagHandler = new TagHandler(context);
        this.mTagHandler.setTags(tags);
        this.mTagHandler.setItemId(String.valueOf(id));
        this.mTagHandler.setDeviceId(deviceId);
        this.mTagHandler.setItemUri(uri);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        GroupViewHolder itemHolder = (GroupViewHolder)holder;
        itemHolder.mCheckedTextView.setText(cursor.getString(cursor.getColumnIndex("tag_name")));
        // The tag id is kept on the holder so that the click listener, created once per holder,
        // acts on whichever row is currently bound.
        itemHolder.mTagId = cursor.getString(cursor.getColumnIndex("_id"));
        itemHolder.mCheckedTextView.setChecked(mTagHandler.isTaggedWith(itemHolder.mTagId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, viewGroup, false);
        return new GroupViewHolder(v);
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        String mTagId;
        private final CheckedTextView mCheckedTextView;

        GroupViewHolder(final View view) {
            super(view);
            mCheckedTextView = view.findViewById(android.R.id.text1);

            mCheckedTextView.setOnClickListener(view1 -> {
                // The shown check state decides the direction: a checked row is untagged, and an
                // unchecked one is tagged.
                if (mCheckedTextView.isChecked()){
                    mTagHandler.removeTag(mTagId);
                } else {
                    mTagHandler.addTag(mTagId);
                }

                notifyDataSetChanged();
            });
        }
    }
}
