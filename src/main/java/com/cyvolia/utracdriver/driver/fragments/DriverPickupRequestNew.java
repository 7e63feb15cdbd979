/*
 * Shows an incoming delivery order to the driver as a bottom sheet that cannot be cancelled, and
 * lets the driver accept or reject it. The order arrives as a parcelable argument. onCreateView
 * registers on the app's event bus, opens a live-query subscription on the order's
 * ShopRelatedOrders record, loads the country profile used for currency text, and fills the views.
 * If the record's status leaves "created" while the sheet is open, the parent DriverHomeFragment
 * is told the order was taken and the sheet closes. onDismiss hands the accepted order, or null,
 * back to that parent, and onDestroy unsubscribes and disconnects the live-query client.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.utils.TimeUtils;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.parse.FunctionCallback;
import com.parse.LiveQueryException;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseLiveQueryClientCallbacks;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SubscriptionHandling;
import com.squareup.otto.Bus;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class DriverPickupRequestNew extends BottomSheetDialogFragment {

    String country;
    CountryProfile countryProfile;
    Button acceptButton;
    Button rejectButton;
    TextView orderPrice;
    TextView totalPriceDelivery;
    TextView earningsText;
    OrderEntity orderEntity;
    ParseLiveQueryClient parseLiveQueryClient;
    ParseQuery<ParseObject> parseQuery;
    /**
     * Set when the live-query socket drops without the code asking for it, and cleared on connect
     * and in onDestroy. The reconnect timer acts only if this is still true when it ends.
     */
    boolean reconnect;
    TextView shopNameText;
    TextView shopAddressText;
    TextView buyerAddressLocation;


    private FusedLocationProviderClient fusedLocationClient;

    ImageView senderImage;
    /**
     * True only after the accept button is pressed. onDismiss reads it to choose between passing
     * the order on and clearing the parent's static order fields.
     */
    boolean isPicked;
    TextView yourLocationText;

    private Bus bus;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_driver_pickup_request_new, container, false);
        // Neither tapping outside nor pressing back closes the sheet, so it ends only through
        // accept, reject or the order being taken.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        // Must be read before subscribe(), which does nothing when the order is null, and before
        // initViews(), which reads its fields.
        orderEntity = getArguments().getParcelable("order_entity");

        registerBus();


        subscribe();

        // The saved country picks the CountryProfile whose currency is appended to each price
        // shown in initViews().
        country = ConfigPreferences.getString(ConfigPreferences.getPreferences(getContext()), "Country");
        countryProfile = CountryProfile.getInstance(getContext(), country);

        if (getActivity() != null) {
            // The location client is created only while an activity is attached; initViews() uses
            // it to fetch the last known location.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }

        initViews(view);



        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing the parent container's background lets the layout's own shape show instead of
        // the bottom sheet's default background.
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
     * Connects a live-query client for the saved country and subscribes to the single
     * ShopRelatedOrders row whose objectId is this order's id. Callbacks arrive off the main
     * thread, so each one reposts its work with runOnUiThread, and only while the fragment still
     * has an activity.
     */
    private void subscribe()
    {
        if (orderEntity != null) {

            try {
                // The client is built once per fragment; a later call reuses it and only adds a
                // new subscription.
                if (parseLiveQueryClient == null) {
                    String country = ConfigPreferences.getString(ConfigPreferences.getPreferences(requireContext()), "Country");
                    // A malformed URI from App.PARSE_SUBSCRIBE is caught below and only printed,
                    // leaving the client unset.
                    parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(new URI(App.PARSE_SUBSCRIBE(country, getContext())));

                    parseLiveQueryClient.registerListener(new ParseLiveQueryClientCallbacks() {
                        @Override
                        public void onLiveQueryClientConnected(ParseLiveQueryClient client) {

                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.d("reached", "onLiveQueryClientConnected");
                                        // A successful connect cancels any pending reconnect from
                                        // a timer started by an earlier drop.
                                        reconnect = false;

                                    }
                                });
                        }

                        @Override
                        public void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated) {

                            // The code's own disconnect (onDestroy) stays closed.
                            if (getActivity() != null && !userInitiated)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.d("reached", "onLiveQueryClientDisconnected");
                                        reconnect = true;

                                        // Every dropped connection starts its own timer. The
                                        // reconnect runs only if no connect happened before the
                                        // timer ends.
                                        startTimer();
                                    }
                                });
                        }

                        @Override
                        public void onLiveQueryError(ParseLiveQueryClient client, LiveQueryException reason) {
                        }

                        @Override
                        public void onSocketError(ParseLiveQueryClient client, Throwable reason) {
                        }
                    });
                }

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            parseQuery = ParseQuery.getQuery("ShopRelatedOrders");
            // Matching on objectId narrows the subscription to this one order, so every event
            // received concerns it.
            parseQuery.whereEqualTo("objectId", orderEntity.getOrderId());
            SubscriptionHandling<ParseObject> subscriptionHandling = parseLiveQueryClient.subscribe(parseQuery);

            // Listen for ParseQuery events
            subscriptionHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
                @Override
                public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, ParseObject object) {

                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Log.d("reached", "changed");

                                // Any status other than "created", whatever its value, means the
                                // order is no longer open, so the parent shows the order-taken
                                // message before the sheet closes.
                                if (object != null && !object.getString("status").equals("created")) {

                                    if (getActivity() != null) {
                                        ((DriverHomeFragment) getParentFragment()).showOrderErrorDialog(getString(R.string.order_taken));
                                    }
                                    // Allowing state loss closes the sheet also once the fragment
                                    // state is saved (app in the background), so a taken order
                                    // cannot still be accepted.
                                    try {
                                        dismissAllowingStateLoss();
                                    }
                                    catch (IllegalStateException ignored){}
                                }
                            }
                        });
                }
            });

        }

    }


    /**
     * Waits TimeUtils.socketReconnectTimer seconds, multiplied by 1000 into milliseconds (5 gives
     * 5000 ms with empty one-second ticks). It then reconnects only if reconnect is still true.
     */
    private void startTimer()
    {
        new CountDownTimer(TimeUtils.socketReconnectTimer * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                if (reconnect) {
                    parseLiveQueryClient.reconnect();
                }
            }
        }.start();
    }

    /**
     * Registers with the application's Otto bus. onDestroyView unregisters, so these two calls
     * stay paired, and an activity must be attached here.
     */
    private void registerBus() {

        bus = ((App) getActivity().getApplication()).getBus();
        bus.register(this);
    }

    /**
     * Binds the views, starts the lookup of the driver's own address, wires accept and reject, and
     * fills in the order text with each price written as amount, space, currency.
     */
    private void initViews(View view) {

        orderPrice = view.findViewById(R.id.textView12);
        totalPriceDelivery = view.findViewById(R.id.textView14);
        earningsText = view.findViewById(R.id.textView15);
        shopNameText = view.findViewById(R.id.textView8);
        shopAddressText = view.findViewById(R.id.textView32);
        buyerAddressLocation = view.findViewById(R.id.textView42);
        acceptButton = view.findViewById(R.id.button);
        rejectButton = view.findViewById(R.id.button2);
        senderImage = view.findViewById(R.id.imageView4);
        yourLocationText = view.findViewById(R.id.textView22);


        // Either fine or coarse location permission is enough to ask for the last known location.
        // With neither, the your-location text keeps what the layout sets.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Reverse geocoding runs on a background thread in LocalAddressTask,
                            // which writes its result into yourLocationText.
                            new LocalAddressTask(DriverPickupRequestNew.this, location).execute();
                        }


                    });
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before dismiss() so that onDismiss sees it and passes the order to the
                // parent.
                isPicked = true;

                dismiss();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the parent's pending order here, and again in onDismiss because
                // isPicked stays false, leaves no stale order after a reject.
                DriverHomeFragment.newOrder = null;
                dismiss();
            }
        });

        try {

            // A NumberFormatException while building this text leaves earningsText as it was.
            earningsText.setText(orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency());

        } catch (NumberFormatException ignored) {

        }

        // Each text is set only when the order carries that value; otherwise the layout's default
        // stays.
        if (orderEntity.getSenderFullAddress() != null)
            shopAddressText.setText(orderEntity.getSenderFullAddress());

        if (orderEntity.getSenderName() != null)
            shopNameText.setText(orderEntity.getSenderName());

        if (orderEntity.getReceiverFullAddress() != null) {

            setBuyerAddress(orderEntity.getReceiverFullAddress());
        }

        String payer = orderEntity.getPayer();
        // Orders with no payer are treated as paid by the receiver.
        if (payer == null) {
            payer = "receiver";
        }

        if (orderEntity.getSenderIcon() != null) {
            // The sender icon is loaded at 400x400 and, on success, redrawn as a circle.
            Picasso.get().load(orderEntity.getSenderIcon())
                    .resize(400, 400)
                    .into(senderImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            Bitmap bitmap = ((BitmapDrawable) senderImage.getDrawable()).getBitmap();
                            if (bitmap != null) {

                                try {
                                    RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                    // A corner radius of half the width turns a square bitmap into
                                    // a circle, e.g. 400 wide gives radius 200. getResources()
                                    // throws IllegalStateException once the fragment is detached;
                                    // that is caught and leaves the square image.
                                    imageDrawable.setCornerRadius(bitmap.getWidth() / 2);
                                    senderImage.setImageDrawable(imageDrawable);
                                }
                                catch (IllegalStateException ignored){}
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }


        // The payer decides which price goes where. When the receiver pays, orderPrice shows the
        // order price and totalPriceDelivery the total; otherwise the two are swapped.
        boolean isReceiverPayer = payer.equals("receiver");

        try {
            if (isReceiverPayer) {

                orderPrice.setText(orderEntity.getOrderPrice() + " " + countryProfile.getCurrency());
                totalPriceDelivery.setText(orderEntity.getTotalPrice() + " " + countryProfile.getCurrency());
                earningsText.setText(orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency());
            } else {

                orderPrice.setText(orderEntity.getTotalPrice() + " " + countryProfile.getCurrency());
                totalPriceDelivery.setText(orderEntity.getOrderPrice() + " " + countryProfile.getCurrency());
                earningsText.setText(orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency());


            }
        } catch (NumberFormatException ignored) {

        }
    }


    private void setBuyerAddress(String address) {

        buyerAddressLocation.setText(address);
    }

    /**
     * Runs after accept, after reject, and when the sheet closes because the order was taken. It
     * acts only while the parent is attached to an activity. An accepted order goes to
     * dialogDismissed; otherwise the parent's static newOrder and currentOrder are cleared and
     * dialogDismissed gets null.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        DriverHomeFragment fragment = (DriverHomeFragment) getParentFragment();
        if (fragment != null) {
            if (fragment.getActivity() != null) {
                if (isPicked) {
                    ((DriverHomeFragment) getParentFragment()).dialogDismissed(orderEntity);
                } else {
                    DriverHomeFragment.newOrder= null;
                    DriverHomeFragment.currentOrder = null;
                    ((DriverHomeFragment) getParentFragment()).dialogDismissed(null);
                }
            }
        }
    }


    /**
     * Asks the getEta cloud function for a traffic-aware ETA between two points, without route
     * geometry, and returns at once when the origin is null.
     */
    private void sendRouteRequest(LatLng dest, LatLng orig, String orderType) {

        if (orig == null) {

            return;
        }


        HashMap<String, Object> routeParams = new HashMap<>();
        routeParams.put("from", new ParseGeoPoint(orig.latitude, orig.longitude));
        routeParams.put("to", new ParseGeoPoint(dest.latitude, dest.longitude));
        routeParams.put("with_traffic", true);
        routeParams.put("with_route", false);

        ParseCloud.callFunctionInBackground("getEta", routeParams, (FunctionCallback<ParseObject>) (object, e) -> {

            if (e == null) {
                String duration = object.getString("eta_text");

                if (duration != null && !orderType.equals("to shop")) {
                    orderType.equals("to buyer");
                }
            }
        });

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerBus() in onCreateView.
        bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reconnect timer still running from an earlier drop finds nothing to reconnect.
        reconnect = false;
        unsubscribeFromOrder();
    }

    /**
     * Does nothing when subscribe() never created a client; the query is unsubscribed only if one
     * was built.
     */
    private void unsubscribeFromOrder() {

        if (parseLiveQueryClient != null) {
            if (parseQuery != null) {
                parseLiveQueryClient.unsubscribe(parseQuery);
            }

            parseLiveQueryClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }
}
