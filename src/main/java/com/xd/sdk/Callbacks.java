/*
 * Keeps pending one-shot callbacks keyed by random UUID strings. register stores a callback and
 * returns its key. onSuccess or onFailure with that key removes the entry and invokes it, so each
 * callback fires at most once and unknown or already used keys do nothing. The map is created
 * lazily, and all access to it goes through synchronized static methods.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Callbacks {

    private static volatile Map<String, Callback> callbacks;

    private Callbacks() {
    }

    private static synchronized Callback get(String callbackID) {
        if (callbacks != null) {
            return callbacks.remove(callbackID);
        } else {
            return null;
        }
    }

    public static void onFailure(final String callbackID, Object... arguments) {
        final Callback callback = get(callbackID);
        if (callback != null) {
            callback.onFailure(arguments);
        }
    }

    public static void onSuccess(final String callbackID, Object... arguments) {
        final Callback callback = get(callbackID);
        if (callback != null) {
            callback.onSuccess(arguments);
        }
    }

    private static synchronized void put(String callbackID, Callback callback) {
        if (callbacks == null) {
            callbacks = new HashMap<String, Callback>();
        }
        callbacks.put(callbackID, callback);
    }

    public static String register(final Callback callback) {
        final String key = UUID.randomUUID().toString();

        put(key, callback);

        return key;
    }

}
