/*
 * Shows one user's first and last name, username and email, each with a copy-to-clipboard button
 * that is hidden when the value is empty. An impersonate button opens SendRequestDialogFragment
 * for that user. Below these, the user's devices are listed: a background task fetches the user's
 * device records, skips some of them, fetches full data for the remaining device ids and sorts it.
 * The result goes to the adapter borrowed from DeviceSearchFragment. A single-thread executor is
 * created with the view and shut down with it, and tapping a device opens DeviceDetailFragment in
 * place of this screen.
 */
package com.telvilix.fragments.impersonation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailFragment extends CustomListFragment {
    /**
     * The user JSON is stored as a string argument under "user", which onCreate requires.
     */
    public static UserDetailFragment newInstance(JSONObject pUser) {
        Bundle tempArgs = new Bundle();
        
        tempArgs.putString("user", pUser.toString());
        
        UserDetailFragment tempFrag = new UserDetailFragment();
        
        tempFrag.setArguments(tempArgs);
        
        return tempFrag;
    }
    
    private static final String TAG = "UserDetailFragment";
    /**
     * Created in onCreateView and shut down in onDestroyView, so it lives as long as the view.
     */
    private ThreadPoolExecutor mTaskExecutor;
    /**
     * Parsed in onCreate; it stays null if the argument string is not valid JSON.
     */
    private JSONObject mUser;
    
    @Override
    protected void createAdapter() {
        // The device list adapter from the device search screen is reused, with this fragment as
        // its click listener.
        mAdapter = new DeviceSearchFragment.DeviceListAdapter(requireContext(), this);
    }
    
    private void getUserDevices() {
        new AsyncTask<Void, Void, JSONArray>(mTaskExecutor) {
            @Override
            protected void onPreExecute() {
                StyledSnackbar.make(
                    mSwipe,
                    R.string.searching_devices,
                    Snackbar.LENGTH_LONG
                ).show();
            }
            
            @Override
            protected JSONArray doInBackground(Void... pNull) {
                final String pUserDevices = AlulaRequest.getUserDevices(mUser.optString("id"));
    
                // A null or empty reply gives an empty list, which onPostExecute shows as the
                // no-devices text.
                if(TextUtils.isEmpty(pUserDevices)) return new JSONArray();
                
                // A set, so an id listed twice is requested only once.
                final HashSet<String> pDeviceIds = new HashSet<>();

                try {
                    final JSONArray pArray = new JSONObject(pUserDevices).optJSONArray("data");
                    
                    if(pArray == null || pArray.length() == 0) return new JSONArray();
                    
                    for(int pIdx = 0; pIdx < pArray.length(); pIdx++) {
                        final JSONObject pDevice = pArray
                                                       .optJSONObject(pIdx)
                                                       .optJSONObject("attributes");
        
                        // devices with program id 48 are left out
                        if(pDevice == null || pDevice.optInt("programId") == 48) continue;
        
                        pDeviceIds.add(pDevice.optString("deviceId"));
                    }
                    
                    // The second call fetches full records for the collected ids; if every device
                    // was skipped, the set is empty and is still sent.
                    final String pDeviceData = AlulaRequest.getUserDevicesFiltered(pDeviceIds);
                    
                    if(TextUtils.isEmpty(pDeviceData)) return new JSONArray();
                    
                    final JSONArray pDevices = new JSONObject(pDeviceData).optJSONArray("data");
    
                    if(pDevices == null || pDevices.length() == 0) return new JSONArray();
    
                    final ArrayList<JSONObject> pDeviceList = new ArrayList<>();
                    
                    // Copied into a list because JSONArray has no sort of its own.
                    for(int pIdx = 0; pIdx < pDevices.length(); pIdx++) pDeviceList.add(pDevices.optJSONObject(pIdx));
                    
                    // non-camera devices first
                    pDeviceList.sort((pArg1, pArg2) -> {
                        final JSONObject pData1 = pArg1.optJSONObject("attributes");
                        final JSONObject pData2 = pArg2.optJSONObject("attributes");
                        
                        // Boolean.compare puts false before true. List.sort is stable, so the
                        // server's order is kept within each group.
                        return Boolean.compare(pData1.optBoolean("isCamera"), pData2.optBoolean("isCamera"));
                    });
                    
                    final JSONArray pFinalDevices = new JSONArray();
                    
                    // Rebuilt as a JSONArray in sorted order for the adapter.
                    for(int pIdx = 0; pIdx < pDeviceList.size(); pIdx++) pFinalDevices.put(pIdx, pDeviceList.get(pIdx));
                    
                    return pFinalDevices;
                } catch(JSONException pError) {
                    pError.printStackTrace();
                }
                
                return new JSONArray();
            }
    
            @Override
            protected void onPostExecute(JSONArray result) {
                ((DeviceSearchFragment.DeviceListAdapter) mAdapter).submit(result);
                setListShown(true);
                updateEmptyStatus();
            }
        }.execute(true);
    }
    
    @Override
    public void onCreate(Bundle pBundle) {
        super.onCreate(pBundle);

        final Bundle pArgs = getArguments();

        // Without arguments there is no user to show, so creation stops here.
        if(pArgs == null) throw new RuntimeException("missing bundle, use instance method");
    
        String pUser = pArgs.getString("user");
    
        try {
            mUser = new JSONObject(pUser);
        } catch(Exception pError) { pError.printStackTrace(); }
    }
    
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pBundle) {
        mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    
        return pInflater.inflate(R.layout.fragment_impersonate_user_details, pParent, false);
    }
    
    @Override
    public void onDestroyView() {
        mTaskExecutor.shutdown();
    
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View pView, int pPosition, long pId) {
        FragmentManager pManager = getParentFragmentManager();

        // Any device detail already on the back stack is popped along with everything above it, so
        // repeated taps leave at most one.
        pManager.popBackStack("device_detail", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        final DeviceDetailFragment pDetailFragment = DeviceDetailFragment.newInstance(((DeviceSearchFragment.DeviceListAdapter) mAdapter).getItem(pPosition));

        pManager
            .beginTransaction()
            .replace(R.id.impersonate_frame, pDetailFragment, "device_detail")
            .addToBackStack("device_detail")
            .commitAllowingStateLoss();
    }
    
    @Override
    public void onViewCreated(View pView, Bundle pBundle) {
        super.onViewCreated(pView, pBundle);
        
        ActionBar pBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        
        pBar.setTitle(R.string.impersonate_user);
        pBar.setSubtitle(R.string.user_detail);
        
        // Each field is trimmed, so a whitespace-only value counts as empty and hides its copy
        // button.
        JSONObject tempData = mUser.optJSONObject("attributes");
    
        // Fetched once and shared by the four copy listeners.
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        
        final String pFirstName = tempData.optString("nameFirst").trim();
    
        ((TextView) pView
               .findViewById(R.id.first_name))
             .setText(pFirstName);
    
        View pClip = pView.findViewById(R.id.copy_first_name);
    
        if(TextUtils.isEmpty(pFirstName)) pClip.setVisibility(View.GONE);
    
        else pClip.setOnClickListener(pViewX -> {
            // The clip's label is the localized field name; its text is the trimmed value.
            android.content.ClipData clip =
                android.content.ClipData.newPlainText(getString(R.string.first_name), pFirstName);
            clipboard.setPrimaryClip(clip);
        });
    
        final String pLastName = tempData.optString("nameLast").trim();
    
        ((TextView) pView
              .findViewById(R.id.last_name))
            .setText(pLastName);
    
        pClip = pView.findViewById(R.id.copy_last_name);
    
        if(TextUtils.isEmpty(pLastName)) pClip.setVisibility(View.GONE);
    
        else pClip.setOnClickListener(pViewX -> {
            android.content.ClipData clip =
                android.content.ClipData.newPlainText(getString(R.string.last_name), pLastName);
            clipboard.setPrimaryClip(clip);
        });
    
        final String pUsername = tempData.optString("username").trim();
    
        ((TextView) pView
              .findViewById(R.id.username))
            .setText(pUsername);
    
        pClip = pView.findViewById(R.id.copy_username);
    
        if(TextUtils.isEmpty(pUsername)) pClip.setVisibility(View.GONE);
    
        else pClip.setOnClickListener(pViewX -> {
            android.content.ClipData clip =
                android.content.ClipData.newPlainText(getString(R.string.prompt_username), pUsername);
            clipboard.setPrimaryClip(clip);
        });
    
        final String pEmail = tempData.optString("email").trim();
    
        ((TextView) pView
               .findViewById(R.id.email))
             .setText(pEmail);
    
        pClip = pView.findViewById(R.id.copy_email);
    
        if(TextUtils.isEmpty(pEmail)) pClip.setVisibility(View.GONE);
    
        else pClip.setOnClickListener(pViewX -> {
            android.content.ClipData clip =
                android.content.ClipData.newPlainText(getString(R.string.email), pEmail);
            clipboard.setPrimaryClip(clip);
        });
        
        pView
            .findViewById(R.id.impersonate)
            .setOnClickListener(pViewX -> SendRequestDialogFragment.newInstance(mUser).show(getParentFragmentManager(), "send_request"));
        
        // The decoration takes its sections from the same adapter the list uses.
        final RecyclerSectionItemDecoration decoration =
            new RecyclerSectionItemDecoration(
                R.layout.list_item_section_header,
                false,
                (DeviceSearchFragment.DeviceListAdapter) mAdapter
            );
    
        getListView().addItemDecoration(decoration);
    
        setEmptyText(R.string.no_devices);
        
        // The fetch starts only after the adapter, the decoration and the empty text are in place.
        getUserDevices();
    }
}
