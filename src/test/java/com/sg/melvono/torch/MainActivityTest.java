/*
 * Robolectric tests that drive MainActivity through setup, taps, menu items, permission results,
 * new intents, back and recreation, then check the torch state, switch image, status text,
 * notification count, wake lock, dialogs, stored preferences and started intents. Before each test
 * a camera with id "0" is registered, because the torch helpers read that id. The start and launch
 * helpers build the activity and keep its controller, which the notification and rotation tests
 * reuse. The legacy-camera tests force an older SDK level and reset it afterwards, since the field
 * is static.
 */
package com.sg.melvono.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sg.melvono.torch.flash.CameraTorch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance of this class for each test, so these handles are looked up again
     * for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    /**
     * Counts the notifications posted; the tests expect one while the torch is on and none once it
     * is off.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Stays null until launch runs; a second launch replaces it, and the recreate and newIntent
     * calls act on whatever it holds.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void addCamera() {
        // Must run before the activity is built, so that the camera2 torch finds a camera;
        // torchMode reads this same id.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** Starts MainActivity on the stand-in device with the flash feature as given, and CAMERA granted if asked. */
    private MainActivity start(final boolean permission, final boolean flash) {
        // The feature and the grant are set before launch because the activity checks both during
        // setup: without the grant it requests CAMERA, and without flash it shows the unsupported
        // dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        return launch();
    }

    private MainActivity launch() {
        // setup() runs the activity through creation up to resumed and visible, so the start-time
        // checks and requests have already happened when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Picks an item of the activity's own menu, as the action bar does. */
    private void select(final MainActivity activity, final int itemId) {
        final RoboMenu menu = new RoboMenu(activity);
        // The menu is built through the activity's own onCreateOptionsMenu, which must return true
        // for the item ids to exist.
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(itemId));
        // Idling runs the work posted to the main looper, so a dialog or started activity exists
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean torchMode() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private int bulb(final MainActivity activity) {
        // Compares the resource id the switch image was created from, so checks use
        // R.drawable.bulb_on and bulb_off rather than pixels.
        return shadowOf(((ImageButton) activity.findViewById(R.id.ibSwitch)).getDrawable()).getCreatedFromResId();
    }

    private static void click(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        // Idling lets the dialog's dismissal and its listener finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheSwitchOffAndATapTurnsTheTorchOn() {
        final MainActivity activity = start(true, true);
        final TextView status = activity.findViewById(R.id.tvStatus);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(R.drawable.bulb_off, bulb(activity));
        assertEquals(activity.getString(R.string.torch_off), status.getText().toString());

        // With the torch off, one tap on the switch turns it on.
        activity.findViewById(R.id.ibSwitch).performClick();

        assertTrue(torchMode());
        assertEquals(R.drawable.bulb_on, bulb(activity));
        assertEquals(activity.getString(R.string.torch_on), status.getText().toString());
    }

    @Test
    public void startWithoutFlashShowsTheUnsupportedDialogWhoseOkFinishes() {
        final MainActivity activity = start(true, false);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_unsupported_device), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so its neutral button is the only way out, and that
        // button finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, AlertDialog.BUTTON_NEUTRAL);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsOnTheLayoutTurnTheTorchOnAndOff() {
        final MainActivity activity = start(true, true);
        final TextView status = activity.findViewById(R.id.tvStatus);

        // The surrounding layout toggles the torch as the switch does.
        activity.findViewById(R.id.rl).performClick();
        assertTrue(torchMode());
        assertEquals(R.drawable.bulb_on, bulb(activity));
        assertEquals(activity.getString(R.string.torch_on), status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.textShadowFlashOn), status.getShadowColor());
        assertEquals(1, notifications.size());
        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Reads the private flags of the lock by reflection to check it is a partial lock.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));

        activity.findViewById(R.id.rl).performClick();
        assertFalse(torchMode());
        assertEquals(R.drawable.bulb_off, bulb(activity));
        assertEquals(activity.getString(R.string.torch_off), status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.textShadowFlashOff), status.getShadowColor());
        assertEquals(0, notifications.size());
        // The same lock object taken on the first tap is released on the second.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void withoutPermissionStartAsksAndATapAsksOnceWhilePendingAndAgainAfterADenial() {
        final MainActivity activity = start(false, true);
        // The permission was not granted, so setup has already requested it.
        final PermissionsRequest pending = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, pending.requestedPermissions[0]);

        activity.findViewById(R.id.ibSwitch).performClick();
        // A tap while the request is pending must not request again: the last request is still the
        // same object.
        assertSame(pending, shadowOf(activity).getLastRequestedPermission());
        assertEquals(R.drawable.bulb_off, bulb(activity));

        activity.onRequestPermissionsResult(pending.requestCode, pending.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.findViewById(R.id.ibSwitch).performClick();
        // After a denial, a tap makes a new request, so the last request is a different object.
        assertNotSame(pending, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aGrantOnADeviceWithoutFlashShowsTheUnsupportedDialog() {
        final MainActivity activity = start(false, false);
        // With the permission missing, the flash check waits, so no dialog appears until the grant
        // arrives.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        final PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(activity.getString(R.string.error_unsupported_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsOkStoresFlashOnStartAndTheNextStartTurnsTheFlashOn() {
        final MainActivity activity = start(true, true);
        select(activity, R.id.action_settings);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first list item is the option that turns the flash on at start.
        assertEquals(activity.getString(R.string.flash_on_app_start), shadowOf(dialog).getItems()[0].toString());
        dialog.getListView().performItemClick(null, 0, 0);
        // Item 0 is picked first, then OK stores it; the stored boolean defaults to false when
        // absent.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.getPreferences(MainActivity.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.pref_key_flash_on_start), false));

        // A second launch in the same application reads the same private preferences, so its setup
        // turns the torch on without a tap.
        final MainActivity next = launch();

        assertTrue(torchMode());
        assertEquals(R.drawable.bulb_on, bulb(next));
    }

    @Test
    public void settingsCancelStoresNothing() {
        final MainActivity activity = start(true, true);
        select(activity, R.id.action_settings);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Cancel must not write the key at all, not even a false value.
        assertFalse(activity.getPreferences(MainActivity.MODE_PRIVATE)
                .contains(activity.getString(R.string.pref_key_flash_on_start)));
    }

    @Test
    public void aboutShowsTheVersionAndTheAuthor() {
        final MainActivity activity = start(true, true);
        select(activity, R.id.action_about);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        // The message is the version label and " 1.0", a newline, then the developed-by label and
        // the developer's name.
        assertEquals(activity.getString(R.string.version) + " 1.0\n" + activity.getString(R.string.developed_by)
                + " Alex Sample", shadowOf(dialog).getMessage().toString());

        click(dialog, AlertDialog.BUTTON_NEUTRAL);

        assertFalse(dialog.isShowing());
    }

    @Test
    public void moreAppsOpensTheMarketSearch() {
        final MainActivity activity = start(true, true);
        select(activity, R.id.action_other_apps);
        // Returns the first intent the activity started, which here is the market search.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://search?q=pub:Alex Sample"), intent.getData());
    }

    @Test
    public void moreAppsFallsBackToTheWebSearchWithoutAMarket() {
        final MainActivity activity = start(true, true);
        final Uri web = Uri.parse("https://play.google.com/store/search?q=pub%3AAlex%20Sample");
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web search URI resolves, to this browser entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With activity checks on, starting an intent that nothing resolves fails, so the market
        // intent fails and the activity falls back to the web URI.
        shadowOf(app).checkActivities(true);

        select(activity, R.id.action_other_apps);

        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aTapOnTheNotificationBringsTheActivityBackAndTurnsTheFlashOff() {
        final MainActivity activity = start(true, true);
        activity.findViewById(R.id.ibSwitch).performClick();
        // The notification posted with id 1 holds a pending intent; its saved intent is what a tap
        // on the notification would deliver.
        final Intent intent = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // SINGLE_TOP makes the tap reach the running activity through onNewIntent instead of
        // creating a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        controller.newIntent(intent);

        assertFalse(torchMode());
        assertEquals(R.drawable.bulb_off, bulb(activity));
        assertEquals(0, notifications.size());
    }

    @Test
    public void backTurnsTheFlashOffAndReleasesEverything() {
        final MainActivity activity = start(true, true);
        activity.findViewById(R.id.ibSwitch).performClick();

        // Back turns the torch off, removes the notification, releases the wake lock and finishes.
        activity.onBackPressed();

        assertFalse(torchMode());
        assertEquals(0, notifications.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationWithTheFlashOnReleasesItAndTheNewScreenShowsItOff() {
        start(true, true).findViewById(R.id.ibSwitch).performClick();

        // recreate destroys this instance and builds a new one, which controller.get() then
        // returns.
        controller.recreate();

        assertFalse(torchMode());
        assertEquals(0, notifications.size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(R.drawable.bulb_off, bulb(controller.get()));
    }

    @Test
    public void belowApi23TheLegacyCameraLightsTheTorch() {
        // Forcing SDK_INT to 22 makes the activity take the legacy Camera path; the finally block
        // resets it because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            final MainActivity activity = start(true, true);
            // Reads the private torch field and its camera by reflection, to inspect the camera
            // the activity opened.
            final Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "torch"), "camera");

            activity.findViewById(R.id.ibSwitch).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            // Torch mode is set together with a running preview, and turning off clears both.
            assertTrue(shadowOf(camera).isPreviewing());

            activity.findViewById(R.id.ibSwitch).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            assertFalse(shadowOf(camera).isPreviewing());

            activity.onBackPressed();
            // Back releases the legacy camera.
            assertTrue(shadowOf(camera).isReleased());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void legacyTorchWithoutTheFlashFeatureReadsTheCameraFlashModes() {
        // With the flash feature reported missing, CameraTorch must decide support from the
        // camera's flash modes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        final Camera camera = Camera.open();
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        // Only FLASH_MODE_OFF is listed, so support is false; the camera is released first so that
        // CameraTorch can open its own.
        camera.release();
        assertFalse(new CameraTorch(app).isSupported());

        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // Adding FLASH_MODE_TORCH to the same parameters and applying them to a newly opened
        // camera makes support true; the test relies on the next open seeing these parameters.
        Camera.open().setParameters(parameters);
        assertTrue(new CameraTorch(app).isSupported());
    }

    @Test
    public void theAdBannerIsRequested2000MsAfterStart() {
        // The time is read before start so that the delay is measured from creation.
        final long created = SystemClock.uptimeMillis();
        start(true, true);
        // Idles until 1 ms before the 2000 ms mark: with created 100 and 150 after start, it idles
        // 1949 ms and the clock reaches 2099, which is created plus 1999.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1999 - SystemClock.uptimeMillis()));
        assertFalse(adRequested());

        // One more millisecond reaches created plus 2000, when the request must have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertTrue(adRequested());
    }

    private static boolean adRequested() {
        // Scans the captured log entries tagged "Ads" for the request message and returns false
        // when none match.
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            if (item.msg.equals("Starting ad request.")) {
                return true;
            }
        }
        return false;
    }
}
