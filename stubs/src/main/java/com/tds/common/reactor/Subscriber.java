// Stand-in for TDS common's reactor (RxJava 1 shape): receives an Observable's values, then one
// onError or onCompleted.
package com.tds.common.reactor;

public abstract class Subscriber<T> {
    public abstract void onNext(T t);

    public abstract void onError(Throwable e);

    public abstract void onCompleted();
}
