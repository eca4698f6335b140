// Stand-in for TDS common's reactor (RxJava 1 shape): io() runs on a shared pool of background
// threads, newThread() on a thread of its own for each worker.
package com.tds.common.reactor.schedulers;

import com.tds.common.reactor.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Schedulers {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> daemon(r, "io"));

    private static final Scheduler IO = new Scheduler() {
        @Override
        public Worker createWorker() {
            // serial on the shared pool: one task of this worker at a time, in order
            final Object lock = new Object();
            return task -> IO_POOL.execute(() -> {
                synchronized (lock) {
                    task.run();
                }
            });
        }
    };

    private static final Scheduler NEW_THREAD = new Scheduler() {
        @Override
        public Worker createWorker() {
            // one thread for this worker's tasks, in order; it ends when it has nothing left to do
            ExecutorService thread = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> daemon(r, "new-thread"));
            return thread::execute;
        }
    };

    private Schedulers() {
    }

    public static Scheduler io() {
        return IO;
    }

    public static Scheduler newThread() {
        return NEW_THREAD;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, "tds-reactor-" + name + "-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
