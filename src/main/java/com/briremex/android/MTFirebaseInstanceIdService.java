/*
 * Reacts to a refreshed messaging registration token by fetching it and logging only whether one
 * was present, so the token value itself never reaches the log.
 */
package com.briremex.android;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MTFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MT";

    /**
     * Called when the InstanceID token is updated, including when it is first generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received: " + (refreshedToken != null));
    }
}
