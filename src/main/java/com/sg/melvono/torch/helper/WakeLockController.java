/*
 * Keeps the CPU running through a partial wake lock while the flash is lit, so the flash stays on
 * with the screen off. acquire creates and takes a new lock; release frees it only if it is held.
 */
package com.sg.melvono.torch.helper;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockController implements KeepAwake {
    private static final String logTag = "TORCH_LOG_" + WakeLockController.class.getSimpleName();
    private Context context;
    private PowerManager.WakeLock wakeLock;

    public WakeLockController(final Context context) {
        this.context = context;
    }

    @Override
    public void acquire() {
        Log.i(logTag, "Wake lock is on");
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running but lets the screen turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TORCH_WAKE_LOCK");
        wakeLock.acquire();
    }

    @Override
    public void release() {
        // Guarded so release before any acquire, or a second release, does nothing.
        if(isWakeLockHeld()) {
            wakeLock.release();
            Log.i(logTag, "Wake lock off");
        }
    }

    public boolean isWakeLockHeld()
    {
        return wakeLock != null && wakeLock.isHeld();
    }
}
