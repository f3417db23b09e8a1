/*
 * Base for a camera setup step. onCreate turns the arguments into fields, and onViewCreated binds
 * the shared layout and routes its three buttons to the abstract hooks. onDestroyView calls
 * stopConfig and then dismisses any snackbar a subclass left in mSnackbar. The camera's network
 * status is held in an AtomicBoolean for the subclasses.
 */
package com.telvilix.fragments.cameras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A camera's Wi-Fi setup step. Arguments: "qrString" (prefix, serial, verification code and
 * model, separated by white space), "doProvision", "ssid" and "password". The options under the
 * picture offer retry (startConfig), manual entry (showDataInputDialog) and proceed
 * (gotoNextStep); a subclass starts the setup itself once its view exists.
 */
public abstract class ConfigureCameraStep extends Fragment {

    protected ImageView mImageView;
    protected TextView mInstructions;
    protected View mOptions;
    protected View mProceed;
    /**
     * Subclasses keep the snackbar they show here so that onDestroyView can dismiss it.
     */
    protected Snackbar mSnackbar;

    /** Set once the camera has reported itself on the network. */
    protected final AtomicBoolean mLanConnected = new AtomicBoolean();

    protected boolean mDoProvision;
    protected String mSSID;
    protected String mPassword;
    protected String mSerial;
    protected String mVerifyCode;
    protected String mModel;
    protected String mQrString;

    protected abstract void startConfig();

    protected abstract void stopConfig();

    protected abstract void gotoNextStep();

    protected abstract void showDataInputDialog();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        // Defaults to an empty string so split always has input. An empty string splits into one
        // empty token, which leaves serial, code and model null.
        mQrString = args.getString("qrString", "");
        mDoProvision = args.getBoolean("doProvision");
        mSSID = args.getString("ssid");
        mPassword = args.getString("password");
        // Token 0, the prefix, is skipped. Example: "P S V M" gives serial S, code V and model M,
        // while "P S" gives serial S and nulls for the rest. Leading white space produces an empty
        // first token, which then takes the prefix's place.
        String[] tokens = mQrString.split("\\s+");
        mSerial = tokens.length > 1 ? tokens[1] : null;
        mVerifyCode = tokens.length > 2 ? tokens[2] : null;
        mModel = tokens.length > 3 ? tokens[3] : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configure_camera_step, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mImageView = view.findViewById(R.id.qr_code);
        mInstructions = view.findViewById(R.id.instructions);
        mOptions = view.findViewById(R.id.options);
        mProceed = view.findViewById(R.id.proceed);
        mProceed.setOnClickListener(v -> gotoNextStep());
        view.findViewById(R.id.retry).setOnClickListener(v -> startConfig());
        view.findViewById(R.id.manual_entry).setOnClickListener(v -> showDataInputDialog());
    }

    @Override
    public void onDestroyView() {
        // stopConfig runs while the view still exists, before super tears it down.
        stopConfig();
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            // Cleared so the dismissed bar is not dismissed again if a new view is later
            // destroyed.
            mSnackbar = null;
        }
        super.onDestroyView();
    }
}
