// Stand-in for Firebase's FirebaseInstanceId: Google's push servers and Play services can't be had here,
// so the token is made once on this machine.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here, unlike Firebase, whose token can be null before registration.
     */
    public String getToken() {
        return token;
    }
}
