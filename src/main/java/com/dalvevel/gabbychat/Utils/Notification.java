package com.dalvevel.gabbychat.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalvevel.gabbychat.R;

/**
 * Builds the app's local notifications on one channel. The builder comes from the constructor,
 * or is made when the notification is built if none was given.
 */
public class Notification {

    private static final String CHANNEL_ID = "hello_app";
    private NotificationCompat.Builder builder;

    /**
     * Both ways of building use CHANNEL_ID, the channel that notificationHello creates.
     */
    public Notification(Context context) {
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    public Notification(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    public NotificationCompat.Builder notificationHello(String title, String text, Context context) {
        // From Android 8 a notification posts only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists makes no second channel, so this step
            // runs on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_hello), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The builder is null here only when the second constructor was given null.
        if (builder == null) {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        }
        // The same builder is changed and returned each time, so a second call replaces the title
        // and text of the first.
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }
}
