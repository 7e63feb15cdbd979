/*
 * Shows one offered order, passed as the "order_entity" parcelable argument, in a dialog the
 * driver cannot cancel and must answer with accept or reject. onCreateView reads the order and
 * registers on the app's Otto bus. It then opens a Parse Live Query subscription on that order's
 * ShopRelatedOrders row and fills the views from the order and the country profile. If the row's
 * status leaves "created" while the dialog is open, the parent DriverHomeFragment shows an "order
 * taken" dialog and this one closes. onDismiss hands the order to the parent's dialogDismissed on
 * accept, or null otherwise. onDestroy unsubscribes and disconnects the live query client.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.helpers.MapNavigation;
import com.cyvolia.utracdriver.main.live.RouteServices;
import com.cyvolia.utracdriver.main.utils.TimeUtils;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.LiveQueryException;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseLiveQueryClientCallbacks;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SubscriptionHandling;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class DriverPickupRequest extends DialogFragment {

    ConstraintLayout constraintLayout;

    TextView orderNumberText;
    TextView orderPrice;
    TextView totalPriceDelivery;
    TextView earningsText;
    TextView arrivalTimeValue;
    TextView arrivalTimeText;
    ImageView arrivalTimeImage;

    TextView buyerTimeValue;
    TextView buyerTimeText;
    ImageView buyerTimeImage;

    TextView shopNameText;
    TextView shopAddressText;
    TextView buyerAddressLocation;
    TextView totalTimeText;
    Button acceptButton;
    Button rejectButton;

    ImageView senderImage;
    ImageView receiverImage;
    TextView senderText2;
    TextView senderText;
    TextView receiverText;

    OrderEntity orderEntity;

    private Bus bus;
    CountryProfile countryProfile;
    String country;
    /**
     * Request code that startMapNavigation passes to requestPermissions.
     */
    static final int permissionFlag = 444;
    MapNavigation mapNavigation;

    ParseLiveQueryClient parseLiveQueryClient;
    /**
     * Set only by the accept button; onDismiss reads it to decide whether the parent receives the
     * order or null.
     */
    boolean isPicked;

    /**
     * True from a dropped connection until the next connect. The reconnect timer checks it, so a
     * client that has already reconnected is left alone.
     */
    boolean reconnect;
    /**
     * Kept so that unsubscribeFromOrder can remove the same query it subscribed.
     */
    ParseQuery<ParseObject> parseQuery;

    public DriverPickupRequest() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_driver_pickup_request, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        // The fragment must be created with arguments; a null getArguments() throws here.
        orderEntity = getArguments().getParcelable("order_entity");

        registerBus();

        // subscribe runs before the country is read below, so it reads the "Country" preference on
        // its own.
        subscribe();

        SharedPreferences preferences = ConfigPreferences.getPreferences(getContext());
        country = ConfigPreferences.getString(preferences, "Country");
        // The profile supplies the currency appended to every price and earnings text in
        // initViews.
        countryProfile = CountryProfile.getInstance(getContext(), country);
        initViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                // Only the width is forced to full screen; the height follows the content.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

    }

    private void subscribe() {

        // Without an order nothing is subscribed and parseQuery stays null, which
        // unsubscribeFromOrder allows for.
        if (orderEntity != null) {

            try {
                // The client and its listener are created once per fragment instance, so a second
                // call reuses the same connection.
                if (parseLiveQueryClient == null) {
                    String country = ConfigPreferences.getString(ConfigPreferences.getPreferences(requireContext()), "Country");
                    parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(
                            new URI(App.PARSE_SUBSCRIBE(country, getContext())));

                    parseLiveQueryClient.registerListener(new ParseLiveQueryClientCallbacks() {
                        @Override
                        public void onLiveQueryClientConnected(ParseLiveQueryClient client) {
                            // Live query callbacks may arrive off the main thread, so the flag is
                            // changed on the UI thread, and only while the fragment is still
                            // attached.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("reached", "onLiveQueryClientConnected");
                                        reconnect = false;
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated) {
                            // The code's own disconnect (onDestroy) stays closed.
                            if (getActivity() != null && !userInitiated) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("reached", "onLiveQueryClientDisconnected");
                                        reconnect = true;
                                        // Every dropped connection starts a new timer. A connect
                                        // before it expires clears reconnect, so that timer then
                                        // does nothing.
                                        startTimer();
                                    }
                                });
                            }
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

            // objectId is unique, so the subscription follows exactly the one row of this order.
            parseQuery = ParseQuery.getQuery("ShopRelatedOrders");
            parseQuery.whereEqualTo("objectId", orderEntity.getOrderId());
            parseLiveQueryClient.subscribe(parseQuery)
                    .handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
                        @Override
                        public void onEvents(ParseQuery<ParseObject> query, SubscriptionHandling.Event event, final ParseObject object) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("reached", "changed");
                                        if (object != null) {
                                            String status = object.getString("status");
                                            // Any status other than "created" counts as taken; for
                                            // example, a row changed to "accepted" closes the
                                            // dialog.
                                            if (!status.equals("created")) {
                                                if (getActivity() != null) {
                                                    ((DriverHomeFragment) getParentFragment()).showOrderErrorDialog(getString(R.string.order_taken));
                                                }
                                                // Allowing state loss closes the dialog also once
                                                // the fragment state is saved (app in the
                                                // background), so a taken order cannot still be
                                                // accepted.
                                                try {
                                                    dismissAllowingStateLoss();
                                                } catch (IllegalStateException e) {
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

        }
    }

    private void startTimer() {

        // socketReconnectTimer is read as seconds; a value of 10 gives a 10000 ms countdown. Ticks
        // come every second and do nothing, and only onFinish acts.
        new CountDownTimer(TimeUtils.socketReconnectTimer * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (reconnect) {
                    parseLiveQueryClient.reconnect();
                }
            }
        }.start();

    }

    /**
     * Requires an attached activity whose application is App. The registration is undone in
     * onDestroyView and lets getRouteMessage receive events.
     */
    private void registerBus() {
        App app = (App) getActivity().getApplication();
        bus = app.getBus();
        bus.register(this);
    }

    private void initViews(View view) {

        constraintLayout = view.findViewById(R.id.constraintLayout);

        orderPrice = view.findViewById(R.id.textView58);
        totalPriceDelivery = view.findViewById(R.id.textView61);
        earningsText = view.findViewById(R.id.textView63);
        arrivalTimeValue = view.findViewById(R.id.textView65);
        arrivalTimeText = view.findViewById(R.id.textView66);
        arrivalTimeImage = view.findViewById(R.id.imageView36);

        buyerTimeValue = view.findViewById(R.id.textView93);
        buyerTimeText = view.findViewById(R.id.textView94);
        buyerTimeImage = view.findViewById(R.id.imageView45);

        shopNameText = view.findViewById(R.id.textView91);
        shopAddressText = view.findViewById(R.id.textView64);
        buyerAddressLocation = view.findViewById(R.id.textView92);
        acceptButton = view.findViewById(R.id.button6);
        rejectButton = view.findViewById(R.id.button7);

        totalTimeText = view.findViewById(R.id.textView95);

        orderNumberText = view.findViewById(R.id.textView164);

        senderImage = view.findViewById(R.id.imageView29);
        receiverImage = view.findViewById(R.id.imageView30);
        senderText = view.findViewById(R.id.textView59);
        receiverText = view.findViewById(R.id.textView62);
        senderText2 = view.findViewById(R.id.textView60);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPicked = true;
                dismiss();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (orderEntity.getOrderNumber() != null) {

            orderNumberText.setText(orderEntity.getOrderNumberTextForTracking());
        }

        // A NumberFormatException while building the text leaves the earnings label as it was.
        // Both payer branches below overwrite this text anyway.
        try {
            earningsText.setText("( " + getResources().getString(R.string.earnings) + ":" + orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency() + ")");
        } catch (NumberFormatException e) {

        }

        if (orderEntity.getSenderFullAddress() != null) {
            shopAddressText.setText(orderEntity.getSenderFullAddress());
        }

        // The ETA and total rows stay hidden until getEta answers for them.
        arrivalTimeText.setVisibility(View.GONE);
        arrivalTimeImage.setVisibility(View.GONE);
        arrivalTimeValue.setVisibility(View.GONE);

        buyerTimeText.setVisibility(View.GONE);
        buyerTimeImage.setVisibility(View.GONE);
        buyerTimeValue.setVisibility(View.GONE);
        totalTimeText.setVisibility(View.GONE);

        if (orderEntity.getSenderName() != null) {
            shopNameText.setText(orderEntity.getSenderName());
        }

        // This runs before the route request, so mapNavigation is already set whenever
        // sendRouteRequest has to fall back to the driver's location.
        startMapNavigation();

        if (orderEntity.getReceiverFullAddress() != null) {
            setBuyerAddress(orderEntity.getReceiverFullAddress());
        }


        if (orderEntity.getSenderLocation() != null && orderEntity.getDeliveryLocation() != null && orderEntity.getDeliveryLocation().getLocation() != null) {
            // The origin is the sender and the destination is the delivery point, so the ETA
            // measured is shop to buyer, and only the buyer row can be filled by this call.
            sendRouteRequest(orderEntity.getDeliveryLocation().getLocation(), orderEntity.getSenderLocation(), "to buyer");
        }

        String payer = orderEntity.getPayer();

        // An order with no payer is shown as receiver-paid.
        if (payer == null)
            payer = "receiver";

        try {
            // When the receiver pays, orderPrice shows the order price, the payment icon sits on
            // the sender side and the tag reads "pay on pickup". Otherwise the two amounts swap
            // labels, the payment icon moves to the receiver side and the tag reads "collect on
            // pickup".
            if (payer.equals("receiver")) {

                orderPrice.setText(orderEntity.getOrderPrice() + " " + countryProfile.getCurrency());
                totalPriceDelivery.setText(orderEntity.getTotalPrice() + " " + countryProfile.getCurrency());
                earningsText.setText("(" + getResources().getString(R.string.earnings) + ": " + orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency() + ")");

                // The match is exact and case-sensitive; any method other than "Cash", including
                // "cash", shows the credit icon.
                if (orderEntity.getPaymentMethod().equals("Cash")) {
                    senderImage.setImageResource(R.drawable.ic_money_bag);
                } else {
                    senderImage.setImageResource(R.drawable.credit);
                }

                senderText.setText(getResources().getString(R.string.order_price));
                receiverImage.setImageResource(R.drawable.earnings_icon_blue);
                receiverText.setText(getResources().getString(R.string.total_price));
                senderText2.setText(getResources().getString(R.string.pay_on_pickup_tag));

            } else {

                orderPrice.setText(orderEntity.getTotalPrice() + " " + countryProfile.getCurrency());
                totalPriceDelivery.setText(orderEntity.getOrderPrice() + " " + countryProfile.getCurrency());
                earningsText.setText("(" + getResources().getString(R.string.earnings) + " " + orderEntity.getDriverEarnings() + " " + countryProfile.getCurrency() + ")");

                if (orderEntity.getPaymentMethod().equals("Cash")) {
                    receiverImage.setImageResource(R.drawable.ic_money_bag);
                } else {
                    receiverImage.setImageResource(R.drawable.credit);
                }

                receiverText.setText(getResources().getString(R.string.order_price));
                senderImage.setImageResource(R.drawable.earnings_icon_blue);
                senderText.setText(getResources().getString(R.string.total_price));
                senderText2.setText(getResources().getString(R.string.collect_on_pickup_tag));
            }
        } catch (NumberFormatException e) {

        }


    }

    private void setBuyerAddress(String address) {
        buyerAddressLocation.setText(address);
    }

    /**
     * Runs after accept, after reject and after a "taken" close. The parent must be a
     * DriverHomeFragment, and the callback is skipped when the parent or its activity is already
     * gone.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        DriverHomeFragment fragment = (DriverHomeFragment) getParentFragment();
        if (fragment != null) {
            if (fragment.getActivity() != null) {
                if (isPicked) {
                    ((DriverHomeFragment) getParentFragment()).dialogDismissed(orderEntity);
                } else {
                    ((DriverHomeFragment) getParentFragment()).dialogDismissed(null);
                }
            }
        }
    }

    private void startMapNavigation() {

        // Only if both fine and coarse location are denied is fine location requested, and in that
        // case the map is not set up and mapNavigation stays null.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionFlag);

        } else {
            // The order is checked only after the permission check, so a null order can still
            // trigger a permission request.
            if (orderEntity == null)
                return;


            // Borrows the parent's MapNavigation: it is taken off the bus, moved into this
            // dialog's layout and cleared before the shop marker is placed at the sender location.
            mapNavigation = ((DriverHomeFragment) getParentFragment()).mapNavigation;

            mapNavigation.setPadding(0);
            mapNavigation.unregisterBus();
            mapNavigation.connectToLayout(constraintLayout);
            mapNavigation.clearMap();
            mapNavigation.removeMarker();
            mapNavigation.hideRecenter();
            mapNavigation.hideNavigation();

            mapNavigation.updateMarker(orderEntity.getSenderLocation());

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.shop_marker);
            mapNavigation.setMarkerIcon(icon);

            mapNavigation.setMarkerTitle("location");

            mapNavigation.updateMarker(orderEntity.getSenderLocation());

        }
    }

    /**
     * Otto delivers SearchRouteResponse events here while the bus registration lasts; the handler
     * does nothing with them.
     */
    @Subscribe
    public void getRouteMessage(RouteServices.SearchRouteResponse event) {

    }

    private void sendRouteRequest(LatLng dest, final LatLng orig, final String flag) {

        LatLng myLocation;

        // A null origin falls back to the map's current location. If neither is known, no request
        // is sent and the ETA rows stay hidden.
        if (orig == null) {
            myLocation = mapNavigation.getMyLocation();
        } else {
            myLocation = orig;
        }

        if (myLocation == null)
            return;

        HashMap<String, Object> params = new HashMap();
        params.put("from", new ParseGeoPoint(myLocation.latitude, myLocation.longitude));
        params.put("to", new ParseGeoPoint(dest.latitude, dest.longitude));
        // Asks for a traffic-aware ETA without route geometry; only "eta_text" is read from the
        // reply.
        params.put("with_traffic", true);
        params.put("with_route", false);

        ParseCloud.callFunctionInBackground("getEta", params, new FunctionCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    String eta = object.getString("eta_text");
                    if (eta != null) {

                        // The flag picks which row shows the ETA; any other flag, or a reply
                        // without "eta_text", shows nothing.
                        if (flag.equals("to shop")) {
                            arrivalTimeValue.setText(eta);
                            arrivalTimeValue.setVisibility(View.VISIBLE);
                            arrivalTimeText.setVisibility(View.VISIBLE);
                            arrivalTimeImage.setVisibility(View.VISIBLE);

                        } else if (flag.equals("to buyer")) {

                            buyerTimeValue.setText(eta);
                            buyerTimeValue.setVisibility(View.VISIBLE);
                            buyerTimeText.setVisibility(View.VISIBLE);
                            buyerTimeImage.setVisibility(View.VISIBLE);
                        }

                    }

                }
            }
        });

    }

    /**
     * Sums the numbers in the two ETA texts once both rows are visible.
     */
    private void checkTotalTimeValue() {

        int totalTime = 0;

        if (arrivalTimeValue.getVisibility() == View.VISIBLE && buyerTimeValue.getVisibility() == View.VISIBLE) {

            // Takes the first whitespace-separated token of each ETA as a number, adds the two
            // values and truncates the sum. For example, "12 mins" and "7.5 mins" give 19.5, shown
            // as "19 mins". A token that is not numeric throws NumberFormatException.
            totalTime = (int) (Double.parseDouble(arrivalTimeValue.getText().toString().split("\\s+")[0]) + Double.parseDouble(buyerTimeValue.getText().toString().split("\\s+")[0]));
            totalTimeText.setText(totalTime + " " + "mins");
            totalTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerBus in onCreateView.
        bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reconnect timer still running from an earlier drop finds nothing to reconnect.
        reconnect = false;
        unsubscribeFromOrder();
    }

    private void unsubscribeFromOrder() {
        if (parseLiveQueryClient != null) {
            if (parseQuery != null)
                parseLiveQueryClient.unsubscribe(parseQuery);
            // This disconnect is user-initiated, so the disconnected callback skips it and no
            // reconnect timer starts.
            parseLiveQueryClient.disconnect();
        }
    }

}
