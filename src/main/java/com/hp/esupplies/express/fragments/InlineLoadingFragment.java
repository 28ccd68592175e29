/*
 * Shows a loading layout with one line of text, taken from its arguments or, when no message was
 * passed, from the verifying-code string.
 */
package com.hp.esupplies.express.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.esupplies.R;
import com.hp.esupplies.application.SureFragment;

public class InlineLoadingFragment extends SureFragment {

    private static final String ARG_MEX = "arg_mex";

    /**
     * The message may be null; it is kept in the arguments bundle so it is still there if the
     * system recreates the fragment.
     */
    public static InlineLoadingFragment newInstance(String message) {
        InlineLoadingFragment frag = new InlineLoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEX, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inline_loading, container, false);
        TextView label = (TextView) v.findViewById(R.id.loadingtext);
        // A null default returns null both for a missing key and for a stored null, for example
        // newInstance(null) from the code screen, so both cases fall back to the same text.
        String mex = getArguments().getString(ARG_MEX, null);
        if (mex == null) {
            mex = getActivity().getString(R.string.verifying_code);
        }
        label.setText(mex);
        return v;
    }

}
