/*
 * Lists the driver's balance transactions, fetched page by page from a Parse Cloud function. It
 * shows a spinner on the first load, and an empty-state image and text when nothing usable comes
 * back. getData(true) resets the list and asks for the first page. The scroll listener calls
 * getData(false) near the end of the list while the server's total count exceeds the rows held,
 * sending the current row count as skip. While more rows remain, the callback appends a pagination
 * placeholder that BalanceAdapter draws as a loading row, and the next response removes it before
 * appending. isLoading blocks overlapping requests, and an Otto refresh event reloads everything
 * from the start.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.adapters.BalanceAdapter;
import com.cyvolia.utracdriver.driver.entities.BalanceEntity;
import com.cyvolia.utracdriver.driver.views.CustomGridLayoutManager;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.fragments.BaseFragment;
import com.cyvolia.utracdriver.main.live.ReportRefreshService;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BalanceFragment extends BaseFragment implements BalanceAdapter.OnCardClicked {

    ProgressBar progressBar;
    LinearLayoutManager cardLayoutManager;
    RecyclerView recyclerView;
    ImageView noDataImage;
    TextView noDataText;
    BalanceAdapter adapter;

    String country;
    CountryProfile countryProfile;

    /**
     * A new page is requested once the last visible position comes within visibleThreshold rows of
     * the item count. The onScrolled method refreshes lastVisibleItem and totalItemCount on each
     * scroll.
     */
    private int visibleThreshold = 2, lastVisibleItem, totalItemCount;
    /**
     * hasPagination is true while the last entity is the loading placeholder. It keeps that row
     * out of the real row count.
     */
    private boolean isLoading,hasPagination;
    private TextView tripCounts;
    /**
     * count is the server's total from the latest response. countableTrips starts at that total
     * and drops by one for each "Canceled Order" row in the same response, and it is only logged.
     */
    int count = 0,countableTrips = 0;

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This cast relies on initViews having installed a CustomGridLayoutManager.
            CustomGridLayoutManager layoutManager = (CustomGridLayoutManager) recyclerView.getLayoutManager();
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // Example: with 10 items and last visible position 8, 10 <= 8 + 2 holds, so the check
            // passes unless a request is already running.
            if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                int itemCount = adapter.getItemCount();
                // Example: with 11 items including the placeholder, currentSize is 10. A server
                // count of 25 exceeds it, so the next page loads.
                int currentSize = hasPagination?itemCount-1:itemCount;
                if (count>currentSize){
                    getData(false);
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_balance, container, false);
        initViews(view);
        // The first load runs only after initViews, because getData uses the adapter, the progress
        // bar and the empty-state views.
        getData(true);
        return view;
    }

    /**
     * Card taps reach this method from BalanceAdapter, and it currently takes no action.
     */
    @Override
    public void OnCardClicked(BalanceEntity balance, View view) {

    }

    private void initViews(View view) {
        this.progressBar = view.findViewById(R.id.progressBar16);
        this.noDataImage = view.findViewById(R.id.imageView75);
        this.noDataText = view.findViewById(R.id.textView159);
        cardLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView = view.findViewById(R.id.recyclerView);

        // A single-column grid manager, which the scroll listener casts to this exact type.
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(onScrollListener);

        // The country saved in preferences selects the CountryProfile instance.
        country = ConfigPreferences.getString(ConfigPreferences.getPreferences(getContext()), "Country");
        countryProfile = CountryProfile.getInstance(getContext(), country);
        adapter = new BalanceAdapter(this);
        recyclerView.setAdapter(adapter);

    }

    private void getData(boolean isFirstTime) {
        // Setting isLoading before the request starts stops scroll events from firing a second
        // request meanwhile.
        isLoading = true;
        noData(false);
        if (isFirstTime){
            progressBar.setVisibility(View.VISIBLE);
            clearData();
            adapter.entities.clear();
            adapter.notifyDataSetChanged();
            hasPagination = false;
        }

        HashMap<String, Object> params = new HashMap<>();

        if (!isFirstTime){
            // The trailing placeholder is not a real row, so one is subtracted. Ten rows plus the
            // placeholder give skip 10, and an empty list is clamped to 0.
            int skip = adapter.getItemCount()-1;
            params.put("skip",skip>=0?skip:0);
        }

        params.put("reporttype","balancesheet");

        ParseCloud.callFunctionInBackground("testGetDriverBalanceSheetFromOrder", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // isLoading is cleared on every response, including errors, so later scrolling can
                // request again.
                isLoading = false;
                if (e==null){

                    // Handling Pagination
                    if (!isFirstTime) {
                        try {
                            // The placeholder is removed before new rows are appended, so those
                            // rows follow the real data. An empty list makes get throw
                            // IndexOutOfBoundsException, which the catch below does not list.
                            if (adapter.entities.get(adapter.getItemCount() - 1).isPagination()) {
                                adapter.entities.remove(adapter.getItemCount() - 1);
                                adapter.notifyDataSetChanged();
                                hasPagination = false;
                            }
                        } catch (NullPointerException | ArrayIndexOutOfBoundsException npe) {
                        }
                    }

                // A non-list response is read as a map holding "aggregatedSheet" and "count". A
                // list or null response shows the empty state.
                if (object != null && !(object instanceof ArrayList)){

                    HashMap<String, Object> data = (HashMap<String, Object>) object;
                    HashMap<String, Object> aggregate = (HashMap<String, Object>) data.get("aggregatedSheet");
                    if (aggregate != null) {

                        // The response's count must arrive as an Integer, or this cast throws.
                        count = (Integer) data.get("count");
                        countableTrips = count;

                        ArrayList<HashMap<String, Object>> transaction = (ArrayList<HashMap<String, Object>>) aggregate.get("transaction");

                        for (int i=0;i<transaction.size();i++){
                            HashMap<String, Object> balanceMap = transaction.get(i);
                            Log.i("testEarning",balanceMap.toString());
                            BalanceEntity balance = new BalanceEntity();
                            balance.setBalanceId((String) balanceMap.get("transacion_id"));
                            balance.setBalanceDate((Date) balanceMap.get("created_at"));
                            balance.setBalanceText((String) balanceMap.get("notes"));
                            balance.setImageUrl((String)balanceMap.get("image_url"));
                            if(((String) balanceMap.get("notes")).equalsIgnoreCase("Canceled Order")){
                                countableTrips--;
                            }

                            double doubleValue = 0;

                            // The string "null" in place of an amount is kept as 0.
                            if (!balanceMap.get("amount").toString().equalsIgnoreCase("null")) {
                                doubleValue = Double.parseDouble(String.valueOf(balanceMap.get("amount")));
                                Log.i("testBalance",balanceMap.get("amount").toString());
                            }
                            balance.setBalanceValue(doubleValue);

                                // Debit and credit both map to "delivery", and both adjustment
                                // codes map to "adjustment". Any other code is logged and leaves
                                // the type unset.
                                switch (((String) balanceMap.get("type")) ) {
                                case "TR_DEBIT":
                                    balance.setBalanceType("delivery");
                                    break;
                                case "TR+ADJ":
                                    balance.setBalanceType("adjustment");
                                    break;
                                case "TR-ADJ":
                                    balance.setBalanceType("adjustment");
                                    break;
                                case "TR_DEPOSIT":
                                    balance.setBalanceType("deposit");
                                    break;
                                case "TR_CREDIT":
                                    balance.setBalanceType("delivery");
                                    break;
                                default:
                                    Log.d("reached","type: "+balanceMap.get("type"));
                                    break;
                            }

                            if((balanceMap.get("order_number"))!=null) {
                                String orderNumber = String.valueOf((balanceMap.get("order_number")));
                                if(orderNumber != null)
                                    balance.setOrderNumber(orderNumber);
                            }

                            adapter.entities.add(balance);
                            // The notification uses the row's new last index, so the RecyclerView
                            // animates only the appended row.
                            adapter.notifyItemInserted(adapter.getItemCount()-1);
                            adapter.notifyItemRangeChanged(i,1);
                            progressBar.setVisibility(View.GONE);
                        }

                        Log.i("tripCountsAll",countableTrips+"");

                        // The placeholder is added only while the server reports more rows than
                        // are held and at least one row exists. With count 25 and 10 rows, this
                        // makes 11 items.
                        if (count > adapter.getItemCount() && adapter.getItemCount()>0) {
                            BalanceEntity balance = new BalanceEntity("pagination");
                            adapter.entities.add(balance);
                            adapter.notifyItemInserted(adapter.getItemCount() - 1);
                            adapter.notifyItemRangeChanged(adapter.getItemCount() - 1, 1);
                            hasPagination = true;
                        }

                        // A response whose transaction list is empty, on a list that was already
                        // empty, shows the empty state.
                        if (adapter.entities.size()==0){
                            noData(true);
                        }

                    }else {
                        noData(true);
                    }
                }else {
                    noData(true);
                }
            }else {
                    Log.d("reached","error: "+e.getCode());
                    noData(true);
                }
    }
        });

    }

    @Subscribe
    public void getReportRefreshMessage(ReportRefreshService.GetReportRefreshResponse event) {
        getData(true);
    }

    private void noData(boolean show) {
        if (show) {
            // Showing the empty state also clears every row, so an error on a later page wipes the
            // rows already listed.
            adapter.entities.clear();
            adapter.notifyDataSetChanged();

            noDataText.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
        }
    }


    /**
     * Empties the adapter's list and redraws it, without touching the pagination flags or the
     * empty-state views.
     */
    private void clearData() {
        adapter.entities.clear();
        adapter.notifyDataSetChanged();
    }
}
