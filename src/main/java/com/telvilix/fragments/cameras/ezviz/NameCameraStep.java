/*
 * The naming screen at the end of camera setup. It prefills the field from the devices row of the
 * id given to setDeviceId. Done writes a non-blank trimmed name to that row, sends the rename to
 * the service on App.sMainExecutor, and finishes the activity.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;

/**
 * The last setup step: the new camera's name, stored on the service and in its devices row.
 */
public class NameCameraStep extends Fragment {

    /**
     * Must be set through setDeviceId before onViewCreated, which builds the row URI from it.
     */
    private String mDeviceId;

    void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_camera_step, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        EditText name = view.findViewById(R.id.name);
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
        try (Cursor cursor = requireContext().getContentResolver().query(uri, new String[]{"name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name.setText(cursor.getString(0));
            }
        }
        view.findViewById(R.id.done).setOnClickListener(v -> {
            String newName = name.getText().toString().trim();
            // A blank or all-space name changes nothing, but Done still finishes the activity.
            if (!TextUtils.isEmpty(newName)) {
                ContentValues values = new ContentValues();
                values.put("name", newName);
                // The local row is updated at once. The service rename runs on App.sMainExecutor
                // and is not waited for.
                requireContext().getContentResolver().update(uri, values, null, null);
                App.sMainExecutor.execute(() -> AlulaRequest.renameDevice(mDeviceId, newName));
            }
            requireActivity().finish();
        });
    }
}
