package com.hp.esupplies.express;

import android.os.Handler;
import android.os.Looper;

import com.hp.esupplies.express.proto.Errors;

public abstract class ExpressCallback<T> {
  
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  
  /** Called when the request completes, successfully or not. */
  public final void done(final T result, final Errors errors, final Exception exception) {
    // done may be called from any thread. callbackDone always runs later on the main looper, even
    // when done is already on the main thread.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        callbackDone(result, errors, exception);
      }
    });
  }
  
  /** Invoked on the main thread with the outcome passed to {@link #done}. */
  public abstract void callbackDone(T result, Errors errors, Exception exception);
}
