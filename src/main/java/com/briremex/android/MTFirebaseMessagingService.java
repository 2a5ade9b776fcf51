/*
 * Turns incoming push messages into system notifications that open MainActivity. A message
 * carrying a notification title is shown as sent. Otherwise the data payload is read, and a status
 * of CAR_ON_SITE or NEW, compared case-insensitively, is mapped to a French or English title by
 * device language. initIfNeeded must run before show, because show does nothing while the manager
 * is null. From Android O it also registers the high-importance channel that the builder targets.
 */
package com.briremex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class MTFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "MtChannelId";

    /**
     * Incremented on each shown notification so new ones don't replace earlier ones. It starts at
     * 1 for each service instance.
     */
    private int notificationId = 1;

    private NotificationManager notificationManager;

    private void initIfNeeded() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26, so older devices skip creating one.
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Taxi", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        initIfNeeded();
        String title = null;
        String body = null;
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
            // A notification without a title falls through to the data payload, and its body is
            // then either overwritten or ignored.
            if (title != null) {
                show(title, body);
                return;
            }
        }
        String language = Locale.getDefault().getLanguage();
        Map<String, String> data = message.getData();
        if (data.size() > 0) {
            String status = data.get("status");
            // Any other status, or a data map without a status, shows nothing.
            if (status != null && status.equalsIgnoreCase("CAR_ON_SITE")) {
                String vehicleId = data.get("vehicleId");
                body = null;
                // Matches any language code containing "fr", such as "fr"; every other language
                // gets the English text.
                if (language != null && language.contains("fr")) {
                    title = "Votre taxi arrive";
                    if (vehicleId != null) {
                        body = "Taxi #" + vehicleId;
                    }
                } else {
                    title = "Your Taxi Arrived";
                    if (vehicleId != null) {
                        body = "Taxi #" + vehicleId;
                    }
                }
                show(title, body);
            } else if (status != null && status.equalsIgnoreCase("NEW")) {
                String reservation = data.get("reservation");
                // NEW produces a notification only when a reservation key is present, and its
                // value never appears in the text.
                if (reservation != null) {
                    if (language != null && language.contains("fr")) {
                        title = "Votre réservation de taxi envoyée";
                    } else {
                        title = "Your Taxi Reservation Dispatched";
                    }
                    show(title, null);
                }
            }
        }
    }

    private void show(String title, String body) {
        if (notificationManager != null) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Request code 0 with no flags, so every notification shares the same intent that just
            // opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            notificationBuilder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                    .setContentIntent(contentIntent)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(new long[]{1000, 1000, 1000})
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            if (body != null) {
                notificationBuilder.setContentText(body);
            }
            Notification notification = notificationBuilder.build();
            notificationManager.notify(notificationId++, notification);
        }
    }
}
