/*
 * Searches users by the entered terms and lists them; tapping a user opens UserDetailFragment.
 * search runs on mTaskExecutor. Empty terms or an empty reply give an empty list; otherwise the
 * reply's data array goes to UserListAdapter. On each submit the adapter swaps in the new array
 * and lets DiffUtil work out the changes. DiffUtil matches users by id, ignoring case, and then
 * compares the username and both names. Each row shows the trimmed full name and the username,
 * with the row's access and option widgets hidden.
 */
package com.telvilix.fragments.impersonation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchFragment extends SearchFragment {
    private static final String TAG = "UserSearchFragment";
    
    @Override
    protected void createAdapter() {
        mAdapter = new UserListAdapter(requireContext(), this);
    }
    
    @Override
    public void onItemClick(View pView, int pPosition, long pId) {
        // The tapped user's JSON goes to the detail screen. It replaces this one and is added to
        // the back stack under user_detail, so back returns to the results.
        final UserDetailFragment tempFrag =
            UserDetailFragment.newInstance(
                ((UserListAdapter) mAdapter).getItem(pPosition)
            );
        
        getParentFragmentManager()
            .beginTransaction()
            .replace(R.id.impersonate_frame, tempFrag, "user_detail")
            .addToBackStack("user_detail")
            .commitAllowingStateLoss();
    }
    
    @Override
    public void onViewCreated(View pView, Bundle pBundle) {
        super.onViewCreated(pView, pBundle);
        
        mSearchWrapper.setHint(R.string.find_users_hint);
        
        setEmptyText(R.string.no_interactive_users);
    }
    
    @Override
    void search() {
        new AsyncTask<Void, Void, JSONArray>(mTaskExecutor) {
            @Override
            protected void onPreExecute() {
                StyledSnackbar.make(
                    mSwipe,
                    R.string.searching_users,
                    Snackbar.LENGTH_LONG
                ).show();
            }
            
            @Override
            protected JSONArray doInBackground(Void... pNull) {
                // Empty terms make no request and clear the list instead.
                if(TextUtils.isEmpty(mSearchTerms)) return new JSONArray();
    
                final String pData = AlulaRequest.searchUsers(mSearchTerms);
    
                if(TextUtils.isEmpty(pData)) return new JSONArray();
    
                try {
                    // A reply without a data array returns null here, which submit turns into an
                    // empty array.
                    return new JSONObject(pData).optJSONArray("data");
                } catch(Exception pError) { pError.printStackTrace(); }
                
                return new JSONArray();
            }
            
            @Override
            protected void onPostExecute(JSONArray result) {
                ((UserListAdapter) mAdapter).submit(result);
                setListShown(true);
                updateEmptyStatus();
            }
        }.execute(true);
    }
    
    protected static class UserListAdapter extends RecyclerView.Adapter<UserViewHolder> {
        private final OnItemClickListener mListener;
        private final LayoutInflater mInflater;
        /**
         * Replaced whole on each submit and never edited in place, so the old array stays intact
         * for the diff.
         */
        protected JSONArray mUsers = new JSONArray();
        
        UserListAdapter(final Context pContext, final OnItemClickListener pListener) {
            mListener = pListener;
            
            mInflater = LayoutInflater.from(pContext);
        }
        
        /**
         * Returns null for an index out of range.
         */
        public JSONObject getItem(int pIdx) { return mUsers.optJSONObject(pIdx); }
    
        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup pParent, int pViewType) {
            final View tempView = mInflater.inflate(R.layout.list_item_user, pParent, false);
        
            return new UserViewHolder(tempView, mListener);
        }
    
        @Override
        public void onBindViewHolder(@NonNull UserViewHolder pHolder, int pPosition) {
            final JSONObject tempAttributes =
                mUsers
                    .optJSONObject(pPosition)
                    .optJSONObject("attributes");
            
            String tempName =
                tempAttributes.optString("nameFirst");
    
            // When one name is missing, the joined string has a stray space that trim removes:
            // "Ann" and "" give "Ann ", shown as "Ann". Both names missing give an empty name.
            tempName += " " + tempAttributes.optString("nameLast");
            
            pHolder.mName.setText(tempName.trim());
            
            pHolder.mUsername.setText(tempAttributes.optString("username"));
        }
    
        @Override
        public int getItemCount() {
            return mUsers.length();
        }
    
        public void submit(JSONArray pUsers) {
            // A null result counts as empty and clears the list.
            if(pUsers == null) pUsers = new JSONArray();
            
            final JSONArray tempOldArray = mUsers;
            
            mUsers = pUsers;
        
            // The diff runs on the calling thread, which is the main thread from onPostExecute,
            // and sends item-level notifications instead of a full refresh.
            DiffUtil.calculateDiff(new UserDiffCallback(tempOldArray, mUsers)).dispatchUpdatesTo(this);
        }
    }
    
    protected static class UserViewHolder extends BaseViewHolder {
        public final TextView mName;
        public final TextView mUsername;
        
        protected UserViewHolder(View pView, OnItemClickListener pListener) {
            super(pView, pListener, null);
        
            mName = pView.findViewById(R.id.name);
            
            mUsername = pView.findViewById(R.id.username);
            
            // The shared user row layout has access and option widgets; they are hidden here
            // because search rows show only the name and the username.
            pView
                .findViewById(R.id.access)
                .setVisibility(View.GONE);
            
            pView
                .findViewById(R.id.access_type)
                .setVisibility(View.GONE);
    
            pView
                .findViewById(R.id.user_options)
                .setVisibility(View.GONE);
        }
    }
    
    private static class UserDiffCallback extends DiffUtil.Callback {
        private final JSONArray mOldList;
        private final JSONArray mNewList;
        
        UserDiffCallback(JSONArray pOldList, JSONArray pNewList) {
            mOldList = pOldList;
            mNewList = pNewList;
        }
        
        @Override
        public int getOldListSize() { return mOldList.length(); }
    
        @Override
        public int getNewListSize() { return mNewList.length(); }
    
        @Override
        public boolean areItemsTheSame(int pOldItemPosition, int pNewItemPosition) {
            final JSONObject pOldUser = mOldList.optJSONObject(pOldItemPosition);
            final JSONObject pNewUser = mNewList.optJSONObject(pNewItemPosition);
            
            final String pOldId = pOldUser.optString("id");
            final String pNewId = pNewUser.optString("id");
            
            // Ids are compared ignoring case; two users without ids both give empty strings and
            // count as the same item.
            return pOldId.equalsIgnoreCase(pNewId);
        }
    
        @Override
        public boolean areContentsTheSame(int pOldItemPosition, int pNewItemPosition) {
            final JSONObject pOldUser = mOldList.optJSONObject(pOldItemPosition);
            final JSONObject pNewUser = mNewList.optJSONObject(pNewItemPosition);
        
            final JSONObject pOldAttributes = pOldUser.optJSONObject("attributes");
            final JSONObject pNewAttributes = pNewUser.optJSONObject("attributes");
        
            // Contents match when the username and both names, joined together, match ignoring
            // case; these are the only fields onBindViewHolder shows.
            String pOld = pOldAttributes.optString("username");
            String pNew = pNewAttributes.optString("username");
            
            pOld += pOldAttributes.optString("nameFirst");
            pNew += pNewAttributes.optString("nameFirst");
    
            pOld += pOldAttributes.optString("nameLast");
            pNew += pNewAttributes.optString("nameLast");
    
            return pOld.equalsIgnoreCase(pNew);
        }
    }
}
