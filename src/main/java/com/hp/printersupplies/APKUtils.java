/*
 * Reads this app's display name, version name and version code once at construction from the
 * package manager, and serves them through plain getters. A separate static check reports whether
 * a named test class is on the classpath and caches the answer.
 */
package com.hp.printersupplies;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Utility methods for retrieving APK details.
 */
public class APKUtils
{

    private static Boolean areWeRunningUnitTestsCache = null;

    private Context mCtx = null;


    private String mAppName = null;
    private String mVersionName = null;
    private int mVersionCode = -1;

    public APKUtils( Context ctx )
    {
        // The application context is stored rather than the caller's, because this object keeps it
        // for its whole lifetime.
        mCtx = ctx.getApplicationContext();
        grabValues();
    }

    private final void grabValues()
    {
        PackageManager pm = mCtx.getPackageManager();
        String packageName = mCtx.getPackageName();

        try
        {
            PackageInfo pi = pm.getPackageInfo( packageName, 0 );
            mVersionCode = pi.versionCode;
            mVersionName = pi.versionName;
        }
        catch ( Exception e )
        {
            // If the lookup fails, the version fields fall back to -1 and null, so callers must
            // handle those values.
            mVersionCode = -1;
            mVersionName = null;
        }
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo( packageName, 0 );
            // Concatenating with an empty string turns the CharSequence label into a String.
            mAppName = "" + pm.getApplicationLabel( ai );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            mAppName = null;
        }

    }

    public String versionName()
    {
        return mVersionName;
    }

    public String appName()
    {
        return mAppName;
    }

    public int versionCode()
    {
        return mVersionCode;
    }

    /**
     * The class lookup runs only on the first call and the result is cached. The method is
     * synchronized so that concurrent first calls do not race on the cache.
     */
    public static synchronized boolean areWeRunningUnitTests()
    {
        if ( areWeRunningUnitTestsCache == null )
        {
            // this code is not android specific.

            areWeRunningUnitTestsCache = Boolean.FALSE;
            try
            {
                // Only whether the class loads matters. When it loads, the cached answer turns
                // true.
                Class.forName( "com.hp.esupplies.DistributionReadyTestCase" );
                areWeRunningUnitTestsCache = Boolean.TRUE;
            }
            catch ( ClassNotFoundException e )
            {

            }
        }
        return areWeRunningUnitTestsCache.booleanValue();
    }


}
