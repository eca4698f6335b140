/*
 * Provides a device id kept in memory, in the private "xdsdk" SharedPreferences and in a file
 * under external storage. getId checks those in order and generates a random UUID when all are
 * empty. The constructor passes that result to setId, which writes it to both stores, so the id
 * survives clearing either one. The singleton is built from XDPlatform._context, which must be set
 * before the first instance() call.
 */
package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

public class Device {

    private static final String DIR = Environment.getExternalStorageDirectory() + File.separator + ".zenlelix";
    private static final String KEY = "device_id";

    private static volatile Device instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both constructing one.
     */
    public static Device instance() {
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null) {
                    instance = new Device(XDPlatform._context);
                }
            }
        }
        return instance;
    }

    private String id;
    private SharedPreferences preferences;

    private Device(final Context context) {
        preferences = context.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);
        new File(DIR).mkdirs();
        setId(getId());
    }

    private static String readFromFile(final String fileName) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));
            // Only the first line is read; a missing file yields null, so getId moves on to a new
            // UUID.
            return reader.readLine();

        } catch (final FileNotFoundException ignored) {
            return null;

        } catch (final IOException exception) {
            exception.printStackTrace();
            return null;

        } finally {
            if (reader != null) {
                try {
                    reader.close();

                } catch (final IOException ignored) {
                    // Nothing to do.
                }
            }
        }
    }

    private static void writeToFile(final String fileName, final String data) {
        Writer writer = null;

        try {
            writer = new FileWriter(fileName);
            writer.write(data);

        } catch (final IOException exception) {
            exception.printStackTrace();

        } finally {
            if (writer != null) {
                try {
                    writer.close();

                } catch (final IOException ignored) {
                    // Nothing to do.
                }
            }
        }
    }

    private void setId(final String id) {
        this.id = id;

        if (id != null) {
            preferences.edit().putString(KEY, id).apply();

            writeToFile(DIR + File.separator + KEY, id);
        }
    }

    public String getId() {
        String id = this.id;


        // After construction this.id is set, so later calls return the cached value without
        // touching preferences or the file.
        if (id == null) {
            id = preferences.getString(KEY, null);
        }

        if (id == null) {
            id = readFromFile(DIR + File.separator + KEY);
        }

        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        return id;

    }
}
