/*
 * Base dialog for one impersonation request step. onCreate parses the user JSON, and onViewCreated
 * sends both buttons' clicks to this fragment's onClick. onDestroy shuts down the single-thread
 * executor owned by each instance.
 */
package com.telvilix.fragments.impersonation;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.telvilix.R;
import com.telvilix.util.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * A step of an impersonation request, shown as a dialog for the user passed as JSON under "user".
 * The send_request button runs sendStepCommand; the cancel button is left to the subclass.
 */
public abstract class RequestStepFragment extends DialogFragment implements View.OnClickListener {
    JSONObject mUser;
    /**
     * One executor per fragment, so tasks given to it run one at a time in submission order. After
     * shutdown in onDestroy it accepts no new work.
     */
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    Button mRequest;
    Button mCancel;

    abstract void sendStepCommand();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mUser = new JSONObject(requireArguments().getString("user"));
        } catch (Exception e) {
            e.printStackTrace();
            mUser = new JSONObject();
        }
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRequest = view.findViewById(R.id.send_request);
        mRequest.setOnClickListener(this);
        mCancel = view.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
    }
}
