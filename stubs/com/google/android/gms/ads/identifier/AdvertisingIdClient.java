/*
 * Stand-in for Google Play services' advertising-ID client, which can't be had here. It holds one
 * random ID for the device; a run or a test may change it (a reset) or limit ad tracking.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    public static String id = UUID.randomUUID().toString();
    public static boolean limitAdTracking = false;

    /**
     * Returns the static fields at once and never throws, unlike Play services, which blocks and
     * may throw IOException.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(id, limitAdTracking);
    }

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
