/*
 * Shows the actions that belong to one Helix scene and lets the user add or delete them. Loader 0
 * reads the scene's scene_index and its JSON list of action ids. onLoadFinished turns that list
 * into a quoted id list and restarts loader 1 to fetch the matching action rows, while loader 2
 * reads the device's online flag into mOnline. Adding opens the picker activity in "actions" mode.
 * Deleting either edits the local scene and action tables in demo mode or sends a delete request
 * over the shared websocket and shows progress. Taps, adding, refreshing and confirming a delete
 * all check isConnectedAndOnline against the cached mOnline.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.ActionsCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.remote.SharedWebSocket;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneActionsFragment extends BaseSceneMembersFragment {
    @SuppressWarnings("unused")
    private static final String TAG = SceneActionsFragment.class.getSimpleName();

    /**
     * Return a new instance of the SceneActionsFragment for the given deviceId and scene id
     * @param deviceId  String containing the device id of the scene
     * @param sceneId The scene id
     */
    public static SceneActionsFragment newInstance(String deviceId, int sceneId) {

        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_SCENE_ID", sceneId);

        SceneActionsFragment fragment = new SceneActionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new ActionsCursorAdapter(getActivity(), mDeviceId,this);
    }

    @Override
    public void deleteSceneMember() {
        if (App.sDemoMode) {
            ContentResolver resolver = requireContext().getContentResolver();
            Cursor cursor = resolver.query(
                    HelixScenesTable.CONTENT_URI,
                    new String[]{"action_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)},
                    null);
            // The list is rebuilt with every id except mSelectedMemberId, so all copies of that id
            // go. If parsing fails partway, only the ids read before the failure remain.
            JSONArray newActionIds = new JSONArray();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("action_ids");
                    String actionIdsText = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(actionIdsText)) {
                        try {
                            JSONArray actionIds = new JSONArray(actionIdsText);
                            for (int i = 0; i < actionIds.length(); i++) {
                                int actionId = actionIds.getInt(i);
                                if (actionId != mSelectedMemberId) {
                                    newActionIds.put(actionId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The scene row is rewritten only when it was found.
                    ContentValues values = new ContentValues();
                    values.put("action_ids", newActionIds.toString());
                    resolver.update(
                            HelixScenesTable.CONTENT_URI,
                            values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{mDeviceId, String.valueOf(mSceneId)});
                }
                cursor.close();
            }
            // The action row is deleted by device and id whether or not the scene row was found.
            resolver.delete(
                    HelixSceneActionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSelectedMemberId)});
        }
        else {
            // The online path sends a one-element array with the selected id and the scene index,
            // then shows progress. It makes no local change here.
            JSONArray actionIds = new JSONArray();
            actionIds.put(mSelectedMemberId);
            SharedWebSocket.getInstance().requestLocalSceneDeleteActions(mDeviceId, mSceneIndex,actionIds);
            showProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Loader 0 selects exactly the current scene, matched by device and _id.
        if (id == 0) {
            return new CursorLoader(requireContext(), HelixScenesTable.CONTENT_URI, new String[]{"scene_index", "action_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId,String.valueOf(mSceneId)}, null);
        }else  if (id == 1) {
            // Loader 1's selection is built from mSceneMembersList, so it must run only after
            // loader 0 has filled that string, which is why onLoadFinished restarts it. Rows come
            // back ordered by _id.
            return new CursorLoader(requireContext(), HelixSceneActionsTable.CONTENT_URI, null, "device_id_fkey = ? AND _id"
                    + " IN (" + mSceneMembersList + ")", new String[]{mDeviceId}, "_id");
        }
        // Any other id, loader 2 here, reads the device row addressed by appending the device id
        // to the devices URI.
        return new CursorLoader(requireContext(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                new String[]{"online"}, null, null, null);

    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (!isConnectedAndOnline(mDeviceId,mOnline)) {
            return;
        }
        // The adapter's row id is the action _id, and it is kept for the popup menu and for
        // deleteSceneMember.
        mSelectedMemberId = (int) id;
        // The popup is anchored to the row's options view, and its item clicks go to this
        // fragment.
        BrandablePopupMenu popupMenu = new BrandablePopupMenu(requireContext(), view.findViewById(R.id.scene_member_options));
        popupMenu.inflate(R.menu.scene_member_menu);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if (id == 0) {

            //We retrieved the action ids of the scene
            if (cursor != null && cursor.moveToFirst()) {
                mSceneIndex = cursor.getInt(cursor.getColumnIndexOrThrow("scene_index"));
                String memberList = cursor.getString(cursor.getColumnIndexOrThrow("action_ids"));
                try {
                    // Brackets become quotes and each comma closes one quote and opens the next,
                    // so "[3,5,8]" becomes "'3', '5', '8'" for the IN clause. A parse error or a
                    // missing row leaves the list empty.
                    JSONArray array = new JSONArray(memberList);
                    mSceneMembersList = array.toString();
                    mSceneMembersList = mSceneMembersList.replace("[","'");
                    mSceneMembersList = mSceneMembersList.replace("]","'");
                    mSceneMembersList = mSceneMembersList.replace(",","', '");
                } catch (JSONException e) {
                    e.printStackTrace();
                    mSceneMembersList = "";
                }
            }else {
                mSceneMembersList = "";
            }

            // restartLoader makes loader 1 run again with the new list every time the scene row
            // changes.
            LoaderManager.getInstance(this).restartLoader(1, null, this);

        }else if (id == 1) {

            //Subscription data loaded
            ((ActionsCursorAdapter) mAdapter).swapCursor(cursor);
            // After the swap, the list is shown, the swipe spinner stops, the empty text is
            // updated, and the activity menu is invalidated so it is rebuilt for the new contents.
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
            requireActivity().invalidateMenu();
        }else if (id == 2) {
            // The panel counts as offline when there is no row or the flag is anything but 1.
            mOnline = cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 1's cursor is held by the adapter, so only its reset needs the adapter to
        // release it.
        if(loader.getId() == 1) {
            ((ActionsCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // When offline the spinner is stopped at once, because no refresh will run.
        if (!isConnectedAndOnline(mDeviceId,mOnline)) {
            mSwipe.setRefreshing(false);
            return;
        }
        else {
            ContentValues values = new ContentValues();
            // highest_index_scene_action is reset to 0 for this panel before the base refresh
            // runs.
            values.put("highest_index_scene_action",0);
            requireContext().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE,
                    values,"device_id_fkey = ?",new String[]{mDeviceId});
            super.onRefresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        setEmptyText(R.string.no_actions);

        // Resuming replays the click with the stored member id, so the member menu opens again for
        // that action.
        if (mSelectedMemberId > -1 && mWizardStepResume > -1) {
            //Resume the wizard with the previously selected action
            onItemClick(new View(getActivity()), 0,mSelectedMemberId);
        }

        // The picker opens only while online, and its result arrives through mStartForResult.
        mAddButton.setOnClickListener(v -> {
            //Show picker
            if (isConnectedAndOnline(mDeviceId,mOnline)) {
                Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                intent.putExtra("EXTRA_SCENE_ID", mSceneId);
                intent.putExtra("picker_type", "actions");
                mStartForResult.launch(intent);
            }
        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.dialog_delete_action_title);
        builder.setMessage(R.string.dialog_delete_action_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) -> {
            // The online state is checked again on confirm, because loader 2 can change mOnline
            // while the dialog is open.
            if (isConnectedAndOnline(mDeviceId,mOnline)) {
                deleteSceneMember();
            }
        });

        //Show the dialog
        AlertDialog alertDialog = builder.create();
        // Branding is applied from the show listener, so it runs once the dialog has been created
        // and shown.
        alertDialog.setOnShowListener(dialog -> Branding.getInstance().applyBranding((AlertDialog)dialog));
        alertDialog.show();
    }
}
