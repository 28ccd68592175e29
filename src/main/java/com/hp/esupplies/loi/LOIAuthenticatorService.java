package com.hp.esupplies.loi;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Serves the account type (R.string.account_type) of the dummy account that LOINotifications adds
 * for the LOI sync: Android accepts an account only of a type that an authenticator of the app
 * serves. The account has no credentials, so there is nothing to add, confirm or authenticate.
 */
public class LOIAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent aIntent) {
        return new Authenticator(this).getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context aContext) {
            super(aContext);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse aResponse, String aAccountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse aResponse, String aAccountType, String aAuthTokenType,
                String[] aRequiredFeatures, Bundle aOptions) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse aResponse, Account aAccount, Bundle aOptions) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse aResponse, Account aAccount, String aAuthTokenType,
                Bundle aOptions) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String aAuthTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse aResponse, Account aAccount, String aAuthTokenType,
                Bundle aOptions) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse aResponse, Account aAccount, String[] aFeatures) {
            return null;
        }
    }
}
