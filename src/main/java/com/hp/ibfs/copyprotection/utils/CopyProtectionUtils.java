package com.hp.ibfs.copyprotection.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.util.Locale;

public class CopyProtectionUtils {

        /*
        * netWorkConnectionCheck public method returns true or false
        * based on active internet connection.
        *
		*/

        public boolean netWorkConnectionCheck (Context context) {

            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            // Null means there is no default network. Being connected is also required, because a
            // network can exist while still connecting.
            return networkInfo != null && networkInfo.isConnected();

        }


        /*
        * formatActionBarTitle public method returns the title prefixed with two spaces.
        *
		*/

        public String formatActionBarTitle (String titleTxt) {

            String formattedTitle = "  " + titleTxt;
            return formattedTitle;

        }


        /*
        * Sets the locale of the given resources from a language and an optional country.
        */
        public boolean setLocale (String aLanguage,String aLocation,Resources aRes) {

            // A null or empty language leaves the configuration untouched, yet the method still
            // returns true.
            if ((aLanguage!=null)&&(!aLanguage.isEmpty())) {

                DisplayMetrics dm = aRes.getDisplayMetrics();
                Configuration conf = aRes.getConfiguration();
                String newLocale = aLocation;

                // No country gives a language-only locale, e.g. "fr" rather than "fr_CA".
                if (newLocale == null || newLocale.isEmpty()) {
                    conf.locale = new Locale(aLanguage);
                } else {
                    conf.locale = new Locale(aLanguage, newLocale);
                }
                // Only resources read after this call see the new locale.
                aRes.updateConfiguration(conf, dm);

            }
            return true;
        }


}
