/*
 * Exposes the app's SQLite tables through a content provider: each request URI is matched to a
 * code, and the code picks a table or join expression. For codes that address one row or one
 * device, the id or key in the path replaces the caller's selection or is put in front of it. The
 * database is opened lazily and shared through a static handle. Writes do not call notifyChange
 * directly; they record the URI in a map, and a one-thread scheduler drains that map once a
 * second. The scheduler is started each time the process comes to the foreground and stopped when
 * it leaves. URIs containing "no_notice" and writes made while in the background are never queued,
 * and queries made then get no notification URI.
 */
package com.telvilix.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.telvilix.App;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppContentProvider extends ContentProvider implements DefaultLifecycleObserver {

    /**
     * Match codes come in blocks of a hundred per table: the base (…00) addresses the whole table,
     * …01 one row, and …02 a row set filtered by a parent device id (CAMERA_CLIPS,
     * HELIX_ID_ZONES); codes from 2200 upward have only a base code.
     */
    private static final int ACTIONS = 100;
    private static final int ACTION = 101;

    private static final int CAMERAS = 200;
    private static final int CAMERA = 201;

    private static final int CLIPS = 300;
    private static final int CLIP = 301;
    private static final int CAMERA_CLIPS = 302;
    private static final int DEALER_BRANDS = 400;
    private static final int DEALER_BRAND = 401;
    private static final int DEVICES = 500;
    private static final int DEVICE = 501;
    private static final int DEVICE_USERS = 600;
    private static final int DEVICE_USER = 601;
    private static final int HELIXES = 700;
    private static final int HELIX = 701;
    private static final int HELIX_KEY_FOBS = 800;
    private static final int HELIX_KEY_FOB = 801;
    private static final int HELIX_MOB_DEVS = 900;
    private static final int HELIX_MOB_DEV = 901;
    private static final int HELIX_PIN_PADS = 1000;
    private static final int HELIX_PIN_PAD = 1001;
    private static final int HELIX_SIRENS = 1100;
    private static final int HELIX_SIREN = 1101;
    private static final int HELIX_USERS = 1200;
    private static final int HELIX_USER = 1201;
    private static final int HELIX_ZONES = 1300;
    private static final int HELIX_ZONE = 1301;
    private static final int HELIX_ID_ZONES = 1302;
    private static final int IP_DEVICES = 1400;
    private static final int IP_DEVICE = 1401;
    private static final int LOCK_EVENTS = 1500;
    private static final int LOCK_EVENT = 1501;
    private static final int MAC_DEVICES = 1600;
    private static final int MAC_DEVICE = 1601;
    private static final int NOTIFICATIONS = 1700;
    private static final int NOTIFICATION = 1701;
    private static final int SCENES = 1800;
    private static final int SCENE = 1801;
    private static final int TAGS = 1900;
    private static final int TAG = 1901;
    private static final int TRIGGERS = 2000;
    private static final int TRIGGER = 2001;
    private static final int USERS = 2100;
    private static final int USER = 2101;
    private static final int ZWAVE_DEVICES = 2200;
    private static final int ZWAVE_DEVICE_USER_CODES = 2300;
    private static final int ZWAVE_MULTICHANNEL_INFOS = 2400;
    private static final int HELIX_PARTITIONS = 2500;
    private static final int HELIX_USER_PARTITIONS = 2600;
    private static final int HELIX_USER_CONFIGS = 2700;
    private static final int IMPERSONATIONS = 2800;
    private static final int NOTIFICATION_RECEIPTS = 2900;
    private static final int JOIN_PARTITIONS = 3000;
    private static final int USERS_FULL = 3100;

    /**
     * Every pattern is registered under this authority, so a URI with any other authority matches
     * nothing and gets null or 0 from query, insert, update and delete.
     */
    public static final String AUTHORITY = "net.alula.android.SYSTEM_CONTENT";
    /**
     * Built with NO_MATCH, so a URI fitting no pattern yields -1, which no switch below handles
     * and for which getTableName returns null.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Shared by all instances and set once by getDatabase; volatile so getRawDatabase, which reads
     * it without the lock, sees the opened handle.
     */
    private static volatile SQLiteDatabase sDb;
    /**
     * Used as a concurrent set of URIs awaiting notifyChange, with the same URI as key and value;
     * repeated writes to one URI within a second collapse into one entry and so into one
     * notification.
     */
    private final ConcurrentHashMap<Uri, Uri> mUriMap = new ConcurrentHashMap<>();
    /**
     * Created in onStart and set to null in onStop, so it exists only while the process is in the
     * foreground.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    private ContentResolver mResolver;
    /**
     * Read by every write and by query; starts false, so nothing is queued before the first
     * onStart.
     */
    private final AtomicBoolean mInForeground = new AtomicBoolean();

    static {
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/#", ACTION);

        sUriMatcher.addURI(AUTHORITY, "cameras", CAMERAS);
        // The no_notice aliases return the same codes as the plain paths and differ only in
        // shouldNotify. UriMatcher tries child patterns in the order they were added and takes the
        // first that fits, so these literals must stay above the # and * wildcards or they would
        // be read as an id.
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice", CAMERAS);
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice/#", CAMERA);
        // # takes digit-only segments and * any text, and both give CAMERA, so numeric row ids and
        // text keys share one code; e.g. cameras/no_notice/42 addresses one camera without
        // notifications.
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice/*", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/#", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/*", CAMERA);

        sUriMatcher.addURI(AUTHORITY, "video_clips", CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/no_notice", CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/deviceId/*", CAMERA_CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/*", CLIP);

        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions" + "/no_notice", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "branding", DEALER_BRANDS);
        sUriMatcher.addURI(AUTHORITY, "branding/#", DEALER_BRAND);
        sUriMatcher.addURI(AUTHORITY, "branding/*", DEALER_BRAND);

        sUriMatcher.addURI(AUTHORITY, "devices", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice/#", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice/*", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/#", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/*", DEVICE);

        sUriMatcher.addURI(AUTHORITY, "device_users", DEVICE_USERS);
        sUriMatcher.addURI(AUTHORITY, "device_users/*", DEVICE_USER);

        sUriMatcher.addURI(AUTHORITY, "helixes", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/#", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/*", HELIX);
        // Panel rows (A) joined with their partition rows (B); the id segment only names the
        // device for notifications, callers select by A.device_id_fkey themselves.
        sUriMatcher.addURI(AUTHORITY, "helixes/join_partitions", JOIN_PARTITIONS);
        sUriMatcher.addURI(AUTHORITY, "helixes/join_partitions/*", JOIN_PARTITIONS);
        sUriMatcher.addURI(AUTHORITY, "helixes/#", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/*", HELIX);

        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs", HELIX_KEY_FOBS);
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs/*", HELIX_KEY_FOB);

        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices", HELIX_MOB_DEVS);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices/*", HELIX_MOB_DEV);

        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads", HELIX_PIN_PADS);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads/*", HELIX_PIN_PAD);

        sUriMatcher.addURI(AUTHORITY, "helix_sirens", HELIX_SIRENS);
        sUriMatcher.addURI(AUTHORITY, "helix_sirens/*", HELIX_SIREN);

        sUriMatcher.addURI(AUTHORITY, "helix_users", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/no_notice", HELIX_USERS);
        // Panel users (A) joined with their per-partition rights (C).
        sUriMatcher.addURI(AUTHORITY, "helix_users/users_full", USERS_FULL);
        // Comes after the no_notice and users_full literals, which would otherwise match here as a
        // user id.
        sUriMatcher.addURI(AUTHORITY, "helix_users/*", HELIX_USER);

        sUriMatcher.addURI(AUTHORITY, "helix_zones", HELIX_ZONES);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/no_notice", HELIX_ZONES);
        // Both the device key and the zone number come from the path:
        // helix_zones/deviceId/ABC/zoneIndex/3 has five segments, and the HELIX_ZONE branches read
        // ABC at index size minus 3 and 3 as the last segment.
        sUriMatcher.addURI(AUTHORITY, "helix_zones/deviceId/*/zoneIndex/#", HELIX_ZONE);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/deviceId/*", HELIX_ID_ZONES);

        sUriMatcher.addURI(AUTHORITY, "ip_devices", IP_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "ip_devices/*", IP_DEVICE);

        sUriMatcher.addURI(AUTHORITY, "lock_event_logs", LOCK_EVENTS);
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs/#", LOCK_EVENT);

        sUriMatcher.addURI(AUTHORITY, "mac_devices", MAC_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "mac_devices/*", MAC_DEVICE);

        sUriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
        sUriMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATION);

        sUriMatcher.addURI(AUTHORITY, "helix_scenes", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/no_notice", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/#", SCENE);

        sUriMatcher.addURI(AUTHORITY, "tags", TAGS);
        sUriMatcher.addURI(AUTHORITY, "tags/*", TAG);

        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers" + "/no_notice", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers" + "/#", TRIGGER);

        sUriMatcher.addURI(AUTHORITY, "users", USERS);
        sUriMatcher.addURI(AUTHORITY, "users/#", USER);

        sUriMatcher.addURI(AUTHORITY, "zwave_devices", ZWAVE_DEVICES);
        // Every subpath maps to the same code and table, so other, lights, locks and thermostats
        // add no filter themselves; rows are narrowed only by the caller's selection, and the
        // distinct URIs only separate notifications.
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/other", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/lights", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/locks", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/thermostats", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/no_notice", ZWAVE_DEVICES);

        sUriMatcher.addURI(AUTHORITY, "zwave_device_user_codes", ZWAVE_DEVICE_USER_CODES);

        sUriMatcher.addURI(AUTHORITY, "zwave_multichannel_info", ZWAVE_MULTICHANNEL_INFOS);

        sUriMatcher.addURI(AUTHORITY, "helix_partitions", HELIX_PARTITIONS);
        sUriMatcher.addURI(AUTHORITY, "helix_user_partitions", HELIX_USER_PARTITIONS);
        sUriMatcher.addURI(AUTHORITY, "helix_user_configs", HELIX_USER_CONFIGS);
        sUriMatcher.addURI(AUTHORITY, "impersonation", IMPERSONATIONS);
        sUriMatcher.addURI(AUTHORITY, "notification_receipts", NOTIFICATION_RECEIPTS);
    }

    /**
     * Returns the shared handle without opening it, so it is null until getDatabase has run once,
     * e.g. before the task queued in onCreate has finished.
     */
    public static SQLiteDatabase getRawDatabase() {
        return sDb;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // All rows go through one transaction; if any row throws, endTransaction runs without
        // setTransactionSuccessful, so the batch is rolled back and the exception propagates. The
        // result counts rows that were either updated or inserted.
        final SQLiteDatabase db = getDatabase();
        final int size = values.length;
        int insert = 0;
        boolean notify = false;
        final String table = getTableName(uri);
        db.beginTransaction();
        try {
            for (int i = 0; i < size; i++) {
                final ContentValues cv = values[i];
                long _id;
                // update the row if it carries an _id, otherwise (or if nothing was updated) insert it
                _id = cv.containsKey("_id") ?
                        db.update(table, cv, "_id = ?", new String[]{String.valueOf(cv.get("_id"))}) : 0;
                // update returns the number of rows changed, and insert returns the new row id or
                // -1 on failure. A row with _id 5 that exists counts through update; one with _id
                // 9 that does not exist is inserted with that _id; a row whose insert returns -1
                // is skipped without ending the batch.
                if (_id != 0 || (_id = db.insert(table, null, cv)) > -1) {
                    insert++;
                    notify = true;
                }
            }
            db.setTransactionSuccessful();

            // Queued once for the whole batch rather than once per row, and only if at least one
            // row was written.
            if (shouldNotify(uri) && notify && mInForeground.get()) {
                mUriMap.put(uri, uri);
            }

        } finally {
            db.endTransaction();
        }
        return insert;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unknown URIs delete nothing. For item codes, the caller's selection and arguments are
        // discarded and rebuilt from the path. For codes the switch leaves alone, they pass
        // through unchanged, so a null selection on e.g. tags deletes every row.
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return 0;
        }
        switch (sUriMatcher.match(uri)) {
            case DEVICE: {
                // The last segment may be either the row id or the device key, so both columns are
                // tried; devices/42 deletes the row with _id 42 and any row whose device_id is 42.
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            }
            case HELIX: {
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_KEY_FOB:
            case HELIX_USER:
            case SCENE:
            case TAG:
            case DEVICE_USER:
            case TRIGGER:
            case ACTION:
            case LOCK_EVENT:
            case CLIP:
            case NOTIFICATION:
            case USER:
            {
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            // Path arguments go first because their placeholders come first in the built clause.
            // For example, selection name = ? with args [Hall] on
            // helix_zones/deviceId/ABC/zoneIndex/3 becomes device_id_fkey = ? AND zone_index = ?
            // AND (name = ?) with [ABC, 3, Hall].
            case HELIX_ZONE: {
                StringBuilder builder = new StringBuilder();
                builder.append("device_id_fkey = ?");
                builder.append(" AND ");
                builder.append("zone_index = ?");
                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // the match beyond this device and zone.
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND (");
                    builder.append(selection);
                    builder.append(")");
                }
                selection = builder.toString();

                final List<String> segments = uri.getPathSegments();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{segments.get(segments.size() - 3), uri.getLastPathSegment()};
                } else {
                    final String[] temp = new String[2 + selectionArgs.length];
                    temp[0] = segments.get(segments.size() - 3);
                    temp[1] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, temp, 2, selectionArgs.length);
                    selectionArgs = temp;
                }
                break;
            }
            // The caller's selection applies unchanged to the whole devices table.
            case DEVICES: {
                break;
            }
            case MAC_DEVICE: {
                selection = "_id = ? OR macAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case IP_DEVICE: {
                selection = "_id = ? OR ipAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            // A camera can be addressed by row id, parent device key or serial number, all taken
            // from the same last segment.
            case CAMERA: {
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            }
            // Same scheme as HELIX_ZONE with a single path argument: video_clips/deviceId/ABC
            // limits the rows to device_id_fkey ABC, ANDed with any caller clause.
            case HELIX_ID_ZONES:
            case CAMERA_CLIPS: {
                StringBuilder builder = new StringBuilder();
                builder.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND (");
                    builder.append(selection);
                    builder.append(")");
                }
                selection = builder.toString();

                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                } else {
                    final String[] temp = new String[1 + selectionArgs.length];
                    temp[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, temp, 1, selectionArgs.length);
                    selectionArgs = temp;
                }
                break;
            }
            case DEALER_BRAND: {
                selection = "_id = ? OR dealer_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
        }
        final SQLiteDatabase db = getDatabase();
        int update = db.delete(table, selection, selectionArgs);
        // Queued whatever the deleted count, even 0, whereas update queues only when rows changed.
        if (shouldNotify(uri) && mInForeground.get()) {
            mUriMap.put(uri, uri);
        }
        return update;
    }

    /**
     * Opens the database on first use and returns the same handle afterwards. The lock ensures
     * that the task queued in onCreate and a request arriving at the same moment open it only
     * once. Every call takes the lock, even after sDb is set.
     */
    private SQLiteDatabase getDatabase() {
        synchronized (DatabaseHelper.class) {
            if (sDb == null) {
                sDb = new DatabaseHelper(getContext()).getWritableDatabase();
            }
            return sDb;
        }
    }

    /**
     * Maps a match code to the FROM text handed to SQLiteDatabase; for JOIN_PARTITIONS and
     * USERS_FULL this is a join expression, not a single table. Returns null for a URI that
     * matched no pattern.
     */
    private String getTableName(Uri uri) {
        String table = null;
        switch (sUriMatcher.match(uri)) {
            case ACTION:
            case ACTIONS: {
                table = "helix_scene_actions";
                break;
            }
            case CLIP:
            case CLIPS:
            case CAMERA_CLIPS: {
                table = "video_clips";
                break;
            }
            case CAMERA:
            case CAMERAS: {
                table = "cameras";
                break;
            }
            case DEALER_BRAND:
            case DEALER_BRANDS: {
                table = "branding";
                break;
            }
            case DEVICE:
            case DEVICES: {
                table = "devices";
                break;
            }
            case DEVICE_USER:
            case DEVICE_USERS: {
                table = "device_users";
                break;
            }
            case HELIX:
            case HELIXES: {
                table = "helixes";
                break;
            }
            case HELIX_KEY_FOB:
            case HELIX_KEY_FOBS: {
                table = "helix_key_fobs";
                break;
            }
            case HELIX_MOB_DEV:
            case HELIX_MOB_DEVS: {
                table = "helix_mobile_devices";
                break;
            }
            case HELIX_PIN_PAD:
            case HELIX_PIN_PADS: {
                table = "helix_pin_pads";
                break;
            }
            case HELIX_SIREN:
            case HELIX_SIRENS: {
                table = "helix_sirens";
                break;
            }
            case HELIX_USER:
            case HELIX_USERS: {
                table = "helix_users";
                break;
            }
            case HELIX_ZONE:
            case HELIX_ID_ZONES:
            case HELIX_ZONES: {
                table = "helix_zones";
                break;
            }
            case IP_DEVICES:
            case IP_DEVICE:
                table = "ip_devices";
                break;
            case LOCK_EVENT:
            case LOCK_EVENTS: {
                table = "lock_event_logs";
                break;
            }
            case MAC_DEVICES:
            case MAC_DEVICE: {
                table = "mac_devices";
                break;
            }
            case NOTIFICATION:
            case NOTIFICATIONS: {
                table = "notifications";
                break;
            }
            case SCENES:
            case SCENE: {
                table = "helix_scenes";
                break;
            }
            case TAG:
            case TAGS: {
                table = "tags";
                break;
            }
            case TRIGGER:
            case TRIGGERS: {
                table = "helix_scene_triggers";
                break;
            }
            case USERS:
            case USER: {
                table = "users";
                break;
            }
            case ZWAVE_DEVICES: {
                table = "zwave_devices";
                break;
            }
            case ZWAVE_DEVICE_USER_CODES: {
                table = "zwave_device_user_codes";
                break;
            }
            case ZWAVE_MULTICHANNEL_INFOS: {
                table = "zwave_multichannel_info";
                break;
            }
            case HELIX_PARTITIONS: {
                table = "helix_partitions";
                break;
            }
            case HELIX_USER_PARTITIONS: {
                table = "helix_user_partitions";
                break;
            }
            case HELIX_USER_CONFIGS: {
                table = "helix_user_configs";
                break;
            }
            case IMPERSONATIONS: {
                table = "impersonation";
                break;
            }
            case NOTIFICATION_RECEIPTS: {
                table = "notification_receipts";
                break;
            }
            case JOIN_PARTITIONS: {
                // Columns present in both aliases, such as device_id_fkey, must be qualified with
                // A. or B. in the caller's projection and selection.
                table = "helixes AS A JOIN helix_partitions AS B ON A.device_id_fkey = B.device_id_fkey";
                break;
            }
            case USERS_FULL: {
                // Each panel user row is paired with the config rows for the same device and user
                // number; as an inner join it leaves out users that have no config row.
                table = "helix_users AS A JOIN helix_user_configs AS C ON (C.device_id_fkey = A.device_id_fkey"
                        + " AND C.user_number_fkey = A.user_number)";
                break;
            }
        }
        return table;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null or empty values return null before any lookup. On success the result is the request
        // URI with the new row id appended, e.g. …/tags plus id 12 gives …/tags/12.
        if (values == null || values.size() == 0) {
            return null;
        }
        final String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        // Any exception is swallowed, so callers see null for SQL failures as well as for an
        // unknown URI.
        try {
            final SQLiteDatabase db = getDatabase();
            long _id = db.insert(table, null, values);
            // insert gives -1 on failure, and an id of 0 is treated here as no row written too.
            if (_id > 0) {
                if (shouldNotify(uri) && mInForeground.get()) {
                    mUriMap.put(uri, uri);
                }
                return ContentUris.withAppendedId(uri, _id);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Opening is moved off the calling thread; a request that arrives first opens the database
        // itself inside getDatabase's lock.
        App.sMainExecutor.execute(this::getDatabase);

        mResolver = getContext().getContentResolver();
        // The process lifecycle calls onStart and onStop as the app as a whole enters and leaves
        // the foreground; addObserver must run on the main thread, which is where a provider's
        // onCreate runs.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        return true;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // A scheduler stopped by onStop cannot be restarted, so a new one is built; the null check
        // covers the first start.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
        }
        // send the collected change notifications once a second
        mExecutor.scheduleAtFixedRate(() -> {
            // Works on a copy of the keys, so writers can keep adding entries while this loop
            // sends notifications.
            final Set<Uri> set = new HashSet<>(mUriMap.keySet());
            for (final Uri uri : set) {
                // Passing null as the observer leaves no registered observer out.
                mResolver.notifyChange(uri, null);
                mUriMap.remove(uri);
            }
        }, 1, 1, TimeUnit.SECONDS);

        // Set after the repeating task is scheduled, so URIs are queued only once something exists
        // to drain them.
        mInForeground.set(true);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Cleared first so writes stop queuing before the scheduler goes away; URIs already in the
        // map stay there until the first tick after the next onStart.
        mInForeground.set(false);
        // shutdownNow cancels the repeating task; onStart builds a fresh scheduler.
        mExecutor.shutdownNow();
        mExecutor = null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Item codes follow the same path-to-selection rules as delete and update. The MAC and IP
        // codes additionally swap in a join, and for those codes the caller's projection is
        // replaced; for every other code it is kept.
        Cursor c;
        String groupBy = null;
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        switch (sUriMatcher.match(uri)) {
            case DEVICE: {
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case HELIX: {
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_KEY_FOB:
            case HELIX_USER:
            case SCENE:
            case TAG:
            case DEVICE_USER:
            case TRIGGER:
            case ACTION:
            case LOCK_EVENT:
            case CLIP:
            case NOTIFICATION:
            case USER:
            {
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case DEVICES: {
                break;
            }
            case HELIX_ZONE: {
                StringBuilder builder = new StringBuilder();
                builder.append("device_id_fkey = ?");
                builder.append(" AND ");
                builder.append("zone_index = ?");
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND (");
                    builder.append(selection);
                    builder.append(")");
                }
                selection = builder.toString();

                final List<String> segments = uri.getPathSegments();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{segments.get(segments.size() - 3), uri.getLastPathSegment()};
                } else {
                    final String[] temp = new String[2 + selectionArgs.length];
                    temp[0] = segments.get(segments.size() - 3);
                    temp[1] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, temp, 2, selectionArgs.length);
                    selectionArgs = temp;
                }
                break;
            }
            case HELIX_ID_ZONES:
            case CAMERA_CLIPS: {
                StringBuilder builder = new StringBuilder();
                builder.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND (");
                    builder.append(selection);
                    builder.append(")");
                }
                selection = builder.toString();

                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                } else {
                    final String[] temp = new String[1 + selectionArgs.length];
                    temp[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, temp, 1, selectionArgs.length);
                    selectionArgs = temp;
                }
                break;
            }
            case MAC_DEVICE: {
                // Columns carry the A. prefix because the fall-through turns FROM into an aliased
                // join, where _id exists in both tables.
                selection = "A._id = ? OR A.macAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
            }
            // single MAC device falls through to the joined MAC device listing
            case MAC_DEVICES: {
                // The caller's projection is replaced, and columns are renamed to plain names, so
                // the MAC and IP listings and single-row results share one column layout. macId
                // always holds the MAC row id, because _id is A._id here but B._id in the IP
                // listing.
                projection = new String[]{
                        "A._id AS _id",
                        "B.ipAddress AS ipAddress",
                        "A.macAddress AS macAddress",
                        "A.lastSeen AS lastSeen",
                        "A.description AS description",
                        "A.location AS location",
                        "A.manufacturer AS manufacturer",
                        "A.name AS name",
                        "A.services AS services",
                        "A._id AS macId",};
                // A left outer join keeps MAC devices that have no IP row, with ipAddress null; a
                // MAC address referenced by several IP rows appears once per IP row.
                table = "mac_devices AS A LEFT OUTER JOIN ip_devices AS B ON A.macAddress = B.macAddress_fkey";
                break;
            }
            case IP_DEVICE: {
                // In this join the IP table is aliased B, so the id and address are matched on B.
                selection = "B._id = ? OR B.ipAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
            }
            // single IP device falls through to the joined IP device listing
            case IP_DEVICES: {
                projection = new String[]{
                        "B._id AS _id",
                        "B.ipAddress AS ipAddress",
                        "A.macAddress AS macAddress",
                        "A.lastSeen AS lastSeen",
                        "A.description AS description",
                        "A.location AS location",
                        "A.manufacturer AS manufacturer",
                        "A.name AS name",
                        "A.services AS services",
                        "A._id AS macId",};
                // The reversed join keeps every IP row, with the MAC columns null when no MAC row
                // matches macAddress_fkey.
                table = "ip_devices AS B LEFT OUTER JOIN mac_devices AS A ON A.macAddress = B.macAddress_fkey";
                break;
            }
            case DEALER_BRAND: {
                selection = "_id = ? OR dealer_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case CAMERA: {
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            }
        }
        final SQLiteDatabase db = getDatabase();
        // groupBy stays null on every path, and no HAVING clause is passed.
        c = db.query(table,
                projection,
                selection,
                selectionArgs,
                groupBy, null, sortOrder);
        // A cursor gets a notification URI only while the app is in the foreground, so a cursor
        // opened in the background is not told of later changes.
        if (shouldNotify(uri) && mInForeground.get()) {
            c.setNotificationUri(mResolver, uri);
        }
        return c;
    }

    private boolean shouldNotify(Uri uri) {
        // Checks the whole URI string, so no_notice anywhere, even inside an id segment, turns
        // notifications off; cameras/no_notice/42 is silent, cameras/42 is not.
        return !uri.toString().contains("no_notice");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Null or empty values and unknown URIs write nothing and return 0; otherwise item codes
        // rebuild the selection from the path as in delete.
        if (values == null || values.size() == 0) {
            return 0;
        }
        final String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return 0;
        }
        switch (sUriMatcher.match(uri)) {
            case DEVICES: {
                break;
            }
            case DEVICE: {
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case HELIX: {
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case CAMERA: {
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            }
            // As in delete, the device key and zone number from the path come before the caller's
            // arguments.
            case HELIX_ZONE: {
                StringBuilder builder = new StringBuilder();
                builder.append("device_id_fkey = ?");
                builder.append(" AND ");
                builder.append("zone_index = ?");
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND (");
                    builder.append(selection);
                    builder.append(")");
                }
                selection = builder.toString();

                final List<String> segments = uri.getPathSegments();
                if (selectionArgs == null) {
                    selectionArgs = new String[]{segments.get(segments.size() - 3), uri.getLastPathSegment()};
                } else {
                    final String[] temp = new String[2 + selectionArgs.length];
                    temp[0] = segments.get(segments.size() - 3);
                    temp[1] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, temp, 2, selectionArgs.length);
                    selectionArgs = temp;
                }
                break;
            }
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_KEY_FOB:
            case HELIX_USER:
            case SCENE:
            case TAG:
            case DEVICE_USER:
            case TRIGGER:
            case ACTION:
            case LOCK_EVENT:
            case CLIP:
            case NOTIFICATION:
            case USER:{
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            }
            case MAC_DEVICE: {
                // Plain column names work here because update targets mac_devices alone; only
                // query switches to the aliased join.
                selection = "_id = ? OR macAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            }
            case IP_DEVICE: {
                selection = "_id = ? OR ipAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            }
            case HELIX_ID_ZONES:
            case CAMERA_CLIPS: {
                StringBuilder builder = new StringBuilder();
                builder.append("device_id_fkey = ?");
                if (!TextUtils.isEmpty(selection)) {
                    builder.append(" AND (");
                    builder.append(selection);
                    builder.append(")");
                }
                selection = builder.toString();

                if (selectionArgs == null) {
                    selectionArgs = new String[]{uri.getLastPathSegment()};
                } else {
                    final String[] temp = new String[1 + selectionArgs.length];
                    temp[0] = uri.getLastPathSegment();
                    System.arraycopy(selectionArgs, 0, temp, 1, selectionArgs.length);
                    selectionArgs = temp;
                }
                break;
            }
            case DEALER_BRAND: {
                selection = "_id = ? OR dealer_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            }
        }
        final SQLiteDatabase db = getDatabase();
        int update = db.update(table, values, selection, selectionArgs);
        // Queued only when at least one row changed, so an update matching nothing sends no
        // notification.
        if (update > 0 && shouldNotify(uri) && mInForeground.get()) {
            mUriMap.put(uri, uri);
        }
        return update;
    }
}
