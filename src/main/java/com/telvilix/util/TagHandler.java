/*
 * Keeps the tag list of one item as a JSON array string and writes changes both to that item's
 * "tags" column, through the content resolver, and to the item's row in the tagged_items table.
 * Callers set up the item with setItemUri, setDeviceId, setItemId and setTags, then call addTag or
 * removeTag. setItemUri must come before either call, because it picks the id column and
 * updateTags writes nothing without one. The instance from getInstance carries this state between
 * callers, so one item must be fully set up before work starts on the next. The handleItemRemoved
 * methods ignore that state and delete tagged_items rows directly.
 */
package com.telvilix.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.DatabaseHelper;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.users.AccountUser;

import org.json.JSONArray;
import org.json.JSONException;

public class TagHandler
{
    /**
     * The codes are multiples of 100 so that code / 100 - 1 gives an index into TaggedItemType in
     * updateTaggedItem: CAMERA 100 gives 0, SCENE 400 gives 3, ZWAVE_DEVICE 500 gives 4.
     */
    private static final int    CAMERA         = 100;
    private static final int    GROUP          = 200;
    private static final int    HELIX_ZONE     = 300;
    private static final int    SCENE          = 400;
    private static final int    ZWAVE_DEVICE   = 500;

    private static final UriMatcher     sUriMatcher;

    static
    {
        // Any URI not added below matches NO_MATCH (-1), which findIdColumnName has no case for.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "devices", CAMERA);
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "helix_scenes", SCENE);
        // The * matches exactly one path segment, so helix_zones/deviceId/<id> is a zone URI but
        // helix_zones on its own is not.
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "helix_zones/deviceId/*", HELIX_ZONE);
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "zwave_devices", ZWAVE_DEVICE);
        sUriMatcher.addURI("net.alula.android.SYSTEM_CONTENT", "tags", GROUP);
    }

    private static TagHandler   sInstance;

    private Context             mContext;
    private String              mDeviceId;
    private String              mItemId;
    private String              mItemIdColumnName;
    private Uri                 mItemUri;
    /**
     * Starts as an empty array, so isTaggedWith, addTag and removeTag can parse it before setTags
     * has ever been called.
     */
    private String              mTags            = "[]";

    public TagHandler(Context context)
    {
        mContext = context;
    }

    public static synchronized TagHandler getInstance()
    {
        if (sInstance == null)
        {
            // Built lazily from the application context; synchronized so that two threads making
            // the first call at once still get the same instance.
            sInstance = new TagHandler(App.getInstance());
        }
        return sInstance;
    }

    /**
     * Drops the group entries (tagged_items rows) of an item that the panel no longer has.
     */
    public void handleItemRemoved(String deviceId, TaggedItemType type, long index)
    {
        // The index is turned into text for the placeholder, so index 7 deletes rows whose item_id
        // matches "7" for this device and type.
        deleteTaggedItems("item_id = ?", deviceId, type, String.valueOf(index));
    }

    public void handleItemRemoved(String deviceId, int partition, TaggedItemType type, long index)
    {
        // Same as above but limited to one partition: partition 2, index 7 removes only that
        // partition's entry for item 7.
        deleteTaggedItems("item_id = ? AND partition_index_fkey = ?", deviceId, type,
                          String.valueOf(index), String.valueOf(partition));
    }

    public void handleItemRemovedAbove(String deviceId, TaggedItemType type, long index)
    {
        // Removes every row at or above the index, e.g. index 5 drops items 5, 6 and beyond for
        // this device and type.
        deleteTaggedItems("item_id >= ?", deviceId, type, String.valueOf(index));
    }

    private void deleteTaggedItems(String where, String deviceId, TaggedItemType type, String... args)
    {
        // The two fixed placeholders come first, then the caller's arguments in the order its
        // where clause uses them; for the partition variant the array is {deviceId, type name,
        // "7", "2"}. The where text must hold exactly args.length placeholders.
        String[] selectionArgs = new String[args.length + 2];
        selectionArgs[0] = deviceId;
        selectionArgs[1] = type.name();
        System.arraycopy(args, 0, selectionArgs, 2, args.length);
        DatabaseHelper.getInstance().getWritableDatabase().delete("tagged_items",
                "device_id_fkey = ? AND item_type = ? AND " + where, selectionArgs);
    }

    public void addTag(String tag)
    {
        try
        {
            // The tag is appended with no check for duplicates, so adding a tag already present
            // stores it twice and inserts a second tagged_items row. A parse error in mTags is
            // printed and nothing is written.
            JSONArray tags = new JSONArray(mTags);
            tags.put(tag);
            if (updateTags(tags))
            {
                // The tagged_items row is added only when the item's own row accepted the new
                // array.
                updateTaggedItem(tag, true);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void findIdColumnName()
    {
        // Scenes keep their id in alt_id and zones in zone_index; the other kinds use _id. A URI
        // matching no case leaves the column name as it was.
        switch (sUriMatcher.match(mItemUri))
        {
            case CAMERA:
            case GROUP:
            {
                mItemIdColumnName = "_id";
                break;
            }

            case SCENE:
            {
                mItemIdColumnName = "alt_id";
                break;
            }

            case HELIX_ZONE:
            {
                mItemIdColumnName = "zone_index";
                break;
            }

            case ZWAVE_DEVICE:
            {
                mItemIdColumnName = "_id";
                break;
            }
        }
    }

    public String getTags()
    {
        // Returns the last value accepted by setTags or written by updateTags.
        return mTags;
    }

    public boolean isTaggedWith(String tag)
    {
        boolean tagged = false;

        // An empty tag, or an empty list, returns false without parsing.
        if (!TextUtils.isEmpty(tag) &&
            !TextUtils.isEmpty(mTags))
        {
            try
            {
                JSONArray tags = new JSONArray(mTags);
                // Exact, case-sensitive comparison that stops at the first match; if the stored
                // string fails to parse, the error is printed and false is returned.
                for (int i = 0; i < tags.length() && !tagged; i++)
                {
                    tagged = tag.equals(tags.getString(i));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return tagged;
    }

    public void removeTag(String tag)
    {
        try
        {
            JSONArray tags = new JSONArray(mTags);
            JSONArray newTags = new JSONArray();

            // Every copy of the tag is dropped. The array is written even when the tag was absent,
            // and the tagged_items delete that follows then matches no row.
            for (int i = 0; i < tags.length(); i++)
            {
                String thisTag = tags.getString(i);

                if (!thisTag.equals(tag))
                {
                    newTags.put(thisTag);
                }
            }

            if (updateTags(newTags))
            {
                updateTaggedItem(tag, false);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }

    public void setItemId(String itemId)
    {
        mItemId = itemId;
    }

    public void setItemUri(Uri itemUri)
    {
        mItemUri = itemUri;
        // The id column is fixed here, when the URI is set, so setting a URI of another kind later
        // changes the column used by later writes.
        findIdColumnName();
    }

    public void setTags(String tags)
    {
        // Null or empty input keeps the previous list, which may still belong to the item
        // configured before.
        if (TextUtils.isEmpty(tags))
        {
            return;
        }

        tags = tags.trim();

        // Only bracketed text is accepted: "  [\"a\"] " is trimmed and kept, while "a" is ignored
        // and the old value stays.
        if (tags.startsWith("[") &&
            tags.endsWith("]"))
        {
            mTags = tags;
        }
    }

    /**
     * Writes the whole array to the "tags" column. mTags is replaced, and true returned, only when
     * at least one row changed, so an unmatched write leaves the in-memory list as it was.
     */
    private boolean updateTags(JSONArray tags)
    {
        if (!TextUtils.isEmpty(mItemIdColumnName) &&
            mItemUri != null)
        {
            String             selection = null;
            String[]           selectionArgs;

            // Cameras and zones match on the id column alone. Groups and every other code,
            // including NO_MATCH, also require the device id.
            switch (sUriMatcher.match(mItemUri))
            {
                case CAMERA:
                case HELIX_ZONE:
                {
                    selection = mItemIdColumnName + " = ?";
                    selectionArgs = new String[]{ mItemId };
                    break;
                }

                case GROUP:
                {
                    // Groups match every item whose id starts with the given prefix
                    selection = "device_id_fkey = ? AND " + mItemIdColumnName + " LIKE ?";
                    // LIKE treats % and _ inside the item id as wildcards too, and an id of "12"
                    // also matches "120" and "123".
                    selectionArgs = new String[]{ mDeviceId, mItemId + "%" };
                    break;
                }

                default:
                {
                    selection = "device_id_fkey = ? AND " + mItemIdColumnName + " = ?";
                    selectionArgs = new String[]{ mDeviceId, mItemId };
                    break;
                }
            }

            ContentValues      values = new ContentValues();
            values.put("tags", tags.toString());
            int count = mContext.getContentResolver().update(mItemUri,
                                                             values,
                                                             selection,
                                                             selectionArgs);
            if (count > 0)
            {
                mTags = tags.toString();
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or drops the item's entry in the group (its tagged_items row), which lists and orders
     * the group's items. TaggedItemType follows the order of the URI codes.
     */
    private void updateTaggedItem(String tag, boolean added)
    {
        // Insert and delete share one argument array, so the column order in both statements must
        // stay the same. Rows are kept per user through the signed-in account's API user id.
        String[] args = { mDeviceId, AccountUser.getSelf().getApiUserId(), tag,
                TaggedItemType.values()[sUriMatcher.match(mItemUri) / 100 - 1].name(), mItemId };
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        if (added)
        {
            db.execSQL("INSERT INTO tagged_items (device_id_fkey, user_id, tag_id_fkey, item_type, item_id) "
                    + "VALUES (?, ?, ?, ?, ?)", args);
        }
        else
        {
            // Deletes every matching row at once, so duplicate rows left by repeated addTag calls
            // are all removed together.
            db.delete("tagged_items", "device_id_fkey = ? AND user_id = ? AND tag_id_fkey = ? AND item_type = ? "
                    + "AND item_id = ?", args);
        }
    }
}
