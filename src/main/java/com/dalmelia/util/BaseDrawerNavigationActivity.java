/*
 * Home screen base with a left navigation drawer and a custom action bar. onCreate inflates the
 * layout and fills the drawer from the subclass adapter. It also hooks up item clicks, the drawer
 * listener and a Bus subscription that refreshes the message badge. The top-left button toggles
 * the drawer and slides itself and the badge sideways; the drawer callbacks then restore the
 * title, menu and translation. Subclasses supply the adapter, a title per position, the Express
 * action and the badge hooks.
 */
package com.dalmelia.util;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.esupplies.R;

public abstract class BaseDrawerNavigationActivity extends BaseActivity
{
    /**
     * Drawer row index that triggers clickedOnExpress instead of becoming the selected row; 5 is
     * the sixth adapter item.
     */
    private static final int EXPRESS_MENU_POSITION = 5;
    
    public static final int HANDLER_DELAY_BASE_DRAW_NAVIGATION_ACTIVITY = 300;

    /**
     * Pixels the button and badge slide left while the drawer opens; the slide takes
     * BUTTON_ANIM_DURATION milliseconds.
     */
    private static final int BUTTON_TRANSLATION_DISTANCE = 15;
    private static final int BUTTON_ANIM_DURATION = 500;
    
    /**
     * Last selected drawer row; onDrawerClosed reads it to choose the title shown after the drawer
     * closes.
     */
    protected int mCurrentFragmentPosition;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ImageButton mTopLeftButton;

    private TextView mBadgeView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate already calls initActionBar, so mTopLeftButton and mBadgeView are set
        // before the content view and drawer views are found here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        
        mDrawerList.setAdapter(getDrawerListAdapter());
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList.setItemsCanFocus(true);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId)
            {
                onDrawerItemClick(aPosition);
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerListener);

        // 2 is the bus event id for updated badge values
        Bus.i().subscribe(mBadgeIconRefresher, 2);

    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
     
        // Pairs with the subscribe in onCreate, so the Bus stops calling the badge refresher once
        // the activity is destroyed.
        Bus.i().unsubscribe(mBadgeIconRefresher);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The adapter is replaced on each resume so the drawer rows reflect current data; this
        // means getDrawerListAdapter runs in onCreate and again in every onResume, twice on first
        // start.
        mDrawerList.setAdapter(getDrawerListAdapter());
    }

    /**
     * Subclasses provide an Adapter containing dataset of the menu items that should be populated in the left navigation drawer.
     * 
     * This method is called every time the activity is resumed. The method can be called by the
     * base class during onResume, and if overridden ensure the overriding method is properly called 
     * to avoid anomalous behavior.
     */
    protected abstract ListAdapter getDrawerListAdapter();

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu)
    {
        // If the navigation drawer is open, hide action items related to content/search views by setting them invisible
        boolean theIsDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        for (int i = 0; i < aMenu.size(); i++)
        {
            aMenu.getItem(i).setVisible(!theIsDrawerOpen);
        }

        return super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first; the activity handles Back normally only when the
        // drawer is already closed.
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        else
            super.onBackPressed();

    }

    public boolean isDrawerOpen()
    {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    protected void onDrawerItemClick(int aPosition)
    {
        // Express leaves the checked row and mCurrentFragmentPosition unchanged, so the title
        // restored when the drawer closes is still the previous page's.
        if (aPosition == EXPRESS_MENU_POSITION)
        {
            clickedOnExpress();
            if (mDrawerLayout.isDrawerOpen(mDrawerList))
            {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
        else
        {
            setSelectedDrawerItem(aPosition);
        }
    }
    
    protected void setSelectedDrawerItem(int aPosition)
    {
        // The position is recorded before the drawer closes, because onDrawerClosed reads
        // mCurrentFragmentPosition to set the title.
        mDrawerList.setItemChecked(aPosition, true);
        mCurrentFragmentPosition = aPosition;

        // Close the drawer
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
        {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    protected abstract void clickedOnExpress();

    protected void menuDrawerOpened()
    {
    }

    protected void menuDrawerClosed()
    {
    }

    protected abstract String getTitleForPosition(int aPosition);
    
    private ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener()
    {
        
        @Override
        public void onAnimationUpdate(ValueAnimator aValueAnimator)
        {
            // Both views get the same animated value, so they move together; the null checks cover
            // the case where the action bar views were never assigned.
            if (mTopLeftButton != null)
                mTopLeftButton.setTranslationX (((Float) aValueAnimator.getAnimatedValue()).floatValue());
            if (mBadgeView != null)
                mBadgeView.setTranslationX (((Float) aValueAnimator.getAnimatedValue()).floatValue());
        }
    };
    
    protected void onTopLeftClick()
    {
        // open or close navigation drawer
        if (mDrawerLayout != null && mDrawerList != null)
        {
            ViewUtils.hideSoftKeyboard(getCurrentFocus());
            if (mDrawerLayout.isDrawerOpen(mDrawerList))
            {
                // Closing slides from -15 back to 0, the reverse of the opening slide from 0 to
                // -15 in the other branch.
                ValueAnimator theTransAnim = ValueAnimator.ofFloat(-BUTTON_TRANSLATION_DISTANCE,0);
                theTransAnim.addUpdateListener(mUpdateListener);
                theTransAnim.setDuration(BUTTON_ANIM_DURATION);
                theTransAnim.start();
                
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            else
            {
                ValueAnimator theTransAnim = ValueAnimator.ofFloat(0,-BUTTON_TRANSLATION_DISTANCE);
                theTransAnim.addUpdateListener(mUpdateListener);
                theTransAnim.setDuration(BUTTON_ANIM_DURATION);
                theTransAnim.start();
                
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
    }

    private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener()
    {
        @Override
        public void onDrawerClosed(View aDrawerView)
        {
            setTitle(getTitleForPosition(mCurrentFragmentPosition));
            
            invalidateOptionsMenu();
            menuDrawerClosed();
            // Both views snap back to 0 because the drawer may have been closed by a swipe or by
            // Back, where no reverse animation runs.
            mTopLeftButton.setTranslationX(0);
            mBadgeView.setTranslationX(0);
        }

        /**
         * Called when a drawer has settled in a completely open state. 
         */
        @Override
        public void onDrawerOpened(View aDrawerView)
        {
            // Shows the activity's own title while the drawer is open. When a custom title view
            // exists, BaseActivity.setTitle doesn't pass page titles to super, so getTitle keeps
            // the activity title rather than the current page's.
            setTitle(getTitle());
            
            invalidateOptionsMenu();
            menuDrawerOpened();
        }
    };
    
    protected void refreshMessageBadge(TextView aBadgeView)
    {
    }
    
    protected void onBadgeClicked()
    {   
    }
    
    /**
     * Runs for Bus event 2 and lets the subclass redraw the badge, but only after initActionBar
     * has created the badge view.
     */
    private final Invokable mBadgeIconRefresher = new Invokable()
    {

        @Override
        public void invoke(int aId, Object aParam)
        {
            if (mBadgeView != null)
                refreshMessageBadge(mBadgeView);
        }
    };

    @Override
    protected void initActionBar()
    {
        // Called from BaseActivity.onCreate before setContentView, so it inflates its own action
        // bar layout instead of searching the content view.
        ActionBar theActionBar = getActionBar();

        View theActionBarView = getLayoutInflater().inflate(R.layout.action_bar_view, null);

        mTopLeftButton = (ImageButton) theActionBarView.findViewById(R.id.top_left_button);
        mTopLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View aView)
            {
                onTopLeftClick();
            }
        });

        mBadgeView = (TextView) theActionBarView.findViewById(R.id.badge_counter);
        mBadgeView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                onBadgeClicked();
            }
        });
        // Fills the badge once immediately; later updates come through mBadgeIconRefresher.
        refreshMessageBadge(mBadgeView);

        theActionBar.setCustomView(theActionBarView);

        // Only the custom view is shown: the title, logo and home icon are turned off.
        theActionBar.setDisplayShowCustomEnabled(true);
        theActionBar.setDisplayShowTitleEnabled(false);
        theActionBar.setDisplayUseLogoEnabled(false);
        theActionBar.setDisplayShowHomeEnabled(false);
    }
}
