/*
 * Shows the data collection policy and reports the user's choice to the calling activity. The
 * agree button returns RESULT_OK and back returns RESULT_CANCELED, and both finish the activity.
 * The home button finishes without setting a result, which the platform reports as
 * RESULT_CANCELED.
 */
package com.hp.esupplies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.hp.esupplies.application.SureActivity;

public class HPKoreanDataCollectionStandardActivity extends SureActivity
{
    Button agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_data_collection_korea);

        agree = (Button)findViewById (R.id.but_agree_policy);

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty intent carries no extras; the caller reads only the result code.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK,returnIntent);
                finish();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed()
    {
        // Overrides the default back handling so that the cancelled result is set explicitly
        // before finishing.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();
    }
}
