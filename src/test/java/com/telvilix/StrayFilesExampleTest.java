/*
 * Drives three classes from other packages through plain calls and checks what they return or
 * write to the Android log, as collected by Robolectric's ShadowLog. No server or Host set-up is
 * involved.
 */
package com.telvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnolor.esiotkit.media.manager.EncMediaManager;
import com.norromex.JSWSmartCameraSDK;
import com.syvolin.base.bean.AlertInfo;
import com.syvolin.base.manager.AlertMessageStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The README's examples for the three vendor files that join the build with stand-ins for their SDKs. */
@RunWith(RobolectricTestRunner.class)
public class StrayFilesExampleTest {

    /**
     * Returns the messages logged under the tag, in the order they were written.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void encMediaManagerDrivesTheCloudParser() {
        EncMediaManager manager = EncMediaManager.getInstance();
        manager.startPlay("https://cdn/clip1", "/tmp/clip1.enc", null);
        manager.pausePlay("https://cdn/clip1", 1500);
        manager.seekPlay("https://cdn/clip1", 3000);
        manager.resumePlay("https://cdn/clip1", "/tmp/clip1.enc");
        manager.cancelPlay("https://cdn/clip1");
        // startPlay logs both an init and a resume at 0, and cancelPlay adds nothing. The last
        // resume carries the seek position 3000 rather than the pause position 1500.
        assertEquals(List.of("init /tmp/clip1.enc play", "resume /tmp/clip1.enc at 0", "pause /tmp/clip1.enc at 1500",
                "seek /tmp/clip1.enc to 3000", "resume /tmp/clip1.enc at 3000"), log("ZMediaJNI"));
    }

    @Test
    public void smartCameraSdkInitialisesOnceForItsArea() {
        JSWSmartCameraSDK sdk = JSWSmartCameraSDK.getInstance();
        assertEquals(0, sdk.init(JSWSmartCameraSDK.AREA.EU));
        // A second init, for another area, still returns 0 but is not logged again, so the log
        // holds one init.
        assertEquals(0, sdk.init(JSWSmartCameraSDK.AREA.US));
        assertEquals("WAI8", sdk.getSearchDIDConfig());
        sdk.destroy();
        assertEquals(List.of("init", "deinit"), log("AESCodec"));
    }

    @Test
    public void alertStateKeepsDeviceIdsAcrossACache() {
        AlertInfo alert = new AlertInfo();
        alert.mDid = "yunyi.CAMUID01";
        AlertMessageStateManager.updateLatestInfoSet(Collections.singletonList(alert));
        // The id was stored as "yunyi.CAMUID01" yet is found by the part after the dot.
        assertTrue(AlertMessageStateManager.contains("CAMUID01"));
        AlertMessageStateManager.saveLatestInfoSet(App.getInstance());
        AlertMessageStateManager.clearLatestInfoSet();
        assertFalse(AlertMessageStateManager.contains("CAMUID01"));
        // Reading back what was saved before the clear restores the one entry, yet it does not
        // count as a camera alert.
        AlertMessageStateManager.readLatestInfoSet(App.getInstance());
        assertEquals(1, AlertMessageStateManager.getLatestInfoSize());
        assertFalse(AlertMessageStateManager.hasCameraAlert());
    }
}
