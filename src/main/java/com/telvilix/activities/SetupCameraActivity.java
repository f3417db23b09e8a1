/*
 * Starts camera setup. Both camera SDKs are initialised first. The QR text then comes from the
 * intent, or from a dialog when the intent has none, and picks the setup step that goes into
 * content_detail under the tag "setup_camera". Text beginning with "alder" goes to the Kami step
 * along with the Wi-Fi name and password; any other text goes to ProvisionCameraStep.
 */
package com.telvilix.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.syvolin.yicamerasdkcore.YiCameraSdk;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.cameras.ezviz.ProvisionCameraStep;
import com.telvilix.fragments.cameras.kami.KamiConfigureCameraStep;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;

/**
 * Adds a camera from the text of its QR code (extra "qr_string"; asked for when missing): a Kami
 * camera ("alder" codes) first joins the Wi-Fi given by the extras "ssid" and "password".
 */
public class SetupCameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_setup_camera);
        // Both SDK setups run on every creation, restores included, before any step fragment is
        // added; the Yi SDK takes the request server and the current access token.
        App.initEzViz();
        YiCameraSdk.init(AlulaRequest.getServer(), SharedHttpClient.getInstance().getToken().getAccessToken());

        // A step restored under its tag is kept, so after recreation neither the dialog nor a
        // second step appears.
        if (getSupportFragmentManager().findFragmentByTag("setup_camera") == null) {
            String qrString = getIntent().getStringExtra("qr_string");
            if (TextUtils.isEmpty(qrString)) {
                askForCode();
            } else {
                start(qrString, getIntent().getStringExtra("ssid"), getIntent().getStringExtra("password"));
            }
        }
    }

    private void askForCode() {
        View view = getLayoutInflater().inflate(R.layout.dialog_setup_camera, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_camera)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.btn_add, (dialog, which) -> {
                    String qrString = ((EditText) view.findViewById(R.id.qr_string)).getText().toString().trim();
                    // An empty or all-space entry reopens the dialog. Since the dialog can't be
                    // cancelled, the only ways out are entering a code or pressing Cancel, which
                    // finishes the activity.
                    if (qrString.isEmpty()) {
                        askForCode();
                    } else {
                        start(qrString, ((EditText) view.findViewById(R.id.ssid)).getText().toString(),
                                ((EditText) view.findViewById(R.id.password)).getText().toString());
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void start(String qrString, String ssid, String password) {
        Fragment step;
        // The ssid and password are only used by the Kami step; when they come from intent extras
        // they may be null.
        if (qrString.startsWith("alder")) {
            step = KamiConfigureCameraStep.newInstance(qrString, true, ssid, password);
        } else {
            ProvisionCameraStep provision = new ProvisionCameraStep();
            // Text that already holds a space or carriage return is passed as it is; otherwise
            // "alula\r" is put in front, so "ABC123" becomes "alula\rABC123" while "AB C" stays
            // unchanged.
            provision.setQrString(qrString.contains(" ") || qrString.contains("\r") ? qrString : "alula\r" + qrString);
            step = provision;
        }
        // Using replace with the same tag keeps at most one step in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_detail, step, "setup_camera").commit();
    }
}
