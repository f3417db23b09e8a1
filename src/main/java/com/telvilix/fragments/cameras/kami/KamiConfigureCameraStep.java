/*
 * Runs a Wi-Fi setup step in which the phone shows a QR code that the camera scans to get its
 * network settings. startConfig gets a bind code for mSerial and builds a query-style string from
 * the base64 SSID, the key-mixed base64 password and either the bind code or the serial. It draws
 * that string as a QR bitmap as wide as the image view. A 90 second CountDownTimer runs alongside
 * and polls the bind state every five seconds on mTaskExecutor. The first bound result, a failed
 * fetch or the timer's end each lead to onFinish, which shows success or failure; in provisioning
 * mode, success leads to KamiProvisionCameraStep with the camera uid added to mQrString.
 */
package com.telvilix.fragments.cameras.kami;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.cameras.ConfigureCameraStep;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.syvolin.yicamerasdkcore.YiCameraSdk;
import com.syvolin.yicamerasdkcore.YiCameraSdkService;
import com.syvolin.yicamerasdkcore.bean.BindResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class KamiConfigureCameraStep extends ConfigureCameraStep
{
    private static final String TAG = KamiConfigureCameraStep.class.getSimpleName();

    /**
     * Runs the QR fetch, every bind poll and the same tasks after a retry; it is shut down only in
     * onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    /**
     * Fetched once per serial and kept across recreation through onSaveInstanceState. It is
     * cleared when the user enters a new serial, so the next fetch asks for a fresh code.
     */
    private String mBindCode;

    private AlertDialog mAlert;
    private Button mButton;

    /**
     * Polls compare their own timer against this field, so a stale poll cannot finish a timer that
     * has been replaced.
     */
    private CountDownTimer mCountDownTimer;

    private Window mWindow;
    private WindowManager.LayoutParams mWindowLayout;
    private float mCurrentBrightness;

    /**
     * Packs the four values into the fragment arguments under these keys, so they survive
     * recreation of the fragment.
     */
    public static KamiConfigureCameraStep newInstance(String qrString, boolean doProvision, String ssid, String password) {
        Bundle args = new Bundle();
        args.putString("qrString", qrString);
        args.putBoolean("doProvision", doProvision);
        args.putString("ssid", ssid);
        args.putString("password", password);

        KamiConfigureCameraStep f = new KamiConfigureCameraStep();
        f.setArguments(args);
        return f;
    }

    private static final String XOR_KEY = "89JFSjo8HUbhou5776NJOMp9i90ghg7Y78G78t68899y79HY7g7y87y9ED45Ew30O0jkkl";

    private Bitmap generateQrBitmap(String data) {
        try
        {
            if (TextUtils.isEmpty(data))
            {
                return null;
            }

            // The code is drawn at one bitmap pixel per image-view pixel, so the view must already
            // be laid out here.
            int size = mImageView.getWidth();

            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
            // Asks for a quiet zone of two modules around the code instead of the writer's
            // default.
            hints.put(EncodeHintType.MARGIN, "2");

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, size, size, hints);

            // Cells that are off stay 0, which in ARGB_8888 is fully transparent, so whatever sits
            // behind the image view shows through as the light part of the code.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
            {
                for (int x = 0; x < size; x++)
                {
                    if (bitMatrix.get(x, y))
                    {
                        pixels[(y * size) + x] = Color.BLACK;
                    }
                }
            }

            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, size, 0, 0, size, size);

            return bmp;
        }
        catch (WriterException e)
        {
            e.printStackTrace();
        }

        // Reached only after a WriterException. Callers treat null the same as empty input.
        return null;
    }

    /**
     * In provisioning mode the result looks like b=<bind code>&s=<ssid64>&p=<pass64>. Otherwise it
     * looks like t=1&s=<ssid64>&p=<pass64>&d=<serial>. It returns null when either encoded value
     * is empty, for example for an empty SSID, since base64 of no bytes is empty.
     */
    private String generateQrData() {
        StringBuilder sb = new StringBuilder();

        String base64ssid = getBase64(mSSID, false);
        String base64pass = getBase64(mPassword,true);

        if (!TextUtils.isEmpty(base64ssid) && !TextUtils.isEmpty(base64pass))
        {
            if (mDoProvision)
            {
                sb.append("b=").append(mBindCode);
            }
            else
            {
                sb.append("t=1");
            }

            sb.append("&s=").append(base64ssid).append("&p=").append(base64pass);

            if (!mDoProvision)
            {
                sb.append("&d=").append(mSerial);
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * With xor set, each character is mixed with the key character at the same position, and the
     * key wraps around through i % lenKey for values longer than the key. The result is base64
     * without line breaks, so it stays on one line inside the QR string.
     */
    private String getBase64(String data, boolean xor) {
        byte[] encoded = null;

        if (xor)
        {
            int lenData = data.length();
            int lenKey = XOR_KEY.length();

            encoded = new byte[lenData];
            for (int i = 0; i < lenData; i++)
            {
                encoded[i] = (byte)(data.charAt(i) ^ XOR_KEY.charAt(i % lenKey));
                // a zero byte keeps the original character instead
                if (encoded[i] == 0)
                {
                    encoded[i] = (byte)(data.charAt(i));
                }
            }
        }
        else
        {
            encoded = data.getBytes(StandardCharsets.UTF_8);
        }

        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    @Override
    protected void startConfig() {
        mOptions.setVisibility(View.GONE);

        // Ticks every five seconds for 90 seconds. Besides expiry, onFinish is also reached from
        // the first bound poll and from a failed fetch.
        mCountDownTimer = new CountDownTimer(90 * 1000, 5000)
        {
            @Override
            public void onFinish() {
                if (mAlert != null) {
                    mAlert.dismiss();
                    mAlert = null;
                }

                // mLanConnected is set only by a poll that saw the bound state, so expiry without
                // such a poll shows the failure screen.
                if (mLanConnected.get()) {
                    mImageView.post(() -> {
                        mImageView.setImageResource(R.drawable.camera_success);
                        mInstructions.setVisibility(View.GONE);
                        mOptions.setVisibility(View.GONE);

                        mSnackbar = StyledSnackbar.make(mImageView, R.string.wifi_setup_complete, Snackbar.LENGTH_INDEFINITE);
                        if (mDoProvision) {
                            mSnackbar.setAction(R.string.next_step, v -> gotoNextStep());
                        }
                        else {
                            mSnackbar.setAction(R.string.keypad_done, v -> getActivity().finish());
                        }
                        mSnackbar.show();
                    });
                }
                else {
                    mImageView.post(() -> {
                        mImageView.setImageResource(R.drawable.failure_wifi);
                        mInstructions.setText(R.string.wifi_setup_not_confirmed);
                        mOptions.setVisibility(View.VISIBLE);
                        if (mDoProvision) {
                            // Proceeding without confirmation is offered only when provisioning
                            // follows; a plain Wi-Fi change only gets the retry options.
                            mProceed.setVisibility(View.VISIBLE);
                        }
                        else {
                            mProceed.setVisibility(View.GONE);
                        }

                        if (mSnackbar != null) {
                            mSnackbar.dismiss();
                            mSnackbar = null;
                        }
                    });
                }

                // Clearing the field makes any poll still in flight fail the mCountDownTimer ==
                // timer check.
                mCountDownTimer = null;
            }

            @Override
            public void onTick(long l) {
                // No poll starts in the last five seconds, so a poll has time to report before the
                // timer ends.
                if (l <= 5 * 1000)
                {
                    return;
                }

                // poll the bind state of the camera. The poll keeps its timer, as a queued poll
                // may finish after that timer has ended or a retry has made a new one.
                final CountDownTimer timer = this;
                new AsyncTask<Void,Void,Boolean>(mTaskExecutor) {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        BindResult result =
                                YiCameraSdkService
                                        .instance()
                                        .checkBindcode(mBindCode)
                                        .blockingGet();

                        Log.d(TAG, result.toString());

                        // Only state 1 counts as bound. Any other state returns false and leaves
                        // the timer running for the next tick.
                        if (result.state != 1)
                        {
                            return false;
                        }

                        // Stops further ticks at once, while onPostExecute later decides on the
                        // main thread whether this result may finish the step.
                        timer.cancel();

                        if (mDoProvision)
                        {
                            // Same fields as the manual-entry string, plus the uid from the bind
                            // result, which the provisioning step receives.
                            mQrString = "alder\r" + mSerial + '\r' + mVerifyCode + '\r' + mModel + "\r" + result.uid;

                            YiCameraSdk.getDeviceList();
                        }

                        // Set before returning, so onFinish, whether called here or at expiry,
                        // sees the success.
                        mLanConnected.set(true);

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Only the first bound result of the running timer finishes it.
                        if (result && mCountDownTimer == timer) {
                            timer.onFinish();
                        }
                    }
                }.execute(true);
            }
        };

        final AsyncTask<Void,Void,Bitmap> fetch = new AsyncTask<Void,Void,Bitmap>(mTaskExecutor) {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // A bind code restored from saved state or kept from an earlier run is reused, so
                // a recreated view shows the same QR code.
                if (TextUtils.isEmpty(mBindCode))
                {
                    mBindCode = YiCameraSdkService.instance().getBindCode(mSerial).blockingGet();
                    if (TextUtils.isEmpty(mBindCode))
                    {
                        return null;
                    }
                }

                String data = generateQrData();
                if (TextUtils.isEmpty(data))
                {
                    return null;
                }

                return generateQrBitmap(data);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // No bind code, no QR data or no bitmap ends the timer early. onFinish then shows
                // the failure screen unless a poll already reported the camera as bound.
                if (result == null) {
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer.onFinish();
                        mCountDownTimer = null;
                    }
                }
                else {
                    mImageView.setImageBitmap(result);
                    mInstructions.setText(R.string.kami_instructions);
                }
            }

            @Override
            protected void onPreExecute() {
                mOptions.setVisibility(View.GONE);
                // The timer starts together with the fetch, so the 90 seconds include the time
                // spent getting the bind code.
                mCountDownTimer.start();
            }
        };
        // The code is as wide as the image view, so it is made once the view has been laid out.
        mImageView.post(() -> fetch.execute(true));
    }

    @Override
    protected void stopConfig() {
        // Only cancels ticks; the field stays set, so polls already queued can still finish this
        // timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void gotoNextStep() {
        Fragment f = KamiProvisionCameraStep.newInstance(mQrString);
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.content_detail, f, "provision_camera")
                .addToBackStack("provision_camera")
                .commitAllowingStateLoss();
    }

    private void maxBrightness() {
        // 1 is full brightness in the 0 to 1 range of screenBrightness. It needs mWindow and
        // mWindowLayout from onViewCreated.
        mWindowLayout.screenBrightness = 1;
        mWindow.setAttributes(mWindowLayout);
    }

    private void restoreBrightness() {
        // Writes back the value read in onViewCreated, which may be the window's own no-override
        // value rather than a level.
        mWindowLayout.screenBrightness = mCurrentBrightness;
        mWindow.setAttributes(mWindowLayout);
    }

    @Override
    public void onDestroy() {
        // Interrupts a running task and drops the queued fetch and polls. A view made again when
        // the user comes back still submits to the executor, so it is shut only here.
        mTaskExecutor.shutdownNow();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Lets a recreated fragment reuse the bind code instead of asking for a new one for the
        // same serial.
        outState.putString("bindCode", mBindCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bindCode")) {
                mBindCode = savedInstanceState.getString("bindCode");
            }
        }

        mImageView.setImageBitmap(null);
        mInstructions.setText(R.string.enrolling_please_wait);

        // The window and its current brightness are read before startConfig, so the brightness
        // helpers can change it and restore it.
        mWindow = getActivity().getWindow();
        mWindowLayout = mWindow.getAttributes();
        mCurrentBrightness = mWindowLayout.screenBrightness;

        startConfig();
    }

    @Override
    protected void showDataInputDialog()
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_camera_input, null);

        CustomEditText etSerial = v.findViewById(R.id.serial_number);
        View verificationCodeWrapper = v.findViewById(R.id.verification_code_wrapper);
        CustomEditText etVerificationCode = verificationCodeWrapper.findViewById(R.id.verification_code);

        // Only the serial is asked for, yet both fields share the watcher so that either edit
        // re-checks the Add button.
        verificationCodeWrapper.setVisibility(View.GONE);

        TextWatcher tw = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                Editable editable = etSerial.getText();
                if (!TextUtils.isEmpty(editable))
                {
                    String sn = editable.toString();
                    // Enables Add only for a serial that CameraUtils.isKamiCam accepts; an empty
                    // field disables it too.
                    if (CameraUtils.isKamiCam(sn))
                    {
                        mButton.setEnabled(true);
                    }
                    else
                    {
                        mButton.setEnabled(false);
                    }
                }
                else
                {
                    mButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        etSerial.addTextChangedListener(tw);
        etVerificationCode.addTextChangedListener(tw);

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setCancelable(false);
        adb.setTitle(R.string.dlg_manual_data_input_title);
        adb.setView(v);
        adb.setNegativeButton(android.R.string.cancel, null);
        adb.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            // The new serial gives a new model and mQrString without a uid; clearing mBindCode
            // makes startConfig fetch a code for this serial.
            mSerial = etSerial.getText().toString();
            mModel = CameraUtils.getKamiModel(mSerial);
            mQrString = "alder\r" + mSerial + '\r' + mVerifyCode + '\r' + mModel;
            mBindCode = null;
            startConfig();
        });

        mAlert = adb.create();
        mAlert.setOnShowListener(dialog -> {
            // mButton must be set before the setText calls below, because they fire the watcher,
            // which enables or disables this button.
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);

            Branding.getInstance().applyBranding(mAlert);

            etSerial.setText(mSerial);
            etVerificationCode.setText(mVerifyCode);
        });

        mAlert.show();
    }
}
