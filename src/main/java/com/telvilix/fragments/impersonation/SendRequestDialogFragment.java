/*
 * Lets the operator choose private or full access with two radio buttons that are kept exclusive
 * by hand. On send, a background task posts an impersonation request for the user in the
 * arguments. The server's reply (request id, token, expiry) is stored as a pending row in the
 * impersonation table, together with requester, receiver and the chosen mode. On success the
 * banners are refreshed and the session status dialog replaces this one. The send button stays
 * disabled while the request runs and becomes usable again only after a failure.
 */
package com.telvilix.fragments.impersonation;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.ImpersonationTable;
import com.telvilix.fragments.banners.BannerManager;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import org.json.JSONObject;

/**
 * Dialog that lets the operator pick an access mode, sends an impersonation request for the given
 * user and stores it, then hands off to the status dialog.
 */
public class SendRequestDialogFragment extends RequestStepFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Defaults to PRIVATE until a radio button reports being checked; unchecking a button never
     * changes it.
     */
    private AccessMode mAccessMode = AccessMode.PRIVATE;
    private RadioButton mPrivateMode;
    private RadioButton mFullAccess;
    
    /**
     * The user JSON is stored as a string argument under "user", so it is kept when the fragment
     * is re-created.
     */
    public static SendRequestDialogFragment newInstance(JSONObject user) {
        Bundle tempArgs = new Bundle();
        
        tempArgs.putString("user", user.toString());
        
        SendRequestDialogFragment tempFrag = new SendRequestDialogFragment();
    
        tempFrag.setArguments(tempArgs);
        
        return tempFrag;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton pButton, boolean pChecked) {
        final int pButtonId = pButton.getId();
        
        // Only check events count. Each branch unchecks the other button so that one stays
        // selected, and that uncheck calls this listener again with pChecked false, which is
        // ignored.
        if(pChecked) {
            if(pButtonId == R.id.private_mode) {
                mFullAccess.setChecked(false);
                mAccessMode = AccessMode.PRIVATE;
            } else if(pButtonId == R.id.full_access) {
                mPrivateMode.setChecked(false);
                mAccessMode = AccessMode.FULL;
            }
        }
    }
    
    @Override
    public void onClick(View pView) {
        final int pId = pView.getId();
        
        // Cancel only closes the dialog. Nothing is stored before a successful send, and after one
        // this dialog has already dismissed itself.
        if(pId == R.id.cancel) {
            dismiss();
        } else if(pId == R.id.send_request) {
            sendStepCommand();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pBundle) {
        return pInflater.inflate(R.layout.fragment_impersonation_send_request, pParent, false);
    }
    
    @Override
    public void onViewCreated(View pView, Bundle pBundle) {
        super.onViewCreated(pView, pBundle);
    
        mPrivateMode = pView.findViewById(R.id.private_mode);
    
        mPrivateMode.setOnCheckedChangeListener(this);
        
        mFullAccess = pView.findViewById(R.id.full_access);
    
        mFullAccess.setOnCheckedChangeListener(this);
    }
    
    @Override
    void sendStepCommand() {
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected void onPreExecute() {
                // Disabling the button blocks a second request while this one runs.
                mRequest.setEnabled(false);
                
                StyledSnackbar.make(
                    mRequest,
                    R.string.sendind_impersonation_request,
                    Snackbar.LENGTH_LONG
                ).show();
            }
            
            @Override
            protected Boolean doInBackground(Void... pNull) {
                // An absent id gives an empty string here rather than null, and that string is
                // used both for the request and as receiver_id.
                final String receiverId = mUser.optString("id");
                
                // The server opens the request and answers with its id, token and expiry.
                final JSONObject tempSession;
                try {
                    // Any failure, whether from the network call or a reply without a data object,
                    // returns false, so the failure snackbar shows and no row is written.
                    tempSession = new JSONObject(AlulaRequest.requestImpersonation(receiverId, mAccessMode.getValue()))
                        .getJSONObject("data");
                } catch(Exception pError) {
                    pError.printStackTrace();
                    return false;
                }
                final JSONObject tempAttributes = tempSession.optJSONObject("attributes");
    
                final ContentValues tempValues = new ContentValues();
        
                // The server's request id becomes the row key; the status dialog later polls and
                // updates the row by this id.
                tempValues.put("_id", tempSession.optString("id"));
                tempValues.put("receiver_id", receiverId);
                tempValues.put("requester_id", AccountUser.getSelf().getApiUserId());
                // Every new row starts as PENDING; the status dialog overwrites this value with
                // what the server reports.
                tempValues.put("request_status", RequestStatus.PENDING.getValue());
                tempValues.put("token", tempAttributes.optString("token"));
                tempValues.put("access_mode", mAccessMode.getValue());
                // the server lets a request expire after 15 minutes
                tempValues.put("expires_at", tempAttributes.optLong("expiresAt"));
        
                App.getInstance().getContentResolver().insert(
                    ImpersonationTable.CONTENT_URI,
                    tempValues
                );
                
                return true;
            }
            
            @Override
            protected void onPostExecute(Boolean pSuccess) {
                // Re-enabled only on failure, so a stored request cannot be sent twice from this
                // dialog.
                mRequest.setEnabled(!pSuccess);
                
                if(pSuccess) {
                    // The open request's banner shows at once.
                    BannerManager.getInstance().refreshBanners();
                    BannerManager.getInstance().showBanners();

                    // The mode passed on is read from whether the private button is checked; any
                    // other state gives FULL.
                    final AccessMode pMode = mPrivateMode.isChecked()
                              ? AccessMode.PRIVATE
                              : AccessMode.FULL;
    
                    // The status dialog gets the same user and carries the mode as an int
                    // argument; it is shown on the parent manager under the tag awaiting_response.
                    SessionStatusDialogFragment.newInstance(
                        mUser,
                        pMode
                    ).show(
                        getParentFragmentManager(),
                        "awaiting_response"
                    );
    
                    // This dialog closes only after the status dialog has been queued, so one
                    // dialog replaces the other.
                    dismiss();
                } else {
                    StyledSnackbar.make(
                        mRequest,
                        R.string.impersonation_request_failed,
                        Snackbar.LENGTH_SHORT
                    ).show();
                }
            }
        }.execute(true);
    }
}
