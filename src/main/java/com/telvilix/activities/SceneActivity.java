/*
 * Shows one scene of a panel. The two extras pick the helix_scenes row whose name becomes the
 * toolbar title. The same pair is handed to SceneFragment, which fills content_detail.
 */
package com.telvilix.activities;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.telvilix.R;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.fragments.panels.helix.scenes.SceneFragment;

/**
 * Shows one scene of a panel, named by EXTRA_DEVICE_ID and EXTRA_SCENE_ID (helix_scenes._id).
 */
public class SceneActivity extends BaseActivity {

    public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
    public static final String EXTRA_SCENE_ID = "EXTRA_SCENE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_device_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        // This is -1 when the extra is missing; it is then queried as "-1", and the title stays
        // unset unless a row has that id.
        int sceneId = getIntent().getIntExtra(EXTRA_SCENE_ID, -1);
        // Both ids are bound as selection arguments, so the title only comes from a scene of that
        // device; when no row matches, the default title stays.
        Cursor cursor = getContentResolver().query(HelixScenesTable.CONTENT_URI, new String[]{"scene_name"},
                "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(sceneId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                getSupportActionBar().setTitle(cursor.getString(0));
            }
            cursor.close();
        }

        // Checks the container instead of savedInstanceState, so a restored SceneFragment is kept
        // rather than replaced on rotation.
        if (getSupportFragmentManager().findFragmentById(R.id.content_detail) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_detail, SceneFragment.newInstance(deviceId, sceneId)).commit();
        }
    }
}
