/*
 * Shows a single text, passed in the "value" argument, on a simple page. onCreateView inflates the
 * layout and keeps its TextView, and onViewCreated, which runs after it, fills in the text.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvolia.utracdriver.R;

public class ReportDurationFragment extends Fragment {

    TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_report_duration, container, false);
        textView = rootView.findViewById(R.id.textView);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments bundle must be set by whoever creates this fragment; a missing "value" key
        // leaves the layout's own text.
        String durationText = getArguments().getString("value");

        if (durationText != null) {

            textView.setText(durationText);
        }

    }
}
