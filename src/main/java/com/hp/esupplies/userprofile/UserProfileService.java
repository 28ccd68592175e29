package com.hp.esupplies.userprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmelia.util.AndroidScheduler;
import com.dalmelia.util.L;
import com.hp.esupplies.ICuratedPrinterList;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * The user's profile on the user-profile service: the extended profile read at sign-in and start,
 * the resellers it offers, and the changes the app sends (email consent, preferred reseller,
 * Express enrollment, printers). A change is marked dirty in this service's preferences when it
 * is made and cleared once the service has taken it, so the start can tell a local value the
 * server has not yet seen from one to replace with the server's. Changes go to the profile last
 * loaded or announced (the user's, while signed in).
 */
public class UserProfileService {
    private static final L sLog = new L(UserProfileService.class, 3);

    /**
     * Kept in the default preferences, which signing out wipes (removeAllPreference): a guest
     * after a sign-out has no profile and no pending changes.
     */
    private static final String PREF_PROFILE_ID = "user_profile_profile_id";
    private static final String PREF_DIRTY_EMAIL_CONSENT = "user_profile_dirty_email_consent";
    private static final String PREF_DIRTY_PREFERRED_RESELLER = "user_profile_dirty_preferred_reseller";
    private static final String PREF_DIRTY_EXPRESS_ENROLLMENT = "user_profile_dirty_express_enrollment";

    private final Context fContext;
    private final ICuratedPrinterList fCuratedPrinterList;
    private final UserProfileWebClient fWebClient;
    private volatile Locale fLocale;
    /** The last request's profile id and key (see expressUnEnroll). */
    private volatile RequestParams fLastParams;

    public UserProfileService(Context aContext, Locale aLocale, ICuratedPrinterList aCuratedPrinterList) {
        this(aContext, aLocale, aCuratedPrinterList,
                new UserProfileWebClientImpl(new UserProfileJSONConvertorImpl()));
    }

    UserProfileService(Context aContext, Locale aLocale, ICuratedPrinterList aCuratedPrinterList,
                       UserProfileWebClient aWebClient) {
        fContext = aContext;
        fLocale = aLocale;
        fCuratedPrinterList = aCuratedPrinterList;
        fWebClient = aWebClient;
    }

    // Reading

    /**
     * Loads the profile of the given id, creating it on the service when it doesn't exist yet.
     * Null for an empty id (a guest has no profile); callers then go on without it.
     */
    public Observable<ExtendedUserProfileInfo> getExtendedUserProfileInfo(final String aProfileId) {
        if (TextUtils.isEmpty(aProfileId)) {
            return null;
        }
        prefs().edit().putString(PREF_PROFILE_ID, aProfileId).commit();
        return makeAsync(Observable.create(new Observable.OnSubscribeFunc<ExtendedUserProfileInfo>() {
            @Override
            public Subscription onSubscribe(final Observer<? super ExtendedUserProfileInfo> observer) {
                try {
                    final RequestParams params = requestParams(aProfileId);
                    // The loader answers on this thread, or later from its reseller look-ups.
                    ExtendedUserProfileLoader.i().callback(new ExtendedUserProfileLoader.ExtendedUserProfileLoaderCallback() {
                        @Override
                        public void onResult(ExtendedUserProfileInfo aResults) {
                            observer.onNext(aResults);
                            observer.onCompleted();
                        }

                        @Override
                        public void onError() {
                            observer.onError(new IllegalStateException("No user profile for " + aProfileId));
                        }
                    }).getExtendedProfileInfo(params, fWebClient);
                } catch (Throwable e) {
                    observer.onError(e);
                }
                return Subscriptions.empty();
            }
        }));
    }

    /**
     * The resellers the service offers for the current locale, as dealers. Emits an empty list
     * when the service offers none, and fails when the options can't be read.
     */
    public Observable<List<CIDealer>> getResellers() {
        return makeAsync(Observable.create(new Observable.OnSubscribeFunc<List<CIDealer>>() {
            @Override
            public Subscription onSubscribe(Observer<? super List<CIDealer>> observer) {
                try {
                    final RequestParams params = requestParams(getProfileId());
                    final UserProfileOptions options = fWebClient.getUserProfileOptions(params);
                    if (options == null) {
                        throw new IllegalStateException("No user profile options");
                    }
                    final List<CIDealer> dealers = new ArrayList<CIDealer>();
                    if (options.availableResellerList != null) {
                        for (UserProfileReseller reseller : options.availableResellerList) {
                            dealers.add(reseller.toCIDealer());
                        }
                    }
                    observer.onNext(dealers);
                    observer.onCompleted();
                } catch (Throwable e) {
                    observer.onError(e);
                }
                return Subscriptions.empty();
            }
        }));
    }

    public boolean getPrefEmailConsentDirtyFlag() {
        return prefs().getBoolean(PREF_DIRTY_EMAIL_CONSENT, false);
    }

    public boolean getPrefPreferredResellerDirtyFlag() {
        return prefs().getBoolean(PREF_DIRTY_PREFERRED_RESELLER, false);
    }

    public boolean getPrefExpressEnrollmentDirtyFlag() {
        return prefs().getBoolean(PREF_DIRTY_EXPRESS_ENROLLMENT, false);
    }

    // Changes sent to the service

    public void emailConsent(final boolean aConsent) {
        sendChange(PREF_DIRTY_EMAIL_CONSENT, new ProfileChange() {
            @Override
            public void apply(UserProfileInfo aInfo) {
                aInfo.emailNotifications = aConsent;
            }
        });
    }

    /**
     * A null id clears the preferred reseller.
     */
    public void preferredResellerChanged(final String aResellerId) {
        sendChange(PREF_DIRTY_PREFERRED_RESELLER, new ProfileChange() {
            @Override
            public void apply(UserProfileInfo aInfo) {
                aInfo.preferredResellerId = aResellerId;
            }
        });
    }

    public void expressEnrollment(final boolean aEnrolled, final String aResellerId) {
        sendChange(PREF_DIRTY_EXPRESS_ENROLLMENT, new ProfileChange() {
            @Override
            public void apply(UserProfileInfo aInfo) {
                aInfo.expressLiteUser = aEnrolled;
                aInfo.expressLiteResellerId = aEnrolled ? aResellerId : "";
            }
        });
    }

    /**
     * Ends the Express enrollment on the service. The sign-out wipes the stored profile id and key
     * before it calls this, so the last request's are taken now: those of the user who signs out.
     */
    public Observable<Void> expressUnEnroll() {
        final RequestParams params = fLastParams;
        return makeAsync(Observable.create(new Observable.OnSubscribeFunc<Void>() {
            @Override
            public Subscription onSubscribe(Observer<? super Void> observer) {
                try {
                    updateProfile(params, new ProfileChange() {
                        @Override
                        public void apply(UserProfileInfo aInfo) {
                            aInfo.expressLiteUser = false;
                            aInfo.expressLiteResellerId = "";
                        }
                    });
                    prefs().edit().putBoolean(PREF_DIRTY_EXPRESS_ENROLLMENT, false).commit();
                    observer.onNext(null);
                    observer.onCompleted();
                } catch (Throwable e) {
                    observer.onError(e);
                }
                return Subscriptions.empty();
            }
        }));
    }

    /**
     * Forgets the profile id and the pending changes, e.g. when the user data is reset.
     */
    public void clearUserProfile() {
        prefs().edit().remove(PREF_PROFILE_ID).remove(PREF_DIRTY_EMAIL_CONSENT)
                .remove(PREF_DIRTY_PREFERRED_RESELLER).remove(PREF_DIRTY_EXPRESS_ENROLLMENT).commit();
    }

    // Events (UserProfileEventsController)

    /**
     * A newly signed-in user: the printers kept on this device are added to their profile.
     */
    public void profileIdChanged(final String aProfileId) {
        final String old = getProfileId();
        prefs().edit().putString(PREF_PROFILE_ID, aProfileId).commit();
        if (!aProfileId.equals(old) && fCuratedPrinterList != null) {
            final List<UserProfilePrinter> printers = new ArrayList<UserProfilePrinter>();
            for (CuratedPrinter printer : fCuratedPrinterList.all()) {
                printers.add(toProfilePrinter(printer, false));
            }
            if (!printers.isEmpty()) {
                sendPrinters(aProfileId, printers);
            }
        }
    }

    public void curatedPrinterAdded(final CuratedPrinter aPrinter) {
        sendPrinters(getProfileId(), Collections.singletonList(toProfilePrinter(aPrinter, false)));
    }

    public void curatedPrinterRemoved(final CuratedPrinter aPrinter) {
        sendPrinters(getProfileId(), Collections.singletonList(toProfilePrinter(aPrinter, true)));
    }

    /**
     * A kept printer whose serial number has just been read is sent again, now with the number.
     */
    public void networkPrinterSerialNumberHasBeenResolved(final INetworkPrinter aNetworkPrinter) {
        if (fCuratedPrinterList == null || aNetworkPrinter == null) {
            return;
        }
        for (CuratedPrinter printer : fCuratedPrinterList.all()) {
            if (printer.isNetworkBacked() && aNetworkPrinter.getId().equals(printer.getNetworkPrinter().getId())) {
                sendPrinters(getProfileId(), Collections.singletonList(toProfilePrinter(printer, false)));
            }
        }
    }

    public void localeChanged(final Locale aLocale) {
        fLocale = aLocale;
    }

    // Helpers

    private interface ProfileChange {
        void apply(UserProfileInfo aInfo);
    }

    /**
     * Marks the change dirty now and clears the mark once the service took it. Without a profile
     * (a guest) the change stays dirty until one is there.
     */
    private void sendChange(final String aDirtyFlag, final ProfileChange aChange) {
        prefs().edit().putBoolean(aDirtyFlag, true).commit();
        final String profileId = getProfileId();
        if (TextUtils.isEmpty(profileId)) {
            return;
        }
        AppExecutors.stdPrio().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    updateProfile(requestParams(profileId), aChange);
                    prefs().edit().putBoolean(aDirtyFlag, false).commit();
                } catch (Exception e) {
                    sLog.e("profile update failed, kept as pending", e);
                }
            }
        });
    }

    /**
     * Reads the profile, applies the change and sends it back without its printers, which the
     * printer calls keep.
     */
    private void updateProfile(final RequestParams aParams, final ProfileChange aChange) throws Exception {
        if (aParams == null || TextUtils.isEmpty(aParams.profileId)) {
            throw new IllegalStateException("No user profile");
        }
        final UserProfileInfo current = fWebClient.getUserProfileInfo(aParams);
        if (current == null) {
            throw new IllegalStateException("No user profile for " + aParams.profileId);
        }
        final UserProfileInfo changed = current.copyWithoutPrinters();
        aChange.apply(changed);
        if (fWebClient.postUpdateUserProfileInfo(changed, aParams) == null) {
            throw new IllegalStateException("Profile update refused for " + aParams.profileId);
        }
    }

    private void sendPrinters(final String aProfileId, final List<UserProfilePrinter> aPrinters) {
        if (TextUtils.isEmpty(aProfileId)) {
            return;
        }
        AppExecutors.stdPrio().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fWebClient.postInsertUserProfilePrinter(requestParams(aProfileId), aPrinters);
                } catch (Exception e) {
                    sLog.e("profile printers not sent", e);
                }
            }
        });
    }

    private static UserProfilePrinter toProfilePrinter(final CuratedPrinter aPrinter, final boolean aDelete) {
        final UserProfilePrinter printer = new UserProfilePrinter();
        printer.deletePrinter = aDelete;
        printer.sku = aPrinter.getPartNumber();
        printer.alias = aPrinter.friendlyName();
        printer.makeAndModel = aPrinter.displayName();
        if (aPrinter.isNetworkBacked()) {
            final INetworkPrinter network = aPrinter.getNetworkPrinter();
            printer.serialNumber = network.getSerialNumber();
            try {
                printer.uuid = network.getUUID() != null ? UUID.fromString(network.getUUID()) : null;
            } catch (IllegalArgumentException e) {
                printer.uuid = null; // not a UUID; the printer is still known by its serial
            }
        }
        return printer;
    }

    /**
     * Runs on a worker: the key comes from the loyalty engine, which waits for a fetch under way or
     * fetches one for the current user when none is stored.
     */
    private RequestParams requestParams(final String aProfileId) {
        final RequestParams params = new RequestParams();
        params.profileId = aProfileId;
        params.apiKey = AppServices.i().getLoyaltyEngine().refreshAPIKey();
        params.platform = Platform.app.name();
        params.locale = fLocale != null ? fLocale : Locale.getDefault();
        if (!TextUtils.isEmpty(params.apiKey)) {
            fLastParams = params;
        }
        return params;
    }

    private String getProfileId() {
        return prefs().getString(PREF_PROFILE_ID, null);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(fContext);
    }

    private static <T> Observable<T> makeAsync(Observable<T> obs) {
        return obs.subscribeOn(AppExecutors.schedulerStdPrio()).observeOn(AndroidScheduler.getInstance());
    }
}
