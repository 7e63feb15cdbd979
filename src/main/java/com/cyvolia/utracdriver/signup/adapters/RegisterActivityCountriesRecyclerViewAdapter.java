/*
 * Shows a searchable list of countries, each row a name and a checkbox, and reports the pick to
 * the hosting RegisterActivity. The constructor uses the caller's list as the displayed list and
 * copies it into a master list. Binding reads only the displayed list, and filter rebuilds it from
 * the copy. A checkbox click stores the country's name and code, which getCountryName and
 * getCountryCode then return.
 */
package com.cyvolia.utracdriver.signup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.signup.activities.RegisterActivity;
import com.cyvolia.utracdriver.signup.objects.CountryObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterActivityCountriesRecyclerViewAdapter extends

        RecyclerView.Adapter<RegisterActivityCountriesRecyclerViewAdapter.ViewHolder> {

    /**
     * Full copy taken at construction; filter always searches this, so a narrowed result can widen
     * again.
     */
    private List<CountryObject> filterCountriesList = new ArrayList<>();
    /**
     * The caller's own list, cleared and refilled in place by filter, so the caller sees the
     * filtered contents too.
     */
    private List<CountryObject> countriesList;
    private Context context;
    private String selectedCountry;
    private String selectedCode;

    public RegisterActivityCountriesRecyclerViewAdapter(Context context, List<CountryObject> countriesList) {
        this.countriesList = countriesList;
        this.filterCountriesList.addAll(countriesList);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_gallery_geo_span_filter_list_item, null);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvName.setText(countriesList.get(position).getName());
        // Set on every bind, so a recycled row is ticked only when its name equals the last
        // clicked country.
        holder.chkSelected.setChecked(countriesList.get(position).getName().equals(selectedCountry));
        // The tag hands the row's current country to the click listener, which is attached once
        // per holder and cannot capture a position.
        holder.chkSelected.setTag(countriesList.get(position));
    }

    @Override
    public int getItemCount() {
        return countriesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public CheckBox chkSelected;

        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.contactname);
            chkSelected = itemView.findViewById(R.id.contactcheck);
            chkSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox cb = (CheckBox) v;
                    CountryObject country = (CountryObject) cb.getTag();

                    country.setSelected(true);

                    // selectedCode holds the dial code that JsonHelper stores via setCode; the
                    // constructor's context must be a RegisterActivity for the cast below.
                    selectedCountry = country.getName();
                    selectedCode = country.getCode();
                    ((RegisterActivity)context).doneSelectCountry();

                }
            });
        }

    }

    public String getCountryName(){
        return selectedCountry;
    }

    public String getCountryCode(){
        return selectedCode;
    }

    public void filter(String s) {
        // Case-insensitive substring match in the default locale: "an" keeps any name containing
        // "an" or "AN", and an empty string restores every country.
        s = s.toLowerCase(Locale.getDefault());
        countriesList.clear();
        if (s.length() == 0) {
            countriesList.addAll(filterCountriesList);
        } else {
            for (CountryObject country : filterCountriesList) {
                String name = country.getName().toLowerCase(Locale.getDefault());
                if (name.contains(s)) {
                    countriesList.add(country);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live displayed list, so later filter calls change what the caller holds.
     */
    public List<CountryObject> getCountryObjectList(){
        return countriesList;
    }

}
