/*
 * Shows a driver's trip count, earnings, credit and a bar chart for one day, week or month,
 * fetched from the Parse cloud function "getDriverReport". onCreateView inflates the layout and
 * initViews wires the views and styles the chart. Choosing a spinner item or tapping the previous
 * or next arrow changes the shared reportType and reportDate fields; then setDateText redraws the
 * period label and getData requests the report. The callback fills the text views, with amounts in
 * two decimals followed by the country's currency, and passes the per-bucket values to
 * setReportData to draw the bars.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.DayXAxisFormatter;
import com.cyvolia.utracdriver.driver.MonthXAxisFormatter;
import com.cyvolia.utracdriver.driver.WeekXAxisFormatter;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.fragments.BaseFragment;
import com.cyvolia.utracdriver.main.live.ReportRefreshService;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReportsFragment extends BaseFragment {
    /**
     * Period kind: 1 is day, 2 is week, 3 is month, equal to the spinner position plus one; any
     * other value makes the arrows and the date label do nothing.
     */
    int reportType = 1;
    /**
     * Any instant inside the period being shown; it starts at now and is reset to now whenever the
     * spinner selection changes.
     */
    Date reportDate = new Date();
    TextView tripsText, earningsText, creditText, dateText;
    ImageView previousDateImage, nextDateImage;
    ProgressBar progressBar;
    Spinner spinner;
    int count = 0;
    BarChart barChart;
    String country;
    /**
     * Supplies the currency text appended to the earnings and credit amounts.
     */
    CountryProfile countryProfile;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        // initViews has to run before any click, spinner or refresh callback, because they all use
        // the fields it assigns.
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // text views
        tripsText = view.findViewById(R.id.textView18);
        earningsText = view.findViewById(R.id.textView21);
        creditText = view.findViewById(R.id.textView23);
        previousDateImage = view.findViewById(R.id.imageView11);
        nextDateImage = view.findViewById(R.id.imageView10);
        // Steps back one period of the current kind; in month mode 31 March becomes the last day
        // of February, because Calendar.add clamps the day to the shorter month.
        previousDateImage.setOnClickListener(v -> {
            // go to previous date
            Calendar cal = Calendar.getInstance();
            cal.setTime(reportDate);
            if(reportType == 1) {
                // day
                cal.add(Calendar.DAY_OF_YEAR, -1);
            } else if (reportType == 2) {
                // week
                cal.add(Calendar.DAY_OF_YEAR, -7);
            } else if (reportType == 3) {
                // month
                cal.add(Calendar.MONTH, -1);
            }
            reportDate = cal.getTime();
            setDateText();
            getData();
        });
        // Mirror of the previous arrow; there is no upper bound, so the date can move past today.
        nextDateImage.setOnClickListener(v -> {
            // go to next date
            Calendar cal = Calendar.getInstance();
            cal.setTime(reportDate);
            if(reportType == 1) {
                // day
                cal.add(Calendar.DAY_OF_YEAR, 1);
            } else if (reportType == 2) {
                // week
                cal.add(Calendar.DAY_OF_YEAR, 7);
            } else if (reportType == 3) {
                // month
                cal.add(Calendar.MONTH, 1);
            }
            reportDate = cal.getTime();
            setDateText();
            getData();
        });
        // spinners
        spinner = view.findViewById(R.id.spinner);
        dateText = view.findViewById(R.id.textView17);
        // set spinner adapters
        String[] choices = {getString(R.string.days_report),
                getString(R.string.weeks_report),
                getString(R.string.months_report)};
        if(getActivity() != null) {
            ArrayAdapter<String> aa = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner, choices);
            spinner.setAdapter(aa);
        }
        // getData is called here, by the two arrows and by the refresh event, so the first report
        // request comes from a selection or a refresh.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 map to reportType 1, 2 and 3, matching the order of the
                // choices array.
                reportType = position+1;
                reportDate = new Date();
                setDateText();
                getData();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        progressBar = view.findViewById(R.id.progressBar13);
        // get the app currency
        country = ConfigPreferences.getString(ConfigPreferences.getPreferences(getActivity()), "Country");
        countryProfile = CountryProfile.getInstance(getContext(), country);
        barChart = view.findViewById(R.id.barchart);
        // Chart styling: no bar shadow, grid background, description, legend or left and right
        // axes; only bottom x-axis labels remain, and pinch zoom is on while double-tap zoom is
        // off.
        barChart.setDrawValueAboveBar(true);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);
        barChart.setPinchZoom(true);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawGridBackground(false);
        barChart.getDescription().setEnabled(false);
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSilver3));
        xAxis.setDrawGridLines(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getAxisLeft().setEnabled(false);
        barChart.getLegend().setEnabled(false);
        // Shows the label for the default period before any data arrives: today's date, since
        // reportType starts at 1.
        setDateText();
    }

    /**
     * Formats the label for the current reportType; the formatters are built without a locale, so
     * the month name follows the device's default locale.
     */
    private void setDateText() {
        if(reportType == 1) {
            // day
            SimpleDateFormat format = new SimpleDateFormat("dd / MM / yyyy");
            dateText.setText(format.format(reportDate));
        } else if (reportType == 2) {
            // week
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(reportDate);
            calendar1.setFirstDayOfWeek(Calendar.SATURDAY);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and setFirstDayOfWeek does not
            // change it. Subtracting it modulo 7 from a Wednesday (4) goes back 4 days to the
            // Saturday before; a Saturday (7) stays.
            calendar1.add(Calendar.DATE, -1 * (calendar1.get(Calendar.DAY_OF_WEEK) % 7));
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(calendar1.getTime());
            // The week runs from the Saturday start to the Friday six days later, for example
            // Saturday the 4th to Friday the 10th.
            calendar2.add(Calendar.DATE, 6);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            dateText.setText(format.format(calendar1.getTime()) + " - " + format.format(calendar2.getTime()));
        } else if (reportType == 3) {
            // month
            SimpleDateFormat format = new SimpleDateFormat("MMMM, yyyy");
            dateText.setText(format.format(reportDate));
        }
    }

    /**
     * Element i of the list becomes a bar at x = i, and the formatter chosen by reportType turns
     * that index into an axis label. The bar width of 0.5 of one x unit leaves gaps between bars.
     * Each call replaces the chart's previous data, and animateY runs a one-second animation that
     * redraws it.
     */
    private void setReportData(List<Number> list) {
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        for(int i = 0; i < list.size(); i++) {
            barEntries.add(new BarEntry(i, list.get(i).floatValue()));
        }
        BarDataSet barDataSet = new BarDataSet(barEntries, "");
        if(getActivity() != null) {
            barDataSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        }
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);
        BarData barData = new BarData(dataSets);
        barData.setBarWidth(0.5f);
        barData.setDrawValues(false);
        barChart.setData(barData);
        XAxis xAxis = barChart.getXAxis();
        xAxis.setValueFormatter(reportType == 1?
                new DayXAxisFormatter():
                reportType == 2? new WeekXAxisFormatter():
                        reportType == 3?new MonthXAxisFormatter():
                                new DayXAxisFormatter());
        barChart.animateY(1000);
    }

    /**
     * Sends the current date, type and user id, so a user must be logged in through ParseUser. The
     * progress bar is hidden whatever the result; on an error or a null result nothing else
     * changes, and the previous figures stay visible.
     */
    private void getData() {
        // get the reports...
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, Object> params = new HashMap<>();
        params.put("date", reportDate);
        params.put("type", reportType);
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("getDriverReport", params, (FunctionCallback<Object>) (object, e) -> {
            progressBar.setVisibility(View.GONE);
            if (e == null && object != null) {
                HashMap<String, Object> objectMap = (HashMap<String, Object>) object;
                Log.d("driver report",""+objectMap.toString());
                // The reply must hold "count" as an Integer, and "earnings" and "credit" as any
                // Number type.
                int tripCounts = (int)objectMap.get("count");
                Log.i("tripCounts",""+tripCounts);
                Number earnings = (Number) objectMap.get("earnings");
                Number credit = (Number) objectMap.get("credit");

                tripsText.setText(String.valueOf(tripCounts));
                // Locale.ENGLISH keeps a dot as the decimal separator, so 12.5 is shown as "12.50"
                // followed by the currency.
                earningsText.setText(String.format(Locale.ENGLISH,"%.2f",
                        earnings.doubleValue())+" "+countryProfile.getCurrency());
                creditText.setText(String.format(Locale.ENGLISH,"%.2f",
                        credit.doubleValue())+" "+countryProfile.getCurrency());

                // The chart is redrawn only when "values" is present; otherwise the old bars stay.
                List<Number> values = (List<Number>) objectMap.get("values");
                if(values != null) {
                    setReportData(values);
                }
            }
        });
    }

    /**
     * Otto subscriber method; it reloads the report for the current reportType and reportDate
     * without changing either.
     */
    @Subscribe
    public void getReportRefreshMessage(ReportRefreshService.GetReportRefreshResponse response) {
        Log.d("reached","getReportRefreshMessage");
        getData();
    }

}
