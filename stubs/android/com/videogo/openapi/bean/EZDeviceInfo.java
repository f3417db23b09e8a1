package com.videogo.openapi.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the EZ SDK device description (not served), read from the cloud's JSON. */
public class EZDeviceInfo {

    private final JSONObject mJson;

    public EZDeviceInfo(JSONObject json) {
        mJson = json;
    }

    public String getDeviceName() {
        return mJson.optString("deviceName");
    }

    public String getDeviceVersion() {
        return mJson.optString("deviceVersion");
    }

    public String getCategory() {
        return mJson.optString("category");
    }

    /** 1 is online. */
    public int getStatus() {
        return mJson.optInt("status");
    }

    public int getDefence() {
        return mJson.optInt("defence");
    }

    public boolean isSupportAudioOnOff() {
        return mJson.optBoolean("supportAudioOnOff");
    }

    public boolean isSupportPTZ() {
        return mJson.optBoolean("supportPTZ");
    }

    public boolean isSupportMirrorCenter() {
        return mJson.optBoolean("supportMirrorCenter");
    }

    public TalkCapability isSupportTalk() {
        return new TalkCapability(mJson.optInt("supportTalk"));
    }

    public boolean isSupportUpgrade() {
        return mJson.optBoolean("supportUpgrade");
    }

    public boolean isSupportZoom() {
        return mJson.optBoolean("supportZoom");
    }

    /** One camera (channel 1) with the video levels the cloud lists. */
    public List<EZCameraInfo> getCameraInfoList() {
        // This stub always returns exactly one camera, whatever the JSON holds, while the EZ SDK
        // lists one entry per channel, so a multi-channel recorder there has several.
        ArrayList<EZVideoQualityInfo> qualities = new ArrayList<>();
        JSONArray levels = mJson.optJSONArray("videoLevels");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            qualities.add(new EZVideoQualityInfo(levels.optInt(i)));
        }
        List<EZCameraInfo> cameras = new ArrayList<>();
        cameras.add(new EZCameraInfo(qualities));
        return cameras;
    }

    public static class TalkCapability {
        private final int mCapability;

        TalkCapability(int capability) {
            mCapability = capability;
        }

        public int getCapability() {
            return mCapability;
        }
    }
}
