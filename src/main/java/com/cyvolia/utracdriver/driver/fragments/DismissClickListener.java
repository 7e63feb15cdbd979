/*
 * Closes the dialog it was built with when clicked; the stored home fragment is not touched by
 * onClick.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final DriverHomeFragment homeFragment;
    final Dialog dialog;

    DismissClickListener(DriverHomeFragment homeFragment, Dialog dialog) {
        this.homeFragment = homeFragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
