package com.hp.esupplies.loi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider of the LOI sync's authority (com.hp.esupplies.loi): Android runs a sync
 * adapter only when a provider for its authority exists. The check keeps no data here, so it
 * serves none.
 */
public class LOIProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs, String aSortOrder) {
        return null;
    }

    @Override
    public String getType(Uri aUri) {
        return null;
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        return null;
    }

    @Override
    public int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
        return 0;
    }
}
