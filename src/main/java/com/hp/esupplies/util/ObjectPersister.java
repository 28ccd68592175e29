/*
 * Keeps an in-memory list of Persistable objects and mirrors it as one JSON file per object, named
 * by the object's id, in a folder under the app's files directory. load reads the folder once into
 * the list and sorts it, and later loads reuse that list. save, remove and reset change the list
 * right away on the caller's thread. Their file work runs only when the returned Observable is
 * subscribed, on the executor-backed scheduler, and results arrive through AndroidScheduler. A
 * count of dirty objects is kept next to the list, and its changes post a bus event from the main
 * thread.
 */
package com.hp.esupplies.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.Bus;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscription;
import rx.concurrency.Schedulers;
import rx.subscriptions.Subscriptions;

@SuppressWarnings("rawtypes")
public class ObjectPersister<T extends Persistable> {

    private final ExecutorService mExecutor = AppExecutors.stdPrio();

    private final Context mCtx;

    private final Class<T> mTypeArgumentClass;

    private final String mRootPath;

    /**
     * Set after the first read of the folder. While it is true, load skips the disk and emits the
     * list as it stands. Nothing in this class sets it back to false, not even reset.
     */
    private boolean mLoaded;

    /**
     * Holds the cached objects. Its own monitor is also the lock taken around list changes and
     * most dirty-count updates.
     */
    private final List<T> mList = Collections
            .synchronizedList(new ArrayList());

    private final Scheduler asyncScheduler = Schedulers.executor(mExecutor);

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the application context so the persister does not hold the Context passed in. rootPath
     * is relative to getFilesDir, and typeArgumentClass is the type Gson builds each file into.
     */
    public ObjectPersister(Context ctx, String rootPath,
            Class<T> typeArgumentClass) {
        mCtx = ctx.getApplicationContext();
        mRootPath = rootPath;
        mTypeArgumentClass = typeArgumentClass;
    }

    /**
     * Resolves getFilesDir()/mRootPath on each call and creates it, with any missing parents, so
     * callers never have to create the folder first.
     */
    private File objectFolder(Context ctx) {
        File appDir = ctx.getFilesDir();
        File objectFolder = new File(appDir, mRootPath);
        if (!objectFolder.exists()) {
            objectFolder.mkdirs();
        }
        return objectFolder;
    }

    /**
     * The returned Observable is cold, so the folder is read only when it is subscribed, and only
     * the first time. Each subscription then emits the same live list and completes.
     */
    public Observable<List<T>> load() {
        final Observable<List<T>> mLoad = Observable
                .create(new Observable.OnSubscribeFunc<List<T>>() {

                    @Override
                    public Subscription onSubscribe(Observer<? super List<T>> observer) {
                        FileReader fileReader = null;
                        synchronized (mList) {
                            if (!mLoaded) {

                                File objectFolder = objectFolder(mCtx);
                                File[] files = objectFolder
                                        .listFiles();

                                // Clearing the list and zeroing the count first means both are
                                // rebuilt from the files alone.
                                mList.clear();
                                mNoOfDirtyObject = 0;
                                // read every stored object; a failing file is reported and skipped
                                for (File file : files) {
                                    fileReader = null;
                                    Gson gson = new Gson();
                                    try {
                                        fileReader = new FileReader(file);
                                        T tempObj = gson.fromJson(fileReader,
                                                mTypeArgumentClass);
                                        mList.add(tempObj);
                                        if (tempObj.isDirty()) {
                                            mNoOfDirtyObject++;
                                        }
                                    } catch (FileNotFoundException e) {
                                        L.E(this,
                                                "exception loading "
                                                        + file.getName(), e);

                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    } catch (JsonParseException e3) {
                                        L.E(this,
                                                "exception loading "
                                                        + file.getName(), e3);
                                    } finally {
                                        IOUtils.closeQuietly(fileReader);
                                    }
                                }
                                L.D("List Before sorting " + String.valueOf(mList));
                                // The comparator is taken from the first element, so all stored
                                // objects share its ordering. An empty list has no element to ask
                                // for one, so sorting is skipped.
                                if (mList.size() > 0) {
                                    Collections.sort(mList, mList.get(0)
                                            .comparator());
                                }
                                L.D("List after sorting " + String.valueOf(mList));
                                mLoaded = true;
                                notifyMessageChanged();
                            }
                        }
                        // Runs on every subscription, whether or not files were read. It hands out
                        // mList itself, not a copy.
                        observer.onNext(mList);
                        observer.onCompleted();
                        return Subscriptions.empty();
                    }

                    
                });

        return makeAsync(mLoad);

    }

    private void notifyMessageChanged() {
        try {
            // the change event is published on the main thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bus.i().publish(2, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Under the lock, indexOf uses T's equals: an object equal to a stored one replaces it at the
     * same position, and a new one goes to the end without re-sorting. The file is written only
     * when the returned Observable is subscribed.
     */
    public Observable<T> save(final T obj) {
        synchronized (mList) {

            int index = ObjectPersister.this.mList.indexOf(obj);
            if (index >= 0) {
                L.D(this, "object found lets update " + obj.getId()
                        + " list is " + mList);
                ObjectPersister.this.mList.set(index, obj);
                // The stored object may be the caller's, changed in place before this save, so
                // the count is taken again from the list.
                int dirty = 0;
                for (final T tempObj : mList) {
                    if (tempObj.isDirty()) {
                        dirty++;
                    }
                }
                // A change event is posted only when the recount differs. For example, 3 dirty
                // before and the saved object now clean gives 2, which posts one event, while an
                // unchanged count posts nothing.
                if (dirty != mNoOfDirtyObject) {
                    mNoOfDirtyObject = dirty;
                    notifyMessageChanged();
                }

            } else {
                L.D(this, "object not found lets save " + obj.getId()
                        + " list is " + mList);
                // a new dirty object increases the unread count
                if (obj.isDirty()) {
                    mNoOfDirtyObject++;
                    notifyMessageChanged();
                }
                ObjectPersister.this.mList.add(obj);
            }
        }
        Observable<T> toreturn = Observable
                .create(new Observable.OnSubscribeFunc<T>() {
                    @Override
                    public Subscription onSubscribe(Observer<? super T> t1) {

                        // Any old file for this id is deleted first, so the new JSON fully
                        // replaces it.
                        File file = resetFileForObject(obj);
                        FileOutputStream fos = null;
                        Gson gson = new Gson();

                        try {
                            file.createNewFile();
                            fos = new FileOutputStream(file);
                            String jsonObject = gson.toJson(obj);
                            L.D("saving data" + jsonObject + " in file "
                                    + file.getAbsolutePath());
                            fos.write(jsonObject.getBytes("UTF-8"));
                            fos.flush();

                            t1.onNext(obj);
                            t1.onCompleted();
                        } catch (IOException e) {
                            L.E(this, "exception saving "
                                    + obj.getId(), e);
                            // On a write failure the observer gets onError instead of onNext, and
                            // the list change made above stays in place.
                            t1.onError(e);
                        } finally {
                            IOUtils.closeQuietly(fos);
                        }
                        return Subscriptions.empty();
                    }

                });
        return makeAsync(toreturn);
    }

    /**
     * Searches the list by id under its lock and returns null when nothing matches. getId is
     * called on each stored object, so stored ids must be non-null.
     */
    public T get(String id) {
        synchronized (mList) {
            T toreturn = null;
            for (final T tempObj : mList) {
                if (tempObj.getId().equals(id)) {
                    toreturn = tempObj;
                    break;
                }
            }
            return toreturn;
        }

    }

    /**
     * Returns the argument itself, not the stored element, when an equal object is in the list,
     * and null otherwise.
     */
    public T contains(T obj) {
        synchronized (mList) {
            T toreturn = null;
            for (final T tempObj : mList) {
                if (tempObj.equals(obj)) {
                    toreturn = obj;
                    break;
                }
            }
            return toreturn;
        }
    }

    /**
     * The object leaves the list at once. Deleting its file and lowering the dirty count wait for
     * the subscription, and that step reads isDirty at that moment.
     */
    public Observable<T> remove(final T obj) {

        synchronized (mList) {
            mList.remove(obj);
        }
        Observable<T> toreturn = Observable
                .create(new Observable.OnSubscribeFunc<T>() {
                    @Override
                    public Subscription onSubscribe(Observer<? super T> t1) {

                        resetFileForObject(obj);
                        synchronized (mList) {
                            if (obj.isDirty()) {
                                mNoOfDirtyObject--;
                            }
                        }
                        notifyMessageChanged();
                        t1.onNext(obj);
                        t1.onCompleted();
                        return Subscriptions.empty();
                    }
                });
        return makeAsync(toreturn);
    }

    /**
     * All elements leave the list at once. On subscription, each file is deleted and each dirty
     * element lowers the count, then one change event is posted and the list passed in is emitted.
     */
    public Observable<List<T>> remove(final List<T> obj) {
        synchronized (mList) {
            mList.removeAll(obj);
        }
        Observable<List<T>> toreturn = Observable.create(new Observable.OnSubscribeFunc<List<T>>() {
                    @Override
                    public Subscription onSubscribe(Observer<? super List<T>> t1) {
                        for (T tempObj : obj) {

                            resetFileForObject(tempObj);
                            synchronized (mList) {
                                if (tempObj.isDirty()) {
                                    mNoOfDirtyObject--;
                                }
                            }
                        }
                        notifyMessageChanged();

                        t1.onNext(obj);
                        t1.onCompleted();

                        return Subscriptions.empty();
                    }
                });
        return makeAsync(toreturn);
    }

    /**
     * Nothing happens until subscription. Then every stored file is deleted, the list is emptied,
     * the count is zeroed and the empty list is emitted. mLoaded stays true, so a later load emits
     * the empty list without reading the folder.
     */
    public Observable<List<T>> reset() {
        Observable<List<T>> toreturn = Observable.create(new Observable.OnSubscribeFunc<List<T>>() {
                    @Override
                            public Subscription onSubscribe(Observer<? super List<T>> t1) {
                         synchronized(mList){
                            for(T object : ObjectPersister.this.mList){
                                resetFileForObject(object);
                            }
                            mList.clear();
                        }
                        mNoOfDirtyObject = 0;
                        notifyMessageChanged();
                        t1.onNext(mList);
                        t1.onCompleted();
                        notifyMessageChanged();
                        return Subscriptions.empty();
                    }
                });

        return makeAsync(toreturn);
    }

    /**
     * This method's type parameter shadows the class's T. Work runs on asyncScheduler, which is
     * built from mExecutor, and emissions are delivered through the AndroidScheduler instance.
     */
    private <T> Observable<T> makeAsync(Observable<T> obs) {
        return obs.subscribeOn(asyncScheduler).observeOn(
                AndroidScheduler.getInstance());
    }

    /**
     * Returns the File for the object's id in the folder after deleting any file already at that
     * path. save writes into it afterwards, while remove and reset use only the deletion.
     */
    private File resetFileForObject(T obj) {
        File objectFolder = objectFolder(mCtx);
        File file = new File(objectFolder, obj.getId());
        // DELETE THE FILE
        if (file.exists())
            file.delete();
        return file;
    }

    /**
     * The number of stored objects whose isDirty was true when counted. It is volatile so noUnread
     * can read it without the list lock. It is recomputed in load and in save's update branch,
     * zeroed by reset, and otherwise adjusted step by step.
     */
    private volatile int mNoOfDirtyObject;

    public int noUnread() {
        return mNoOfDirtyObject;
    }

}
