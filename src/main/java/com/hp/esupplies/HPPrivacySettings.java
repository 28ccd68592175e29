package com.hp.esupplies;

import android.os.Bundle;
import android.view.MenuItem;

import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.fragments.HPPrivacyFragment;

/**
 * Privacy and data-sharing screen: hosts HPPrivacyFragment, which reads this activity's intent.
 * With the "from_setting" extra it is the settings view; otherwise the first-launch consent,
 * whose accept starts the main activity and whose decline goes back.
 */
public class HPPrivacySettings extends SureActivity {

    private static final String FRAG_TAG_PRIVACY = "privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_holder);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.privacy_holder, new HPPrivacyFragment(), FRAG_TAG_PRIVACY)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
