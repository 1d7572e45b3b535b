/*
 * Builds the app's two notification channels, "pokes" and "general", and registers them with the
 * system. All the work happens in the constructor, so the first getInstance call is what creates
 * the channels. Both channels get default importance, private lockscreen visibility, no sound and
 * no badge.
 */
package com.veldetia.smpl.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build.VERSION_CODES;

import bd.com.robi.comptelfwd.smpl.R;

/**
 * NotificationChannel exists only from Android O, so callers must not reach this class on older
 * versions.
 */
@TargetApi(VERSION_CODES.O)
public class NotificationChannels
{
    private static volatile NotificationChannels instance;
    private NotificationChannel pokesChannel;
    private NotificationChannel generalChannel;
    private final Context context;

    /**
     * The context is used only by the first call. Later calls return the cached instance without
     * touching the channels again.
     */
    public static NotificationChannels getInstance(Context context)
    {
        NotificationChannels result = instance;

        if (result == null)
        {
            synchronized (NotificationChannels.class)
            {
                result = instance;

                if (result == null)
                {
                    instance = result = new NotificationChannels(context);
                }
            }
        }

        return result;
    }

    private NotificationChannels(Context context)
    {
        this.context = context.getApplicationContext();
        // Notifications must be posted with these exact ID strings to land in these channels.
        // Changing an ID creates a separate channel.
        pokesChannel = new NotificationChannel(
                "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_POKES",
                this.context.getString(R.string.notification_channel_pokes_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        generalChannel = new NotificationChannel(
                "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL",
                this.context.getString(R.string.notification_channel_general_name),
                NotificationManager.IMPORTANCE_DEFAULT);


        pokesChannel.setDescription(
                this.context.getString(R.string.notification_channel_pokes_description));
        generalChannel.setDescription(
                this.context.getString(R.string.notification_channel_general_description));


        pokesChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        generalChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Passing null for both sound and attributes makes the channels silent.
        pokesChannel.setSound(null, null);
        generalChannel.setSound(null, null);

        pokesChannel.setShowBadge(false);
        generalChannel.setShowBadge(false);

        NotificationManager manager = (NotificationManager) this.context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // If the manager is unavailable, no channels are registered, yet the instance is still
        // cached, so later getInstance calls will not retry.
        if (null != manager)
        {
            // Re-creating a channel with an existing ID does not reset settings the user has
            // changed, such as importance or sound.
            manager.createNotificationChannel(pokesChannel);
            manager.createNotificationChannel(generalChannel);
        }
    }
}
