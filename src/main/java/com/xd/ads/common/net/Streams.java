/*
 * Byte and text helpers over java.io streams: copy pumps bytes from one stream into another and
 * leaves both open, while read drains a stream into a String and closes it on the way out.
 */
package com.xd.ads.common.net;

import com.xd.ads.common.utils.Preconditions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Streams {

    private static final String ERR_MSG_STREAM_NULL = "Stream must not be null.";

    /**
     * Loops in 16384-byte chunks until read returns -1; a null stream fails the precondition
     * before anything is read, and nothing is flushed before returning.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        Preconditions.checkNotNull(inputStream, ERR_MSG_STREAM_NULL);
        Preconditions.checkNotNull(outputStream, ERR_MSG_STREAM_NULL);

        byte[] buffer = new byte[16384];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return;
            }
            // Writes only the count just read, since the final chunk is usually shorter than the
            // buffer.
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * A null stream (an HTTP error with no body) reads as "".
     */
    public static String read(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }

        BufferedInputStream bis = null;
        InputStreamReader inputStreamReader = null;
        try {
            bis = new BufferedInputStream(inputStream);
            // No charset is given, so bytes are decoded with the platform default charset.
            inputStreamReader = new InputStreamReader(bis);

            StringBuilder sb = new StringBuilder();
            int read;
            char[] buffer = new char[2048];
            while ((read = inputStreamReader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        }
    }

}
