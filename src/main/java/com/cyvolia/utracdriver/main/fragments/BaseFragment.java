package com.cyvolia.utracdriver.main.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cyvolia.utracdriver.main.App;
import com.squareup.otto.Bus;

/**
 * Base of the fragments that take part in the app's Otto bus: each is registered while started,
 * so its @Subscribe methods receive the events posted meanwhile.
 */
public class BaseFragment extends Fragment {

    protected Bus bus;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        bus = ((App) requireActivity().getApplication()).getBus();
    }

    /**
     * A subclass may register or unregister itself in between (DriverHomeFragment does while its
     * offer dialog is open), so a repeated register or unregister, which Otto rejects with
     * IllegalArgumentException, is ignored here.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            bus.register(this);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onStop() {
        try {
            bus.unregister(this);
        } catch (IllegalArgumentException ignored) {
        }
        super.onStop();
    }
}
