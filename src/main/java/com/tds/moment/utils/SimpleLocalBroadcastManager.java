package com.tds.moment.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * In-process broadcasts with a single receiver, delivered at once on the sender's thread. A
 * broadcast sent while no receiver is registered is dropped.
 */
public class SimpleLocalBroadcastManager {

    private static final SimpleLocalBroadcastManager INSTANCE = new SimpleLocalBroadcastManager();

    private BroadcastReceiver receiver;

    public interface BroadcastReceiver {
        /**
         * extras is never null; it is empty when the sender gave none.
         */
        void onReceive(String action, Map<String, String> extras);
    }

    public static SimpleLocalBroadcastManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public synchronized void unRegisterReceiver() {
        receiver = null;
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public void sendBroadcast(String action, Map<String, String> extras) {
        BroadcastReceiver current;
        synchronized (this) {
            current = receiver;
        }
        if (current != null) {
            current.onReceive(action, extras == null ? new HashMap<String, String>() : extras);
        }
    }
}
