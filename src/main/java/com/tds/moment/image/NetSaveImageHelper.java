/*
 * download runs save on a background runner and then notifyResult posts the outcome to the UI
 * thread. A null file is the single sign of failure, since every error inside save is caught and
 * turned into null. Each saved file gets a new name, so saves never overwrite one another.
 */
package com.tds.moment.image;

import android.net.Uri;
import android.os.Environment;

import com.tds.moment.Utils;
import com.xd.ads.common.net.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an image into the public pictures folder, off the caller's thread; the callback runs
 * on the UI thread.
 */
public class NetSaveImageHelper {

    public static void download(final String url, final SaveImageCallback callback) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                File file = save(url);
                notifyResult(callback, file);
            }
        });
    }

    private static File save(String url) {
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The result of mkdirs is ignored; if the folder is missing, opening the output stream
            // fails and the catch returns null.
            dir.mkdirs();
            String name = Uri.parse(url).getLastPathSegment();
            // The millisecond prefix keeps repeated saves of the same URL apart, e.g. a URL ending
            // in cat.png becomes <millis>_cat.png; a URL with no path segment uses image.jpg.
            file = new File(dir, System.currentTimeMillis() + "_" + (name == null ? "image.jpg" : name));
            URLConnection connection = new URL(url).openConnection();
            // Ten-second connect and read timeouts stop a stalled server from holding the
            // background thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            Streams.copy(in, out);
            return file;
        } catch (Exception e) {
            if (file != null) {
                // A partly written or empty file is deleted, so a failed save leaves no file
                // behind.
                file.delete();
            }
            return null;
        } finally {
            // Both streams are closed on every path; either may still be null if the failure came
            // before it was opened.
            Utils.closeQuietly(in);
            Utils.closeQuietly(out);
        }
    }

    private static void notifyResult(final SaveImageCallback callback, final File file) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // successful is derived from file alone, so the two arguments always agree.
                callback.callback(file != null, file);
            }
        });
    }
}
