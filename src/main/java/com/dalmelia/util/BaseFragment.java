/*
 * Base for the app's fragments. It logs lifecycle callbacks when debugging is enabled, and in
 * onCreateView it sets the host activity's title and inflates the layout from the ids given to the
 * two-argument constructor. Dialogs are shown through the child fragment manager, replacing any
 * dialog with the same tag. On detach it clears the support Fragment's private child manager field
 * by reflection.
 */
package com.dalmelia.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * A start on a base wrapper for fragments, like BaseActivity is for activities.
 */
public abstract class BaseFragment extends Fragment
{
    public final static String TAG_DIALOG = "dialog";

    /**
     * Leaves both ids at 0, but the default onCreateView uses them, so subclasses built this way
     * set the title through setTitleResID or supply their own onCreateView.
     */
    public BaseFragment()
    {
    }

    private int mLayoutID;
    private int mTitleResID;

    public BaseFragment(int layoutID, int titleResID)
    {
        mLayoutID = layoutID;
        setTitleResID(titleResID);
    }

    protected void setDebugLifecycle(boolean aValue)
    {
        mDebugLifecycle = aValue;
    }

    private boolean mDebugLifecycle = false;
    private L mLogLifecycle = new L(this, 3);

    public void setTitleResID(final int titleResID)
    {
        mTitleResID = titleResID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logLifecycle("onCreate()");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        logLifecycle("onViewStateRestored()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        logLifecycle("onViewCreated()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        logLifecycle("onSaveInstanceState()");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        logLifecycle("onStart()");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        logLifecycle("onStop()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logLifecycle("onDestroy()");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        logLifecycle("onPause()");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        logLifecycle("onAttach()");
    }

    protected void logLifecycle(String aString)
    {
        if (mDebugLifecycle)
            mLogLifecycle.i(this, "FRAGLIFE - " + aString);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        logLifecycle("onResume()");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs each time the view is created, including when the fragment returns from the back
        // stack, so the host title follows whichever fragment last built its view.
        getActivity().setTitle(mTitleResID);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(mLayoutID, container, false);
    }



    protected void showDialogFragment(DialogFragment aDialogFragment)
    {
        showDialogFragment(aDialogFragment, TAG_DIALOG);
    }

    protected void showDialogFragment(DialogFragment aDialogFragment, String aTag)
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = getChildFragmentManager();
        // Uses the child manager, so the dialog belongs to this fragment and its tag only clashes
        // with this fragment's other children, not with the activity's.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(aTag);
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        aDialogFragment.show(ft, aTag);
    }

    public String getTitle()
    {
        //refactor -- consider making this an override abstract
        return null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        logLifecycle("onDetach()");

        // Clear the child fragment manager so it is not reused after detaching
        try
        {
            // The field is found by name on the support Fragment class; if it is missing or can't
            // be written, the checked exception is rethrown unchecked and onDetach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // With the field null, the next getChildFragmentManager call builds a new manager
            // instead of returning the one tied to the previous attachment.
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
