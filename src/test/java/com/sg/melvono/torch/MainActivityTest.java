package com.sg.melvono.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    private ActivityController<MainActivity> controller;

    /** A stand-in device with one camera, the flash feature as given, and CAMERA granted if asked. */
    private MainActivity start(final boolean permission, final boolean flash) {
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startShowsTheSwitchOffAndATapTurnsTheTorchOn() {
        final MainActivity activity = start(true, true);
        final ImageButton bulb = activity.findViewById(R.id.ibSwitch);
        final TextView status = activity.findViewById(R.id.tvStatus);
        assertEquals(R.drawable.bulb_off, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.torch_off), status.getText().toString());

        bulb.performClick();

        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.bulb_on, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.torch_on), status.getText().toString());
    }
}
