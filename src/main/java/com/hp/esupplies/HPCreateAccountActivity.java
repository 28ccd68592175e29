package com.hp.esupplies;

import android.os.Bundle;
import android.view.MenuItem;

import com.hp.esupplies.fragments.CreateAccountFragment;

/**
 * Account creation screen: hosts CreateAccountFragment, which reads the ACCOUNT_TYPE extra of
 * this activity's intent and, once the account is made and signed in, calls finishLogin.
 */
public class HPCreateAccountActivity extends ManageAccountActivity {

    private static final String FRAG_TAG_CREATE_ACCOUNT = "create_account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_holder);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.create_account_holder, new CreateAccountFragment(), FRAG_TAG_CREATE_ACCOUNT)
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
