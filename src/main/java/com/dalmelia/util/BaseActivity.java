/*
 * Base for the app's activities: it logs lifecycle callbacks when debugging is on, tracks whether
 * the activity is between onResume and onPause, routes view inflation through FontHelper, and
 * restarts the app at the splash screen when the locale differs from the one saved in UI
 * preferences. onCreate runs initActionBar, then the locale check, then fetches the title view and
 * reapplies the title. Only after that does it register a locale-change receiver, which onDestroy
 * unregisters.
 */
package com.dalmelia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.hp.esupplies.C;
import com.hp.esupplies.SplashScreenActivity;

import java.util.Locale;

/**
 * Base class for our activities.
 * 
 * Manages the font and layout changes for various regions and languages. 
 * 
 */
public abstract class BaseActivity extends FragmentActivity
{

    /**
     * This is set to true in onResume and false in onPause ()
     */
    protected boolean isAlive()
    {
        return mAlive;
    }

    
    protected void logLifecycle(String aString)
    {
        if (mDebugLifecycle)
            mLogLifecycle.i(this, "ACTLIFE - " + aString);
    }
    
    protected void setDebugLifecycle(boolean aValue)
    {
        mDebugLifecycle = aValue;
    }
    
    private boolean mDebugLifecycle = false;
    /**
     * Besides lifecycle logging, which happens only while mDebugLifecycle is true, checkForLocale
     * also logs through this object without checking the flag.
     */
    private L mLogLifecycle = new L(this, 3);

    private boolean mAlive = false;
    
    /**
     * Make sure that if the user changes their locale, all activities
     * die and so the whole app dies. If the locale is changed in
     * the settings, the first activity never knows unless we subscribe to that notif. 
     */
    private BroadcastReceiver mLocaleChangeListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            if (Intent.ACTION_LOCALE_CHANGED.equals(aIntent.getAction()))
            {
                L.I(BaseActivity.this, "Locale Changed " + Locale.getDefault() + " DYING");
                // Each live activity finishes on a locale change, so no screen keeps text resolved
                // for the old locale; the actual restart happens in checkForLocale when an
                // activity is next created.
                finish();
            }
        }
    };

    private TextView mActivityTitle;

    private ResourcesWrapper mResources = null;
    
    /**
     * Subclasses return the view that should show the title, or null to keep the system title;
     * setTitle chooses between the two based on this result.
     */
    protected abstract TextView getTitleView();
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logLifecycle("onCreate()");

        // Order matters: initActionBar runs before getTitleView, so any views a subclass creates
        // in initActionBar already exist when the title view is fetched.
        initActionBar();

        checkForLocale(); 

        mActivityTitle = getTitleView();
        // Passes the system-provided title through the overridden setTitle, so it lands in the
        // custom title view when one exists.
        setTitle(super.getTitle());



        // Pairs with unregisterReceiver in onDestroy; the two must stay balanced, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(mLocaleChangeListener, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

    }

    @Override
    protected void onDestroy()
    {
        logLifecycle("onDestroy()");
        unregisterReceiver(mLocaleChangeListener);

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Cleared before super.onPause, so code running during the pause already sees the activity
        // as not alive.
        mAlive = false;
        logLifecycle("onPause()");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        logLifecycle("onResume()");
        mAlive = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        logLifecycle("onSaveInstanceState()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        logLifecycle("onRestoreInstanceState()");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        logLifecycle("onStart()");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        logLifecycle("onStop()");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        logLifecycle("onRestart()");
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        logLifecycle("onResumeFragments()");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        logLifecycle("onPostCreate()");
    }

    @Override
    protected void onNewIntent(Intent aIntent)
    {
        super.onNewIntent(aIntent);
        logLifecycle("onNewIntent()");
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        logLifecycle("onActivityResult(" + aRequestCode + ", " + aResultCode + ")");
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        logLifecycle("onDetachedFromWindow()");
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        logLifecycle("onPostResume()");
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        // FontHelper gets the first chance to build each inflated view; if it returns null, normal
        // inflation takes over.
        View rv = FontHelper.i().onCreateView(name, context, attrs);
        if (null == rv)
            rv = super.onCreateView(name, context, attrs);
        return rv;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
        View rv = FontHelper.i().onCreateView(parent, name, context, attrs);
        if (null == rv)
            rv = super.onCreateView(parent, name, context, attrs);
        return rv;
    }
    
    /**
     * Sets the text of the custom title view, if there is one, instead of the system title.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        if (mActivityTitle == null)
            super.setTitle(title);
        else
            mActivityTitle.setText(title);
    }

    public void showDialogFragment(DialogFragment aFragment)
    {
        showDialogFragment(aFragment, TAG_DIALOG);
    }

    public static final String TAG_DIALOG = "dialog";

    public void showDialogFragment(DialogFragment aFragment, String aFragmentTag)
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(aFragmentTag);
        if (prev != null)
        {
            ft.remove(prev);
        }
        // Putting the removal and the new dialog in one back-stack entry lets Back undo both in a
        // single step, bringing the previous dialog back.
        ft.addToBackStack(null);

        // Create and show the dialog.
        aFragment.show(ft, aFragmentTag);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public Resources getResources()
    {
        // Creates the wrapper on first request and returns the same one afterwards, so every
        // resource lookup through this activity passes through ResourcesWrapper.
        if (this.mResources == null)
            this.mResources = new ResourcesWrapper(super.getResources());

        return this.mResources;
    }

    /**
     * Subclasses override this to set up custom action bars.
     * They do NOT need to override this method.
     */
    protected void initActionBar()
    {

    }

    private static final String EXTRA_LOCALE_CHANGED = "locale_changed";
    private static final String EXTRA_LAST_LOCALE = "last_locale";

    /**
     * Compares the current locale with the most recently used, and propagates any changes.
     */
    private void checkForLocale()
    {
        // needRestart is a stored flag that forces a restart even when the locale matches.
        // Example: with a saved last_locale of en_US and a current locale of fr_FR, the strings
        // differ, so the preferences are rewritten and the splash screen starts. On first run
        // lastLocale is null, so the comparison fails and a restart also happens.
        boolean needRestart = C.UIPrefs(this).getBoolean(EXTRA_LOCALE_CHANGED, false);
        String curLocale = Locale.getDefault().toString();
        String lastLocale = C.UIPrefs(this).getString(EXTRA_LAST_LOCALE, null);

        if (!curLocale.equals(lastLocale) || needRestart)
        {
            mLogLifecycle.i("detected locale change!");
            // The new locale is saved and the flag cleared before the restart, so the restarted
            // activities find a match and don't restart again.
            C.UIPrefs(this).edit().putString(EXTRA_LAST_LOCALE, curLocale).commit();
            C.UIPrefs(this).edit().putBoolean(EXTRA_LOCALE_CHANGED, false).commit();

            Intent intentRestart = new Intent(this, SplashScreenActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so the
            // app comes back up with only the splash screen.
            intentRestart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentRestart);
        }
    }

    static final private boolean HIERARCHY_VIEWER_ENABLED = false;

}
