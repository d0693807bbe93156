package com.dalvevel.gabbychat.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalvevel.gabbychat.R;

/**
 * Conditions page of LoginAndRegisterActivity's pager (page 2), opened from the sign-up form;
 * its button goes back to the form (page 1).
 */
public class ConditionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conditions, container, false);
        Button btnBackToSignUp = view.findViewById(R.id.btnBackToSignUp);
        btnBackToSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginAndRegisterActivity) getActivity()).setViewPager(1);
            }
        });
        return view;
    }
}
