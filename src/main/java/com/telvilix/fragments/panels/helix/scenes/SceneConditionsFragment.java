/*
 * Lists a scene's conditions, which are the scene's trigger rows flagged conditional = 1. It
 * reuses SceneTriggersFragment for every loader except loader 1, whose query adds the conditional
 * filter to the scene's member id list. Load results likewise go to the parent, except loader 1's,
 * which go straight into the conditions adapter. Tapping a row opens the member menu, adding opens
 * the picker activity in "conditions" mode, and deleting asks for confirmation first; each of
 * these needs the panel connected and online.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.ConditionsCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixSceneTriggersTable;

public class SceneConditionsFragment extends SceneTriggersFragment {
    @SuppressWarnings("unused")
    private static final String TAG = SceneConditionsFragment.class.getSimpleName();

    /**
     * Return a new instance of the SceneConditionsFragment for the given deviceId and scene id
     * @param deviceId  String containing the device id of the scene
     * @param sceneId The scene id
     */
    public static SceneConditionsFragment newInstance(String deviceId, int sceneId) {

        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_SCENE_ID", sceneId);

        SceneConditionsFragment fragment = new SceneConditionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new ConditionsCursorAdapter(requireContext(),mDeviceId,this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // This uses the same IN list over mSceneMembersList as the triggers, narrowed to
        // conditional rows and ordered by _id.
        if  (id == 1) {
            return new CursorLoader(requireContext(), HelixSceneTriggersTable.CONTENT_URI,
                    null, "device_id_fkey = ? AND _id"
                    + " IN (" + mSceneMembersList + ")" + " AND conditional = 1"
                    , new String[]{mDeviceId}, "_id");
        }
        return super.onCreateLoader(id,bundle);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Taps are ignored while the panel is offline.
        if (!isConnectedAndOnline(mDeviceId,mOnline)) {
            return;
        }
        // The row id becomes the selected member that the popup menu and deleteSceneMember act on.
        mSelectedMemberId = (int) id;
        BrandablePopupMenu popupMenu = new BrandablePopupMenu(requireContext(), view.findViewById(R.id.scene_member_options));
        popupMenu.inflate(R.menu.scene_member_menu);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        // Only loader 1's cursor is shown here, and every other result is left to
        // SceneTriggersFragment.
        if (id == 1) {

            ((ConditionsCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
        }else {
            super.onLoadFinished(loader,cursor);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        setEmptyText(R.string.no_conditions);


        // This listener replaces whatever the parent set on the add button, so the picker opens in
        // "conditions" mode.
        mAddButton.setOnClickListener(v -> {
            //Show picker
            if (isConnectedAndOnline(mDeviceId,mOnline)) {
                Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                intent.putExtra("EXTRA_SCENE_ID", mSceneId);
                intent.putExtra("picker_type", "conditions");
                mStartForResult.launch(intent);
            }
        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.dialog_delete_condition_title);
        builder.setMessage(R.string.dialog_delete_condition_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) -> {
            // The online state is checked again on confirm, since it can change while the dialog
            // is open.
            if (isConnectedAndOnline(mDeviceId,mOnline)) {
                deleteSceneMember();
            }
        });

        //Show the dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog -> Branding.getInstance().applyBranding((AlertDialog)dialog));
        alertDialog.show();
    }
}
