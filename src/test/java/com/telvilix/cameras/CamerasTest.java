/*
 * Exercises the camera features against the service that Host starts, using the app's real content
 * provider, activities, push service and workers. setUp signs in as the owner, loads the devices
 * and one camera into the provider, and initialises the camera SDK. Most tests therefore start
 * with that camera's row present. Tests read results back through the ContentResolver with two
 * small query helpers. They also check the drawable resources that Robolectric records for
 * ImageViews. Workers run synchronously on the test thread with hand-built WorkerParameters, and
 * pushes go in as the system broadcast.
 */
package com.telvilix.cameras;

import static com.telvilix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.ClipListActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.services.PushMessagingService;
import com.telvilix.workers.CameraMigrationWorker;
import com.telvilix.workers.CameraStatusWorker;
import com.telvilix.workers.ClipRetrievalWorker;
import com.telvilix.workers.M2MCameraSyncWorker;
import com.videogo.openapi.EZGlobalSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The camera jobs against the stand-in cloud: the tile, provisioning from a QR string, the Kami
 * Wi-Fi step, doorbell and motion pushes and the camera workers.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    /**
     * The camera's device id, which keys its rows in the camera and device tables; its serial
     * number is a different string, C7E1A2D3F.
     */
    private static final String CAMERA = "CAM00F1E2D3";

    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A plain Activity is created and set up before the sign-in and data calls that follow.
        Robolectric.buildActivity(Activity.class).setup();
        mResolver = App.getInstance().getContentResolver();
        // Each response handler must report success, so a failed login or device fetch stops the
        // test in setUp.
        assertTrue(AlulaResponse.handleLogin(AlulaRequest.login("owner", "owner-pass")));
        AlulaResponse.handleSelf(AlulaRequest.getSelf(), "owner");
        assertTrue(AlulaResponse.handleDevices(mResolver, AlulaRequest.getDevices()));
        // The camera SDK is initialised before the camera fetch below and before any test that
        // talks to it.
        App.initEzViz();
        // Stores the CAMERA row that the tile, settings and worker tests read and change.
        assertTrue(CameraResponse.handleCamera(CAMERA, CameraRequest.getCamera(CAMERA)));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Reads column from the first row at uri, or null when there is no cursor or no row. getString
     * turns a stored boolean into a string such as 1 or 0.
     */
    private String value(Uri uri, String column) {
        try (Cursor cursor = mResolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * args bind to the ? marks in selection in order; with a null selection every row of the table
     * is counted.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = mResolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * 0 when the view has no drawable. Otherwise it is the resource id Robolectric's shadow
     * recorded, which matches R.drawable ids such as camera_success.
     */
    private static int drawableRes(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cameraTileShowsStatusAndSnapshot() throws Exception {
        final Uri camera = Uri.withAppendedPath(CamerasTable.CONTENT_URI, CAMERA);
        assertEquals("C7E1A2D3F", value(camera, "serial_number"));
        // The capability list is stored as its JSON array text.
        assertEquals("[0,1,2]", value(camera, "video_capability"));
        assertEquals("1", value(camera, "update_available"));

        // No sign-in screen is needed here because setUp already logged in and loaded the devices.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSystemSelected(CAMERA);
        // The tile is the fragment tagged panel; the wait ends when it shows the camera's name.
        await(() -> {
            final Fragment tile = main.getSupportFragmentManager().findFragmentByTag("panel");
            final View name = tile == null || tile.getView() == null ? null : tile.getView().findViewById(R.id.name);
            return name != null && ((TextView) name).getText().toString().equals("Front Porch Camera");
        });
        final View tile = main.getSupportFragmentManager().findFragmentByTag("panel").getView();
        final ImageView capture = tile.findViewById(R.id.live_capture);
        // Online: no status text, and the camera's picture from the stand-in's capture.
        await(() -> App.sBitmapLruCache.get("C7E1A2D3F") != null && capture.getDrawable() != null);
        // An empty status text is how the tile shows that the camera is online.
        assertEquals("", ((TextView) tile.findViewById(R.id.camera_status)).getText().toString());
        // The snapshot cache is keyed by serial number, not by device id.
        assertEquals(640, App.sBitmapLruCache.get("C7E1A2D3F").getBitmap().getWidth());
        // The day's clips, over the stand-in's two pages.
        await(() -> count(VideoClipsTable.CONTENT_URI, "device_id_fkey = ?", CAMERA) == 3);
        // Runs a second of pending main-looper work so the clip label is set before it is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Camera tile: " + ((TextView) tile.findViewById(R.id.name)).getText() + ", snapshot "
                + App.sBitmapLruCache.get("C7E1A2D3F").getBitmap().getWidth() + " px, "
                + ((TextView) tile.findViewById(R.id.clip_label)).getText());

        // Marks the camera offline in the provider; selecting it again rebuilds the tile from that
        // row, which should then show the offline text.
        final ContentValues offline = new ContentValues();
        offline.put("online", false);
        mResolver.update(camera, offline, null, null);
        main.onSystemSelected(CAMERA);
        await(() -> {
            final View v = main.getSupportFragmentManager().findFragmentByTag("panel").getView();
            return v != null && ((TextView) v.findViewById(R.id.camera_status)).getText().toString()
                    .equals(main.getString(R.string.offline));
        });
    }

    @Test
    public void tileScreensShowLiveViewClipsAndSettings() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onSystemSelected(CAMERA);
        await(() -> {
            final Fragment tile = main.getSupportFragmentManager().findFragmentByTag("panel");
            return tile != null && tile.getView() != null && tile.getView().findViewById(R.id.live_capture) != null;
        });
        final View tile = main.getSupportFragmentManager().findFragmentByTag("panel").getView();
        // Tapping the snapshot starts the live player with the serial number, not the device id,
        // as its extra.
        tile.findViewById(R.id.live_capture).performClick();
        final Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals("C7E1A2D3F", live.getStringExtra("extra_serial_number"));
        final EzVizLivePlayerActivity player = Robolectric.buildActivity(EzVizLivePlayerActivity.class, live).setup().get();
        // The player's only content view is an ImageView, taken here as the first child of the
        // content frame.
        final ImageView picture = (ImageView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 640);
        tile.findViewById(R.id.settings).performClick();
        final Intent settings = shadowOf(main).getNextStartedActivity();
        // The settings screen, unlike the player, is keyed by device id.
        assertEquals(CAMERA, settings.getStringExtra("device_id"));

        // The owner turns the microphone off and updates the firmware.
        final CameraSettingsActivity screen = Robolectric.buildActivity(CameraSettingsActivity.class, settings).setup().get();
        // Row 1 is taken as the microphone switch and row 3 as the firmware update row; the checks
        // below depend on that order.
        final ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((SwitchCompat) rows.getChildAt(1)).setChecked(false);
        rows.getChildAt(3).performClick();
        // The microphone change is confirmed by fetching the camera back from the service, and the
        // firmware by the version the SDK reports.
        await(() -> CameraRequest.getCamera(CAMERA).contains("\"microphone\":false"));
        await(() -> "5.3.0-al".equals(EZGlobalSDK.getInstance().getDeviceInfo("C7E1A2D3F").getDeviceVersion()));
        // Once updated, the camera's update_available flag is 0 in the provider.
        assertEquals("0", value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, CAMERA), "update_available"));

        // The day's clips as a list.
        CameraResponse.handleClips(mResolver, CAMERA, CameraRequest.getVideoClips(CAMERA, new Date(0), null));
        // Midnight today in New York, the timezone passed to the clip list below.
        final Calendar today = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The list screen gets the day start in milliseconds, the device and the timezone as
        // extras.
        final ClipListActivity clips = Robolectric.buildActivity(ClipListActivity.class, new Intent()
                .putExtra("date", today.getTimeInMillis()).putExtra("EXTRA_DEVICE_ID", CAMERA)
                .putExtra("timezone", "America/New_York")).setup().get();
        final ListView list = (ListView) ((ViewGroup) clips.findViewById(android.R.id.content)).getChildAt(0);
        // Expects one list item per stored clip starting at or after that midnight.
        assertEquals(count(VideoClipsTable.CONTENT_URI, "device_id_fkey = ? AND start_time >= ?", CAMERA,
                String.valueOf(today.getTimeInMillis())), list.getAdapter().getCount());
        System.out.println("Tile screens: live view of " + live.getStringExtra("extra_serial_number") + ", settings saved, "
                + list.getAdapter().getCount() + " clips today");
    }

    @Test
    public void provisioningFromAQrStringAddsTheCamera() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add_camera menu item starts SetupCameraActivity, which opens its code dialog at
        // once.
        shadowOf(main).clickMenuItem(R.id.add_camera);
        final ActivityController<SetupCameraActivity> controller = Robolectric.buildActivity(SetupCameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // An empty code asks again, as does the screen made anew (turned); the typed code then adds the camera.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the empty code is refused, idling lets the dialog that asks again appear.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // Recreating the screen, as a rotation does, must show the code dialog again as a new
        // dialog instance.
        final SetupCameraActivity setup = controller.recreate().get();
        final AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(again, code);
        assertTrue(code.isShowing());
        ((EditText) code.findViewById(R.id.qr_string)).setText("alula D7B3C9A02 WXYZAB");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ImageView image = setup.findViewById(R.id.provisioning);
        // The provisioning image turns to camera_success once the service has accepted the typed
        // code.
        await(() -> drawableRes(image) == R.drawable.camera_success);
        // The new device's id is CAM followed by the serial from the code, for example
        // CAMD7B3C9A02 for serial D7B3C9A02.
        final Uri device = Uri.withAppendedPath(DevicesTable.CONTENT_URI, "CAMD7B3C9A02");
        assertEquals("Front Door Bell", value(device, "name"));
        assertEquals("4096", value(device, "program_id"));
        assertEquals("AL-DB2 r1", value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, "CAMD7B3C9A02"), "hardware_id"));
        assertEquals("D7B3C9A02", value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, "CAMD7B3C9A02"), "serial_number"));
        final NotificationManager notifications = setup.getSystemService(NotificationManager.class);
        // Each camera gets a notification channel named by its device id; a doorbell's is in the
        // doorbell group at the highest importance.
        assertEquals("doorbell", notifications.getNotificationChannel("CAMD7B3C9A02").getGroup());
        assertEquals(NotificationManager.IMPORTANCE_MAX, notifications.getNotificationChannel("CAMD7B3C9A02").getImportance());
        System.out.println("Provisioned: " + value(device, "name"));
    }

    @Test
    public void aBadQrStringShowsTheInvalidQrPath() throws Exception {
        ShadowLog.clear();
        // The QR text is passed in as an extra with fields split by carriage returns, so no code
        // dialog is shown.
        final SetupCameraActivity setup = Robolectric.buildActivity(SetupCameraActivity.class,
                new Intent().putExtra("qr_string", "alula\rNOSUCHCAM\r000000")).setup().get();
        final ImageView image = setup.findViewById(R.id.provisioning);
        await(() -> drawableRes(image) == R.drawable.failure_provision);
        final TextView message = setup.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(setup.getString(R.string.provision_camera_failed_invalid_qr), message.getText().toString());
        // The failure is also logged under the FirebaseAnalytics tag with the text invalid qr
        // code.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("invalid qr code")));
        System.out.println("Bad QR: " + message.getText());
        // Manual entry asks for the serial and code again.
        setup.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's manual entry dialog has a serial_number field.
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.serial_number));

        // Left while it asks the service, the screen is not told the answer.
        Robolectric.buildActivity(SetupCameraActivity.class, new Intent().putExtra("qr_string", "alula\rNOSUCHCAM\r000000"))
                .setup().pause().stop().destroy();
        // Forty turns of a 50 ms real sleep and a looper idle give a late reply about two seconds
        // to arrive. Any error from delivering it to the destroyed screen fails the test.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void kamiStepShowsAQrCodeAndFinishesOnceTheCameraBinds() throws Exception {
        // A four-field QR text plus the Wi-Fi network name and password as extras leads to the
        // step that shows a QR code for the camera.
        final SetupCameraActivity setup = Robolectric.buildActivity(SetupCameraActivity.class,
                new Intent().putExtra("qr_string", "alder\rKMY30A1B2C3\rKAMI01\rY30")
                        .putExtra("ssid", "HomeNet").putExtra("password", "secret")).setup().get();
        final ImageView image = setup.findViewById(R.id.qr_code);
        await(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);

        // The camera reads the code: its bind code, network and password.
        final Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        final int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // A pixel value of 0 is fully transparent. Replacing it with white gives the ZXing
            // reader a light background around the dark modules.
            pixels[i] = pixels[i] == 0 ? Color.WHITE : pixels[i];
        }
        final String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        System.out.println("Kami QR code: " + text);
        // The decoded text must start with b= and carry an s= field with the fixed encoded value
        // this test expects.
        assertTrue(text.startsWith("b=") && text.contains("&s=SG9tZU5ldA=="));
        // The bind code is the text between b= and the first ampersand; for b=AB12&s=x it is AB12.
        final String bindCode = text.substring(2, text.indexOf('&'));

        // It joins the Wi-Fi and binds with the code; the next poll sees it.
        final HttpURLConnection bind = (HttpURLConnection) new URL(AlulaRequest.getServer()
                + "/api/v1/yi/bindcodes/" + bindCode + "/bind").openConnection();
        // Turning on output makes the connection send a POST, the way the camera reports its bind
        // with its uid.
        bind.setDoOutput(true);
        bind.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = bind.getOutputStream()) {
            out.write("{\"uid\":\"YIUID0001\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, bind.getResponseCode());
        // Advances the main looper five seconds so the screen's next poll of the bind code runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> drawableRes(image) == R.drawable.camera_success);
        System.out.println("Kami: " + setup.getString(R.string.wifi_setup_complete));

        // Next registers the bound camera; back from there, the step shows its code again.
        setup.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The registered camera's row is keyed CAM followed by its serial.
        await(() -> "KMY30A1B2C3".equals(value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, "CAMKMY30A1B2C3"), "serial_number")));
        setup.getOnBackPressedDispatcher().onBackPressed();
        await(() -> {
            final ImageView code = setup.findViewById(R.id.qr_code);
            // The step's QR view must be a new ImageView with its bitmap drawn, not the one from
            // before.
            return code != null && code != image && code.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) code.getDrawable()).getBitmap() != null;
        });
    }

    /** Hands a push to the app as the system does: a broadcast that starts the messaging service. */
    private static void push(String... data) throws Exception {
        // Scoping the broadcast to the app's package and marking it foreground matches how the
        // system delivers a push.
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(App.getInstance().getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Arguments are key and value pairs in turn; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        App.getInstance().sendBroadcast(push);
        // A one-element array lets the lambda hand back the intent it found, since a lambda cannot
        // assign a local variable.
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(App.getInstance()).getNextStartedService()) != null);
        // Robolectric does not run started services by itself, so the service is built from that
        // intent, created and given one start command.
        Robolectric.buildService(PushMessagingService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void doorbellAndMotionPushesMakeNotifications() throws Exception {
        final NotificationManager manager = App.getInstance().getSystemService(NotificationManager.class);
        // The current time in milliseconds, as text, serves as both the doorbell's calling time
        // and the motion clip's start time.
        final String now = String.valueOf(System.currentTimeMillis());
        push("type", "doorbell", "deviceId", CAMERA, "serialNumber", "C7E1A2D3F", "verificationCode", "ABCDEF",
                "callingTimeUTC", now, "thumb", "thumbs/clip-0001.png");
        // Each push must add exactly one notification before the next is sent, so the order in the
        // list below is known.
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        push("type", "video", "deviceId", CAMERA, "serialNumber", "C7E1A2D3F", "eventType", "motion", "startTime", now,
                "clipId", "clip-0009", "url", "clips/clip-0009.mp4", "thumb", "thumbs/clip-0009.png");
        await(() -> shadowOf(manager).getAllNotifications().size() == 2);
        final List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals("Doorbell at Front Porch Camera", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The doorbell notice carries a picture built from its thumb.
        assertNotNull(shown.get(0).extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Motion at Front Porch Camera", shown.get(1).extras.getString(Notification.EXTRA_TITLE));
        // The motion push also stores its clip under the clip id it names.
        assertEquals(1, count(VideoClipsTable.CONTENT_URI, "_id = ?", "clip-0009"));
        System.out.println("Push notices: " + shown.get(0).extras.getString(Notification.EXTRA_TITLE) + ", "
                + shown.get(1).extras.getString(Notification.EXTRA_TITLE));
    }

    private static ListenableWorker.Result run(Class<? extends ListenableWorker> type, Data input) throws Exception {
        // Builds WorkerParameters by hand with a random id, no tags and a run attempt of 0.
        // Runnable::run executes background tasks on the calling thread.
        final WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // Casting to Worker lets doWork run synchronously here. A worker class that is not a
        // Worker, or lacks a Context and WorkerParameters constructor, makes this throw.
        return ((androidx.work.Worker) type.getConstructor(Context.class, WorkerParameters.class)
                .newInstance(App.getInstance(), params)).doWork();
    }

    @Test
    public void theCameraWorkersUpdateTheTables() throws Exception {
        final Uri camera = Uri.withAppendedPath(CamerasTable.CONTENT_URI, CAMERA);
        // Puts the camera offline and under another account so that each worker's change can be
        // seen.
        final ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("accountId", "other");
        mResolver.update(camera, values, null, null);

        // Status from the camera SDK's cloud.
        assertEquals(ListenableWorker.Result.success(), run(CameraStatusWorker.class, Data.EMPTY));
        // The status worker set online back to true, read here as 1.
        assertEquals("1", value(camera, "online"));

        // A clip a push told of.
        assertEquals(ListenableWorker.Result.success(),
                run(ClipRetrievalWorker.class, new Data.Builder().putString("clipId", "clip-0002").build()));
        // The LIKE pattern only checks that the stored thumb URL ends in that CDN path.
        assertEquals(1, count(VideoClipsTable.CONTENT_URI, "_id = ? AND device_id_fkey = ? AND thumb LIKE ?",
                "clip-0002", CAMERA, "%/cdn/thumbs/clip-0002.png"));

        // The move to the service's account.
        assertEquals(ListenableWorker.Result.success(),
                run(CameraMigrationWorker.class, new Data.Builder().putString("deviceId", CAMERA).build()));
        // The migration worker moves the camera to the service's own account id.
        assertEquals("alula", value(camera, "accountId"));

        // A cellular panel's camera and its events, in a zone where today began at least 2 h ago.
        final String zone = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) >= 2 ? "UTC" : "Etc/GMT+3";
        final ContentValues m2m = new ContentValues();
        m2m.put("device_id", "M2M0000042");
        m2m.put("program_id", 42);
        m2m.put("imei", "356938035643809");
        m2m.put("timezone", zone);
        m2m.put("suspended", false);
        // Inserts a cellular panel row with a program id, IMEI and that zone for the sync worker
        // to find.
        mResolver.insert(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "M2M0000042"), m2m);
        assertEquals(ListenableWorker.Result.success(), run(M2MCameraSyncWorker.class, Data.EMPTY));
        // The panel's camera is stored under the panel's device id, and its clips use that id as
        // their foreign key.
        assertEquals("M2MCAM001", value(Uri.withAppendedPath(CamerasTable.CONTENT_URI, "M2M0000042"), "serial_number"));
        assertEquals(2, count(VideoClipsTable.CONTENT_URI, "device_id_fkey = ?", "M2M0000042"));
        System.out.println("Workers: camera online, clip-0002 stored, account alula, M2M camera with 2 clips");
    }
}
