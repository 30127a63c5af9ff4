/*
 * Stand-in for Google Play services' InstanceID: hands out a push token for this app install and
 * sender. The id is a random UUID kept in the app's own preferences, so the token stays the same
 * until the app's data is cleared. The real service can't be had here.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS_NAME = "instance_id";
    private static final String KEY_ID = "id";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options)
            throws IOException {
        return authorizedEntity + ":" + getId();
    }

    private String getId() throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_ID, id).commit()) {
                    throw new IOException("Could not store the instance id");
                }
            }
            return id;
        }
    }
}
