/*
 * Rx observer that remembers the last onNext value and hands it to onCompleted(T).
 */
package com.dalmelia.util;

import rx.Observer;

public abstract class SimpleObserver<T> implements Observer<T> {

    private T result;

    @Override
    public void onCompleted() {
        onCompleted(result);
    }

    @Override
    public void onNext(T t) {
        // Each emission overwrites the previous one; if none arrives, onCompleted receives null.
        this.result = t;
    }

    public abstract void onCompleted(T t);
}
