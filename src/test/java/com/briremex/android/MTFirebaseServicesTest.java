/*
 * Feeds RemoteMessages straight into MTFirebaseMessagingService.onMessageReceived and reads back
 * what it posted through Robolectric's shadow NotificationManager, checking titles, texts and the
 * tap intent. receive builds the data map from key/value pairs and returns every notification
 * posted so far in the test, so in a fresh test index 0 is the one just posted. The last test
 * calls MTFirebaseInstanceIdService.onTokenRefresh and checks its debug log under the tag MT.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MTFirebaseServicesTest {

    /**
     * data alternates keys and values; an odd count throws ArrayIndexOutOfBoundsException at
     * data[i + 1]. A null notification leaves the service only the data fields.
     */
    private static List<Notification> receive(RemoteMessage.Notification notification, String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        Robolectric.setupService(MTFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(map, notification));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns everything posted in this test so far, not just the latest notification.
        return shadowOf(manager).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void carOnSiteShowsTheVehicleAndOpensTheApp() {
        // vehicleId "42" becomes the text "Taxi #42".
        Notification notification = receive(null, "status", "CAR_ON_SITE", "vehicleId", "42").get(0);
        assertEquals("Your Taxi Arrived", title(notification));
        assertEquals("Taxi #42", text(notification));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageNotificationWinsOverData() {
        Notification notification = receive(new RemoteMessage.Notification("Hello", "Body"), "status", "CAR_ON_SITE").get(0);
        assertEquals("Hello", title(notification));
        assertEquals("Body", text(notification));
    }

    @Test
    public void newReservationIsShownOnlyWithAReservation() {
        // NEW without a reservation key posts nothing, so the list stays empty; with one, a titled
        // notification with no text appears.
        assertTrue(receive(null, "status", "NEW").isEmpty());
        Notification notification = receive(null, "status", "NEW", "reservation", "17").get(0);
        assertEquals("Your Taxi Reservation Dispatched", title(notification));
        assertNull(text(notification));
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchPhoneGetsFrenchTexts() {
        // The lowercase car_on_site still matches, so the status comparison ignores case, and the
        // fr qualifier selects the French strings.
        assertEquals("Votre taxi arrive", title(receive(null, "status", "car_on_site").get(0)));
        assertEquals("Votre réservation de taxi envoyée", title(receive(null, "status", "NEW", "reservation", "17").get(0)));
    }

    @Test
    public void tokenRefreshLogsTheToken() {
        Robolectric.setupService(MTFirebaseInstanceIdService.class).onTokenRefresh();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MT");
        assertEquals(Log.DEBUG, logs.get(0).type);
        // The message ends in true rather than the token itself, and it must be the first MT log
        // entry of the test.
        assertEquals("Refreshed token received: true", logs.get(0).msg);
    }
}
