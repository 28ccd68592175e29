package com.hp.esupplies.authenticator;

import rx.Observable;

public interface IUserService {


   /**
    * @return the current user, or a default user if none has logged in yet
    */
   public User get();

   /**
    * store the given user object.
    * Once that async operation completes, the user object is returned.
    * @param user
    */
   public Observable<User> save(final User user);
   /**
    * Synchronous counterpart of save; it writes on the calling thread.
    */
   public boolean saveSync(final User user) throws Exception;
   /**
    * removes any saved user data
    */
   public Observable<Boolean> remove();
}
