/*
 * Shows the invitation-code question page, logs the visit in onCreate, and routes each of four
 * taps. The yes and already-enrolled taps are forwarded to the host activity, which is cast to
 * InvitationCodeActivity2, so this fragment can only be hosted there. The no tap records that the
 * question should not be asked again, starts the welcome screen in a new task and finishes the
 * host. The where-can-I-find link opens an info popup.
 */
package com.hp.esupplies.express.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.esupplies.R;
import com.hp.esupplies.WelcomeActivity;
import com.hp.esupplies.application.SureFragment;
import com.hp.esupplies.express.InvitationCodeActivity2;

/**
 * Question screen asking whether the user has an invitation code. "Yes" and "already enrolled"
 * hand off to the hosting activity. "No" skips code entry and opens the welcome screen.
 */
public class DoYaHaveFragment extends SureFragment implements View.OnClickListener {
    public static DoYaHaveFragment newInstance() {
        return new DoYaHaveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.express_do_ya, container, false);
        v.findViewById(R.id.button_yes).setOnClickListener(this);
        v.findViewById(R.id.button_no).setOnClickListener(this);
        v.findViewById(R.id.link_where_can_i_find).setOnClickListener(this);
        v.findViewById(R.id.button_already_enrolled).setOnClickListener(this);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is logged in onCreate rather than onCreateView, so rebuilding only the view does
        // not log the page a second time.
        getServices().getUsageTracker().logExpressQuestionPage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_yes: {
                ((InvitationCodeActivity2) getActivity()).clickHaveInvitation();
                break;
            }
            case R.id.button_no: {
                // skip the invitation code and go straight to the welcome screen
                getServices().getAppPreferencesManager().setShouldBeAskedForInvitationCode(false);
                // The application context is used together with FLAG_ACTIVITY_NEW_TASK, and
                // finish() then closes the question screen so it does not remain under the welcome
                // screen.
                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();
                // This comes right after finish() so that the closing screen uses these animations
                // instead of the default transition.
                getActivity().overridePendingTransition(R.anim.put_bottom, R.anim.express_fade_out);
                break;
            }
            case R.id.button_already_enrolled: {
                ((InvitationCodeActivity2) getActivity()).clickAlreadyEnrolled();
                break;
            }
            case R.id.link_where_can_i_find: {
                showDialogFragment(new WhereCanIFindPopupFragment());
                break;
            }
        }
    }

}
