/*
 * Base fragment that reaches Services through its activity's Application and can put a view into
 * the activity's action bar. If the arguments ask for it, onActivityCreated finds a RelativeLayout
 * in the action bar's custom view by the given id, clears its padding and centres the view from
 * getTopRightActionBarView in it. onDestroyView takes that view out again, and the slider
 * callbacks hide or show it. The nested LaunchURLFragment asks through a popup before opening a
 * URL in the browser.
 */
package com.hp.esupplies.application;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmelia.util.BaseFragment;
import com.hp.esupplies.PopupFragment;
import com.hp.esupplies.util.UIUtils;

public class SureFragment extends BaseFragment implements ServicesSource
{
    /**
     * Argument key; when true, onActivityCreated looks up the container named by
     * TOP_RIGHT_CONTAINER_ID.
     */
    public static final String NEED_TOP_RIGHT_VIEW =  "com.hp.esupplies.SureFragment.NEED_TOP_RIGHT_VIEW";
    /**
     * id of the RelativeLayout in the action bar we should be attach the TopRightView
     */
    public static final String TOP_RIGHT_CONTAINER_ID =  "com.hp.esupplies.SureFragment.TOP_RIGHT_CONTAINER_ID";
    
    /**
     * view shown in the top right corner of the action bar. the default value is null, so no need to add a view. 
     * we can override {@link #getTopRightActionBarView} to have specific implementation
     */
    private View mTopRightCornerView;
    /**
     * Set only when the arguments request a top-right view and a view with the given id exists in
     * the action bar's custom view.
     */
    private RelativeLayout mTopRightContainer;
    
    public SureFragment(int layoutID, int titleID)
    {
        super(layoutID, titleID);
    }
    
    public SureFragment()
    {
        super();
    }
    
    @Override
    public Services getServices()
    {
        return ((ServicesSource)getActivity().getApplication()).getServices();
    }
    
    @Override
    public void onActivityCreated(Bundle aSavedInstanceState)
    {
        super.onActivityCreated(aSavedInstanceState);
        Bundle theArgs = getArguments();
        if (theArgs != null && theArgs.getBoolean(NEED_TOP_RIGHT_VIEW, false))
        {
            final ActionBar theActionBar = getActivity().getActionBar();
            final View theActionBarView = theActionBar.getCustomView();
            
            // If no view with that id is found, nothing is prepared or added.
            mTopRightContainer = (RelativeLayout) theActionBarView.findViewById(theArgs.getInt(SureFragment.TOP_RIGHT_CONTAINER_ID, 0)); 
            if (mTopRightContainer != null)
            {
                prepareContainer(mTopRightContainer);
                
                mTopRightCornerView = getTopRightActionBarView();
                if ( mTopRightCornerView != null)
                {
                    // The view keeps its own size and sits centred in the container.
                    RelativeLayout.LayoutParams theParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    theParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mTopRightContainer.addView(mTopRightCornerView, theParams);
                }
            }
        }
    }
    
    @Override
    public void onDestroyView()
    {
        // The container lives in the activity's action bar, so the view is removed here or it
        // would stay behind after this fragment's view is gone.
        if (mTopRightCornerView != null)
        {
            mTopRightContainer.removeView(mTopRightCornerView);
        }

        super.onDestroyView();
    }
    
    /**
     * 
     * @return return the top right view  to display in the action bar. null if nothing to display
     */
    protected View getTopRightActionBarView()
    {
        return null;
    }

    /**
     * By default this only zeroes the padding; subclasses can override it to prepare the container
     * differently.
     */
    protected void prepareContainer(RelativeLayout aTopRightContainer)
    {
        aTopRightContainer.setPadding(0, 0, 0, 0);
    }
    
    /**
     * INVISIBLE keeps the view's space in the action bar, so onSliderClose can show it again
     * without shifting the layout.
     */
    public void onSliderOpen() 
    {
        if (mTopRightCornerView != null)
        {
            mTopRightCornerView.setVisibility(View.INVISIBLE);
        }
    }

    public void onSliderClose() 
    {
        if (mTopRightCornerView != null)
        {
            mTopRightCornerView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Popup that opens fURL in the native web browser when the answer is YES.
     */
    public static class LaunchURLFragment extends PopupFragment implements PopupFragment.PopupFragmentListener
    {
        private static final String LAUNCHED_URL_KEY = "LaunchedURLKey";

        public LaunchURLFragment()
        {
        }
        
        public LaunchURLFragment(boolean aWithLoading, boolean aWithButton, String aURL)
        {
            super(aWithLoading, aWithButton);
            fURL = aURL;
            // Makes this fragment its own target; since it implements PopupFragmentListener, its
            // own onPopupFragmentResult can act as the receiver.
            setTargetFragment(this, 0);
        }
        
        @Override
        public void onCreate(Bundle aSavedInstanceState)
        {
            super.onCreate(aSavedInstanceState);
            // Restored here because the no-argument constructor, used when the fragment is
            // recreated, leaves fURL unset.
            if (aSavedInstanceState != null)
            {
                fURL = aSavedInstanceState.getString(LAUNCHED_URL_KEY);
            }
        }
        
        @Override
        public void onSaveInstanceState(Bundle aOutState)
        {
            super.onSaveInstanceState(aOutState);

            aOutState.putString(LAUNCHED_URL_KEY, fURL);
        }
        
        private String fURL;

        @Override
        public void onPopupFragmentResult(PopupFragment aPopupFragment, Result aResult)
        {
            // Only YES opens the browser; any result dismisses the popup.
            if (aResult.equals(Result.YES))
            {
                UIUtils.launchNativeWebBrowser(getActivity(), fURL);
            }
            aPopupFragment.dismiss();
        }
    }
}
