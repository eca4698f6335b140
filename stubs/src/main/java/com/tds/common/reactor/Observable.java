// Stand-in for TDS common's reactor (RxJava 1 shape): a cold Observable. Nothing runs until
// subscribe; subscribeOn moves the subscription onto a scheduler, observeOn moves the events.
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;

public class Observable<T> {

    public interface OnSubscribe<T> {
        void call(Subscriber<? super T> subscriber);
    }

    private final OnSubscribe<T> onSubscribe;

    protected Observable(OnSubscribe<T> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public static <T> Observable<T> create(OnSubscribe<T> onSubscribe) {
        return new Observable<>(onSubscribe);
    }

    public final Observable<T> subscribeOn(final Scheduler scheduler) {
        return create(subscriber -> scheduler.createWorker().schedule(() -> run(subscriber)));
    }

    public final Observable<T> observeOn(final Scheduler scheduler) {
        return create(subscriber -> {
            final Scheduler.Worker worker = scheduler.createWorker();
            run(new Subscriber<T>() {
                @Override
                public void onNext(T t) {
                    worker.schedule(() -> subscriber.onNext(t));
                }

                @Override
                public void onError(Throwable e) {
                    worker.schedule(() -> subscriber.onError(e));
                }

                @Override
                public void onCompleted() {
                    worker.schedule(subscriber::onCompleted);
                }
            });
        });
    }

    /** Values go to onNext, a failure to onError; nothing after the first onError or onCompleted. */
    public final void subscribe(final Action1<? super T> onNext, final Action1<Throwable> onError) {
        // This subscribe returns nothing, so a caller cannot stop a flow once it has started.
        // RxJava 1, whose shape this class takes, instead returns a Subscription from subscribe,
        // and unsubscribing it ends delivery.
        run(new Subscriber<T>() {
            private boolean done;

            @Override
            public void onNext(T t) {
                if (done) {
                    return;
                }
                try {
                    onNext.call(t);
                } catch (Throwable e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (!done) {
                    done = true;
                    onError.call(e);
                }
            }

            @Override
            public void onCompleted() {
                done = true;
            }
        });
    }

    private void run(Subscriber<? super T> subscriber) {
        try {
            onSubscribe.call(subscriber);
        } catch (Throwable e) {
            subscriber.onError(e);
        }
    }
}
