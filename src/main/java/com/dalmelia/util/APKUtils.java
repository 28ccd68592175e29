package com.dalmelia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Platform specific APKUtils class for android.
 */
public class APKUtils 
{
    private String mAppName = null;
    private String mVersionName = null;
    private int mVersionCode = -1;
    private Context mCtx;
    
    
    /**
     * Use me to create an Android specific APKUtils, which gives info
     * about the APK we are running inside of.
     * @param ctx pass in a context, any type.
     */
    public APKUtils(Context ctx)
    {    
        // Only the application context is kept, so an Activity passed in is not retained by this
        // object.
        mCtx = ctx.getApplicationContext();
        
        // The values are read once, here. Later changes to the package are not reflected until a
        // new instance is built.
        grabValues();
    }
    
    
    /**
     * The two lookups fail independently, so the version may be known while appName() is null, or
     * the other way round.
     */
    private final void grabValues()
    {
        PackageManager pm = mCtx.getPackageManager();
        String packageName = mCtx.getPackageName();
        
        try
        {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            mVersionCode = pi.versionCode;
            mVersionName = pi.versionName;
        }
        catch (Exception e)
        {
            // Any failure resets both fields to the "unknown" values the getters document: -1 and
            // null.
            mVersionCode = -1;
            mVersionName = null;
        }
        
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // String concatenation turns the CharSequence label into a String.
            mAppName = "" + pm.getApplicationLabel(ai);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            mAppName = null;
        }
        
    }
    
    
    //------------------------------------------------------
    
    /**
     * Return the human readable version name of the current APK, like "2.12.3.1"
     * May be null.
     */
    public String versionName()
    {
        return mVersionName;
    }
    
    
    /**
     * Returns the human readable app name, as set by the android:label attribute
     * in the app manifest for the current APK.  May be null.
     */
    public String appName()
    {
        return mAppName;
    }
    
    
    
    /**
     * Read the version code of the current APK. This is not the human
     * readable version name, which is a String, but rather the integral version 
     * code. May be less than zero on error.
     */
    public int versionCode()
    {
        return mVersionCode;
    }
    
    
    /**
     * Null means "not yet checked". After the first call the answer is fixed for the life of the
     * process.
     */
    private static Boolean areWeRunningUnitTestsCache = null;
    @SuppressWarnings("boxing")
    public static synchronized boolean areWeRunningUnitTests()
    {
        // Synchronized so that concurrent first callers do the class lookup only once.
        if (areWeRunningUnitTestsCache == null)
        {
            // Set to false before the lookup, so a missing class leaves a cached false.
            areWeRunningUnitTestsCache = false;
            try
            {
                Class.forName("com.hp.esupplies.DistributionReadyTestCase");
                areWeRunningUnitTestsCache = true;
            }
            catch (ClassNotFoundException e)
            {
                // test class absent, so not running unit tests
            }
        }
        
        return areWeRunningUnitTestsCache;
    }

}
