package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult: the app instance's push token.
 */
public interface InstanceIdResult {
    /**
     * No getId here, unlike Firebase's.
     */
    String getToken();
}
