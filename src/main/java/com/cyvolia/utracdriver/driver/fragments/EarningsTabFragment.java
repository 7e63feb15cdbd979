/*
 * Hosts a two-tab earnings screen, with balance and reports pages, in a ViewPager and shows the
 * current user's balance above it. The balance is fetched in the background from the logged-in
 * Parse user and shown to two decimals. A failed fetch shows its message in a toast instead.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvolia.utracdriver.R;
import com.google.android.material.tabs.TabLayout;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class EarningsTabFragment extends Fragment {
    /**
     * The page count returned by getCount(). getItem and getPageTitle handle only positions 0 and
     * 1, so this value must stay in step with them.
     */
    public static int int_items = 2;
    public ViewPager viewPager;
    public TabLayout tabLayout;


    private TextView balanceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_earnings_tab, container, false);

        initViews(v);

        return v;
    
    }

    private void initViews(View view) {
        
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // setupWithViewPager builds the tabs from the adapter, so tabs 0 and 1 exist for getTabAt
        // only after this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(getString(R.string.earnings_tab_1));
        tabLayout.getTabAt(1).setText(getString(R.string.earnings_tab_2));

        balanceText = view.findViewById(R.id.textView16);

        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {

            currentUser.fetchInBackground((GetCallback<ParseObject>) (object, e) -> {

                if (object != null) {
                    Number balance = object.getNumber("balance");

                    if (balance != null) {

                        Log.i("balance", balance.toString());

                        // Parses the number's text and formats it with %.2f, e.g. 7.5 becomes
                        // "7.50"; the decimal mark follows the default locale.
                        String formatted = String.format("%.2f", Double.parseDouble(balance.toString()));

                        balanceText.setText(formatted);
                    }
                } else if (e != null && getActivity() != null) {
                    // Runs only when no object came back and an error did, and only while an
                    // activity is attached.
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Creates a new page fragment per position: 0 gives BalanceFragment, 1 gives ReportsFragment,
     * and any other position gets null.
     */
    class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new BalanceFragment();
                case 1:
                    return new ReportsFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return int_items;
        }


        /**
         * Supplies the same titles that initViews sets on the tabs.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return getString(R.string.earnings_tab_1);
                case 1:
                    return getString(R.string.earnings_tab_2);
            }
            return null;
        }

    }

}
