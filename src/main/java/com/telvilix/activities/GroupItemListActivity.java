/*
 * Hosts a GroupItemListFragment in the detail container, built from three string extras on the
 * launching intent, and uses the tag name as the window title. When the activity is re-created,
 * the fragment already in the container is kept, so the extras are read but not applied.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;

public class GroupItemListActivity extends BaseActivity {

    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    public static final String EXTRA_TAG_NAME = "tag_name";
    public static final String EXTRA_TAG_ID = "extra_tag_id";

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

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After re-creation the restored fragment is found here; the cast assumes nothing else is
        // ever placed in content_detail.
        GroupItemListFragment fragmentList = (GroupItemListFragment) fragmentManager.findFragmentById(R.id.content_detail);
        Intent intent = getIntent();
        // Concatenating "" turns a missing extra into the text "null" instead of a null reference,
        // so the fragment always receives non-null strings.
        String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) + "";
        String tagName = intent.getStringExtra(EXTRA_TAG_NAME) + "";
        String itemId = intent.getStringExtra(EXTRA_TAG_ID) + "";

        if (fragmentList == null) {//此处为新fragment
            // Are starting a new activity,fragment was null so create a new one and display it
            fragmentList = GroupItemListFragment.newInstance(deviceId, tagName, itemId);//members
            // The title is set only on this first-creation path.
            setTitle(tagName);

            fragmentManager.beginTransaction().replace(R.id.content_detail, fragmentList, "group_list")
                    .commitAllowingStateLoss();//commit()是异步执行的，意思就是说如果你在一个Activity中有一个commit()方法在执行,但此时在本Activity执行了onSaveInstanceState()方法,这时就会报一个异常：Java.lang.illegalStateException:Can not perform this action after onSaveInstanceState.
        }
    }
}
