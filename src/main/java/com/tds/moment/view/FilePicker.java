package com.tds.moment.view;

import android.app.Activity;

import java.io.File;

import org.json.JSONArray;

/**
 * Filters the file paths a game hands to a publish call.
 */
public class FilePicker {

    /**
     * Keeps, in order, the paths of existing readable files. Returns null for a null array.
     */
    public static JSONArray getFileValidPathArray(String[] paths, Activity activity) {
        if (paths == null) {
            return null;
        }
        JSONArray validPaths = new JSONArray();
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                continue;
            }
            File file = new File(path);
            if (file.isFile() && file.canRead()) {
                validPaths.put(file.getAbsolutePath());
            }
        }
        return validPaths;
    }
}
