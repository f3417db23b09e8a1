/*
 * Base list fragment for one scene's members on a panel, kept in step with the panel over the
 * shared WebSocket. A refresh requests the panel's highest used indices and shows an indefinite
 * "updating" snackbar. The snackbar goes when a scene-loading-complete broadcast for this device
 * arrives or after ten seconds. The popup menu either hands deletion to the subclass's
 * confirmation dialog or toggles the selected trigger's ignore_conditions flag. A toggle updates
 * the local tables, asks the panel to change the flag and refreshes two seconds later. Loader 0 is
 * restarted on each connection change and on start, loader 2 on start, and an open wizard's state
 * is saved and restored across recreation.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.BaseSceneMemberCursorAdapter;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseSceneMembersFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener {
    static final String TAG = "SceneMembersFragment";

    protected FloatingActionButton mAddButton;
    boolean mOnline;
    /**
     * -1 marks a scene id, index, member or step that has not been set.
     */
    int mSceneId = -1;
    int mSceneIndex = -1;
    String mSceneMembersList = "";
    private Snackbar mSnackbar;
    int mSelectedMemberId = -1;
    int mWizardStepResume = -1;
    Wizard mWizard;

    /**
     * Hides the progress snackbar and stops the refresh spinner. showProgress schedules it when
     * the snackbar appears, and dismissal cancels it.
     */
    private final HandledRunnable mDismissRunner = new HandledRunnable() {
        @Override
        public void run() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
            mSwipe.setRefreshing(false);
        }
    };

    /**
     * Registered in a field initializer, which meets the AndroidX rule that launchers be
     * registered before the fragment is created.
     */
    final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // In demo mode a returning activity never triggers a refresh.
                if (App.sDemoMode) return;

                if (result.getResultCode() == Activity.RESULT_OK) {
                    onRefresh();    // refresh to show new information
                }
            });

    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts with no action are ignored.
            if (TextUtils.isEmpty(intent.getAction())) return;

            final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
            // Only completion for this fragment's device ends the progress display; dismissing the
            // snackbar also cancels the pending ten-second runner through its onDismissed
            // callback.
            if (!TextUtils.isEmpty(deviceId) && deviceId.equals(mDeviceId)) {
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }
                mSwipe.setRefreshing(false);
            }
        }
    };

    abstract void deleteSceneMember();

    private void makeUnconditional(boolean doMakeUnconditional) {
        // update trigger data
        ContentValues values = new ContentValues();
        // Stored as a boolean flag on the trigger row matched by device and mSelectedMemberId.
        values.put("ignore_conditions", doMakeUnconditional);
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.update(HelixSceneTriggersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?", new String[]{mDeviceId,
                String.valueOf(mSelectedMemberId)});

        // reset the highest used indices of the panel
        values.clear();
        // Both highest-index counters of the panel's helix row are reset to zero before the panel
        // is asked for changes, through the CONTENT_URI_NO_NOTICE URI.
        values.put("highest_index_scene", 0);
        values.put("highest_index_scene_trigger", 0);
        // The local rows change first; the request to the panel goes out after these updates.
        resolver.update(HelixesTable.CONTENT_URI_NO_NOTICE, values,
                "device_id_fkey = ?", new String[]{mDeviceId});

        // ask the panel to change the trigger flags
        SharedWebSocket.getInstance().requestModifySceneTriggerFlags(mDeviceId, mSceneIndex,
                mSelectedMemberId, doMakeUnconditional);

        // refresh after two seconds, on the main thread and only while this view is shown
        mSwipe.postDelayed(() -> {
            onRefresh();
        }, 2000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null || TextUtils.isEmpty(mDeviceId)) {
            throw new RuntimeException("missing bundle, use instance method");
        }
        mSceneId = args.getInt("EXTRA_SCENE_ID");
        // Shows the fragment inline rather than as a dialog.
        setShowsDialog(false);

        if (savedInstanceState != null) {
            // restore values needed for wizard.
            if (savedInstanceState.containsKey("wizard_step")) {
                mWizardStepResume = savedInstanceState.getInt("wizard_step");
            }
            if (savedInstanceState.containsKey("selected_id")) {
                mSelectedMemberId = savedInstanceState.getInt("selected_id");
            }
            if (savedInstanceState.containsKey("wizard_data")) {
                // restore current wizard data
                String data = savedInstanceState.getString("wizard_data");
                // Unlike the picker, the saved string is parsed as is; an empty string throws
                // JSONException, which is logged, and the shared wizard data stays unchanged.
                try {
                    Wizard.setJsonData(new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_member_list, container, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.delete_item) {
            showDeleteConfirmDialog();

        } else if (id == R.id.make_unconditional) {
            makeUnconditional(true);

        } else if (id == R.id.make_conditional) {
            makeUnconditional(false);
        }

        // Reports every menu item as handled, including ids matched by no branch.
        return true;
    }

    @Override
    public void onRefresh() {
        // The request is sent before the progress snackbar shows; completion is signalled by the
        // broadcast that mReceiver handles.
        SharedWebSocket.getInstance().requestHighestUsedIndices(mDeviceId);
        showProgress();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mWizard != null) {
            outState.putInt("wizard_step", mWizard.getCurrentWizardStepIndex());
            outState.putInt("selected_id", mSelectedMemberId);
            outState.putString("wizard_data", Wizard.getJsonData().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // Connection and disconnection both restart loader 0 so the list reloads for the new
        // state.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start listening for broadcasts relative to scene processing
        IntentFilter filter = new IntentFilter("ACTION_SCENE_LOADING_COMPLETE");
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // fragment is started.
        mBroadcastMan.registerReceiver(mReceiver, filter);

        // Refresh board connectivity
        if (SharedWebSocket.getInstance().isConnected()) {
            onSocketConnected();
        } else {
            onSocketDisconnected();
        }

        // Loader 2 is reloaded on every start as well.
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }

    @Override
    public void onStop() {
        // Dismissing here also cancels the pending auto-dismiss through the snackbar callback.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // An open wizard is torn down when the fragment goes, after its state has been saved.
        if (mWizard != null) {
            mWizard.destroy();
            mWizard = null;
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add section headers
        final RecyclerSectionItemDecoration itemDecoration = new RecyclerSectionItemDecoration(
                R.layout.list_item_section_header, false, (BaseSceneMemberCursorAdapter) mAdapter);
        // The cast needs mAdapter to be a BaseSceneMemberCursorAdapter; any other adapter throws
        // ClassCastException here.
        getListView().addItemDecoration(itemDecoration);

        // Enable swipe refresh and hide the list until loaded
        mSwipe.setEnabled(true);
        // The list stays hidden until a subclass shows it after loading.
        setListShown(false);

        // Kept for subclasses, which attach the add action.
        mAddButton = (FloatingActionButton) view.findViewById(R.id.floating_add);
    }

    abstract void showDeleteConfirmDialog();

    /**
     * Any current snackbar is dismissed first, so at most one progress snackbar exists.
     */
    void showProgress() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        mSnackbar = StyledSnackbar.make(mSwipe, R.string.dialog_updating_scenes_title,
                Snackbar.LENGTH_INDEFINITE);
        mSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                mDismissRunner.cancel();
            }

            @Override
            public void onShown(Snackbar sb) {
                // The timeout starts when the snackbar appears, not when the request is sent: 10 ×
                // 1000 = 10 000 ms.
                mDismissRunner.executeSingular(10 * 1000);  // 10 seconds
            }
        });
        mSnackbar.show();
    }
}
