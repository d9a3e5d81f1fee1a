/*
 * Persists one pending incoming call, as caller ID, answering ID and SDP offer, in a private
 * SharedPreferences file. save overwrites all three keys in one edit, each getter returns null
 * when its key is absent, and clear empties the file. Writes use apply, so the getters see them at
 * once while the disk write happens later.
 */
package com.lorsadex.fezzeh.signaling;

import android.content.Context;

public class PendingCallStore {

    private static final String PREF = "pending_call_pref";

    private static final String KEY_FROM_USER_ID = "fromUserId";
    private static final String KEY_ANSWERING_ID = "answeringId";
    private static final String KEY_SDP_OFFER = "sdpOffer";

    /**
     * Passing null for any argument removes that key instead of storing a value.
     */
    public static void save(Context context, String fromUserId, String answeringId, String sdpOffer) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FROM_USER_ID, fromUserId)
                .putString(KEY_ANSWERING_ID, answeringId)
                .putString(KEY_SDP_OFFER, sdpOffer)
                .apply();
    }

    public static String getFromUserId(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_FROM_USER_ID, null);
    }

    public static String getAnsweringId(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_ANSWERING_ID, null);
    }

    public static String getSdpOffer(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_SDP_OFFER, null);
    }

    /**
     * Removes every key in this preferences file, not only the three written by save.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
