/*
 * Keeps the current User in memory and mirrors it to one JSON file, USERS/CURRENT_USER under the
 * app's files directory. The constructor loads that file and get returns the in-memory value. save
 * and saveSync replace the value at once and write it to disk, while remove resets it and deletes
 * the file. Each completed write or removal fires a UserChangedEvent on the event bus. save defers
 * its write until subscription and runs it on the standard-priority scheduler; remove's work runs
 * on whichever thread subscribes.
 */
package com.hp.esupplies.authenticator;

import android.content.Context;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hp.esupplies.application.busevents.UserChangedEvent;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.bus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class UserService implements IUserService {
   private final L sLog = new L(this, 3);

   /**
    * Volatile so a user replaced on one thread is seen by get on others. It starts as an empty
    * User and stays one when no file loads.
    */
   private volatile User mUser = new User(); /* default (empty) user */

   private static final String
      USER_FOLDER ="USERS",
      CURRENT_USER_FILE ="CURRENT_USER";

   private final Context mCtx;
   private final EventBus fEventBus;
   public UserService(Context context,EventBus aEventBus) {
      L.D("inside UserService() API ");
      this.mCtx = context;
      this.fEventBus = aEventBus;
      // Reads the disk synchronously on the constructing thread.
      loadSavedUser();

   }
   @SuppressWarnings("unchecked")
   private <T> Observable<T> makeAsync(Observable<T> obs) {
      // Work runs on the standard-priority scheduler and results are delivered through
      // AndroidScheduler.getInstance(); only save uses this helper.
      return obs.subscribeOn(AppExecutors.schedulerStdPrio())
              .observeOn(AndroidScheduler.getInstance());
   }
   /**
    * loads a previously stored user preference from disk
    */
   private void loadSavedUser() {
      L.D("inside loadSavedUser() API");
      File file = getFileForCurrentUser();
      if (!file.exists())
         return;
      FileReader reader = null;
      Gson gson = new Gson();
      try {
         reader = new FileReader(file);
         User savedUser = gson.fromJson(reader, User.class);
         // Gson returns null for an empty file, which keeps the default. Malformed JSON also
         // keeps the default.
         if (savedUser != null) {
            mUser = savedUser;
         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (JsonParseException e) {
         e.printStackTrace();
      } finally {
         IOUtils.closeQuietly(reader);
      }
   }

   @Override
   public Observable<Boolean> remove() {
      L.D("inside remove() API");
      // The in-memory reset happens at call time, but the file is deleted and the event fired only
      // when the returned Observable is subscribed. Without a subscriber the old file survives and
      // is loaded again at the next start.
      this.mUser = new User();// reset the member fields to default
         Observable<Boolean> obs = Observable.create(new Observable.OnSubscribeFunc<Boolean>() {
                     @Override
                     public Subscription onSubscribe(Observer<? super Boolean> observer) {
                        resetUserFile(mCtx);
                        // Publishes whatever mUser holds at subscription time.
                        fEventBus.fireEvent(new UserChangedEvent(mUser));
                        observer.onNext(true);
                        observer.onCompleted();
                        return Subscriptions.empty();
                     }
                  });
      return obs;
   }

   /**
    * @return the current user, or a default user if none is logged in
    */
   @Override
   public User get()  {
      return mUser;
   }

   @Override
   @SuppressWarnings("unchecked")
   public Observable<User> save(final User user) {
      L.D("inside save() API");
      // get sees the new user at once, before any write. Nothing reaches disk until the returned
      // Observable is subscribed, and each subscription repeats the write while user is still
      // current.
      mUser = user;
      Observable<User> obs = Observable.create(new Observable.OnSubscribeFunc<User>() {
         @Override
         public Subscription onSubscribe(Observer<? super User> observer) {
            try {
               // writeUser either returns true or throws, so exactly one of onNext or onError is
               // reached. A user already replaced in memory by a later save is not written.
               boolean saved;
               synchronized (UserService.this) {
                  // The lock is the same one writeUser and saveSync hold, so this check and the
                  // write are atomic against saveSync. When the write is skipped, user is still
                  // emitted as saved.
                  saved = mUser != user || writeUser(user);
               }
               if (saved) {
                  observer.onNext(user);
                  observer.onCompleted();
               }
            } catch (Exception e) {
               e.printStackTrace();
               observer.onError(e);
            }
            return Subscriptions.empty();
         }
      });
      return makeAsync(obs);
   }

   @Override
   public synchronized boolean saveSync(final User user)throws Exception {
      // Writes on the calling thread under the instance lock, and returns true or throws.
      mUser = user;
      return writeUser(user);
   }

   private synchronized boolean writeUser(final User user) throws Exception {
      boolean result = false;
      FileOutputStream fos = null;
      try {
         // The old file is deleted before the new one is opened, so a write that throws leaves no
         // saved user for the next load.
         File file = resetUserFile(mCtx);
         fos = new FileOutputStream(file);
         Gson gson = new Gson();
         String json=gson.toJson(user);
         sLog.d("saving data in file "+file.getAbsolutePath());
         fos.write(json.getBytes("UTF-8"));
         fos.flush();
         result = true;
         // Fired only after the bytes are flushed, so listeners receive the user just written.
         fEventBus.fireEvent(new UserChangedEvent(user));
      } finally {
         IOUtils.closeQuietly(fos);
      }
      return result;
   }

   private static File objectFolder(Context ctx) {
      File dir = ctx.getFilesDir();
      File shopSelectedFolder = new File(dir, USER_FOLDER);
      if (!shopSelectedFolder.exists())
         shopSelectedFolder.mkdirs();
      return shopSelectedFolder;
   }

   public static File resetUserFile(Context ctx) {
      File dir = objectFolder(ctx);
      File file = new File(dir, CURRENT_USER_FILE);
      // Only deletes. The returned File names the now-absent file for writeUser to recreate, and
      // remove uses this method just for the deletion.
      if (file.exists())
         file.delete();
      return file;

   }
   private File getFileForCurrentUser() {
      File currentUserFolder = objectFolder(mCtx);
      File currentUserFile = new File(currentUserFolder, CURRENT_USER_FILE);
      return currentUserFile;
   }
}
