/*
 * Fetches loyalty messages for events and manages the API key they need. refreshAPIKey returns the
 * key stored in preferences, or fetches one through the web client and stores it, all under a lock
 * on the web client. processDynamicMessage uses that key to fetch a message and saves it only when
 * it carries a complete reward the user has not yet read. A bus listener clears the stored key and
 * refetches it on an executor whenever the user's enrollment or profile id changes.
 */
package com.hp.esupplies.loyaltyengine;

import android.text.TextUtils;

import com.dalmelia.util.L;
import com.dalmelia.util.SimpleObserver;
import com.hp.esupplies.ILocalPreferenceManager;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.busevents.UserChangedEvent;
import com.hp.esupplies.authenticator.IUserService;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.config.IMarcomService;
import com.hp.esupplies.messagecenter.Message;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;
import com.hp.esupplies.util.AppExecutors;
import com.hp.esupplies.util.ObjectUtils;
import com.hp.esupplies.util.bus.BusListener;

import java.util.HashMap;

public class LoyaltyEngine implements ILoyaltyEngine {

    private static final L sLog = new L(LoyaltyEngine.class, 3);

    private final IMarcomService marcom;
    private final IUserService userService;
    private final ILocalPreferenceManager prefs;
    /**
     * Also serves as the lock that serializes key lookups and fetches in refreshAPIKey and in the
     * user-change task.
     */
    private final LoyaltyEngineWebClient webClient;

    private final BusListener<UserChangedEvent> userChangedListener = new BusListener<UserChangedEvent>(UserChangedEvent.class) {

        // Last seen enrollment flag and profile id. They start as false and null, so the first
        // event with a profile id, or with enrollment on, counts as a change.
        private boolean fIsUserEnrolledWithExpress;
        private String lastUserProfileId;

        @Override
        public void eventHappened(UserChangedEvent aEvent) {
            L.D(LoyaltyEngine.this, "Got user changed event");
            boolean isUserSignedIn = false;
            final User newUser = aEvent.getNewUser();

            // True when either value differs. For example, a user who keeps profile id p1 but
            // becomes enrolled still triggers a new key.
            isUserSignedIn = (fIsUserEnrolledWithExpress != newUser.isEnrolledWithExpressLite() ||
                    !ObjectUtils.isStringValuesEquals(lastUserProfileId, newUser.getProfileId()));

            if (isUserSignedIn) {
                fIsUserEnrolledWithExpress = newUser.isEnrolledWithExpressLite();
                lastUserProfileId = newUser.getProfileId();

                // The key is removed first, and again under the fetch lock, so refreshAPIKey finds
                // none stored and fetches a new one. The fetch runs on an executor, off the bus thread.
                prefs.removeLoyaltyApiAccessKey();
                L.D(LoyaltyEngine.this, "Submitted refreshAPIKey()");
                AppExecutors.stdPrio().submit(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (webClient) {
                            prefs.removeLoyaltyApiAccessKey();
                            refreshAPIKey();
                        }
                    }
                });
            }

        }

    };

    /**
     * Registers the user-change listener at construction, so key refresh on user change works from
     * the moment the engine exists.
     */
    public LoyaltyEngine(Services aServices) {
        super();
        marcom = aServices.getMarcomService();
        userService = aServices.getUserService();
        prefs = aServices.getLocalPreferenceManager();
        webClient = new LoyaltyEngineHttpClient();
        aServices.getBus().addListener(userChangedListener);
    }

    @Override
    public void processDynamicMessage(String targetURI, HashMap<String, String> aEventData, RouteResponse routeResponse) {
        // May block on a network key fetch and then on a message fetch, both on the caller's
        // thread. Any exception is printed and otherwise swallowed.
        try {
            String apiKey = refreshAPIKey();
            sLog.d("processDynamicMessage - stored api key is " + (TextUtils.isEmpty(apiKey) ? "empty" : "present"));
            if (TextUtils.isEmpty(apiKey)) {
                sLog.d("could not find the api key either in preference and using the API cal ");
            } else {
                // get the message
                HashMap<String, String> eventData = aEventData;
                sLog.d("api key found lets fetch message  ");
                Message message = webClient.getDynamicMessage(targetURI, eventData, apiKey, routeResponse);
                sLog.d("let save the message  " + message);
                // Both checks must pass. A message lacking any reward part, or whose reward name
                // was already read, is logged and dropped.
                if (messageHasReward(message) && messageShouldbeSaved(message)) {
                    Application.sMessagePersister.save(message).subscribe(new SimpleObserver<Message>() {

                        @Override
                        public void onCompleted(Message message) {
                            if (message.getRewardName() != null) {
                            }
                            sLog.d("message save success " + message);
                            // Delivery is tracked only after the persister reports success.
                            AppServices.i().getUsageTracker().logMessageCenterDelivered(message.rawId());
                        }

                        @Override
                        public void onError(Throwable e) {
                            sLog.d("message save error " + e);
                        }
                    });
                } else {
                    sLog.d("discarding message since it does not have reward.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Complete only when the message, its description, its button, the button URL and the button
     * text are all non-null.
     */
    private static boolean messageHasReward(Message message) {
        return message != null && message.description() != null
                && message.button() != null && message.button().getUrl() != null
                && message.button().getText() != null;
    }

    private boolean messageShouldbeSaved(Message message) {

        boolean shouldSave = true;
        // A message without a reward name is always saved.
        if (message.getRewardName() != null && prefs.isRewardAlreadyRead(message.getRewardName())) {
            shouldSave = false;
        }

        return shouldSave;
    }

    @Override
    public String refreshAPIKey() {
        // Holding the lock across check, fetch and store means a caller waiting on the lock finds
        // the key the first one stored instead of fetching again.
        synchronized (webClient) {
            String theApiKey = prefs.getLoyaltyApiAccessKey();
            if (TextUtils.isEmpty(theApiKey)) {
                L.D(this, "Trying to fetch api key");
                try {
                    final String theLoyaltyApiKeyServiceUrl;
                    final User theUser;

                    theLoyaltyApiKeyServiceUrl = marcom.getLoyaltyEngineApiKeyUrl();
                    theUser = userService.get();
                    theApiKey = webClient.getApiKey(theLoyaltyApiKeyServiceUrl, theUser);

                } catch (final Exception e) {
                    L.D(this, "Couldn't fetch loyality engine api key", e);
                    // A fetch failure returns null and stores nothing, so the next call tries
                    // again.
                    return null;
                }
                //Save the key and return
                if (!TextUtils.isEmpty(theApiKey)) {
                    // Only a non-empty key is stored. An empty one is still returned, and the next
                    // call fetches again.
                    prefs.setLoyaltyApiAccessKey(theApiKey);
                }
                L.D(this, String.format("Fetched api key is %s", TextUtils.isEmpty(theApiKey) ? "empty" : "present"));

            }
            return theApiKey;
        }
    }

}
