package com.hp.esupplies.loi;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.dalmelia.util.L;

/**
 * The sync adapter LOIService hands to the system. LOINotifications registers its periodic sync
 * (hourly, on the dummy account); each sync starts LOIPerformService, which checks the supply
 * levels and raises the low-on-ink notifications.
 */
public class LOISyncAdapter extends AbstractThreadedSyncAdapter {

    public LOISyncAdapter(Context aContext) {
        super(aContext, true);
    }

    @Override
    public void onPerformSync(Account aAccount, Bundle aExtras, String aAuthority, ContentProviderClient aProvider,
            SyncResult aSyncResult) {
        L.I(this, "LOI sync for " + aAuthority);
        getContext().startService(new Intent(getContext(), LOIPerformService.class));
    }
}
