// Stand-in for TDS common's reactor (RxAndroid shape): mainThread() posts to the main Looper.
package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import com.tds.common.reactor.Scheduler;

public final class AndroidSchedulers {

    private static final Scheduler MAIN_THREAD = new Scheduler() {
        @Override
        public Worker createWorker() {
            Handler handler = new Handler(Looper.getMainLooper());
            return handler::post;
        }
    };

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
