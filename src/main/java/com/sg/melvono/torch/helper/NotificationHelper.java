/*
 * Posts and cancels the status-bar notification shown while the flash is lit. show and dismiss
 * share notification id 1, so dismiss removes exactly what show posted, and posting again replaces
 * it. Tapping it brings back the main activity instead of starting a new one.
 */
package com.sg.melvono.torch.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sg.melvono.torch.MainActivity;
import com.sg.melvono.torch.R;

public class NotificationHelper {
    private final Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(final Context context) {
        this.context = context;
    }

    /**
     * Post a notification to be shown in the status bar.
     * @param notification notification to post
     */
    private void postNotification(final Notification notification) {
        // The fixed id 1 means at most one such notification exists at a time.
        getNotificationManager().notify(1, notification);
    }

    /**
     * Build a notification
     * @return notification
     */
    private Notification buildNotification() {

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent backIntent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP and the launcher action and category, a tap reuses the activity already
        // on top, which receives onNewIntent instead of being created again.
        backIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        backIntent.setAction(Intent.ACTION_MAIN);
        backIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_UPDATE_CURRENT updates the extras of an existing pending intent with request code 0
        // instead of creating a second one.
        PendingIntent pi = PendingIntent.getActivity(context, 0, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi);

        Resources res = context.getResources();
        builder.setContentTitle(res.getString(R.string.flash_on_notification));
        builder.setContentText(res.getString(R.string.flash_on_notification_content));
        // Ongoing notifications cannot be swiped away, so the one shown while the flash is lit
        // stays until dismiss cancels it.
        builder.setOngoing(true);

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        return builder.build();
    }

    /**
     * Get the notification manager. Lazy init.
     * @return The notification manager.
     */
    private NotificationManager getNotificationManager() {
        // Fetched once on first use and reused by both show and dismiss.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void show() {
        postNotification(buildNotification());
    }

    public void dismiss() {
        getNotificationManager().cancel(1);
    }
}
