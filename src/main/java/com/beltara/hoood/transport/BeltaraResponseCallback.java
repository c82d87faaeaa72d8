package com.beltara.hoood.transport;

/**
 * Results of one BeltaraSendRequest; exactly one method is called per request.
 */
public interface BeltaraResponseCallback {
    /**
     * responseCode is the HTTP status; the message is the status text, or the body for
     * notification GETs.
     */
    void onResponse(int responseCode, String responseMessage);
    /**
     * Called for any exception from connection, write or read, including a malformed URL.
     */
    void onFailure(Exception e);
}
