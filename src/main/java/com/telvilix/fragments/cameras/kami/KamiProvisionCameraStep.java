/*
 * Reuses the Ezviz ProvisionCameraStep flow unchanged; newInstance only passes the scanned QR
 * string to setQrString.
 */
package com.telvilix.fragments.cameras.kami;

import androidx.fragment.app.Fragment;

import com.telvilix.fragments.cameras.ezviz.ProvisionCameraStep;

/**
 * Registers a Kami camera once it is on the Wi-Fi, from "alder\r<serial>\r<verify>\r<model>\r<uid>".
 */
public class KamiProvisionCameraStep extends ProvisionCameraStep {

    public static Fragment newInstance(String qrString) {
        KamiProvisionCameraStep f = new KamiProvisionCameraStep();
        f.setQrString(qrString);
        return f;
    }
}
