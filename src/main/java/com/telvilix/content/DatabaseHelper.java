/*
 * Creates and hands out the app's SQLite helper. The constructor records itself as the shared
 * instance, so the provider's helper and later getInstance calls use the same object. On first
 * creation the CREATE_TABLE statements run, then ADDED_COLUMNS adds further columns table by table
 * with ALTER TABLE. With the version fixed at 1, onCreate runs only when no database file exists
 * yet, so editing these arrays affects only databases created afterwards.
 */
package com.telvilix.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvilix.App;

/**
 * Opens the app's one database. onCreate runs every table's CREATE_TABLE, then adds the columns
 * that the code reads and writes and those statements do not create. Foreign keys stay off:
 * tagged_items references tags(tag_id), so with them on every delete from tags or devices fails.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name in the app's databases directory; a different name opens a new, empty database.
     */
    private static final String DATABASE_NAME = "telvilix.db";
    /**
     * onUpgrade runs only when this number rises above the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table that ADDED_COLUMNS names must be created here, since ALTER TABLE on a missing
     * table throws.
     */
    private static final String[] CREATES = {
            BrandingTable.CREATE_TABLE, CamerasTable.CREATE_TABLE, DeviceUsersTable.CREATE_TABLE,
            DevicesTable.CREATE_TABLE, HelixKeyFobsTable.CREATE_TABLE, HelixMobileDevicesTable.CREATE_TABLE,
            HelixPartitionsTable.CREATE_TABLE, HelixPinpadsTable.CREATE_TABLE,
            HelixPrepaidServicesTable.CREATE_TABLE, HelixSceneActionsTable.CREATE_TABLE,
            HelixSceneTriggersTable.CREATE_TABLE, HelixScenesTable.CREATE_TABLE,
            HelixSirensTable.CREATE_TABLE, HelixUserConfigurationsTable.CREATE_TABLE,
            HelixUserPartitionsTable.CREATE_TABLE, HelixUsersTable.CREATE_TABLE,
            HelixZonesTable.CREATE_TABLE, HelixesTable.CREATE_TABLE, IPDevicesTable.CREATE_TABLE,
            ImpersonationTable.CREATE_TABLE, LockEventLogTable.CREATE_TABLE, LogTable.CREATE_TABLE,
            MACDevicesTable.CREATE_TABLE, NotificationReceiptsTable.CREATE_TABLE,
            NotificationsTable.CREATE_TABLE, TaggedItemsTable.CREATE_TABLE, TagsTable.CREATE_TABLE,
            UsersTable.CREATE_TABLE, VideoClipsTable.CREATE_TABLE, ZWaveDeviceUserCodesTable.CREATE_TABLE,
            ZWaveDevicesTable.CREATE_TABLE, ZWaveMultiChannelInfoTable.CREATE_TABLE,
            ZwavePartitionsTable.CREATE_TABLE
    };

    /**
     * Each row names a table in slot 0 and lists column definitions after it. A column that
     * CREATE_TABLE already defines makes ALTER TABLE fail with a duplicate column error, and
     * because onCreate runs inside the helper's transaction, the database is then left uncreated.
     * DEFAULT values fill inserts that omit the column: panel_user_index has no default, so it
     * reads NULL, and fob_index_fkey defaults to -1.
     */
    private static final String[][] ADDED_COLUMNS = {
            {"helixes",
                "hardware_id TEXT", "bus_type TEXT", "max_partitions INTEGER DEFAULT 0",
                "highest_index_partition INTEGER DEFAULT 0", "rf_translator_installed INTEGER DEFAULT 0",
                "ble_enroll_mode INTEGER DEFAULT 0", "bus_scan INTEGER DEFAULT 0",
                "bus_type_trouble INTEGER DEFAULT 0", "ce_arming_superv_trouble_zones INTEGER DEFAULT 0",
                "ce_compliant_mode INTEGER DEFAULT 0", "cell_interf_trouble INTEGER DEFAULT 0",
                "config_version INTEGER DEFAULT 0", "daughter_brd_trouble INTEGER DEFAULT 0",
                "dealer_code_out_of_sync INTEGER DEFAULT 0", "enroll_mode INTEGER DEFAULT 0",
                "firmware_update_pending INTEGER DEFAULT 0", "low_battery_shutdown INTEGER DEFAULT 0",
                "low_power_mode INTEGER DEFAULT 0", "master_code_out_of_sync INTEGER DEFAULT 0",
                "missing_battery INTEGER DEFAULT 0", "mobile_dev_trouble INTEGER DEFAULT 0",
                "panel_generic_trouble INTEGER DEFAULT 0", "partitions TEXT",
                "power_boost INTEGER DEFAULT 0", "power_boost_failed INTEGER DEFAULT 0",
                "program_active INTEGER DEFAULT 0", "program_complete INTEGER DEFAULT 0",
                "quick_bypass INTEGER DEFAULT 0", "setup_mode INTEGER DEFAULT 0",
                "system_test INTEGER DEFAULT 0", "touchpad_diag INTEGER DEFAULT 0",
                "UL_CONFIG INTEGER DEFAULT 0", "unenrolled_module INTEGER DEFAULT 0",
                "valid_cred_received INTEGER DEFAULT 0", "wifi_infra_trouble INTEGER DEFAULT 0",
                "wifi_soft_ap_trouble INTEGER DEFAULT 0", "alarm_zones INTEGER DEFAULT 0",
                "arming_protest_generic INTEGER DEFAULT 0", "chime_mode INTEGER DEFAULT 0",
                "entry_exit_delay_timer INTEGER DEFAULT 0", "keystroke_tamper INTEGER DEFAULT 0",
                "quick_arm INTEGER DEFAULT 0", "led_level INTEGER DEFAULT 0", "panel_name TEXT",
                "exit_delay INTEGER DEFAULT 0", "entry_delay INTEGER DEFAULT 0", "audio_volumes TEXT",
                "min_code_length INTEGER DEFAULT 0", "mac_address TEXT",
                "daylight_savings INTEGER DEFAULT 0", "zwave_secondary INTEGER DEFAULT 0"},
            {"helix_zones",
                "_id_hex TEXT", "name_sort TEXT", "ui_type TEXT",
                "ui_type_user TEXT", "zone_profile TEXT", "announcement INTEGER DEFAULT 0",
                "eol_resistor_size TEXT", "requires_reset_in_alarm INTEGER DEFAULT 0",
                "two_wire_smoke_loop INTEGER DEFAULT 0", "chatty INTEGER DEFAULT 0"},
            {"helix_key_fobs",
                "_id_hex TEXT", "name TEXT", "name_sort TEXT", "open INTEGER DEFAULT 0"},
            {"helix_pin_pads",
                "_id_hex TEXT"},
            {"helix_sirens",
                "_id_hex TEXT"},
            {"helix_mobile_devices",
                "type TEXT", "name TEXT",
                "bus_module_index INTEGER DEFAULT 0", "commercial_mode INTEGER DEFAULT 0",
                "connect_method TEXT", "enabled INTEGER DEFAULT 0", "installer INTEGER DEFAULT 0",
                "supervised INTEGER DEFAULT 0", "preferred_partition INTEGER DEFAULT 0", "data TEXT",
                "data_scale TEXT", "internet INTEGER DEFAULT 0", "primary_power TEXT",
                "reed_sw_open INTEGER DEFAULT 0", "versions TEXT", "settings TEXT"},
            {"helix_users",
                "display_name TEXT", "user_pin TEXT", "fob_index_fkey INTEGER DEFAULT -1",
                "version INTEGER DEFAULT 0", "updated INTEGER DEFAULT 0"},
            {"helix_scenes",
                "scene_index INTEGER DEFAULT 0"},
            {"devices",
                "is_panel INTEGER DEFAULT 0", "is_camera INTEGER DEFAULT 0",
                "push_enabled INTEGER DEFAULT 0", "arming_level INTEGER DEFAULT 0", "imei TEXT"},
            {"device_users",
                "panel_user_index INTEGER"},
            {"tags",
                "tag_id TEXT", "user_id TEXT"},
            {"cameras",
                "sort_order INTEGER DEFAULT 0"},
            {"zwave_devices",
                "manuf_info TEXT"}
    };

    /**
     * Set by whichever constructor ran last.
     */
    private static DatabaseHelper sInstance;

    public DatabaseHelper(Context context) {
        // The application context keeps the static instance from holding on to an activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Each new helper replaces the stored one, so getInstance returns the most recent one.
        sInstance = this;
    }

    /**
     * The helper the provider opened, so both share one connection.
     */
    public static synchronized DatabaseHelper getInstance() {
        // When none exists yet, the constructor both builds and stores one, so later calls get
        // that same helper.
        return sInstance != null ? sInstance : new DatabaseHelper(App.getInstance());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables are created first because the ALTER statements below need them to exist.
        for (String create : CREATES) {
            // Each statement runs on its own; one that throws stops the loop and the rest never
            // run.
            db.execSQL(create);
        }
        for (String[] table : ADDED_COLUMNS) {
            // Starting at 1 skips the table name; for example, helix_scenes yields the single
            // statement ALTER TABLE helix_scenes ADD COLUMN scene_index INTEGER DEFAULT 0.
            for (int i = 1; i < table.length; i++) {
                db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + table[i]);
            }
        }
    }

    /**
     * Called only when DATABASE_VERSION exceeds the stored version; with both at 1 it is not
     * reached.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
