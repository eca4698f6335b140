/*
 * Reads a whole asset file as UTF-8 text; any read failure is logged and turned into an empty
 * string.
 */
package com.taptap.antiaddiction.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    /**
     * The text of an asset, or "" when it can't be read.
     */
    public static String getJsonFromAssetsFile(Context context, String fileName) {
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream and may fill less than the buffer, hence the count
            // n passed to write.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            LogUtil.loge("read asset " + fileName + " failed: " + e.getMessage());
            return "";
        }
    }
}
