/*
 * Main flashlight screen. A tap anywhere on the layout toggles a Torch. Lighting it also posts an
 * ongoing notification and takes a wake lock, and turning it off undoes all three. onCreate picks
 * the Camera2 backend on Android M and newer and the legacy Camera backend below that, then checks
 * the camera permission; if it is granted and flash is supported, it may light the torch at once
 * from a saved preference. Back press, onDestroy and a relaunch through the notification turn the
 * flash off, and back and destroy also release the torch and the wake lock.
 */
package com.sg.melvono.torch;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sg.melvono.torch.flash.Camera2Torch;
import com.sg.melvono.torch.flash.CameraTorch;
import com.sg.melvono.torch.flash.Torch;
import com.sg.melvono.torch.helper.CameraPermission;
import com.sg.melvono.torch.helper.KeepAwake;
import com.sg.melvono.torch.helper.NotificationHelper;
import com.sg.melvono.torch.helper.WakeLockController;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = "TORCH_LOG_" + MainActivity.class.getSimpleName();
    private ImageButton flashButton;
    private TextView statusText;

    /**
     * Created in onCreate before any other member uses it, so every handler assumes it is
     * non-null.
     */
    private Torch torch;
    private KeepAwake wakeLock;
    private CameraPermission cameraPermission;
    private NotificationHelper notificationHelper;

    /**
     * Stores the "flash on start" choice under the key that isFlashOnStart reads. apply writes to
     * disk asynchronously, but later reads in this process already see the new value.
     */
    private void saveFlashOnStart(final boolean isFlashOnStart)
    {
        // getPreferences gives a file private to this activity, so the setting is not shared with
        // other activities.
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getString(R.string.pref_key_flash_on_start), isFlashOnStart);
        editor.apply();
    }

    /**
     * Set main UI tweaks
     */
    private void initViews()
    {
        flashButton = findViewById(R.id.ibSwitch);
        statusText = findViewById(R.id.tvStatus);
        final RelativeLayout parentLayout = findViewById(R.id.rl);

        // The button and its parent layout share the same handler, so a tap on the button or on
        // the empty area around it toggles the flash the same way.
        flashButton.setOnClickListener(this);
        parentLayout.setOnClickListener(this);
    }

    /**
     * Turn flash on
     */
    private void turnFlashOn() {
        // ask the torch provider to turn flash on
        torch.turnOn();
        // did it worked?
        if(torch.isOn()) {
            // show notification
            notificationHelper.show();
            // change UI
            statusText.setShadowLayer(2, 1, 1, ContextCompat.getColor(MainActivity.this, R.color.textShadowFlashOn)); // set text shadow
            // Called after turnOn so that updateUi, which reads torch.isOn(), shows the new state.
            updateUi();
            // keep device awake on the background
            wakeLock.acquire();
        }
    }

    /**
     * Turn flash off
     */
    private void turnFlashOff() {
        // dismiss notification
        notificationHelper.dismiss();
        // ask the torch provider to turn flash off
        torch.turnOff();
        // change UI
        statusText.setShadowLayer(2, 1, 1, ContextCompat.getColor(MainActivity.this, R.color.textShadowFlashOff)); // set text shadow
        // Placed after turnOff so the image and text reflect the state the torch now reports.
        updateUi();
        // release device from keeping awake on the background
        wakeLock.release();
    }

    /**
     * Update flash button image and text change according to flash state
     */
    private void updateUi() {
        // The UI is derived from the torch's own state rather than from a local flag, so it cannot
        // drift from what the backend reports.
        if (torch.isOn()) {
            flashButton.setImageResource(R.drawable.bulb_on);
            statusText.setText(getResources().getString(R.string.torch_on));
        } else {
            flashButton.setImageResource(R.drawable.bulb_off);
            statusText.setText(getResources().getString(R.string.torch_off));
        }
    }

    /**
     * Read shared preference and check if user defined that flash should be turned on at app's startup
     * @return true if user wants to turn on flash by default when app starts
     */
    private boolean isFlashOnStart()
    {
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // Defaults to false, so on a fresh install the flash stays off at startup until the user
        // enables the option.
        return sp.getBoolean(getString(R.string.pref_key_flash_on_start), false);
    }

    /**
     * Show settings dialog :)
     */
    private void showSettingsDialog()
    {
        final CharSequence[] items = { getString(R.string.flash_on_app_start) };
        // Single-element array so the anonymous listeners can change it. It holds the dialog's
        // working value, and nothing is saved until OK is pressed.
        final boolean[] checked = { isFlashOnStart() };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_settings)).setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the index into items; with one item it is always 0.
                checked[which] = isChecked;
            }
        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes only when the choice differs from the stored value. Example: stored
                // false, box ticked, OK pressed saves true; box unticked again before OK saves
                // nothing.
                if(checked[0] != isFlashOnStart()) saveFlashOnStart(checked[0]);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel button
            }
        }).show();
    }

    /**
     * Show about dialog
     */
    private void showAboutDialog() {
        // Stays empty if the package lookup fails, so the dialog still opens with a blank version.
        String versionInfo = "";
        try {
            versionInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(
                HtmlUtils.toSpanned("<b>" + getResources().getString(R.string.version) + "</b> " + versionInfo + "<br/><b>"
                                + getResources().getString(R.string.developed_by) + "</b> Alex Sample"
                ))
                .setCancelable(true)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * 'More Apps'
     */
    private void openStorePage() {
        // Tries the Play Store app first. If no activity handles the market: scheme, it falls back
        // to the same search as a web page, and if that also fails the error is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:Alex Sample"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(logTag, "Android Market is not installed");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/search?q=pub%3AAlex%20Sample"));
            try {
                startActivity(intent);
            } catch (Exception e1) {
                Log.e(logTag, e1.getMessage());
            }
        }
    }

    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.error_generic))
                .setMessage(getResources().getString(R.string.error_unsupported_device))
                .setCancelable(false)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is not cancelable, so OK is the only way out, and it closes
                        // the activity because the app has nothing else to offer without flash.
                        MainActivity.this.finish();
                    }
                });
        builder.create().show();
    }

    private void loadAdView(){
        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Marks the emulator as a test device so ads served there are test ads.
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        final AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequestBuilder.build());
    }

    @Override
    public void onBackPressed() {
        // Teardown order matters: the flash is turned off before release, because Camera2Torch
        // ignores turnOff once released and CameraTorch drops its camera on release.
        notificationHelper.dismiss(); // maybe notification is on, if so destroy it
        if(torch.isOn()) { // turn off torch
            torch.turnOff();
        }
        torch.release(); // release torch resources
        wakeLock.release(); // release the wake lock (if is on)
        // onDestroy runs after finish and repeats this teardown. Each step is guarded in its own
        // class, so running it twice does nothing more.
        finish();
    }

    @Override
    public void onClick(final View currentView) {
        // An already-lit torch is always turned off without checking the permission. Turning it on
        // requires the permission first, and a tap without it only starts the request; the user
        // must tap again after granting.
        if(torch.isOn()) { // flash is on, turn it off
            turnFlashOff();
        } else {
            if(!cameraPermission.hasPermission()) {
                cameraPermission.requestIfNeeded();
            } else if (torch.isSupported()) {
                turnFlashOn();
            } else {
                showUnsupportedDialog();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Camera2Torch uses CameraManager.setTorchMode, which needs API 23. Older devices use the
        // legacy Camera API through CameraTorch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            torch = new Camera2Torch(MainActivity.this);
        } else {
            torch = new CameraTorch(MainActivity.this);
        }

        wakeLock = new WakeLockController(MainActivity.this);

        cameraPermission = new CameraPermission(MainActivity.this);
        notificationHelper = new NotificationHelper(MainActivity.this);
        initViews();

        // hasPermission asks the system directly each time, so it also covers a permission granted
        // in an earlier session.
        if(cameraPermission.hasPermission()) {
            Log.i(logTag, "User already granted permission to use Camera");
            // supported?
            if(!torch.isSupported()) {
                Log.w(logTag, "This device doesn't support flash!");
                showUnsupportedDialog();
            } else {
                Log.i(logTag, "This device supports flash!");
                // turn flash on on start?
                if(isFlashOnStart()) {
                    turnFlashOn();
                }
            }
        } else {
            Log.i(logTag, "No permission to use camera");
            // The result arrives in onRequestPermissionsResult, which only checks support and
            // shows the error dialog; it does not light the flash even if the startup preference
            // is set.
            cameraPermission.requestIfNeeded();
        }

        // load ad view...
        new Handler().postDelayed(new Runnable() {
            // Runs on the main thread 2000 ms after onCreate, so the ad request does not delay the
            // first display of the screen.
            public void run() {
                loadAdView();
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Also reached without a back press (rotation, a system finish): nothing stays lit or awake.
        notificationHelper.dismiss();
        // Also reached without a back press, for example on a configuration change, so the flash
        // is turned off before release as in onBackPressed.
        torch.turnOff();
        torch.release();
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The notification reopens this activity as single-top, so tapping it while the flash is
        // lit arrives here and switches the flash off.
        if(torch.isOn()) {
            turnFlashOff();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                showSettingsDialog();
                break;
            case R.id.action_about:
                showAboutDialog();
                break;
            case R.id.action_other_apps:
                openStorePage();
                break;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper ignores request codes other than its own and sets its granted flag only for a
        // non-empty result whose first entry is PERMISSION_GRANTED.
        cameraPermission.onPermissionResult(requestCode, grantResults);
        // permission granted?
        if(cameraPermission.isGranted()) {
            // supported?
            if(!torch.isSupported()) {
                Log.w(logTag, "This device doesn't support flash!");
                showUnsupportedDialog();
            } else {
                Log.i(logTag, "This device supports flash!");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs after onCreate on first launch, where a request may already be
        // pending; requestIfNeeded skips a second request while one is outstanding.
        if(!cameraPermission.hasPermission()) {
            cameraPermission.requestIfNeeded();
        }
    }

}
