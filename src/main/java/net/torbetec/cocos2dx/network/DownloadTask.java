/*
 * A record for one download, holding its id, source URL, destination path, expected MD5, progress
 * counters, request handle and task handler. The constructor zeroes the counters through
 * resetStatus, which can be called again to restart counting.
 */
package net.torbetec.cocos2dx.network;

import com.loopj.android.http.RequestHandle;

class DownloadTask {
    long mTotalBytesReceived;
    long mTotalBytesExpected;
    long mBytesReceived;
    boolean mIsStarted = false;
    int mId;
    String mUrl;
    String mPath;
    String mMd5;
    RequestHandle mHandle = null;
    TaskHandler mHandler = null;

    DownloadTask(int id, String url, String path, String md5) {
        mId = id;
        mUrl = url;
        mPath = path;
        mMd5 = md5;
        resetStatus();
    }

    /**
     * Leaves mIsStarted, the handle and the handler untouched.
     */
    void resetStatus() {
        mTotalBytesReceived = 0;
        mTotalBytesExpected = 0;
        mBytesReceived = 0;
    }
}
