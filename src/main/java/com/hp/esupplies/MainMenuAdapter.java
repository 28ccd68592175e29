package com.hp.esupplies;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelia.util.Bus;
import com.dalmelia.util.Invokable;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.authenticator.IUserService;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;

/**
 * Main menu rows. RSSI guests get a short list; everyone else gets the full list, with Express
 * hidden when not offered.
 */
public class MainMenuAdapter extends BaseAdapter
{
    private final static MenuItem[] RSSI_ITEMS = {
        new MenuItem( R.string.mainmenu_my_printers, R.drawable.ic_mainmenu_my_printers ),
        new MenuItem( R.string.mainmenu_verify_cartridges, R.drawable.ic_mainmenu_verify_cartridges ),
        new MenuItem( R.string.mainmenu_search_supplies, R.drawable.ic_mainmenu_search_supplies ),
     };

    /**
     * Express must stay last, because the count drops the final entry to hide it. Message center
     * must stay at index 1, where getView shows the badge.
     */
    private final static MenuItem[] ITEMS = {
        new MenuItem( R.string.mainmenu_my_printers, R.drawable.ic_mainmenu_my_printers ),
        new MenuItem( R.string.mainmenu_message_center, R.drawable.ic_mainmenu_message_center ),
        new MenuItem( R.string.mainmenu_verify_cartridges, R.drawable.ic_mainmenu_verify_cartridges ),
        new MenuItem( R.string.mainmenu_search_supplies, R.drawable.ic_mainmenu_search_supplies ),
        new MenuItem( R.string.mainmenu_settings, R.drawable.ic_mainmenu_settings ),
        new MenuItem( R.string.mainmenu_express, R.drawable.ic_menu_hp ),
     };

    private final IUserService mService;
    private Invokable mRefreshBadgeIcon;
    private MenuItem[] mItems;
    private int count;
    public MainMenuAdapter( final IUserService ser )
    {
        mService = ser;
        refreshItems();
    }

    public void refreshItems()
    {
        // With a null service, mItems stays null and count stays 0, so the list is empty and
        // getItem is never reached.
        if ( mService != null ) {
            if ( isRSSIGuest() ) {
                this.mItems = RSSI_ITEMS;
                this.count = RSSI_ITEMS.length;
            } else {
                this.mItems = ITEMS;
                // Example: 6 items with Express hidden gives a count of 5.
                this.count = ITEMS.length - (shouldShowExpressOption() ? 0 : 1);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are label resource ids, unique within each array.
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    private boolean shouldShowExpressOption()
    {
        boolean shouldShow = false;

        // Express shows only under the EXPRESS program, and then only for no user, a guest, or a
        // user not enrolled in Express Lite.
        if(AppServices.i().getLocalPreferenceManager().getInAppExp() == InAppExp.EXPRESS) {
            User user = mService.get();
            if (user == null) {
                shouldShow = true;

            } else if (user.isGuest()) {
                shouldShow = true;
            } else if(!user.isEnrolledWithExpressLite()) {
                shouldShow = true;
            }
        }

        return shouldShow;
    }


    private boolean isRSSIGuest()
    {
        return (mService.get() != null && mService.get().isRSSIGuest());
    }

    @Override
    public int getCount()
    {
        return this.count;
    }

    @Override
    public MenuItem getItem( int aI )
    {
        return mItems[aI];
    }

    @Override
    public long getItemId( int aI )
    {
        return mItems[aI].labelRes;
    }

    @Override
    public View getView( final int aI, View aRreusedView, ViewGroup aParent )
    {
        View theItemView;

        if ( aRreusedView == null ) {
            LayoutInflater theInflater = LayoutInflater.from( aParent.getContext() );
            theItemView = theInflater.inflate( R.layout.mainmenu_item, aParent, false );
        } else {
            theItemView = aRreusedView;
        }

        final TextView theMenuBadge = (TextView) theItemView.findViewById( R.id.badge_in_menu_item );

        Application.sMessagePersister.noUnread();

        // Message center row shows the unread badge
        if ( aI == 1 && !isRSSIGuest() ) {
            // Only one subscription exists at a time, so the badge follows the latest view bound
            // at this position.
            subscribeToUpdateBadgeIcon( theMenuBadge );
            refreshMessageBadge(theMenuBadge);
        }

        TextView theLabelField = (TextView) theItemView.findViewById( R.id.menuitem_label );

        MenuItem theItem = getItem( aI );
        ImageView theIcon = (ImageView) theItemView.findViewById( R.id.menuitem_icon );
        theIcon.setImageResource( theItem.iconRes );
        theLabelField.setText( theItem.labelRes );

        if ( !isEnabled( aI ) ) {
            theLabelField.setTextColor( 0xFF888888 );
        }

        return theItemView;
    }

    /**
     * Call this when the menu goes away, to drop the bus subscription that holds a reference to
     * the badge view.
     */
    public void dispose()
    {
        unsubscribeToUpdateBadgeIcon();
    }

    private void unsubscribeToUpdateBadgeIcon()
    {
        if ( mRefreshBadgeIcon != null ) {
            Bus.i().unsubscribe( mRefreshBadgeIcon );
            mRefreshBadgeIcon = null;
        }
    }

    private void subscribeToUpdateBadgeIcon( final TextView aMessageCenterBadge )
    {
        // Drop the previous listener first so repeated getView calls don't stack subscriptions.
        unsubscribeToUpdateBadgeIcon();

        mRefreshBadgeIcon = new Invokable() {
            @Override
            public void invoke( int anId, Object aParam )
            {
                refreshMessageBadge(aMessageCenterBadge);
            }
        };
        // Any event with id 2 refreshes the badge.
        Bus.i().subscribe( mRefreshBadgeIcon, 2 );

    }
	
   	private void refreshMessageBadge(final TextView aMessageCenterBadge)
    {
   		final int theUnreadMessagesCount = Application.sMessagePersister.noUnread();
        if ( theUnreadMessagesCount > 0 ) {
            aMessageCenterBadge.setVisibility( View.VISIBLE );
            aMessageCenterBadge.setText( String.valueOf( theUnreadMessagesCount ) );
        } else {
            // INVISIBLE rather than GONE keeps the row layout unchanged. Zero or fewer unread
            // hides the badge.
            aMessageCenterBadge.setVisibility( View.INVISIBLE );
        }
    }

    static public class MenuItem
    {
        public final int labelRes;
        public final int iconRes;

        MenuItem( int aLabelId, int aIconId )
        {
            labelRes = aLabelId;
            iconRes = aIconId;
        }
    }
}
