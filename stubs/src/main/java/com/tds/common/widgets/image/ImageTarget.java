// Stand-in for TDS common's image loader: told of the decoded image or the failure.
package com.tds.common.widgets.image;

import android.graphics.Bitmap;

public interface ImageTarget {
    void onSuccess(Bitmap bitmap);

    void onFailure(Throwable throwable);
}
