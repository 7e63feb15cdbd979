/*
 * A bottom sheet lets the driver confirm a customer's location for an order, using the "LatLong"
 * and "orderID" arguments. It cannot be cancelled by touch or back press. When location permission
 * is granted, the pinned coordinates are turned into an address off the main thread for display.
 * Save sends the coordinates, plus any street, building or flat the driver typed, to the Parse
 * cloud function "driver_share_location". On success it navigates to the multi-order screen and
 * closes the sheet. On failure it shows the error and lets the driver retry.
 */
package com.cyvolia.utracdriver.driver.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class UpdateCustomerLocation extends BottomSheetDialogFragment {
    TextView pinLocation, streetName, buildingNum, flatNum;
    Button saveBtn;
    LatLng location;
    NavController navController;
    /**
     * Read from the arguments; saveUpdate calls isEmpty on it, so it must be present.
     */
    String orderID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.update_address, container, false);
        // The controller is found through the activity's nav_host_fragment, which the success path
        // navigates with.
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
        // Outside touches and back presses are both blocked, so in this class the sheet closes
        // only through dismiss() after a successful save.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        location = getArguments().getParcelable("LatLong");
        orderID = getArguments().getString("orderID");
        setCancelable(false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paints the sheet's container (the content view's parent) white behind the inflated
        // layout.
        if (getView() != null)
            ((View) getView().getParent()).setBackgroundColor(Color.WHITE);

    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // FLAG_DIM_BEHIND stays set but at zero strength, so the screen behind the sheet
                // is not darkened.
                windowParams.dimAmount = 0.0f;
                windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(windowParams);
            }
        }
    }

    private void initViews(View view) {
        pinLocation = view.findViewById(R.id.pin_location_txt);
        streetName = view.findViewById(R.id.street_name);
        buildingNum = view.findViewById(R.id.building_num);
        flatNum = view.findViewById(R.id.flat_num);
        saveBtn = view.findViewById(R.id.save_btn);
        // The address lookup runs only if fine or coarse location is granted and coordinates were
        // passed; otherwise the pin text keeps its layout value.
        if ((ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && location != null) {

            // The geocoding lookup runs in the background; onPostExecute writes the result on the
            // main thread.
            new AsyncTask<Object, Object, String>() {
                @Override
                protected String doInBackground(Object... params) {

                    return LocationUtils.
                            getLocalAddressFromLocation(getActivity(), new LatLng(location.latitude, location.longitude));
                }

                @Override
                public void onPostExecute(String address) {
                    pinLocation.setText(address);
                }
            }.execute();
        }

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUpdate();
            }
        });
    }

    private void saveUpdate() {
        // Disabling first stops repeat submissions; only the error callback turns the button back
        // on. If orderID is empty or location is null, no call is made and the button stays
        // disabled.
        saveBtn.setEnabled(false);
        String street = String.valueOf(streetName.getText());
        String building = String.valueOf(buildingNum.getText());
        String flat = String.valueOf(flatNum.getText());
        if (!orderID.isEmpty() && location != null) {
            HashMap<String, Object> map = new HashMap<>();
            // order_id, latitude and longitude are always sent; each optional field is added only
            // when non-empty. Street "King St", building "" and flat "4" send street and
            // flat_number but no building_number.
            map.put("order_id", orderID);
            map.put("latitude", location.latitude);
            map.put("longitude", location.longitude);
            if (!street.isEmpty())
                map.put("street", street);
            if (!building.isEmpty())
                map.put("building_number", building);
            if (!flat.isEmpty())
                map.put("flat_number", flat);

            ParseCloud.callFunctionInBackground("driver_share_location", map, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        // Navigation happens before dismiss, so the multi-order screen is reached
                        // while the sheet closes.
                        navController.navigate(R.id.action_driverHomeFragment_to_multiOrderaFragment);
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        saveBtn.setEnabled(true);
                    }
                }
            });
        }
    }
}
