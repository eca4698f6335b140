// Stand-in for TDS common's reactor (RxJava 1 shape): where work runs. Each worker runs its tasks
// one after another, in order.
package com.tds.common.reactor;

public abstract class Scheduler {
    public abstract Worker createWorker();

    public interface Worker {
        void schedule(Runnable task);
    }
}
