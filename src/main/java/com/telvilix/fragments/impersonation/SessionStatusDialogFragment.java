/*
 * Tracks one impersonation request, sent from the signed-in user to the user in the arguments, and
 * acts on its outcome. Once the view exists, mStatusRunner polls the server every two seconds and
 * writes the reported status and expiry into the stored row, while mTimeoutRunner ends the wait
 * after thirty seconds. The first non-pending answer, or the timeout, goes through updateUI, which
 * sets the texts and buttons and, for a failed outcome, quietly withdraws the request. The status
 * lives in a ViewModel, so a re-created view redraws it instead of starting over. From ACTIVE the
 * operator can impersonate, which installs the request's token and reruns sign-in; cancel
 * withdraws the request and deletes its row.
 */
package com.telvilix.fragments.impersonation;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.LoginActivity;
import com.telvilix.content.ImpersonationTable;
import com.telvilix.fragments.banners.BannerManager;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Token;
import com.telvilix.widgets.StyledSnackbar;

import org.json.JSONObject;

public class SessionStatusDialogFragment extends RequestStepFragment {
    /**
     * Holds the last status shown. It is scoped to this fragment, so it outlives view re-creation
     * and keeps the PENDING checks in onViewCreated and the poller accurate.
     */
    public static class RequestStatusViewModel extends ViewModel {
        private RequestStatus mStatus = RequestStatus.PENDING;
    
        public RequestStatus getStatus() { return mStatus; }
    
        public void setStatus(RequestStatus pStatus) { mStatus = pStatus; }
    }
    
    private RequestStatusViewModel mViewModel;
    /**
     * Read once in onCreate from the mode argument and used only for the access mode label.
     */
    private AccessMode mMode;
    private ProgressBar mProgress;
    private TextView mStatusView;
    
    public static SessionStatusDialogFragment newInstance(JSONObject user, AccessMode pMode) {
        Bundle tempArgs = new Bundle();
    
        tempArgs.putString("user", user.toString());
        tempArgs.putInt("mode", pMode.getValue());
    
        SessionStatusDialogFragment tempFrag = new SessionStatusDialogFragment();
    
        tempFrag.setArguments(tempArgs);
    
        return tempFrag;
    }
    
    @Override
    public void onClick(View pView) {
        final int pId = pView.getId();
        
        if(pId == R.id.cancel) {
            sendCancelRequest(false);
        } else if(pId == R.id.send_request) {
            sendStepCommand();
        }
    }
    
    @Override
    public void onCreate(Bundle pBundle) {
        super.onCreate(pBundle);
    
        // A missing mode argument falls back to value 0 through AccessMode.getFromValue.
        mMode = AccessMode.getFromValue(getArguments().getInt("mode", 0));
        
        // Back presses and outside taps cannot close the dialog, so it leaves only through its
        // buttons or the hand-offs to other screens.
        setCancelable(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pBundle) {
        return pInflater.inflate(R.layout.fragment_impersonation_session_status, pParent, false);
    }
    
    @Override
    public void onViewCreated(View pView, Bundle pBundle) {
        super.onViewCreated(pView, pBundle);
    
        // A provider scoped to this fragment returns the same model after view re-creation, so a
        // status already reached is kept.
        mViewModel = new ViewModelProvider(this).get(RequestStatusViewModel.class);
        
        ((TextView) pView
             .findViewById(R.id.access_mode))
            .setText(mMode.getStringResourceId());
        
        mProgress = pView.findViewById(R.id.progress);
        
        mStatusView = pView.findViewById(R.id.request_status);
        
        // The saved status is redrawn, then the 30-second timeout is armed. It is armed on a
        // view creation only while the request is still pending, since the runnable sets TIMEOUT
        // without looking at the current status.
        updateUI(mViewModel.getStatus());
        
        // give up waiting for a response after 30 seconds
        if(mViewModel.getStatus() == RequestStatus.PENDING) mTimeoutRunner.executeDelayed(30000L);
        // Polling is rescheduled on every view creation. onPostExecute drops answers once the
        // status is no longer PENDING, so an outcome already shown is not replaced.
        mStatusRunner.executeDelayed(2000L);
    }
    
    @Override
    public void onDestroyView() {
        // Both runners are cancelled so that neither a poll nor updateUI runs after the view is
        // gone.
        mTimeoutRunner.cancel();
        mStatusRunner.cancel();
        super.onDestroyView();
    }

    /**
     * pSilent is true when updateUI calls this after a failed outcome: no snackbar, no dismiss,
     * only the banner refresh on success.
     */
    private void sendCancelRequest(boolean pSilent) {
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected void onPreExecute() {
                // Disabled for the duration of the task and enabled again in onPostExecute
                // whatever the result.
                mCancel.setEnabled(false);
                
                if(pSilent) return;
    
                StyledSnackbar.make(
                    mCancel,
                    "Cancelling impersonation request...",
                    Snackbar.LENGTH_LONG
                ).show();
            }
            
            @Override
            protected Boolean doInBackground(Void... pNull) {
                // The request to this user is withdrawn on the server, then its row removed here.
                try(Cursor tempCursor = queryRequest("_id")) {
                    // With no stored row, nothing is sent to the server and the delete below still
                    // runs. Only a refusal from the server keeps the row and returns false.
                    if(tempCursor != null && tempCursor.moveToFirst()
                            && !AlulaRequest.cancelImpersonationRequest(tempCursor.getString(0))) return false;
                }
                // Deletes by requester and receiver, so every stored row between these two users
                // goes, not only the one whose id was sent.
                App.getInstance().getContentResolver().delete(ImpersonationTable.CONTENT_URI, REQUEST_SELECTION, requestArgs());
                
                return true;
            }
            
            @Override
            protected void onPostExecute(Boolean pSuccess) {
                mCancel.setEnabled(true);

                if(pSuccess) {
                    // Banners are refreshed on success in both modes, before the silent return.
                    BannerManager.getInstance().refreshBanners();
                    BannerManager.getInstance().showBanners();
                }
    
                if(pSilent) return;
                
                if(pSuccess) {
                    dismiss();
                } else {
                    StyledSnackbar.make(
                        mCancel,
                        "Cancel request failed.",
                        Snackbar.LENGTH_SHORT
                    ).show();
                }
            }
        }.execute(true);
    }
    
    @Override
    void sendStepCommand() {
        // The send button's meaning follows the current status. PENDING and any unlisted status do
        // nothing, which matches updateUI hiding the button while pending.
        switch(mViewModel.getStatus()) {
            case TIMEOUT:
        
            case DENIED:
        
            case FAILED:
                // "request again" goes back to the first step for a new request
                SendRequestDialogFragment.newInstance(mUser).show(getParentFragmentManager(), "send_request");
                dismiss();
                break;
            
            case ACTIVE:
                impersonate();
                break;

            case PENDING:
        
            default:
        }
    }

    /**
     * This request's stored row: from the signed-in user to the user asked.
     */
    private static final String REQUEST_SELECTION = "requester_id = ? AND receiver_id = ?";

    /**
     * The argument order matches REQUEST_SELECTION: requester first, receiver second.
     */
    private String[] requestArgs() {
        return new String[]{AccountUser.getSelf().getApiUserId(), mUser.optString("id")};
    }

    /**
     * This request's stored row, with the given columns.
     */
    private Cursor queryRequest(String... pColumns) {
        // No sort order is given; callers read only the first row.
        return App.getInstance().getContentResolver().query(ImpersonationTable.CONTENT_URI, pColumns, REQUEST_SELECTION, requestArgs(), null);
    }

    /**
     * Acts as the user: the request's token is the app's access token until the session ends, the
     * user is loaded as sign-in loads it, and the sign-in screen opens the user's home.
     */
    private void impersonate() {
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void... pNull) {
                try(Cursor tempCursor = queryRequest("token", "expires_at")) {
                    // With no stored row the task ends quietly, and the token and the screen stay
                    // as they were.
                    if(tempCursor == null || !tempCursor.moveToFirst()) return false;
                    final Token tempToken = SharedHttpClient.getInstance().getToken();
                    // The third value is the number of seconds until expires_at: expiry minus now
                    // in milliseconds, divided by 1000. An expiry 90,000 ms ahead gives 90; an
                    // expiry already past gives a negative number.
                    tempToken.set(tempCursor.getString(0), null, (tempCursor.getLong(1) - System.currentTimeMillis()) / 1000L);
                    tempToken.saveToCache();
                }
                // The live link opens again with the user's token.
                SharedWebSocket.getInstance().shutdown();
                // Runs on the background thread, ahead of the activity switch in onPostExecute.
                LoginActivity.loadAccount(null);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean pSuccess) {
                if(!pSuccess) return;
                // LoginActivity starts and the current activity finishes, so back does not return
                // to this screen.
                startActivity(new Intent(requireContext(), LoginActivity.class));
                requireActivity().finish();
            }
        }.execute(true);
    }
    
    private void updateUI(final RequestStatus pStatus) {
        // The status is stored first, so the ViewModel, the poller's PENDING check and
        // sendStepCommand all see the new outcome.
        mViewModel.setStatus(pStatus);
        mStatusView.setText(pStatus.getStringResourceId());
        
        switch(pStatus) {
            case TIMEOUT:
        
            case DENIED:
        
            case FAILED:
                mProgress.setVisibility(View.GONE);
                // A timed-out, denied or failed request is withdrawn without a message, so its row
                // does not stay stored.
                sendCancelRequest(true);
                break;
            case PENDING:
                mProgress.setVisibility(View.VISIBLE);
                break;
        
            case ACTIVE:
                mProgress.setVisibility(View.GONE);
                mStatusView.setVisibility(View.GONE);
                break;
        }
        
        // The cancel label is the same for every status.
        mCancel.setText(R.string.cancel_request);
    
        switch(pStatus) {
            case TIMEOUT:
        
            case DENIED:
        
            case FAILED:
                // TIMEOUT, DENIED and FAILED share the request-again label; sendStepCommand sends
                // these three back to SendRequestDialogFragment.
                mRequest.setText(R.string.request_again);
                mRequest.setVisibility(View.VISIBLE);
                break;
            case PENDING:
                mRequest.setVisibility(View.GONE);
                break;
        
            case ACTIVE:
                mRequest.setText(R.string.impersonate_now);
                mRequest.setVisibility(View.VISIBLE);
                break;
    
            default:
        }
    }
    
    private final HandledRunnable mTimeoutRunner = new HandledRunnable() {
        @Override
        public void run() {
            // The poller cancels this on any non-pending answer, so it fires only when no answer
            // arrived within the 30 seconds.
            updateUI(RequestStatus.TIMEOUT);
        }
    };

    /**
     * While the request is pending, its status is read from the service every 2 seconds and
     * stored with its expiry; an answer is shown.
     */
    private final HandledRunnable mStatusRunner = new HandledRunnable() {
        @Override
        public void run() {
            new AsyncTask<Void, Void, RequestStatus>(mTaskExecutor) {
                @Override
                protected RequestStatus doInBackground(Void... pNull) {
                    try(Cursor tempCursor = queryRequest("_id")) {
                        // The first matching row's id is polled. A null cursor or a missing row
                        // throws, which the catch turns into PENDING, so polling goes on until the
                        // timeout.
                        tempCursor.moveToFirst();
                        final JSONObject tempAttributes = new JSONObject(AlulaRequest.getImpersonationRequest(tempCursor.getString(0)))
                            .getJSONObject("data").getJSONObject("attributes");
                        final ContentValues tempValues = new ContentValues();
                        // The reported status and expiry overwrite the stored row, matched by its
                        // id. A reply without requestStatus or expiresAt throws here and also
                        // counts as PENDING.
                        tempValues.put("request_status", tempAttributes.getInt("requestStatus"));
                        tempValues.put("expires_at", tempAttributes.getLong("expiresAt"));
                        App.getInstance().getContentResolver().update(ImpersonationTable.CONTENT_URI, tempValues, "_id = ?",
                            new String[]{tempCursor.getString(0)});
                        return RequestStatus.getFromValue(tempAttributes.getInt("requestStatus"));
                    } catch(Exception pError) {
                        // No answer could be read; it is read again.
                        return RequestStatus.PENDING;
                    }
                }

                @Override
                protected void onPostExecute(RequestStatus pStatus) {
                    // Only a still-pending dialog takes the answer.
                    if(getView() == null || mViewModel.getStatus() != RequestStatus.PENDING) return;
                    if(pStatus == RequestStatus.PENDING) {
                        // Another poll is scheduled only after a PENDING answer; any other answer
                        // stops polling and replaces the timeout.
                        mStatusRunner.executeDelayed(2000L);
                    } else {
                        mTimeoutRunner.cancel();
                        updateUI(pStatus);
                    }
                }
            }.execute(true);
        }
    };
}
