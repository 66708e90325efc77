package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the GCM registration client of Play services (the GCM server can't be had here).
 * a(Context) gives the client; a(senderIds) registers this app for the sender ids and returns a
 * new registration id on each call.
 */
public class b {

    private final String packageName;

    private b(Context context) {
        packageName = context.getPackageName();
    }

    public static b a(Context context) {
        return new b(context);
    }

    public String a(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return packageName + ":" + UUID.randomUUID();
    }
}
