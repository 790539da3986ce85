/*
 * Torch backend on the legacy android.hardware.Camera API. It opens the default camera lazily, in
 * the constructor and again in isSupported. Lighting sets the torch flash mode (falling back to
 * "on") and starts the preview; turning off sets mode off and stops the preview. release frees the
 * camera so other apps can open it, and a later isSupported call opens it again.
 */
package com.sg.melvono.torch.flash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;

import java.util.List;

public class CameraTorch implements Torch {
    private static final String logTag = CameraTorch.class.getSimpleName();
    private final Context context;
    private Camera camera;
    /**
     * A cached copy of the camera settings; turnOn and turnOff read fresh parameters before
     * changing them.
     */
    private Parameters parameters;
    private boolean flashOn;

    public CameraTorch(final Context context) {
        flashOn = false;
        this.context = context;
        openCamera();
    }

    /**
     * Open camera
     */
    private void openCamera() {
        // request camera? do so if it's the first time
        if (camera == null) {
            try { // open camera
                // Throws RuntimeException if the camera is in use or unavailable; camera then
                // stays null and every operation that checks it does nothing.
                camera = Camera.open();
                parameters = camera.getParameters();
                Log.i(logTag, "Camera is open");
            } catch (RuntimeException e) {
                e.printStackTrace();
                Log.e(logTag, "Error getting camera: " + e.getMessage());
            }
        }
    }

    @Override
    public void turnOn() {
        // Needs an open camera with parameters read. isSupported runs first and may open the
        // camera itself.
        if (!flashOn && isSupported() && camera != null && parameters != null) {
            // reload params
            parameters = camera.getParameters();
            try { // set flash on
                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } catch (Exception e) {
                Log.e(logTag, "Error turning flash on: " + e.getMessage());
                // fall back to flash mode "on"
                try {
                    // FLASH_MODE_ON is the fallback when the camera rejects torch mode.
                    parameters.setFlashMode(Parameters.FLASH_MODE_ON);
                    camera.setParameters(parameters);
                } catch (Exception e1) {
                    // neither mode was taken: the flash stays off
                    Log.e(logTag, "Error turning flash on: " + e1.getMessage());
                    return;
                }
            }
            // Applies whichever mode succeeded once more, then starts the preview with the flash
            // mode set.
            camera.setParameters(parameters);
            camera.startPreview();

            flashOn = true;
            Log.i(logTag, "Flash is on");
        }
    }

    @Override
    public void turnOff() {
        if (flashOn && camera != null && parameters != null) {
            // reload params
            parameters = camera.getParameters();

            parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            // The preview started by turnOn is stopped together with the flash.
            camera.stopPreview();

            flashOn = false;
            Log.i(logTag, "Flash is off");
        }
    }

    @Override
    public void release() {
        // camera stays null if it could not be opened
        if (camera != null) {
            camera.release(); // release Camera
            camera = null; // set to null
            // Cleared here because a freed camera cannot be switched off later, and isOn must not
            // report a lit flash on it.
            flashOn = false; // the released camera's flash is off
            Log.i(logTag, "Camera released");
        }
    }

    @Override
    public boolean isOn() {
        return flashOn;
    }

    @Override
    public boolean isSupported() {
        boolean hasFlash = false;
        // Opens the camera if it is not open yet, including after release, so calling this
        // reacquires the device.
        openCamera();
        if(camera != null) {
            if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                hasFlash = true;
            } else {
                // feature not declared, check the camera's flash modes
                Parameters params = camera.getParameters();
                // Without the system feature, the camera's own modes decide. Example: supported
                // modes [off] gives false; [off, torch] gives true; a null or empty list gives
                // false.
                if (params.getFlashMode() != null) {
                    final List<String> supportedFlashModes = params.getSupportedFlashModes();
                    hasFlash = supportedFlashModes != null && !supportedFlashModes.isEmpty() && !(supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
                }
            }
        }
        return hasFlash;
    }

}
