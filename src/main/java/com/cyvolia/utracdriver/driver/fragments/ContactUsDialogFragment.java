/*
 * Collects a subject and a message from the driver in a bottom sheet and sends them to the Parse
 * cloud function "sendDriverFeedback". onCreateView inflates the layout and wires the submit
 * button through initViews, while onActivityCreated and onStart only change how the sheet is
 * drawn. A submit with either field empty shows an error toast and sends nothing. Otherwise a
 * progress dialog covers the call, and the sheet closes itself when the call succeeds.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cyvolia.utracdriver.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;

import java.util.HashMap;

public class ContactUsDialogFragment extends BottomSheetDialogFragment {

    EditText subjectText;
    EditText messageText;
    Button submitButton;
    ProgressDialog pd;

    public ContactUsDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        // A tap outside the sheet leaves it open, but the back key still cancels it.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);

        initViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // The inflated view sits inside a container supplied by the bottom sheet, and clearing
            // that container's background leaves only the layout's own background drawn.
            View parent = (View) getView().getParent();
            parent.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams p = window.getAttributes();
                // FLAG_DIM_BEHIND stays set, but with a dim amount of 0 the window behind the
                // sheet is not darkened at all.
                p.dimAmount = 0F;
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(p);
            }
        }
    }

    private void showProgressDialog(String message) {
        // Each call creates a new dialog and overwrites pd, so hideProgressDialog closes only the
        // most recent one and must not run before the first show, while pd is still null.
        pd = new ProgressDialog(getActivity());
        pd.setCanceledOnTouchOutside(false);
        if (message != null)
            pd.setMessage(message);
        else
            pd.setMessage("loading");
        pd.show();
    }

    private void hideProgressDialog() {
        pd.dismiss();
    }

    private void initViews(View view) {

        subjectText = view.findViewById(R.id.editText);
        messageText = view.findViewById(R.id.editText2);
        submitButton = view.findViewById(R.id.button);

        submitButton.setOnClickListener(v -> {
            // isEmpty does not trim, so a field holding only spaces counts as filled and is sent.
            if (!subjectText.getText().toString().isEmpty() && !messageText.getText().toString().isEmpty()) {
                showProgressDialog(null);
                // Both texts are sent exactly as typed, under the keys "subject" and "message".
                HashMap<String, String> params = new HashMap();
                params.put("subject", subjectText.getText().toString());
                params.put("message", messageText.getText().toString());

                ParseCloud.callFunctionInBackground("sendDriverFeedback", params, (FunctionCallback<Object>) (object, e) -> {

                    // The progress dialog is closed for both outcomes. On error the sheet stays
                    // open with the server message, so the input is kept for another try; a sheet
                    // closed meanwhile (back) shows nothing.
                    hideProgressDialog();

                    if(e == null) {
                        dismiss();
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Nothing is sent and the progress dialog is never shown on this path.
                Toast.makeText(getActivity(), getString(R.string.contact_us_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
