package com.tds.moment.image;

import java.io.File;

public interface SaveImageCallback {

    /**
     * file is where the image was written; it is null when nothing was saved.
     */
    void callback(boolean successful, File file);
}
