package net.torbetec.cocos2dx.network;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

/**
 * The response handler of one download: loopj writes the body to the task's path, and the
 * task's byte counters follow its progress. The downloader that starts it gives the outcome.
 */
abstract class TaskHandler extends FileAsyncHttpResponseHandler {
    final DownloadTask mTask;

    TaskHandler(DownloadTask task) {
        super(new File(task.mPath));
        mTask = task;
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        mTask.mBytesReceived = bytesWritten - mTask.mTotalBytesReceived;
        mTask.mTotalBytesReceived = bytesWritten;
        mTask.mTotalBytesExpected = totalSize;
    }
}
