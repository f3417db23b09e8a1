/*
 * Registers a scanned camera with the server, then configures it and stores it locally. The host
 * must call setQrString before the view is created, because onViewCreated reads the serial from
 * that string and then calls attemptProvision to start a ProvisionTask. The task registers the
 * code, queues camera settings and server requests on a shared executor, writes device and camera
 * rows through the content resolver, and returns a result code. onCancelled handles both normal
 * completion and cancellation, and maps that code to a failure, invalid-code, already-owned or
 * success screen with its action, while a 90-second timer cancels a stuck task.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DealerInfoActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraDiscovery;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.NotificationRetrievalWorker;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZVideoQualityInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * attemptProvision starts a task only when mProvisionTask is null, and each task clears that field
 * when it finishes, so only one attempt starts from there at a time; mRetryCount is shared by both
 * retry branches in onCancelled.
 */
public class ProvisionCameraStep extends Fragment {

    private static final String TAG = "ProvisionCameraStep";

    /**
     * The task itself and every request it queues run on this one pool, so onDestroy shutting it
     * down also stops new queued work from being accepted.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private Button mButton;

    private AlertDialog mAlert;

    private String mDeviceId;

    private ProvisionTask mProvisionTask;

    private String mQrString;

    /**
     * Cancels the running task with interruption and clears the reference so a later attempt can
     * start; it runs both as the timeout and from onDestroy.
     */
    private final HandledRunnable mCancelRunner = new HandledRunnable() {
        @Override
        public void run() {
            if (mProvisionTask != null) {
                mProvisionTask.cancel(true);
                mProvisionTask = null;
            }
        }
    };

    private AnimationDrawable mAnimDrawable;

    private ImageView mImageView;

    private Snackbar mSnackbar;

    private String mSerial;

    /**
     * Counts retries taken from the failure snackbar; it is never reset, so the limit covers the
     * fragment's whole life.
     */
    private int mRetryCount;

    /**
     * Starts a task only when connected and none is running; otherwise it shows a snackbar whose
     * retry action calls this method again, so the user can loop until a connection exists.
     */
    private void attemptProvision() {
        if (App.isConnected()) {
            if (mProvisionTask == null) {
                mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                mProvisionTask.execute(true);
            }
        } else {
            Snackbar snackbar = StyledSnackbar.make(mImageView, R.string.not_connected_to_service, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry, (v) -> attemptProvision());
            snackbar.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_provision_camera_step, container, false);
    }

    @Override
    public void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        // shutdown lets already queued setting calls finish but rejects new ones, so a task still
        // provisioning is cancelled too. The timeout is cancelled so it cannot fire after
        // destruction.
        mTaskExecutor.shutdown();
        mCancelRunner.run();
        mCancelRunner.cancel();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mImageView = view.findViewById(R.id.provisioning);

        // The serial is the second whitespace-separated token, so a string "alula SER123 CODE"
        // gives "SER123"; this needs at least two tokens in mQrString.
        mSerial = mQrString.split("\\s+")[1];

        attemptProvision();
    }

    public void setQrString(String qrString) {
        mQrString = qrString;
    }

    /**
     * Lets the user type the serial and verification code after the server rejected the scanned
     * code, pre-filling both fields from the old string where possible.
     */
    private void showDataInputDialog(final String qrString) {
        View dialogLayout = LayoutInflater.from(requireActivity())
                .inflate(R.layout.dialog_add_camera_input, null);
        final TextInputEditText serialNumber = dialogLayout.findViewById(R.id.serial_number);
        final TextInputEditText verifyCode = dialogLayout.findViewById(R.id.verification_code);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Editable serialNumberText = serialNumber.getText();
                Editable verificationCodeText = verifyCode.getText();
                // The Add button stays disabled until both fields are non-empty; the same rule
                // runs once when the dialog is shown, because mButton only exists after that
                // point.
                mButton.setEnabled(!TextUtils.isEmpty(serialNumberText)
                        && !TextUtils.isEmpty(verificationCodeText));
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Only strings containing "ezviz" or "alula" are split for pre-filling: token 1 goes to
        // the serial field and token 2 to the code field, and missing tokens leave the fields
        // empty.
        if (qrString.contains("ezviz") || qrString.contains("alula")) {
            String[] parts = qrString.split("\\s+");
            if (parts.length > 1) {
                serialNumber.setText(parts[1]);
            }

            if (parts.length > 2) {
                verifyCode.setText(parts[2]);
            }
        }

        serialNumber.addTextChangedListener(textWatcher);
        verifyCode.addTextChangedListener(textWatcher);

        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            // Carriage returns count as whitespace for the split in onViewCreated and the pre-fill
            // split, so this rebuilt string yields the typed serial and code as tokens 1 and 2.
            mQrString = "alula\r" + serialNumber.getText().toString() + "\r" + verifyCode.getText().toString();
            mSerial = serialNumber.getText().toString();
            // This starts a task directly, without the connectivity and running-task checks in
            // attemptProvision.
            mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
            mProvisionTask.execute(true);
        });
        mAlert = builder.create();

        // getButton returns the positive button only once the dialog is shown, so the initial
        // enabled state is set here rather than before show.
        mAlert.setOnShowListener((dialog) -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);

            Editable serialNumberText = serialNumber.getText();
            Editable verificationCodeText = verifyCode.getText();
            mButton.setEnabled(!TextUtils.isEmpty(serialNumberText)
                    && !TextUtils.isEmpty(verificationCodeText));
        });

        mAlert.show();
    }

    private class ProvisionTask extends AsyncTask<Void, Void, Integer> {

        /**
         * This shadows the fragment's mQrString, so each task keeps the string it was built with,
         * and its retries reuse that string.
         */
        private final String mQrString;

        ProvisionTask(ThreadPoolExecutor threadPoolExecutor, String qrString) {
            super(threadPoolExecutor);
            mQrString = qrString;
        }

        @Override
        protected void onPreExecute() {
            // Timeout if still processing after 1.5 minutes
            mCancelRunner.executeSingular(90 * 1000L);

            mImageView.setImageResource(R.drawable.provision);
            mAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
            mAnimDrawable.start();
            mSnackbar = StyledSnackbar.make(mImageView, R.string.provisioning_camera, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Returns the registration reply as JSON text; an empty reply becomes null, which
            // onCancelled treats as a failure.
            String response = CameraRequest.register(mQrString);

            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                JSONObject jResponse = new JSONObject(response);
                JSONObject jResult = jResponse.optJSONObject("result");

                // With no "result" object, the code comes from error.data.code, defaulting to -1;
                // a reply with neither object gives null.
                if (jResult == null) {
                    JSONObject jError = jResponse.optJSONObject("error");
                    if (jError == null) {
                        return null;
                    }

                    JSONObject jErrorData = jError.optJSONObject("data");
                    return jErrorData.optInt("code", -1);
                }

                JSONObject jData = jResult.optJSONObject("data");
                JSONObject jVsData = jResult.optJSONObject("vsData");

                if (jData == null) {
                    return null;
                }

                // The device id comes from vsData and is stored on the fragment so the queued
                // requests and the next step can use it.
                mDeviceId = jVsData.optString("id");

                // These settings requests are queued without waiting, so they run alongside the
                // rest of this method and their results are not checked.
                mTaskExecutor.execute(() -> {
                    CameraRequest.setTimezone(mDeviceId, TimeZone.getDefault().getID());
                    AlulaRequest.updateDeviceTimezone(mDeviceId, TimeZone.getDefault().getID());
                });

                mTaskExecutor.execute(() -> CameraRequest.setTimeFormat(mDeviceId, 1));

                mTaskExecutor.execute(() -> {
                    CameraRequest.enableMicrophone(mDeviceId, true);
                    CameraRequest.enableIRLight(mDeviceId, true);
                });

                // A failed SDK lookup leaves deviceInfo null, and later code writes nulls and an
                // offline state instead of SDK capabilities.
                EZDeviceInfo deviceInfo = null;

                try {
                    deviceInfo = EZGlobalSDK.getInstance().getDeviceInfo(mSerial);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String deviceName;

                if (deviceInfo != null) {
                    deviceName = deviceInfo.getDeviceName();
                } else {
                    deviceName = null;
                }

                // Falls back to the serial when the SDK gives no name or an empty one, so the
                // rename request and channel always receive a non-empty name.
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = mSerial;
                }

                final String name = deviceName;

                mTaskExecutor.execute(() -> AlulaRequest.renameDevice(mDeviceId, name));
                mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.CAMERAS));
                String hardwareId = jVsData.optString("hardwareId");
                boolean isDoorbell = CameraUtils.isDoorbell(hardwareId);
                // Non-doorbells get a channel in the video group at default importance.
                if (!isDoorbell) {
                    NotificationUtils.createChannel(App.getInstance().getString(R.string.notif_channel_group_id_video), mDeviceId, deviceName, NotificationManager.IMPORTANCE_DEFAULT);
                }

                // Doorbells get a second notification subscription, and a maximum-importance
                // channel instead of the camera one (the channel id is the same).
                if (isDoorbell) {
                    mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.DOORBELLS));
                    NotificationUtils.createChannel(App.getInstance().getString(R.string.notif_channel_group_id_doorbell), mDeviceId, deviceName, NotificationManager.IMPORTANCE_MAX);
                }

                // The device row is inserted at a URI ending in the device id, and online is true
                // only when the SDK reports status 1.
                ContentValues values = new ContentValues();
                values.put("auto_cfg", 0x7f);
                values.put("program_id", 4096);
                values.put("accessed", System.currentTimeMillis());
                values.put("device_id", mDeviceId);
                values.put("suspended", false);
                values.put("timezone", TimeZone.getDefault().getID());

                values.put("name", deviceName);
                if (deviceInfo == null) {
                    values.put("online", false);
                } else {
                    values.put("online", (deviceInfo.getStatus() == 1));
                }
                ContentResolver cr = App.getInstance().getContentResolver();
                cr.insert(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values);

                // The same ContentValues object is cleared and reused for the camera row, which
                // links to the device through device_id_fkey.
                values.clear();
                values.put("alarm_sound_mode", 2);
                values.put("device_id_fkey", mDeviceId);
                values.put("accountId", "alula");
                values.put("brand", jVsData.optString("brand"));
                values.put("channel_number", jVsData.optString("channelNo"));
                values.put("detect_enabled", true);
                values.put("detect_sensitivity", 3);
                values.put("microphone", true);
                values.put("ir_light", true);
                values.put("alarm_sound_mode", 2);
                values.put("hardware_id", hardwareId);
                values.put("encrypted", jVsData.optInt("isEncrypt") == 1);
                values.put("key_code", jVsData.optString("verificationCode"));
                values.put("manuf", jVsData.optString("manufacturer"));
                values.put("serial_number", mSerial);
                values.put("timezone_id", TimeZone.getDefault().getID());
                values.put("time_format", 1);
                values.put("chime_duration", 5);
                values.put("chime_mode", 3);
                // Without SDK info, the capability columns are written as explicit nulls and no
                // motion or detection settings are sent.
                if (deviceInfo == null) {
                    values.putNull("firmware_version");
                    values.putNull("model");
                    values.putNull("online");
                    values.putNull("supports_listen");
                    values.putNull("supports_ptz");
                    values.putNull("supports_mirror");
                    values.putNull("talk_capability");
                    values.putNull("supports_upgrade");
                    values.putNull("supports_zoom");
                    values.putNull("video_capability");
                    values.putNull("video_level");
                } else {
                    String version = deviceInfo.getDeviceVersion();

                    // Doorbells take one of three setup paths chosen by hardware id and firmware:
                    // person detection taken from the remote config flag, a PIR range of 2, or a
                    // fixed radial detection area.
                    if (isDoorbell) {
                        if (CameraUtils.isNewDoorbell(hardwareId)) {
                            mTaskExecutor.execute(() -> CameraRequest
                                    .enablePersonDetection(mDeviceId, FirebaseRemoteConfig.getInstance().getBoolean("default_person_detection")));

                            values.put("person_detect", false);
                        } else if (CameraUtils.isAlulaCam(hardwareId) && CameraUtils.hasCustomFirmware(version)) {
                            mTaskExecutor.execute(() -> CameraRequest.adjustPirRange(mDeviceId, 2));

                            values.put("pir_range", 2);
                        } else {
                            // Builds a three-row area of four cells each, with the first row off
                            // and the rest on: [[0,0,0,0],[1,1,1,1],[1,1,1,1]].
                            JSONArray radials = new JSONArray();

                            JSONArray radial1 = new JSONArray();
                            radial1.put(0).put(0).put(0).put(0);

                            radials.put(radial1);

                            JSONArray radial2 = new JSONArray();
                            radial2.put(1).put(1).put(1).put(1);

                            radials.put(radial2);

                            JSONArray radial3 = new JSONArray();
                            radial3.put(1).put(1).put(1).put(1);

                            radials.put(radial3);
                            mTaskExecutor.execute(() -> CameraRequest.adjustRadialMotionDetectionArea(mDeviceId, radials));
                        }
                    } else {
                        // Cameras that are not doorbells get motion sensitivity 3, matching the
                        // detect_sensitivity stored above.
                        mTaskExecutor.execute(() -> CameraRequest.adjustMotionSensitivity(mDeviceId, 3));
                    }

                    values.put("firmware_version", version);
                    values.put("model", deviceInfo.getCategory());
                    values.put("online", deviceInfo.getStatus() == 1);
                    values.put("supports_listen", deviceInfo.isSupportAudioOnOff());
                    values.put("supports_ptz", deviceInfo.isSupportPTZ());
                    values.put("supports_mirror", deviceInfo.isSupportMirrorCenter());
                    values.put("talk_capability", deviceInfo.isSupportTalk().getCapability());
                    values.put("supports_upgrade", deviceInfo.isSupportUpgrade());
                    values.put("supports_zoom", deviceInfo.isSupportZoom());
                    // Only the first camera's qualities are read, and their levels are stored as a
                    // JSON array string; three qualities give a three-element array such as
                    // [0,1,2].
                    ArrayList<EZVideoQualityInfo> videoQualityInfos = deviceInfo.getCameraInfoList()
                            .get(0)
                            .getVideoQualityInfos();

                    JSONArray videoCapabilityArray = new JSONArray();
                    for (EZVideoQualityInfo videoQualityInfo : videoQualityInfos) {
                        videoCapabilityArray.put(videoQualityInfo.getVideoLevel());
                    }

                    values.put("video_capability", videoCapabilityArray.toString());
                    values.put("video_level", jVsData.optInt("videoLevel"));
                }

                // The camera row is inserted before the queued update below, which targets the row
                // at a URI ending in the serial.
                cr.insert(CamerasTable.CONTENT_URI, values);

                // update_available is written first, then sdcard_status is added to the same
                // values and both are written again. If any SDK call throws, update_available is
                // skipped and only sdcard_status 4 is written; an empty or null storage list or
                // first entry also gives 4.
                mTaskExecutor.execute(() -> {
                    ContentValues contentValues = new ContentValues();
                    try {
                        contentValues.put("update_available", EZGlobalSDK.getInstance().getDeviceVersion(mSerial).getIsNeedUpgrade());
                        cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerial), contentValues, null, null);

                        List<EZStorageStatus> infoList = EZGlobalSDK.getInstance().getStorageStatus(mSerial);
                        if (infoList != null && infoList.size() > 0) {
                            EZStorageStatus storageStatus = infoList.get(0);
                            if (storageStatus == null) {
                                contentValues.put("sdcard_status", 4);
                            } else {
                                contentValues.put("sdcard_status", storageStatus.getStatus());
                            }
                        } else {
                            contentValues.put("sdcard_status", 4);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        contentValues.put("sdcard_status", 4);
                    }

                    cr.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerial), contentValues, null, null);
                });

                // Fetches the device's users and passes them to the association handler; failures
                // are only printed.
                mTaskExecutor.execute(() -> {
                    try {
                        String deviceUsers = AlulaRequest.getDeviceUsers(mDeviceId);
                        AlulaResponse.handleAssociations(cr, deviceUsers);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // The notification worker is queued after the rows are written, so it runs with
                // the new camera present.
                NotificationRetrievalWorker.enqueueWork();

                // 0 is the success value that onCancelled groups with the other success codes.
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any exception while parsing or writing data leads here, and the null counts as a
            // failure.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Sending completion through onCancelled gives success and cancellation the same
            // cleanup and result handling.
            onCancelled(result);
        }

        /**
         * This clears mProvisionTask so a new attempt can start, and stops the timeout whatever
         * the result, while the screen is shown.
         */
        @Override
        protected void onCancelled(Integer result) {
            // A task cancelled because the screen was left has no screen to report to.
            if (!isAdded()) {
                return;
            }
            // Every outcome logs an event carrying the account literal, the scanned string and the
            // current user's dealer and user ids; failures also add a reason.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("accountId", "alula");
            analyticsBundle.putString("qrCode", mQrString);
            AccountUser self = AccountUser.getSelf();
            analyticsBundle.putString("dealerId", self.getDealerId());
            analyticsBundle.putString("userId", self.getApiUserId());

            // Stops the pending timeout so it cannot cancel a later attempt.
            mCancelRunner.cancel();

            mAnimDrawable.stop();

            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }

            // Clearing the field lets attemptProvision or a retry start a new task.
            mProvisionTask = null;

            // The null check comes first, so the later comparisons never unbox a null; -1, the
            // listed codes and anything above 20029 (for example 20030) show the retryable
            // failure.
            if (result == null || result == -1 || result == 20002 || result == 20003 ||
                    result == 20004 || result == 20005 || result == 20006 || result == 20009 ||
                    result == 20010 || result == 20011 || result == 20012 || result == 20014 ||
                    result == 20021 || result == 20023 || result > 20029) {

                analyticsBundle.putString("reason", "failed: " + result);
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);

                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, Snackbar.LENGTH_INDEFINITE);
                // Allows two retries: failures with counts 0 and 1 offer retry, raising the count
                // to 1 and then 2, and the third failure offers starting over in the setup
                // activity with the same string.
                if (mRetryCount < 2) {
                    mSnackbar.setAction(R.string.retry, (v) -> {
                        mRetryCount++;
                        mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                        mProvisionTask.execute(true);
                    });
                } else {
                    mSnackbar.setAction(R.string.wifi_config_startover, (v) -> {
                        Intent intent = new Intent(requireActivity(), SetupCameraActivity.class);
                        intent.putExtra("qr_string", mQrString);
                        startActivity(intent);
                        requireActivity().finish();
                    });
                }
                mSnackbar.show();
            } else if (result == 400) {
                analyticsBundle.putString("reason", "invalid qr code");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);

                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed_invalid_qr, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.manual_entry, (v) -> showDataInputDialog(mQrString));
                mSnackbar.show();
            } else if (result == 20013 || result == 20018 || result == 20022) {
                analyticsBundle.putString("reason", "owned by another user");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);

                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.camera_provisioned_to_others, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.contact_dealer, (v) -> {
                    startActivity(new Intent(requireActivity(), DealerInfoActivity.class));
                    requireActivity().finish();
                });
                mSnackbar.show();
            } else if (result == 0 || result == 20007 || result == 20008 || result == 20017 || result == 20020 || result == 20024 || result == 20029) {
                firebaseAnalytics.logEvent("camera_provisioning_success", analyticsBundle);

                mImageView.setImageResource(R.drawable.camera_success);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_complete, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.next_step, (v) -> {
                    NameCameraStep nameCameraStep = new NameCameraStep();
                    nameCameraStep.setDeviceId(mDeviceId);
                    getParentFragmentManager().beginTransaction().replace(R.id.content_detail, nameCameraStep, "name_camera")
                            .addToBackStack("name_camera")
                            .commitAllowingStateLoss();
                });
                mSnackbar.show();

                // Camera discovery runs for 60 seconds after success.
                final CameraDiscovery cameraDiscovery = CameraDiscovery.getInstance(requireActivity());
                cameraDiscovery.startDiscovery(60 * 1000L);
            } else {
                analyticsBundle.putString("reason", "unknown");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);

                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, Snackbar.LENGTH_INDEFINITE);
                if (mRetryCount < 2) {
                    mSnackbar.setAction(R.string.retry, (v) -> {
                        mRetryCount++;
                        mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                        mProvisionTask.execute(true);
                    });
                } else {
                    mSnackbar.setAction(R.string.wifi_config_startover, (v) -> {
                        Intent intent = new Intent(requireActivity(), SetupCameraActivity.class);
                        intent.putExtra("qr_string", mQrString);
                        startActivity(intent);
                        requireActivity().finish();
                    });
                }
                mSnackbar.show();
            }
        }
    }

}
