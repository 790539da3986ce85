package com.sg.melvono.torch.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Tracks the CAMERA runtime permission. The context must be an Activity, because requests cast it.
 */
public class CameraPermission {
    private static final String logTag = "TORCH_LOG_" + CameraPermission.class.getSimpleName();
    private boolean granted;
    private Context context;
    private boolean requesting;

    public CameraPermission(final Context context) {
        granted = false;
        this.context = context;
    }

    private void requestPermission() {
        // 1991 is the request code that onPermissionResult matches.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1991);
    }

    public void onPermissionResult(final int requestCode, final int[] grantResults) {
        if(requestCode == 1991) {
            // Cleared on any outcome for this code, so a denied request can be asked again.
            requesting = false; // request finished
        }
        // Received permission result for our camera permission.
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 1991 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(logTag, "Permission to use camera granted");
            // granted never returns to false. hasPermission() asks the system on every call.
            granted = true;
        } else if(requestCode == 1991) {
            Log.w(logTag, "Permission to use camera denied");
        }
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isGranted() {
        return granted;
    }

    public void requestIfNeeded() {
        // only request if no request is pending and the permission was not granted yet
        if(!requesting && !granted) {
            requesting = true;
            Log.i(logTag, "Requesting permission to use camera");

            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                // the user has previously denied the permission, request it again
                requestPermission();

            } else {
                requestPermission();
            }
        }
    }

}
