/*
 * Does the same two steps as EarningsNavigateClickListener: it dismisses its dialog, then takes
 * the action to the earnings tab through the NavController found from the home fragment's view,
 * which must still exist when the click happens.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.app.Dialog;
import android.view.View;

import androidx.navigation.Navigation;

import com.cyvolia.utracdriver.R;

class EarningsNavigateSecondClickListener implements View.OnClickListener {

    final DriverHomeFragment homeFragment;
    final Dialog dialog;

    EarningsNavigateSecondClickListener(DriverHomeFragment homeFragment, Dialog dialog) {
        this.homeFragment = homeFragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Navigation.findNavController(homeFragment.requireView()).navigate(R.id.action_driverHomeFragment_to_earningsTabFragment);
    }
}
