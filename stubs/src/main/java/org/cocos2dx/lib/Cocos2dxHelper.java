package org.cocos2dx.lib;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib). runOnGLThread queues the
 * runnable on one GL thread of its own, a real thread with no Looper, as on a device; the
 * writable path is the app's files folder.
 */
public class Cocos2dxHelper {
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private static Context sContext;

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.execute(runnable);
    }

    public static String getCocos2dxWritablePath() {
        return sContext.getFilesDir().getAbsolutePath();
    }
}
