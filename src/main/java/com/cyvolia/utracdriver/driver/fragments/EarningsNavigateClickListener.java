/*
 * Closes the given dialog first and then navigates from the home fragment's view to the earnings
 * tab. requireView throws IllegalStateException if the home fragment has no view at click time.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.app.Dialog;
import android.view.View;

import androidx.navigation.Navigation;

import com.cyvolia.utracdriver.R;

class EarningsNavigateClickListener implements View.OnClickListener {

    final DriverHomeFragment homeFragment;
    final Dialog dialog;

    EarningsNavigateClickListener(DriverHomeFragment homeFragment, Dialog dialog) {
        this.homeFragment = homeFragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Navigation.findNavController(homeFragment.requireView()).navigate(R.id.action_driverHomeFragment_to_earningsTabFragment);
    }
}
