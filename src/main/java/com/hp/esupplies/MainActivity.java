package com.hp.esupplies;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalmelia.util.BaseDrawerNavigationActivity;
import com.dalmelia.util.BaseFragment;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.application.NavigationController;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.application.ServicesSource;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.copyprotection.VerifyCartridgeFragment;
import com.hp.esupplies.messagecenter.fragments.MessageListFragment;
import com.hp.esupplies.printers.PrintersFragment;
import com.hp.esupplies.settings.fragments.MyAccountFragment;
import com.hp.esupplies.supplysearch.SupplySearchFragment;

/**
 * The drawer main screen of the native app. Each MainMenuAdapter item opens its screen in the
 * content frame; Express starts the invitation code screen. Notifications reach it on a new intent
 * (ACTION_OPEN_MESSAGE_CENTER, ACTION_OPEN_PRINTER with EXTRA_PRINTER_ID, which PrintersFragment
 * reads from the activity's intent). A deep-link "uri" extra carries a printer SKU (the PrinterSKU
 * parameter of the printer's QR code URL) that PrintersFragment takes once.
 */
public class MainActivity extends BaseDrawerNavigationActivity implements ServicesSource
{
    public static final String ACTION_OPEN_MESSAGE_CENTER = "com.hp.esupplies.action.OPEN_MESSAGE_CENTER";
    public static final String ACTION_OPEN_PRINTER = "com.hp.esupplies.action.OPEN_PRINTER";

    private static final String EXTRA_URI = "uri";
    private static final String URI_PARAMETER_SKU = "PrinterSKU";
    private static final String STATE_POSITION = "position";

    /**
     * Told when a sign-in started from a screen of this activity has finished.
     */
    public interface OnSignedInListener
    {
        void onSignedIn();
    }

    private MainMenuAdapter mMenuAdapter;
    private String mSkuToOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSkuToOpen = skuOf(getIntent());
        if (savedInstanceState != null)
        {
            mCurrentFragmentPosition = savedInstanceState.getInt(STATE_POSITION, 0);
            setTitle(getTitleForPosition(mCurrentFragmentPosition));
        }
        else
        {
            openFor(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent aIntent)
    {
        super.onNewIntent(aIntent);
        // PrintersFragment reads the printer to show from the activity's intent when it resumes.
        setIntent(aIntent);
        String theSku = skuOf(aIntent);
        if (theSku != null)
        {
            mSkuToOpen = theSku;
        }
        openFor(aIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mCurrentFragmentPosition);
    }

    @Override
    protected void onDestroy()
    {
        if (mMenuAdapter != null)
        {
            mMenuAdapter.dispose();
        }
        super.onDestroy();
    }

    @Override
    public Services getServices()
    {
        return ((ServicesSource) getApplication()).getServices();
    }

    @Override
    protected TextView getTitleView()
    {
        return (TextView) findViewById(R.id.activity_title);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getServices().getUsageTracker().logStartActivity(this);
        Application.activityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getServices().getUsageTracker().logStopActivity();
        Application.activityPaused();
    }

    /**
     * The SKU the app was opened for, handed out once.
     */
    public String getAndNullifySkyToOpen()
    {
        String theSku = mSkuToOpen;
        mSkuToOpen = null;
        return theSku;
    }

    @Override
    protected ListAdapter getDrawerListAdapter()
    {
        // Called from the base onCreate before this class's onCreate body, and on every resume.
        if (mMenuAdapter == null)
        {
            mMenuAdapter = new MainMenuAdapter(getServices().getUserService());
        }
        else
        {
            mMenuAdapter.refreshItems();
        }
        return mMenuAdapter;
    }

    @Override
    protected void clickedOnExpress()
    {
        NavigationController.startInvitationCodeActivityFromMenu(this);
    }

    @Override
    protected String getTitleForPosition(int aPosition)
    {
        Fragment theCurrent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (theCurrent instanceof BaseFragment)
        {
            String theTitle = ((BaseFragment) theCurrent).getTitle();
            if (!TextUtils.isEmpty(theTitle))
            {
                return theTitle;
            }
        }
        if (mMenuAdapter == null || aPosition < 0 || aPosition >= mMenuAdapter.getCount())
        {
            return getString(R.string.app_name);
        }
        return getString(mMenuAdapter.getItem(aPosition).labelRes);
    }

    @Override
    protected void setSelectedDrawerItem(int aPosition)
    {
        super.setSelectedDrawerItem(aPosition);
        showScreen(mMenuAdapter.getItem(aPosition).labelRes);
        getSupportFragmentManager().executePendingTransactions();
        setTitle(getTitleForPosition(aPosition));
    }

    @Override
    protected void menuDrawerOpened()
    {
        Fragment theCurrent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (theCurrent instanceof SureFragment)
        {
            ((SureFragment) theCurrent).onSliderOpen();
        }
    }

    @Override
    protected void menuDrawerClosed()
    {
        Fragment theCurrent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (theCurrent instanceof SureFragment)
        {
            ((SureFragment) theCurrent).onSliderClose();
        }
    }

    @Override
    protected void refreshMessageBadge(TextView aBadgeView)
    {
        // Same count as the menu's message center row; nothing unread hides the badge.
        int theUnread = Application.sMessagePersister == null ? 0 : Application.sMessagePersister.noUnread();
        if (theUnread > 0)
        {
            aBadgeView.setVisibility(View.VISIBLE);
            aBadgeView.setText(String.valueOf(theUnread));
        }
        else
        {
            aBadgeView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onBadgeClicked()
    {
        selectItemWithLabel(R.string.mainmenu_message_center);
    }

    private void openFor(Intent aIntent)
    {
        String theAction = aIntent == null ? null : aIntent.getAction();
        if (ACTION_OPEN_MESSAGE_CENTER.equals(theAction) && selectItemWithLabel(R.string.mainmenu_message_center))
        {
            return;
        }
        selectItemWithLabel(R.string.mainmenu_my_printers);
    }

    /**
     * Selects the menu item with this label; false when the menu doesn't hold it (an RSSI guest
     * has no message center).
     */
    private boolean selectItemWithLabel(int aLabelRes)
    {
        for (int i = 0; i < mMenuAdapter.getCount(); i++)
        {
            if (mMenuAdapter.getItem(i).labelRes == aLabelRes)
            {
                setSelectedDrawerItem(i);
                return true;
            }
        }
        return false;
    }

    private void showScreen(int aLabelRes)
    {
        Fragment theFragment;
        if (aLabelRes == R.string.mainmenu_message_center)
            theFragment = new MessageListFragment();
        else if (aLabelRes == R.string.mainmenu_verify_cartridges)
            theFragment = new VerifyCartridgeFragment();
        else if (aLabelRes == R.string.mainmenu_search_supplies)
            theFragment = new SupplySearchFragment();
        else if (aLabelRes == R.string.mainmenu_settings)
            theFragment = new MyAccountFragment();
        else
            theFragment = new PrintersFragment();

        // Each screen may put a view in the action bar's top-right corner.
        Bundle theArgs = new Bundle();
        theArgs.putBoolean(SureFragment.NEED_TOP_RIGHT_VIEW, true);
        theArgs.putInt(SureFragment.TOP_RIGHT_CONTAINER_ID, R.id.top_right_container);
        theFragment.setArguments(theArgs);

        // A notification's new intent may arrive after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, theFragment, theFragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    private static String skuOf(Intent aIntent)
    {
        String theUri = aIntent == null ? null : aIntent.getStringExtra(EXTRA_URI);
        if (TextUtils.isEmpty(theUri))
        {
            return null;
        }
        String theSku = Uri.parse(theUri).getQueryParameter(URI_PARAMETER_SKU);
        return TextUtils.isEmpty(theSku) ? null : theSku.toUpperCase();
    }
}
