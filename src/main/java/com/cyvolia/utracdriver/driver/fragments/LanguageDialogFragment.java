/*
 * Lets the user pick one of three app languages, Arabic, English or Turkish, in a bottom sheet,
 * and applies it by restarting the app at WelcomeActivity. Clicking a row calls its toggle with
 * true, which first turns the other two rows off, marks its own row with the check image and
 * primary color, and records its code in selectedLanguage. The submit button saves that code
 * through LocaleHelper, starts WelcomeActivity and finishes the activities of the task. The sheet
 * opens with the saved language marked, falling back to English.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.helpers.LocaleHelper;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class LanguageDialogFragment extends BottomSheetDialogFragment {

    ConstraintLayout arabicLayout;
    ConstraintLayout englishLayout;
    ConstraintLayout turkishLayout;
    TextView arabicText;
    TextView englishText;
    TextView turkishText;
    ImageView arabicImage;
    ImageView turkishImage;
    ImageView englishImage;
    Button submitButton;
    /**
     * The language code written by the toggles and saved on submit. It starts as "en" and holds
     * the last row turned on.
     */
    String selectedLanguage = "en";
    ProgressDialog pd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        // Back closes the sheet, but touches outside it do not.
        getDialog().setCancelable(true);


        initViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null)
            ((View) getView().getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();

                // A dim amount of 0, with FLAG_DIM_BEHIND still set, leaves the screen behind the
                // sheet undimmed.
                wlp.dimAmount = 0;
                wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(wlp);
            }
        }
    }


    /**
     * Builds and shows a new progress dialog on each call, stored in pd, using "loading" when no
     * message is given.
     */
    private void showProgressDialog(String message) {


        pd = new ProgressDialog(getActivity());
        pd.setCanceledOnTouchOutside(false);
        if (message == null) {
            message = "loading";
        }
        pd.setMessage(message);
        pd.show();
    }

    private void hideProgressDialog() {

        pd.hide();
    }

    private void initViews(View view) {

        submitButton = view.findViewById(R.id.button);
        arabicLayout = view.findViewById(R.id.constraintLayout7);
        englishLayout = view.findViewById(R.id.constraintLayout71);
        turkishLayout = view.findViewById(R.id.constraintLayout711);
        arabicText = view.findViewById(R.id.arabicText);
        englishText = view.findViewById(R.id.englishText);
        turkishText = view.findViewById(R.id.turkishText);
        arabicImage = view.findViewById(R.id.imageView17);
        englishImage = view.findViewById(R.id.imageView171);
        turkishImage = view.findViewById(R.id.imageView1711);

        arabicLayout.setOnClickListener(v -> {

            toggleArabic(true);
        });

        englishLayout.setOnClickListener(v -> {
            toggleEnglish(true);
        });

        turkishLayout.setOnClickListener(v -> {
            toggleTurkish(true);
        });
        submitButton.setOnClickListener(v -> {

            // The locale is saved before WelcomeActivity starts so the new activity is created in
            // the chosen language. finishAffinity then closes this task's activities so none keep
            // the old language.
            LocaleHelper.setLocale(getActivity(), selectedLanguage);
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
            getActivity().finishAffinity();
        });

        // Reads the saved language; "tr" and "ar" mark their rows, and any other value, or none,
        // marks English.
        String selectedLanguage = LocaleHelper.getLanguage(getActivity());

        if (selectedLanguage != null)
            if (selectedLanguage.equals("en")) {

                toggleEnglish(true);
            } else if (selectedLanguage.equals("tr")) {

                toggleTurkish(true);
            } else if (selectedLanguage.equals("ar")) {
                toggleArabic(true);
            } else {
                toggleEnglish(true);
            }
        else {

            toggleEnglish(true);
        }
    }

    /**
     * Passing false only unmarks this row. Passing true first unmarks the other two, so exactly
     * one row stays marked. The false calls never call another toggle, which stops the mutual
     * calls from looping.
     */
    private void toggleArabic(boolean isChecked) {

        if (isChecked) {
            toggleEnglish(false);
            toggleTurkish(false);
            arabicImage.setVisibility(View.VISIBLE);
            arabicText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));;
            selectedLanguage = "ar";
        } else {
            arabicImage.setVisibility(View.INVISIBLE);
            arabicText.setTextColor(ContextCompat.getColor(getActivity(),R.color.black));
        }
    }

    /**
     * Works like toggleArabic for the English row, recording "en" when turned on.
     */
    private void toggleEnglish(boolean isChecked) {

        if (isChecked) {
            toggleArabic(false);
            toggleTurkish(false);
            englishImage.setVisibility(View.VISIBLE);
            englishText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
            selectedLanguage = "en";
        } else {
            englishImage.setVisibility(View.INVISIBLE);
            englishText.setTextColor(ContextCompat.getColor(getActivity(),R.color.black));
        }
    }

    /**
     * Works like toggleArabic for the Turkish row, recording "tr" when turned on.
     */
    private void toggleTurkish(boolean isChecked) {
        if (isChecked) {
            toggleArabic(false);
            toggleEnglish(false);
            turkishImage.setVisibility(View.VISIBLE);
            turkishText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));;
            selectedLanguage = "tr";
        } else {
            turkishImage.setVisibility(View.INVISIBLE);
            turkishText.setTextColor(ContextCompat.getColor(getActivity(),R.color.black));
        }
    }
}
