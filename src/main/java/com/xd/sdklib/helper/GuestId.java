/*
 * Keeps a guest-mode id in two places: a SharedPreferences file, and a file on external storage
 * named from a prefix, the constructor's uuid argument and ".xd". getGuestId reads preferences
 * first and falls back to the storage file, copying any id it finds back into preferences.
 * setGuestId writes both places; cleanGuestId blanks the preference and deletes the file. The file
 * name is a static field, so constructing another instance changes the file that every instance
 * uses.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 客户端游客模式
 */
public class GuestId {
    private Context context = null;
    private final static String PREFS_NAME = "XDGuestIdPrefsFile";
    private final static String xdPreFilename = "XDGuestIdPrefsFile_";
    /**
     * Shared by all instances and overwritten by each constructor.
     */
    private static String xdfilename = "";
    /**
     * Computed once, when the class loads.
     */
    private final static String filepath = Environment.getExternalStorageDirectory().getPath() + "/zenlelix";
    
    /**
     * Checks if external storage is available to at least read
     */
    private boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	    	Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
    
    /**
     * commit writes synchronously before returning.
     */
    private void setSharedPreference(String uuid) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }
    
    /**
     * Returns only the first line of the file. Returns "" when storage is unreadable or the file
     * does not exist or is empty.
     */
    private String getStorageUUID() {
    	String uuid = "";
    	if (isExternalStorageReadable()) {
    		try {
                File file = new File(filepath + "/" + xdfilename);
                if (file.isFile()&&file.exists()) {
                    FileReader fileReader = new FileReader(file);
                    BufferedReader br = new BufferedReader(fileReader);
                    String line = br.readLine();
                    if (line != null) uuid = line;
                    fileReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    	}
    	
    	return uuid;
    }
    
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the directory if it is missing, one level only. Writes only when the file does not
     * exist yet, so an existing file keeps its earlier content. IO errors are ignored.
     */
    private void setStorageUUID(String uuid) {
    	if (isExternalStorageWritable()) {
            File dir = new File(filepath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            String tmpPath = filepath + "/" + xdfilename;
            File file = new File(tmpPath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(uuid.getBytes());
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }
    
    public static String getXdPreFileName() {
        return xdPreFilename;
    }

    public static void setXdfilename(String xdfilename) {
        GuestId.xdfilename = xdfilename;
    }

    /**
     * This uuid only names the storage file and is not saved as the id; "abc" gives
     * XDGuestIdPrefsFile_abc.xd under filepath.
     */
    public GuestId(Context context, String uuid) {
        this.context = context;
        setXdfilename(getXdPreFileName()+uuid+".xd");
    }
    
    public void setGuestId(String uuid) {
        setSharedPreference(uuid);
        setStorageUUID(uuid);
    }

    /**
     * Sets the preference to "" rather than removing it; getGuestId treats "" the same as absent.
     */
    public void cleanGuestId() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid", "");
        editor.commit();
        String tmpPath = filepath + "/" + xdfilename;
        File file = new File(tmpPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Returns "" when neither the preference nor the storage file holds an id.
     */
    public String getGuestId() {
            String uuid;
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            uuid = settings.getString("uuid", "");
            if (!uuid.equals("")) {
                return uuid;
            } else {
                uuid = getStorageUUID();
                if (!uuid.equals("")) {
                    setSharedPreference(uuid);
                    return uuid;
                }
                else {
                    return "";
                }
            }
    }
}
