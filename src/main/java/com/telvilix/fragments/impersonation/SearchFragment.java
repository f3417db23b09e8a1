/*
 * Adds a search field above CustomListFragment's list. The editor action stores the trimmed text
 * in mSearchTerms, then calls search(). Pull to refresh calls search() again with the stored
 * terms. The list is shown from the start, and the single-thread mTaskExecutor is shut down in
 * onDestroy.
 */
package com.telvilix.fragments.impersonation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.CustomTextInputLayout;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A list with a search field: the editor's action, or a swipe, runs search() with the entered terms.
 */
public abstract class SearchFragment extends CustomListFragment {
    protected CustomTextInputLayout mSearchWrapper;
    String mSearchTerms;
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    abstract void search();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchable_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchWrapper = view.findViewById(R.id.search_wrapper);
        mSearchWrapper.setVisibility(View.VISIBLE);
        final TextView terms = view.findViewById(R.id.search_terms);
        terms.setOnEditorActionListener((v, actionId, event) -> {
            mSearchTerms = v.getText().toString().trim();
            search();
            // Returning true marks every editor action as handled, so the field's default handling
            // is skipped.
            return true;
        });
        // Shown at once, which hides the base class's progress view.
        setListShown(true);
    }

    @Override
    public void onRefresh() {
        // Before any editor action mSearchTerms is still null when search() runs. The spinner is
        // stopped right after search() returns.
        search();
        setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }
}
