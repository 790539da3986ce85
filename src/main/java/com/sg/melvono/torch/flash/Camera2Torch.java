/*
 * Torch backend on the Camera2 CameraManager. It switches the torch of the first listed camera id
 * through setTorchMode and keeps its own on/off flag, because the class does not read the hardware
 * state back.
 */
package com.sg.melvono.torch.flash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class Camera2Torch implements Torch {

    private Context context;
    private CameraManager cameraManager;
    /**
     * The boxed value starts as false in the constructor, so isOn never unboxes null.
     */
    private Boolean flashOn;
    private String cameraId;

    public Camera2Torch(final Context context) {
        flashOn = false;
        this.context = context;
        initCamera();
    }

    private void initCamera() {
        if (cameraManager == null) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            try {
                // Takes the first id the system lists. If listing fails, cameraId stays null and
                // the manager is still kept.
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void turnOn() {
        // Lighting an already-lit torch does nothing. A later turnOff clears the flag.
        if (!flashOn && isSupported() && cameraManager != null) {

            try {
                cameraManager.setTorchMode(cameraId, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            flashOn = true;
        }
    }

    @Override
    public void turnOff() {
        if (flashOn && cameraManager != null) {

            try {
                cameraManager.setTorchMode(cameraId, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            flashOn = false;
        }
    }

    @Override
    public void release() {
        // After this call isSupported returns false and turnOn and turnOff do nothing, so the
        // flash must be turned off before release.
        cameraManager = null;
    }

    @Override
    public boolean isOn() {
        return flashOn;
    }

    @Override
    public boolean isSupported() {
        // Requires both a live manager and the system's declared camera-flash feature.
        return cameraManager != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
