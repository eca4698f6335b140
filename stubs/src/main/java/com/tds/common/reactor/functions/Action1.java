// Stand-in for TDS common's reactor (RxJava 1 shape): a one-argument action.
package com.tds.common.reactor.functions;

public interface Action1<T> {
    void call(T t);
}
