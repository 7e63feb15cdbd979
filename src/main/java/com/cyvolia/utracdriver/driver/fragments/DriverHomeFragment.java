/*
 * Runs the driver's home screen: a map with a pickup sheet and a delivery sheet, driven by the
 * state of the driver's current order. onCreateView takes the starting order from the fragment
 * arguments or the launching intent, binds the views and builds MapNavigation. When the map is
 * ready, getStatus restores the online switch, getOrdersFromApi loads the driver's orders, and
 * getData chooses the idle, pickup (status 1) or delivery (status 2) screen. The static
 * currentOrder and newOrder, together with parseObject, orders and status, are state shared by
 * these methods; cloud functions move the order through arrive, pick and complete. A live query on
 * the order refetches it when it changes, and bus subscribers deliver location fixes, routes and
 * incoming requests; an incoming request opens a dialog whose dismissal calls dialogDismissed to
 * accept it.
 */
package com.cyvolia.utracdriver.driver.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.activities.MyNotificationsActivity;
import com.cyvolia.utracdriver.driver.activities.TripSummary;
import com.cyvolia.utracdriver.driver.activities.UpdateCustomerLocation;
import com.cyvolia.utracdriver.driver.adapters.PickAllAdapter;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import com.cyvolia.utracdriver.main.fragments.BaseFragment;
import com.cyvolia.utracdriver.main.helpers.DriverOrder;
import com.cyvolia.utracdriver.main.helpers.LocationNotification;
import com.cyvolia.utracdriver.main.helpers.MapNavigation;
import com.cyvolia.utracdriver.main.live.DeliveryRequestService;
import com.cyvolia.utracdriver.main.live.LocationService;
import com.cyvolia.utracdriver.main.live.LocationSpeedService;
import com.cyvolia.utracdriver.main.live.ReportRefreshService;
import com.cyvolia.utracdriver.main.live.RouteServices;
import com.cyvolia.utracdriver.main.utils.OrderUtils;
import com.cyvolia.utracdriver.main.utils.TimeUtils;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LiveQueryException;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseLiveQueryClientCallbacks;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SubscriptionHandling;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Posts to and registers with a bus inherited from BaseFragment, and draws the map through the
 * MapNavigation instance that startMapNavigation creates.
 */
public class DriverHomeFragment extends BaseFragment {

    ConstraintLayout constraintLayout,pickupAddressLayout;
    ProgressBar progressBar;
    Switch aSwitch;
    TextView driverNameText,switchText,shopNamePickupText,collectDeliveryText,etaPickupText,deliveryFeeDeliveryText,payOnPickupText,earningpickupText,earningDeliveryText,etaDeliveryText,deliveryFeePickupText,customerLocationPickupText,customerLocationDeliveryText,shopLocationPickupText,customerNamePickupText,customerNameDeliveryText,noteText,pickupStreetText,pickupFloorText,pickupBuildingText,pickupFlatText;
    private Dialog customProgress;
    ConstraintLayout onlineLayout, parentLayout, notificationLayout,hiddenPickupLayout,hiddenDeliveryLayout;
    ImageView notificationBell, notificationAlert,shopIconPickupImage,expandPickupImage,callShopImage,customerIconDeliveryImage,callReceiverImage,expandDeliveryImage,deliveryNavigationImage,pickupNavigationImage;
    ImageView notificationBtn;
    Button pickOrderButton,deliveryButton;
    BottomSheetBehavior pickupBottomSheet,deliveryBottomSheet;
    public MapNavigation mapNavigation;
    /**
     * Static, so it keeps its value across fragment instances. getData sets it to false after
     * showing the special order dialog and back to true on any pass that does not show it. As a
     * result, back-to-back passes for the same matching order alternate between showing the dialog
     * and skipping it.
     */
    private static boolean isFlagMessage = true;

    /**
     * Static, so an order set by one instance is seen by the next. newOrder is the last request
     * looked up by getOrderFromServer and is used to drop repeat lookups of the same id. The
     * delivery success paths clear both fields.
     */
    public static OrderEntity currentOrder, newOrder;
    ParseObject parseObject;
    String country;
    /**
     * 0 means idle, 1 means heading to the shop and 2 means heading to the customer. The sheet
     * callbacks read it to stop the active sheet from being swiped hidden, and the ETA handlers
     * read it to choose which text to update.
     */
    int status ;
    private Toast orderErrorToast;
    private double driverBalanceGlobal;
    /**
     * Set to true by an unexpected live-query disconnect, and to false on connect and in
     * onDestroy. The reconnect timer's onFinish reads it to decide whether to reconnect.
     */
    boolean reconnect;
    /**
     * The five-minute timer that the balance warning's Later button starts; onDestroy cancels it.
     */
    private CountDownTimer laterTimer;
    private NavController navController;
    /**
     * The single player used for the order-change and new-request sounds. Each use releases the
     * previous player before creating a new one, and onDestroy releases the last.
     */
    private MediaPlayer mp;
    ConstraintLayout addressLayout;
    View callReceiverLine;
    TextView callReceiverText;
    TextView streetText;
    TextView floorText;
    TextView buildingText;
    TextView flatText;
    static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    /**
     * The request code for the location permission request in startMapNavigation.
     * onRequestPermissionsResult matches it to retry the map setup.
     */
    static final int permissionFlag = 444;
    /**
     * The time of the last getEta request. It starts as null and is given to
     * TimeUtils.isAllowedRouteRequestEta to space requests out.
     */
    private Date date;

    ParseLiveQueryClient parseLiveQueryClient;
    ParseQuery<ParseObject> parseQuery;
    CountryProfile countryProfile;
    SharedPreferences sharedPreferences;
    /**
     * The driver's current orders, filled from the intent's orders_list or from
     * getDriverCurrentOrders. With more than one, the pick button opens the pick-all dialog
     * instead of the single-order flow.
     */
    ArrayList<ParseObject> orders=new ArrayList<>();
    int time=60;
    /**
     * One-shot guard for checkNotification: once it has started a lookup, later getData passes do
     * not start another on this instance.
     */
    boolean isCalled=false;
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches the started state. A scan with contents goes to validateCode; a
     * cancelled or empty scan only shows a toast.
     */
    ActivityResultLauncher<ScanOptions> launcher=registerForActivityResult(new ScanContract(), new ActivityResultCallback<ScanIntentResult>() {
        @Override
        public void onActivityResult(ScanIntentResult result) {
            if(result.getContents()!=null){
                validateCode(result);
            }else{
                Toast.makeText(getActivity(), "no data", Toast.LENGTH_LONG).show();
            }
        }
    });

    private ImageView multiOrders;
    private ConstraintLayout multi_orders_message;
    private TextView multi_message_text;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    /**
     * Chooses the starting order, binds the views, starts the map and prepares both bottom sheets
     * hidden. Order sources are checked in this sequence: arguments with fromMulti (one chosen
     * order), the intent's orders_list (one, many or none), an intent carrying order_entity with
     * parseObject and typeOfNoti, and finally order_entity alone.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_home, container, false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i("testM","onHomePressed");
        // Looked up from the activity's nav host so the many-orders case below can leave for the
        // multi-order list before any view exists.
        navController=Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
         sharedPreferences=ConfigPreferences.getPreferences(getActivity());
        fusedLocationClient = LocationServices.
                getFusedLocationProviderClient(getActivity());
        this.country = ConfigPreferences.getString(sharedPreferences, "Country");
        this.countryProfile = CountryProfile.getInstance(getContext(), this.country);
        if(getArguments()!=null){

            if(getArguments().getBoolean("fromMulti")){
                Log.i("testM","fromMulti");
                // Coming back from the multi-order list: the chosen ParseObject becomes both
                // parseObject and the static currentOrder.
                parseObject=getArguments().getParcelable("order");
                currentOrder= OrderUtils.initOrder(parseObject);

            } else if (getArguments().getBoolean("backToHome")) {
                Log.i("testM","backToHome");
            }
        }else{
            if (requireActivity().getIntent()!=null){
                if (requireActivity().getIntent().getParcelableArrayListExtra("orders_list")!=null){
                    Log.i("testM","fromIntent");
                    orders=requireActivity().getIntent().getParcelableArrayListExtra("orders_list");
                    // Example: a list with one order makes it current right away. A list with two
                    // or more hands the whole list to the multi-order screen. An empty list leaves
                    // currentOrder untouched and waits for getOrdersFromApi.
                    if(orders.size() == 1 ){
                        currentOrder= OrderUtils.initOrder(orders.get(0));
                        Log.i("testM","orders ==1");
                        parseObject=orders.get(0);
                    }else if(orders.size()>1){
                        Log.i("testM","orders >1");
                        Bundle bundle=new Bundle();
                        bundle.putParcelableArrayList("ordersList",orders);
                        navController.navigate(R.id.action_driverHomeFragment_to_multiOrderaFragment,bundle);
                    }else{
                        Log.i("testM","getFromApi");
                    }
                }else if(requireActivity().getIntent().getParcelableExtra("order_entity") != null && requireActivity().getIntent().getParcelableExtra("parseObject")!=null && requireActivity().getIntent().getStringExtra("typeOfNoti")!=null){


                   // The notification path provides both the prepared OrderEntity and its
                   // ParseObject, so getData can read the status string without a fetch.
                   currentOrder= requireActivity().getIntent().getParcelableExtra("order_entity");
                   parseObject=requireActivity().getIntent().getParcelableExtra("parseObject");
                   String typeOfNoti=requireActivity().getIntent().getStringExtra("typeOfNoti");
                    Log.i("typeTest",typeOfNoti+" "+currentOrder.getOrderId()+" "+parseObject);
                    if(typeOfNoti!=null){
                        if(typeOfNoti.equals("1")){

                        }
                    }
                }else{
                    // getParcelableExtra returns null when the extra is absent. Because
                    // currentOrder is static, this also clears any order left over from an earlier
                    // instance, so getData starts from the idle case.
                    currentOrder= requireActivity().getIntent().getParcelableExtra("order_entity");

                }
            }
        }
        // Must run before startMapNavigation: the map-ready callback goes on to getStatus, which
        // uses aSwitch, switchText and the sheet views bound here.
        initViews(view);

        startMapNavigation();
        // A second, separate call to getDriverCurrentOrders; it only drives the many-orders banner
        // and leaves the orders field untouched.
        checkIfDriverHaveMutipleOrders();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            whitelistTheApp();
        }


        // getOrderById sets this extra when the order comes back canceled and restarts
        // DriverTabsActivity. The dialog's OK button removes the extra so the alert appears only
        // once.
        if (getActivity().getIntent().getBooleanExtra("show_order_canceled_alert",false)){
            showOrderCanceledDialog(getString(R.string.order_canceled));
        }

        LinearLayout linearLayout = view.findViewById(R.id.layout_pickup);
        pickupBottomSheet = BottomSheetBehavior.from(linearLayout);
        // Hiding a bottom sheet requires it to be hideable; togglePickupSheet(0) depends on this
        // to start the sheet hidden.
        pickupBottomSheet.setHideable(true);
        pickupBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@org.jetbrains.annotations.NotNull View view, int newState) {
                // While an order is awaiting pickup the sheet cannot be swiped away: a hide snaps
                // it back to collapsed. Expanding reveals the extra details and flips the arrow;
                // collapsing reverses both.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && status == 1){
                    pickupBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }else if (newState == BottomSheetBehavior.STATE_EXPANDED){
                    hiddenPickupLayout.setVisibility(View.VISIBLE);
                    expandPickupImage.setImageResource(R.drawable.ic_arrow_down_blue);
                }else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    hiddenPickupLayout.setVisibility(View.GONE);
                    expandPickupImage.setImageResource(R.drawable.ic_arrow_up_blue);
                }
            }

            @Override
            public void onSlide(@org.jetbrains.annotations.NotNull View view, float v) {

            }
        });
        togglePickupSheet(0);
        linearLayout.setVisibility(View.VISIBLE);


        linearLayout = view.findViewById(R.id.layout_delivery);
        deliveryBottomSheet = BottomSheetBehavior.from(linearLayout);
        deliveryBottomSheet.setHideable(true);
        deliveryBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@org.jetbrains.annotations.NotNull View view, int newState) {
                // Same rule as the pickup sheet, applied to the delivery sheet while status is 2.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && status == 2){
                    deliveryBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }else if (newState == BottomSheetBehavior.STATE_EXPANDED){
                    hiddenDeliveryLayout.setVisibility(View.VISIBLE);
                    expandDeliveryImage.setImageResource(R.drawable.ic_arrow_down_blue);
                }else if (newState == BottomSheetBehavior.STATE_COLLAPSED){
                    hiddenDeliveryLayout.setVisibility(View.GONE);
                    expandDeliveryImage.setImageResource(R.drawable.ic_arrow_up_blue);
                }
            }

            @Override
            public void onSlide(@org.jetbrains.annotations.NotNull View view, float v) {

            }
        });
        toggleDeliverySheet(0);
        linearLayout.setVisibility(View.VISIBLE);

        return view;
    }

    // Blocks the driver at a balance of -20 or lower and warns between -15 and -20
    private void checkIfBalanceValid() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.fetchInBackground((GetCallback<ParseObject>) (object, e) -> {
                if (object != null) {
                    Number balance = object.getNumber("balance");
                    if (balance != null) {
                        double myValue = Double.parseDouble(balance.toString());
                        double value = Double.parseDouble(String.format(Locale.ENGLISH, "%.2f", myValue));
                        if (value <= -20) {
                            Dialog dialog=new Dialog(requireContext());
                            dialog.setContentView(R.layout.balance_message);
                            Button okBtn=dialog.findViewById(R.id.button5);
                            TextView amount=dialog.findViewById(R.id.amount);
                            dialog.setCancelable(false);
                            amount.setText(String.format("%.2f", value)+" JDs");
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            Log.i(">25","reached ::"+currentOrder);
                            // The block only applies between orders. With an order in progress the
                            // dialog is built but not shown, and the driver stays online.
                            if(currentOrder==null){
                                Log.i(">25","reached ::"+currentOrder);
                                setAvailability(false);
                                switchText.setText(getString(R.string.offline));
                                ((DriverTabsActivity) getActivity()).stopLocationService();
                                showOfflineMap();
                                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                dialog.show();
                            }
                        } else if (value <= -15 && value > -20) {
                            Log.i("<25","reached ::"+currentOrder);
                            Dialog balanceDialog=new Dialog(requireContext());
                            balanceDialog.setContentView(R.layout.warning_message_dialog);
                            TextView amount2=balanceDialog.findViewById(R.id.amount2);
                            ConstraintLayout detailsLay=balanceDialog.findViewById(R.id.detailsLay);
                            Button laterBtn=balanceDialog.findViewById(R.id.laterBtn);
                            Button earnings=balanceDialog.findViewById(R.id.earnings);
                            amount2.setText(String.format("%.2f",value)+"JDs");
                            earnings.setOnClickListener(new EarningsNavigateSecondClickListener(DriverHomeFragment.this, balanceDialog));
                            laterBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 300000 ms with a 3000 ms interval gives 100 ticks over five
                                    // minutes. Each tick re-applies the online state only while
                                    // the switch is still on, so it never puts a driver online who
                                    // switched off. A new Later replaces an earlier one's timer.
                                    if (laterTimer != null) {
                                        laterTimer.cancel();
                                    }
                                    laterTimer = new CountDownTimer(300000, 3000) {
                                        public void onTick(long millisUntilFinished) {
                                            if(isSwitchOn()){
                                                setAvailability(true);
                                                switchText.setText(getString(R.string.online));
                                                ((DriverTabsActivity) getActivity()).startLocationService();
                                                hideOfflineMap();
                                            }
                                        }

                                        public void onFinish() {
                                        }
                                    }.start();

                                    balanceDialog.dismiss();
                                }
                            });

                            // A driver who is already online has that state sent again through
                            // setAvailability. Since setChecked only fires the switch listener on
                            // a change, sending true again sends nothing to the server.
                            if(isSwitchOn()){
                                setAvailability(true);
                                switchText.setText(getString(R.string.online));
                                ((DriverTabsActivity) getActivity()).startLocationService();
                                hideOfflineMap();
                            }
                            balanceDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                            balanceDialog.show();

                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the driver's orders and always finishes with getData(true), whatever the count. If the
     * screen came from the multi-order list (fromMulti), the order chosen there is kept. Otherwise
     * the first order returned becomes current and the all-orders icon is shown. A null result
     * stops the chain; an error is only logged.
     */
    private void getOrdersFromApi() {
        ParseCloud.callFunctionInBackground("getDriverCurrentOrders", new HashMap<String, String>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null){
                    if (object!=null){

                        // Replaces any list taken from the intent. The result is treated as a list
                        // of ParseObjects.
                        orders= (ArrayList<ParseObject>) object;
                        if(getArguments()!=null){
                            if (orders.size() > 0 && !getArguments().getBoolean("fromMulti")) {
                                multiOrders.setVisibility(View.VISIBLE);
                                parseObject=orders.get(0);
                                currentOrder= OrderUtils.initOrder(parseObject);
                                getData(true);
                            }else{
                                getData(true);
                            }
                        }else {
                            if (orders.size() > 0 ) {
                                multiOrders.setVisibility(View.VISIBLE);
                                parseObject=orders.get(0);
                                currentOrder= OrderUtils.initOrder(parseObject);
                                getData(true);
                            }else{
                                getData(true);
                            }
                        }
                    }
                }else{
                    Log.i("errorMessage",e.getMessage());
                }
            }
        });
    }


    /**
     * 1 collapses the sheet, 2 expands it, and any other value (callers pass 0) hides it.
     */
    private void togglePickupSheet(int selection) {
        if (selection == 1) {
            pickupBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (selection == 2) {
            pickupBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            pickupBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void toggleDeliverySheet(int selection) {
        if (selection == 1) {
            deliveryBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (selection == 2) {
            deliveryBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            deliveryBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void whitelistTheApp() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    }
                } else {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }
            }
        }
    }
    ConstraintLayout sunLayout;
    /**
     * Binds every view and wires the click listeners. The listeners read the static currentOrder
     * at click time rather than capturing it, so they always act on whatever order is current when
     * tapped.
     */
    private void initViews(View view) {
        constraintLayout = view.findViewById(R.id.constraintLayout);
        progressBar = view.findViewById(R.id.progressBar7);
        parentLayout = view.findViewById(R.id.MyNotifications_titelTab);
        multi_orders_message=view.findViewById(R.id.multi_message);
        multi_message_text=view.findViewById(R.id.textView141);
        multiOrders=view.findViewById(R.id.allOrders);
        multiOrders.setVisibility(View.GONE);
        // The icon and the banner text both open the multi-order list with UpdateOrders set to
        // true.
        multiOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putBoolean("UpdateOrders",true);
                Navigation.findNavController(view).navigate(R.id.action_driverHomeFragment_to_multiOrderaFragment,bundle);
            }
        });

        multi_message_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putBoolean("UpdateOrders",true);
                Navigation.findNavController(view).navigate(R.id.action_driverHomeFragment_to_multiOrderaFragment,bundle);
            }
        });

        driverNameText = view.findViewById(R.id.textView2);
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            String name = user.getString("nickname");
            Log.i("idTest",ParseUser.getCurrentUser().getObjectId());
            if (name != null) {
                int timeOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                String greeting;
                if (timeOfDay >= 3 && timeOfDay <= 12) {
                    greeting = getString(R.string.morning);
                } else {
                    greeting = getString(R.string.evening);
                }
                driverNameText.setVisibility(View.VISIBLE);
                driverNameText.setText(name);
            }
            // The photo URL is handed to setInfoPhoto, which currently has an empty body.
            ParseFile photo = user.getParseFile("photo");
            if (photo != null) {
                setInfoPhoto(photo.getUrl());
            }
        }

        aSwitch = view.findViewById(R.id.switch1);
        switchText = view.findViewById(R.id.text1);
        onlineLayout = view.findViewById(R.id.onlineLayout);
        notificationLayout = view.findViewById(R.id.notificationLayout);
        notificationBell = view.findViewById(R.id.DriverTabs_notificationBell);
        notificationAlert = view.findViewById(R.id.DriverTabs_notificationAlert);
        notificationBtn = view.findViewById(R.id.notification_btn);

        shopNamePickupText=view.findViewById(R.id.textView22);
        payOnPickupText=view.findViewById(R.id.textView222);
        etaPickupText=view.findViewById(R.id.textView2222);
        shopIconPickupImage=view.findViewById(R.id.imageView27);
        expandPickupImage=view.findViewById(R.id.imageView28);
        pickupNavigationImage=view.findViewById(R.id.imageView31);
        deliveryNavigationImage=view.findViewById(R.id.imageView31a);
        callShopImage=view.findViewById(R.id.imageView8);
        customerNamePickupText=view.findViewById(R.id.textView29p);
        pickupStreetText=view.findViewById(R.id.textView32d2p);
        pickupFloorText=view.findViewById(R.id.textView32d3p);
        pickupBuildingText=view.findViewById(R.id.textView32d4p);
        pickupFlatText=view.findViewById(R.id.textView32d5p);

        // Starts turn-by-turn navigation to the shop with a google.navigation:q=lat,lng URI. The
        // intent is limited to the Google Maps package, and nothing happens when the order has no
        // shop location.
        pickupNavigationImage.setOnClickListener(view1 -> {
            LatLng shopLocation=currentOrder.getSenderLocation();
            if (shopLocation != null) {
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+shopLocation.latitude+","+shopLocation.longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);


            }
        });

        // The same navigation launch as for the shop, aimed at the customer's delivery location.
        deliveryNavigationImage.setOnClickListener(view1 -> {
            LatLng customerLocation=currentOrder.getDeliveryLocation().getLocation();
            if (customerLocation != null) {
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+customerLocation.latitude+","+customerLocation.longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);

            }
        });

        callShopImage.setOnClickListener(view1 -> OrderUtils.callNumber(getActivity(), currentOrder.getSenderPhoneNumber()));




        // A collapsed sheet expands; from any other state the tap collapses it.
        expandPickupImage.setOnClickListener(view1 -> {
            if (pickupBottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED){
                togglePickupSheet(2);
            }else{
                togglePickupSheet(1);
            }
        });
        notificationBtn.setOnClickListener(view1 -> {

            Intent intent = new Intent(getActivity(), MyNotificationsActivity.class);
            intent.putExtra("currentOrder",currentOrder);
            // Started through the activity with request code 100, so the result is delivered to
            // the activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 100);
        });

        notificationLayout.setOnClickListener(view1 -> {
            Intent notificationIntent = new Intent(getActivity(), MyNotificationsActivity.class);
            startActivity(notificationIntent);
        });
        pickOrderButton=view.findViewById(R.id.button);
        hiddenPickupLayout=view.findViewById(R.id.hiddenLayout);
        pickupAddressLayout=view.findViewById(R.id.constraintLayout14p);
        earningpickupText=view.findViewById(R.id.textView223);
        deliveryFeePickupText=view.findViewById(R.id.textView54);
        customerLocationPickupText=view.findViewById(R.id.textView32);
        shopLocationPickupText=view.findViewById(R.id.textView225);

        // Two-step flow for a single order: while the driver has not arrived, the tap asks to
        // confirm arrival. arriveToShop then relabels the button, and the next tap asks to confirm
        // pickup. With more than one order the pick-all dialog is shown instead.
        pickOrderButton.setOnClickListener(view1 -> {
            if (orders.size() > 1) {
                showPickAllOrdersDialog();
            } else {
                if (currentOrder == null) return;
                if (currentOrder.isArrivedToShop()) {
                    showPickOrderDialog(currentOrder.getOrderId());
                } else {
                    showArriveToShopDialog(currentOrder.getOrderId(),false,currentOrder);
                }
            }
        });




        hiddenDeliveryLayout=view.findViewById(R.id.hiddenDeliveryLayout);
        customerNameDeliveryText=view.findViewById(R.id.textView22d);
        collectDeliveryText=view.findViewById(R.id.textView222d);
        etaDeliveryText=view.findViewById(R.id.textView2222d);
        earningDeliveryText=view.findViewById(R.id.textView223d);
        deliveryFeeDeliveryText=view.findViewById(R.id.textView223d2);
        noteText=view.findViewById(R.id.textView32d6);
        streetText=view.findViewById(R.id.textView32d2);
        floorText=view.findViewById(R.id.textView32d3);
        buildingText=view.findViewById(R.id.textView32d4);
        flatText=view.findViewById(R.id.textView32d5);
        addressLayout=view.findViewById(R.id.constraintLayout14);
        customerLocationDeliveryText=view.findViewById(R.id.textView32d);
        customerIconDeliveryImage=view.findViewById(R.id.imageView27d);
        callReceiverImage=view.findViewById(R.id.callReceiverImage);
        callReceiverLine=view.findViewById(R.id.line5);
        callReceiverText=view.findViewById(R.id.textView221d);
        // The call is placed only while the fragment is attached, because callNumber needs an
        // activity.
        callReceiverImage.setOnClickListener(view1 -> {
            if (getActivity() != null) {
                OrderUtils.callNumber(getActivity(), currentOrder.getReceiverPhoneNumber());
            }
        });
        expandDeliveryImage=view.findViewById(R.id.imageView28d);
        deliveryButton=view.findViewById(R.id.buttond);
        deliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeliverOrderDialog();
            }
        });
        expandDeliveryImage.setOnClickListener(view1 -> {
            if (deliveryBottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED){
                toggleDeliverySheet(2);
            }else{
                toggleDeliverySheet(1);
            }
        });
    }

    /**
     * Lists every current order through PickAllAdapter, which is given this fragment and the
     * orders list. OK closes the dialog and starts DriverTabsActivity fresh.
     */
    private void showPickAllOrdersDialog(){
        final Dialog dialog = new Dialog(requireActivity());
        dialog.setContentView(R.layout.pick_all_orders);
        RecyclerView orders_recycler=dialog.findViewById(R.id.orders_recycler);
        orders_recycler.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL,false));

        PickAllAdapter pickAllAdapter=new PickAllAdapter(this,orders);
        orders_recycler.setAdapter(pickAllAdapter);
        Button okBtn=dialog.findViewById(R.id.button8);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(requireActivity(),DriverTabsActivity.class));
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.show();
    }

    /**
     * Sends the emergency-call request with no parameters and reports the outcome only through a
     * toast.
     */
    private void callEmergencyPressed(){
        ParseCloud.callFunctionInBackground("requestEmergencyCall", new HashMap<String, String>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null){
                    Toast.makeText(getActivity(),"Request Sent Successfully",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(),"Error Sending Emergency Call Request",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the Material alert theme on Lollipop and later. Only the positive button calls
     * pickOrder; the negative one just closes the dialog.
     */
    private void showPickOrderDialog(final String orderId) {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(getActivity());
        }

        alert.setTitle(getString(R.string.pick_order))
                .setMessage(getString(R.string.pick_order_confirmation))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pickOrder(orderId);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Public, with the order id and entity passed in, so a caller holding an order other than
     * currentOrder can start the arrival step. Yes passes all three values to arriveToShop.
     */
    public void showArriveToShopDialog(final String orderId, boolean fromCurier, OrderEntity orderEntity) {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(getActivity());
        }

        alert.setTitle(getString(R.string.arrived_to_shop)).setMessage(getString(R.string.arrived_to_shop_message)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                arriveToShop(orderId,fromCurier,orderEntity);
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }


    /**
     * The confirmation dialog closes itself before deliverOrder starts, so a second tap cannot
     * reach it.
     */
    private void showDeliverOrderDialog(){
    Dialog dialog = new Dialog(requireContext());
    dialog.setContentView(R.layout.deliver_order_dialog);
    Button yesBtn=dialog.findViewById(R.id.yesBtn);
    Button noBtn=dialog.findViewById(R.id.noBtn);
    yesBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        dialog.dismiss();
        deliverOrder();
        }
    });
    noBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    });
    dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
    dialog.show();
}

    /**
     * On success, status becomes 2 before setDelivery runs. That way the delivery sheet callback
     * already refuses hiding, and ETA results go to the delivery text. setDelivery rebuilds
     * currentOrder from the returned object. On failure only the spinner is hidden.
     */
    public void pickOrder(String orderId) {
        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, Object> params = new HashMap<>();
        params.put("objectid", orderId);
        ParseCloud.callFunctionInBackground("driverOrderPicked", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    status = 2;
                    setDelivery((ParseObject) object);
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * On success only the local flag and the button label change. Because currentOrder is marked
     * arrived, the next tap on the pick button takes the pickup branch.
     */
    private void arriveToShop(String orderId, boolean fromCurier, OrderEntity orderEntity) {
        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, Object> params = new HashMap<>();
        params.put("objectid", orderId);
        ParseCloud.callFunctionInBackground("arriveToShop", params, (FunctionCallback<Object>) (object, e) -> {
            if (e == null) {
                currentOrder.setArrivedToShop(true);

                pickOrderButton.setText(getString(R.string.pick_up_order));

                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Completes the current order, then resets the screen and the stored order state before
     * starting a fresh reload. getStatus leads back through getOrdersFromApi to getData.
     */
    private void deliverOrder() {
        if (currentOrder == null) return;
        Log.d("shopId",currentOrder.getSenderName());
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectid", currentOrder.getOrderId());
        ParseCloud.callFunctionInBackground("driverOrderCompleted", params, (FunctionCallback<Object>) (object, e) -> {
            if (e == null) {
                LocationNotification.message = null;
                LocationNotification.type = null;
                newOrder = null;
                status = 0;
                toggleDeliverySheet(0);
                togglePickupSheet(0);
                // Read before anything is reset. Whether this is null decides between the customer
                // location dialog and the multi-order list further down.
                String oldId=currentOrder.getDeliveryLocation().getObjectId();
                resetMap();
                // The order is recorded while its id is still known, with false for the completion
                // case; dialogDismissed passes true when an order is accepted.
                saveToTrackOrders(currentOrder, false);
                saveToTrackDrivers(currentOrder);
                setIdle();
                getStatus();
                // Removing the order extras stops a recreated fragment from reading the delivered
                // order back out of the launching intent.
                if (requireActivity().getIntent() != null) {
                    requireActivity().getIntent().removeExtra("order_entity");
                    requireActivity().getIntent().removeExtra("parseObject");
                    requireActivity().getIntent().removeExtra("orders_list");
                }
                progressBar.setVisibility(View.GONE);
                bus.post(new ReportRefreshService.GetReportRefreshRequest());
                Log.i("oldId",oldId+"");
                // With no object id on the delivery location, the order id is saved for
                // getLocation, which opens UpdateCustomerLocation at the driver's last known
                // position. Otherwise the app moves to the multi-order list.
                if(oldId==null){
                    orderID=currentOrder.getOrderId();
                    getLocation();
                }else{
                    Navigation.findNavController(getView()).navigate(R.id.action_driverHomeFragment_to_multiOrderaFragment);
                }
                // The delivered order is no longer current, so the reload started by getStatus
                // goes by the driver's remaining orders.
                currentOrder = null;
                parseObject = null;

            } else {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the trip summary, attaching the current order only when one exists.
     */
    private void goToSummary(){
        if(getActivity()!=null){
            Intent intent = new Intent(getActivity(), TripSummary.class);
            if(currentOrder!=null){
                intent.putExtra("order_entity", currentOrder);
            }
            startActivity(intent);
        }

    }

    /**
     * Keeps the driver marker's position through clearMap, then puts the marker back with the
     * driver icon. When there was no marker, it uses the last known location instead. The tab bar
     * is shown again at the end.
     */
    private void resetMap(){
        LatLng marker = null;
        if (mapNavigation.getMarker() != null) {
            marker = mapNavigation.getMarker().getPosition();
        }
        mapNavigation.clearMap();
        setMapPadding();
        mapNavigation.resetZoom();
        mapNavigation.removeMarker();
        mapNavigation.removePolyline();
        mapNavigation.removeDestination();
        mapNavigation.showRecenter();
        mapNavigation.showNavigation();

        if (marker != null) {
            mapNavigation.updateMarker(marker);
            if (getActivity() != null) {
                Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.driver_marker_new);
                mapNavigation.setMarkerIcon(icon);
            }
        } else {
            if (mapNavigation.getMyLocation() != null) {
                mapNavigation.updateMarker(mapNavigation.getMyLocation());
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.driver_marker_new);
                mapNavigation.setMarkerIcon(icon);
            }
        }

        DriverTabsActivity driverTabsActivity = (DriverTabsActivity) getActivity();
        if (driverTabsActivity != null) {
            driverTabsActivity.showTabsBar();
        }
    }

    /**
     * The map padding is one eighth of the screen height; for example, a 1920-pixel-high screen
     * gets 240. A NullPointerException, such as from a detached fragment with no activity, is
     * caught and the padding is left as it was.
     */
    private void setMapPadding() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            mapNavigation.setPadding(height / 8);
        } catch (NullPointerException e) {}
    }

    /**
     * The permission request is made only when neither fine nor coarse location is granted. A
     * grant comes back through onRequestPermissionsResult and calls this method again. Once the
     * map is ready, status is reset to 0 and the driver state is loaded.
     */
    private void startMapNavigation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionFlag);
        } else {
            mapNavigation = new MapNavigation(this, constraintLayout, new MapNavigation.OnMapReady() {
                @Override
                public void OnMapReady() {
                    setMapPadding();
                    status=0;
                    if (ParseUser.getCurrentUser() != null) {
                        getStatus();
                    }
                }
            });
        }
    }

    /**
     * Loads the driver's saved online flag; a missing online field counts as online.
     * setAvailability runs before the switch listener is attached, so on the first call restoring
     * the saved state does not send it back to the server. A listener added here sends every later
     * toggle to updateOnServer. getOrdersFromApi runs even when the fragment is detached.
     */
    private void getStatus() {
        ParseQuery<ParseUser> driverProfiles = ParseUser.getQuery();
        driverProfiles.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        driverProfiles.setLimit(1);

        driverProfiles.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null && objects.size() > 0) {
                    boolean isOnline;

                    if(objects.get(0).has("online")){
                         isOnline = objects.get(0).getBoolean("online");
                    }else{
                         isOnline=true;
                    }

                    DriverTabsActivity driverTabsActivity = (DriverTabsActivity) getActivity();
                    if (driverTabsActivity != null) {
                        setAvailability(isOnline);
                        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (isChecked) {
                                    switchText.setText(getString(R.string.online));
                                    ((DriverTabsActivity) getActivity()).startLocationService();
                                    Toast.makeText(getActivity(), "You can recieve Orders now!", Toast.LENGTH_SHORT).show();
                                    hideOfflineMap();
                                } else {
                                    switchText.setText(getString(R.string.offline));
                                    ((DriverTabsActivity) getActivity()).stopLocationService();
                                    Toast.makeText(getActivity(), "You can\u2019t recieve Orders!", Toast.LENGTH_SHORT).show();
                                    showOfflineMap();
                                }
                                ((DriverTabsActivity) getActivity()).updateOnServer(isChecked);
                            }
                        });

                        if (isOnline) {
                            driverTabsActivity.startLocationService();
                            hideOfflineMap();
                        } else {
                            driverTabsActivity.stopLocationService();
                            showOfflineMap();
                        }
                    }
                    getOrdersFromApi();
                }
            }
        });
    }

    /**
     * The offline look: no driver marker, a cleared map and the offline map style.
     */
    private void showOfflineMap() {
        if (mapNavigation != null) {
            mapNavigation.removeMarker();
            mapNavigation.clearMap();
            mapNavigation.setMapStyle(true);
        }
    }

    /**
     * Goes back to the normal style and puts the driver marker at the last known location, when
     * there is one.
     */
    private void hideOfflineMap() {
        if (mapNavigation != null) {
            mapNavigation.setMapStyle(false);
            LatLng location = mapNavigation.getMyLocation();
            if (location != null) {
                mapNavigation.updateMarker(location);
            }
        }
    }

    /**
     * Chooses the screen from the order state. With no order, list or ParseObject, the screen goes
     * idle. Otherwise the status string of parseObject decides: pending pickup assigned to this
     * driver (status 1), picked (status 2), or anything else, including a missing parseObject,
     * which goes idle. flag is true only on the reload path, where it also allows
     * checkNotification to run.
     */
    private void getData(boolean flag) {
        if (currentOrder == null && orders.size()==0 && parseObject==null) {
            Log.i("testM","null order");
            status = 0;
            setIdle();
            checkIfBalanceValid();
            if(flag){
                checkNotification();
            }
        } else {
            // This local String shadows the int field, which is why the branches below write
            // this.status.
            String status="";

            if(parseObject!=null){
                 status = parseObject.getString("status");
            }


            Log.i("orderOnAccept",parseObject+" : currentOrder: "+currentOrder+" orderId :"+currentOrder.getOrderNumber()+" senderName "+currentOrder.getSenderName()+"  "+isFlagMessage);
            // Shown only when the sender name contains "Heroes", the order number contains "HER",
            // and the static flag is set.
            if(currentOrder.getSenderName().contains("Heroes") &&  currentOrder.getOrderNumber().contains("HER") && isFlagMessage){
                Log.i("orderOnAccept",parseObject+" : currentOrder: "+currentOrder+" orderId :"+currentOrder.getOrderNumber()+" senderName "+currentOrder.getSenderName()+"  "+isFlagMessage);
                isFlagMessage=false;
                MediaPlayer mediaPlayer= MediaPlayer.create(requireActivity(), R.raw.wingers);
                mediaPlayer.start();
               Dialog dialog=new Dialog(requireActivity());
               dialog.setContentView(R.layout.heros_dialog);
                Button okBtn=dialog.findViewById(R.id.button6);
                // the dialog can only be closed after 17 seconds
                okBtn.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        okBtn.setEnabled(true);
                    }
                },17000);


                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mediaPlayer.stop();
                        dialog.dismiss();
                    }
                });
                // OK or back: the sound stops and its player is released.
                dialog.setOnDismissListener(d -> mediaPlayer.release());
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
               dialog.show();
            }else{
                isFlagMessage=true;
            }
            // The balance is checked on every pass that has an order, alongside the screen choice.
            checkIfBalanceValid();

            // An order awaiting pickup that belongs to another driver only shows a toast. When its
            // driver id is null, nothing happens on this pass.
            if (status.equals("pending pickup")) {

                if (currentOrder.getDriverId() != null) {
                    if (ParseUser.getCurrentUser().getObjectId().equals(currentOrder.getDriverId())) {
                        Log.i("status", "pending");
                        this.status = 1;
                        setPickup(parseObject);
                    } else {
                        Toast.makeText(getActivity(), "Order has been taken", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (status.equals("picked")) {
                this.status = 2;
                setDelivery(parseObject);
            } else {
                Log.i("testM","elseStatus");
                this.status = 0;
                setIdle();
                if (flag){
                    checkNotification();
                }
            }
        }
    }

    /**
     * Runs at most once per instance. It looks up the order held in parseObject with flag true, so
     * an order that is no longer open produces the order-taken message.
     */
    private void checkNotification() {
        if (!isCalled &&  getActivity() != null) {
            OrderEntity order = null;
            if (parseObject != null) {
                order = OrderUtils.initOrder(parseObject);
            }
            if (order != null) {
                isCalled = true;
                getOrderFromServer(order.getOrderId(), true);
            }
        }
    }

    /**
     * cancelAll removes every notification this app is showing.
     */
    private void clearNotifications() {
        if (getActivity() != null) {
            NotificationManager mNotifyMgr = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();
        }
    }

    /**
     * Switches the screen to delivery: records the order in DriverOrder, asks the speed service to
     * start, fills the delivery sheet and draws a route from the driver to the customer. The ETA
     * shows "-" until getEta or a route response fills it in. Once the route is ready,
     * compareLocations enables the delivery button and sets the call-receiver views.
     */
    private void setDelivery(ParseObject object) {
        if (getActivity() != null) {
            togglePickupSheet(0);
            currentOrder=OrderUtils.initOrder(object);
            DriverOrder.setHasOrder(true);
            bus.post(new LocationSpeedService.GetLocationSpeedRequest(true));
            DriverOrder.setOrderId(currentOrder.getOrderId());
            driverNameText.setVisibility(View.VISIBLE);

            customerNameDeliveryText.setText(currentOrder.getReceiverName());
            collectDeliveryText.setText(currentOrder.getTotalPrice()+" "+countryProfile.getCurrency());
            etaDeliveryText.setText("-");
            deliveryFeeDeliveryText.setText(currentOrder.getDeliveryValue()+" "+countryProfile.getCurrency());
            earningDeliveryText.setText(currentOrder.getDriverEarnings()+" "+countryProfile.getCurrency());
            customerLocationDeliveryText.setText(currentOrder.getReceiverFullAddress());
            if (currentOrder.getOrderNote() != null) {
                noteText.setText(currentOrder.getOrderNote());
            }
            if (currentOrder.getReceiverIcon() != null) {
                Picasso.get().load(currentOrder.getReceiverIcon()).resize(100, 100).into(customerIconDeliveryImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        customerIconDeliveryImage.setImageDrawable(OrderUtils.getRoundedImage(getActivity(), customerIconDeliveryImage));
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }

            progressBar.setVisibility(View.GONE);

            showWhiteLayout();

            LatLng customerLocation = null;
            if (currentOrder.getDeliveryLocation() != null && currentOrder.getDeliveryLocation().getLocation() != null) {
                customerLocation = currentOrder.getDeliveryLocation().getLocation();
            }

            resetMap();

            if (mapNavigation.getMyLocation() != null) {
                if (getActivity() != null) {
                    mapNavigation.updateMarker(mapNavigation.getMyLocation());
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.driver_marker_new);
                    mapNavigation.setMarkerIcon(icon);
                }
            }

            // Without a customer location there is no destination marker or route, and the map is
            // recentred instead.
            if (customerLocation != null && getActivity() != null) {
                mapNavigation.updateDestinationMarker(customerLocation);
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.customer_marker_new);
                mapNavigation.setDestinationIcon(icon);
                mapNavigation.showNavigation();
                mapNavigation.drawRoute(false, currentOrder.getOrderId(), new MapNavigation.OnRouteReady() {
                    @Override
                    public void OnRouteReady() {
                        mapNavigation.showNavigation();

                        DriverTabsActivity driverTabsActivity = (DriverTabsActivity) getActivity();
                        try {
                            compareLocations(null);
                        } catch (NullPointerException e) {}
                    }
                });
            } else {
                mapNavigation.recenterPressed();
            }

            // The subscription is replaced for the new order, and the sheet is then collapsed.
            // Because status is already 2 here, the sheet cannot be swiped hidden.
            getOrderSubscription();
            toggleDeliverySheet(1);
        }
    }

    /**
     * Switches the screen to pickup: hides the online controls and records the order. A missing
     * shop location falls back to (0,0), so a destination marker and route are still set. The
     * pickup sheet appears only when the order's driver id equals the signed-in user.
     */
    private void setPickup(ParseObject object) {
        Log.i("pick1","here");

        if (getActivity() != null) {

            Log.i("pick1","here2");
            hideOnlineLayout();
            currentOrder=OrderUtils.initOrder(object);
            DriverOrder.setHasOrder(true);
            bus.post(new LocationSpeedService.GetLocationSpeedRequest(true));
            DriverOrder.setOrderId(currentOrder.getOrderId());
            driverNameText.setVisibility(View.VISIBLE);


            progressBar.setVisibility(View.GONE);

            LatLng shopLocation = null;
            if (currentOrder.getSenderLocation() != null) {
                shopLocation = currentOrder.getSenderLocation();
            }else {
                shopLocation = new LatLng(0.0,0.0);
            }


            resetMap();

            DriverTabsActivity driverTabsActivity = (DriverTabsActivity) getActivity();
            mapNavigation.updateDestinationMarker(shopLocation);
            if (getActivity() != null) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.shop_marker_new);
                mapNavigation.setDestinationIcon(icon);
            }
            mapNavigation.showNavigation();
            mapNavigation.drawRoute(false, currentOrder.getOrderId(), new MapNavigation.OnRouteReady() {
                @Override
                public void OnRouteReady() {
                    mapNavigation.showNavigation();

                    compareLocations(null);
                }
            });
            if (ParseUser.getCurrentUser().getObjectId().equals(currentOrder.getDriverId())) {
                Log.i("status","HAS DRIVER");
                togglePickupSheet(1);
            }

            getOrderSubscription();
            shopNamePickupText.setText(currentOrder.getSenderName());
            // When the sender pays, the driver collects the order total at pickup; otherwise the
            // price value is shown.
            if(currentOrder.getPayer()!=null &&  currentOrder.getPayer().equals("sender")){
                payOnPickupText.setText(currentOrder.getTotalPrice()+" "+countryProfile.getCurrency());
            }else{
                payOnPickupText.setText(currentOrder.getPriceValue()+" "+countryProfile.getCurrency());
            }
            etaPickupText.setText("");
            if(currentOrder.getPayer()!=null &&  currentOrder.getPayer().equals("sender")){
                deliveryFeePickupText.setText(currentOrder.getDeliveryValue()+" "+countryProfile.getCurrency());
                earningpickupText.setText(currentOrder.getDriverEarnings()+" "+countryProfile.getCurrency());

            }else{
                deliveryFeePickupText.setText(currentOrder.getDeliveryValue()+" "+countryProfile.getCurrency());
                earningpickupText.setText(currentOrder.getDriverEarnings()+" "+countryProfile.getCurrency());
            }
            customerLocationPickupText.setText(currentOrder.getReceiverFullAddress());
            shopLocationPickupText.setText(currentOrder.getSenderFullAddress());
            customerNamePickupText.setText(getString(R.string.customer)+": "+currentOrder.getReceiverName());
              // These views belong to the delivery sheet and are filled here in advance. Address
              // details hide the call-receiver option; without them, calling the receiver is
              // offered instead.
              if(currentOrder.getDeliveryLocation().hasAddressInfo() ){
                streetText.setText(currentOrder.getDeliveryLocation().getStreet());
                floorText.setText(currentOrder.getDeliveryLocation().getFloor());
                buildingText.setText(currentOrder.getDeliveryLocation().getBuilding());
                flatText.setText(currentOrder.getDeliveryLocation().getFlat());
                callReceiverImage.setVisibility(View.GONE);
                 callReceiverLine.setVisibility(View.GONE);
                  callReceiverText.setVisibility(View.GONE);
                  addressLayout.setVisibility(View.VISIBLE);
              }else{
                addressLayout.setVisibility(View.GONE);
                callReceiverImage.setVisibility(View.VISIBLE);
                callReceiverLine.setVisibility(View.VISIBLE);
                callReceiverText.setVisibility(View.VISIBLE);
            }
            if (currentOrder.getSenderIcon() != null) {
                if (getActivity() != null) {
                    Picasso.get().load(currentOrder.getSenderIcon()).resize(100, 100).into(shopIconPickupImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            shopIconPickupImage.setImageDrawable(OrderUtils.getRoundedImage(getActivity(), shopIconPickupImage));
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }
            // The button label follows the arrival flag, matching the branch the pick button's
            // listener will take.
            if (currentOrder.isArrivedToShop()) {
                pickOrderButton.setText(R.string.pick_up_order);
            } else {
                pickOrderButton.setText(R.string.arrived_to_shop);
            }
            // Each sender address field is set only when it is not null; a null field leaves the
            // view's current text in place.
            if(currentOrder.hasSenderAddress()){
                String street=currentOrder.getSenderStreet();
                if(street!=null){
                    pickupStreetText.setText(street);
                }
                String floor=currentOrder.getSenderFloor();
                if(floor!=null){
                    pickupFloorText.setText(floor);
                }
                String building=currentOrder.getSenderBuilding();
                if(building!=null){
                    pickupBuildingText.setText(building);
                }
                String flat=currentOrder.getSenderFlat();
                if(flat!=null){
                    pickupFlatText.setText(flat);
                }

                pickupAddressLayout.setVisibility(View.VISIBLE);
            }else{
                pickupAddressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The reverse of setPickup and setDelivery: shows the online controls, hides both sheets,
     * clears DriverOrder, stops the speed service request and drops the order subscription. The
     * driver marker is redrawn only while the switch is on.
     */
    private void setIdle() {
        if (getActivity() != null) {
            DriverTabsActivity driverTabsActivity = (DriverTabsActivity) getActivity();
            showOnlineLayout();
            togglePickupSheet(0);
            toggleDeliverySheet(0);
            DriverOrder.setHasOrder(false);
            bus.post(new LocationSpeedService.GetLocationSpeedRequest(false));
            DriverOrder.setOrderId(null);
            progressBar.setVisibility(View.GONE);
            driverTabsActivity.showTabsBar();

            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                String name = user.getString("nickname");
                if (name != null) {
                    int timeOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    String greeting;
                    if (timeOfDay >= 3 && timeOfDay <= 12) {
                        greeting = getString(R.string.morning);
                    } else {
                        greeting = getString(R.string.evening);
                    }
                    driverNameText.setVisibility(View.VISIBLE);
                    driverNameText.setText(name);
                }
                ParseFile photo = user.getParseFile("photo");
                if (photo != null) {
                    setInfoPhoto(photo.getUrl());
                }
            }
            if (aSwitch.isChecked()){
                LatLng location = mapNavigation.getMyLocation();
                if (location != null) {
                    mapNavigation.updateMarker(location);
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.driver_marker_new);
                    mapNavigation.setMarkerIcon(icon);
                }
            }
            unsubscribeFromOrder();
        }
    }

    /**
     * Checked on every resume, so returning from the settings screen with location still off shows
     * the dialog again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isLocationEnabled(getActivity())) {
            showNoLocationServiceDialogBox();
        }
    }

    /**
     * The dialog cannot be cancelled. Both buttons finish the activity; OK first tries to open the
     * location settings and ignores a missing settings screen.
     */
    private void showNoLocationServiceDialogBox() {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(getActivity());
        }
        alert.setTitle("").setMessage(getResources().getString(R.string.please_activate_location_service)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException ex) {

                }
                getActivity().finish();
            }
        }).setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        }).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).show();
    }

    /**
     * A missing LOCATION_MODE setting counts as location off.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Subscribes to changes of the current order's ShopRelatedOrders row. The client is built only
     * once per fragment, from the country's subscribe URL, and is reused for later orders. The
     * listener callbacks switch to the UI thread before they touch reconnect or call startTimer.
     */
    private void getOrderSubscription() {
        if (currentOrder != null) {
            // Dropping the previous subscription first keeps at most one live query per fragment.
            // unsubscribeFromOrder also calls disconnect() on the shared client.
            unsubscribeFromOrder();

            try {
                if (parseLiveQueryClient == null) {
                    SharedPreferences sharedPreferences = ConfigPreferences.getPreferences(requireContext());
                    String country = ConfigPreferences.getString(sharedPreferences, "Country");
                    parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(new URI(App.PARSE_SUBSCRIBE(country,getContext())));
                    parseLiveQueryClient.registerListener(new ParseLiveQueryClientCallbacks() {
                        @Override
                        public void onLiveQueryClientConnected(ParseLiveQueryClient parseLiveQueryClient) {
                            if(getActivity()!=null){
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
                        public void onLiveQueryClientDisconnected(ParseLiveQueryClient parseLiveQueryClient, boolean userInitiated) {
                            // A user-initiated disconnect is the code's own: it stays closed.
                            if(getActivity()!=null && !userInitiated){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("reached", "onLiveQueryClientDisconnected");
                                        reconnect = true;
                                        startTimer();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLiveQueryError(ParseLiveQueryClient parseLiveQueryClient, LiveQueryException e) {}

                        @Override
                        public void onSocketError(ParseLiveQueryClient parseLiveQueryClient, Throwable throwable) {

                        }
                    });
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Kept in the field so unsubscribeFromOrder can remove exactly this subscription.
            parseQuery = ParseQuery.getQuery("ShopRelatedOrders");
            parseQuery.whereEqualTo("objectId", currentOrder.getOrderId());

            SubscriptionHandling<ParseObject> subscriptionHandling = parseLiveQueryClient.subscribe(parseQuery);
            subscriptionHandling.handleEvents(new SubscriptionHandling.HandleEventsCallback<ParseObject>() {
                @Override
                public void onEvents(ParseQuery<ParseObject> parseQuery, SubscriptionHandling.Event event, ParseObject object) {
                    if(getActivity()!=null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("reached", "changed");

                                // Any event on the order triggers a full refetch through
                                // getOrderById; the pushed object itself is not used. An event
                                // that comes after the order was delivered finds no current order.
                                if (object != null && currentOrder != null) {
                                    getOrderById(currentOrder.getOrderId());
                                }
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Each dropped connection starts its own timer. socketReconnectTimer is in seconds, so a value
     * of 5 gives a 5000 ms timer. The reconnect happens only if no connect arrived in the meantime.
     */
    private void startTimer(){
        new CountDownTimer(TimeUtils.socketReconnectTimer * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (reconnect){
                    // Runs only when no connect callback has cleared the flag since the drop.
                    parseLiveQueryClient.reconnect();
                }
            }
        }.start();
    }

    /**
     * Refetches the order after a live-query event and merges the relevant changes into
     * currentOrder. A new note is copied over, and shown only while the order is picked. A first
     * change amount is copied. A moved destination is copied and, when the order is picked,
     * redraws through getData(false). A canceled status restarts DriverTabsActivity with the
     * canceled alert.
     */
    private void getOrderById(String orderId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectid", orderId);
        ParseCloud.callFunctionInBackground("getOrderByID", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null && object != null) {
                    OrderEntity order = OrderUtils.initOrder((ParseObject) object);


                    // The previous player is released before each new one, so only one sound
                    // player is held at a time.
                    if(mp != null) {
                        mp.release();
                        mp = null;
                    }
                    try {
                        mp = MediaPlayer.create(getActivity(), R.raw.oh_finally);
                    }catch (NullPointerException ex){}

                    if (currentOrder != null) {
                        //check if the note was set for the first time or changed
                        if ((currentOrder.getOrderNote() == null && order.getOrderNote() != null) ||
                                (currentOrder.getOrderNote() != null && order.getOrderNote() != null && !currentOrder.getOrderNote().equals(order.getOrderNote()))) {

                            currentOrder.setOrderNote(order.getOrderNote());
                            if (currentOrder.getOrderStatus().equals("picked")) {
                                noteText.setText(order.getOrderNote());
                            }
                        }

                        // The sound plays on every refetch that finds a current order, not only
                        // when something changed.
                        if(mp != null){
                            mp.start();
                        }
                        //check if change amount was not set and set for a first time
                        if (currentOrder.getChangeAmount() == null && order.getChangeAmount() != null) {
                            currentOrder.setChangeAmount(order.getChangeAmount());
                            if(mp!=null){
                                mp.start();
                            }
                        }
                        //check if the destination was set for the first time or moved
                        if (order.getDeliveryLocation() != null && order.getDeliveryLocation().getLocation() != null) {
                            // A move is detected by a latitude difference; for example, 31.95 to
                            // 31.96 counts as a move. A current order with no delivery location
                            // always takes the new one.
                            if (currentOrder.getDeliveryLocation() == null || currentOrder.getDeliveryLocation().getLocation() == null ||
                                    (currentOrder.getDeliveryLocation().getLocation().latitude != order.getDeliveryLocation().getLocation().latitude)) {
                                currentOrder.setDeliveryLocation(order.getDeliveryLocation());
                                if (order.getOrderStatus().equals("picked")) {
                                    parseObject = (ParseObject) object;
                                    getData(false);
                                }
                            }
                        }
                    }
                    Log.d("reached", "type: " + order.getOrderStatus());
                    if (order.getOrderStatus().equals("canceled")) {
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), DriverTabsActivity.class);
                            intent.putExtra("show_order_canceled_alert", true);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cannot be dismissed by touching outside. OK removes the intent extra and shows the
     * all-orders icon when more than one order remains. The close icon only dismisses, so the
     * extra stays on the intent.
     */
    private void showOrderCanceledDialog(String message){
        Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notification);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView title=dialog.findViewById(R.id.textView124);
        TextView body=dialog.findViewById(R.id.textView125);
        Button okBtn=dialog.findViewById(R.id.button6);
        ImageView closeImage=dialog.findViewById(R.id.closeImage);
        title.setText("Note");
        body.setText(message);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orders.size() > 1) {
                multiOrders.setVisibility(View.VISIBLE);
            }
                requireActivity().getIntent().removeExtra("show_order_canceled_alert");
                dialog.dismiss();
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A single Toast is reused, so repeated messages replace one another instead of queueing.
     * showNewOrder cancels it when a new request arrives.
     */
    public void showOrderErrorDialog(String message) {
        if (orderErrorToast == null) {
            orderErrorToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }
        orderErrorToast.setText(message);
        orderErrorToast.show();
    }

    /**
     * A list response is skipped. A map response is read as aggregatedSheet, then totals, then
     * earnings, with the order count read from count.
     */
    private void getReportsInfo(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("date", 1);
        params.put("reporttype", "reportsheet");
        ParseCloud.callFunctionInBackground("testGetDriverReportSheetTotals", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null && object != null){
                    if (!(object instanceof ArrayList)) {
                        HashMap<String, Object> response = (HashMap<String, Object>) object;

                        HashMap<String, Object> aggregatedSheet = (HashMap<String, Object>) response.get("aggregatedSheet");
                        if (aggregatedSheet != null) {
                            HashMap<String, Object> totals = (HashMap<String, Object>) aggregatedSheet.get("totals");
                            if (totals != null) {
                                double driverEarnings = Double.parseDouble(String.valueOf(totals.get("earnings")));

                            }
                        }
                        int totalOrders = (Integer) response.get("count");

                    }
                }
            }
        });
    }

    /**
     * Every location fix updates the distance check. An ETA request is sent only while an order is
     * pending pickup or picked, and only when the TIME_LIMIT_ETA gap since date allows it. date is
     * updated before the request, so the gap is counted from when it was sent.
     */
    @Subscribe
    public void getLocationMessage(LocationService.GetLocationResponse response) {
        if (response.location != null) {
            compareLocations(response.location);
            if (currentOrder != null && (currentOrder.getOrderStatus().equals("pending pickup") || currentOrder.getOrderStatus().equals("picked"))) {
                if (TimeUtils.isAllowedRouteRequestEta(date, ConfigPreferences.getInt(sharedPreferences, "TIME_LIMIT_ETA"))) {
                    date = new Date();
                    sendRouteRequest(new LatLng(response.location.getLatitude(),response.location.getLongitude()));
                }
            }
        }
    }

    /**
     * The target is the shop while the order awaits pickup and the delivery location otherwise.
     * Without a target no request is sent. The result's eta_text goes to the pickup or delivery
     * text according to status when the response arrives.
     */
    private void sendRouteRequest(LatLng location) {
        ParseGeoPoint currentLocation = null;
        if (currentOrder.getOrderStatus().equals("pending pickup")) {
            // An order without a shop location has no target to ask for.
            if (currentOrder.getSenderLocation() == null) return;
            currentLocation = new ParseGeoPoint(currentOrder.getSenderLocation().latitude, currentOrder.getSenderLocation().longitude);
        } else if ( currentOrder.getDeliveryLocation() != null && currentOrder.getDeliveryLocation().getLocation() != null) {
            currentLocation = new ParseGeoPoint(currentOrder.getDeliveryLocation().getLocation().latitude, currentOrder.getDeliveryLocation().getLocation().longitude);
        } else {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("from", new ParseGeoPoint(location.latitude, location.longitude));
        params.put("to", currentLocation);
        params.put("with_traffic", true);
        params.put("with_route", false);
        params.put("order_id", currentOrder.getOrderId());
        ParseCloud.callFunctionInBackground("getEta", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null){
                    String eta = object.getString("eta_text");
                    if (eta != null){
                        if (status == 1) {
                            etaPickupText.setText(eta);
                        } else if (status == 2) {
                            etaDeliveryText.setText(eta);
                        }
                    }
                }
            }
        });
    }

    /**
     * Accepts responses with no objectId, or with flag set. It shows the traffic duration of the
     * first leg of the first route. A NullPointerException anywhere along that chain is caught and
     * leaves the ETA unchanged.
     */
    @Subscribe
    public void getRouteMessage(RouteServices.SearchRouteResponse response) {
        if (response.objectId == null || response.flag) {
            Log.d("reachedroutes", "getRouteMessage");
            try {
                if (response.route.getRoutes().size() > 0) {
                    String etaText = response.route.getRoutes().get(0).getLegs().get(0).getDurationInTraffic().getText();
                    if (status == 1) {
                        etaPickupText.setText(etaText);
                    } else if (status == 2) {
                        etaDeliveryText.setText(etaText);
                    }
                }
            } catch (NullPointerException ex) {

            }


        }
    }

    /**
     * With no fix given, the last known map location is used; with neither, a null location
     * reaches calculateDistance. The target is the shop for pending pickup and the delivery
     * location for picked; in any other case no check is made.
     */
    private void compareLocations(Location location) {
        if (location == null) {
            LatLng currentLocation = mapNavigation.getMyLocation();
            if (currentLocation != null) {
                location = new Location("");
                location.setLatitude(currentLocation.latitude);
                location.setLongitude(currentLocation.longitude);
            }
        }
        Location buyerLocation = new Location("");
        if (currentOrder != null) {
            if (currentOrder.getOrderStatus().equals("pending pickup") && currentOrder.getSenderLocation() != null) {
                buyerLocation.setLatitude(currentOrder.getSenderLocation().latitude);
                buyerLocation.setLongitude(currentOrder.getSenderLocation().longitude);

                calculateDistance(location, buyerLocation);
            } else if (currentOrder.getOrderStatus().equals("picked") && currentOrder.getDeliveryLocation() != null && currentOrder.getDeliveryLocation().getLocation() != null) {
                buyerLocation.setLatitude(currentOrder.getDeliveryLocation().getLocation().latitude);
                buyerLocation.setLongitude(currentOrder.getDeliveryLocation().getLocation().longitude);

                calculateDistance(location, buyerLocation);
            }
        }
    }

    /**
     * Within destinationThreshold metres passes 1, farther passes -1, and a missing location
     * passes 1. Example: at 800 m the pick button is enabled; at 1500 m it is disabled and dimmed
     * to 0.2 alpha.
     */
    private void calculateDistance(Location driverLocation,Location destinationLocation){
        if (driverLocation != null && destinationLocation != null) {
            if (driverLocation.distanceTo(destinationLocation) < destinationThreshold) {
                setStatusButtonVisibility(1);
            } else {
                setStatusButtonVisibility(-1);
            }
        } else {
            setStatusButtonVisibility(1);
        }
    }
    double destinationThreshold = 1000;
    /**
     * Only the pickup button depends on distance; while the order is picked, the delivery button
     * is always enabled. In delivery with address details, the call-receiver views appear near the
     * customer and are hidden when far away.
     */
    private void setStatusButtonVisibility(int visibility) {
        if ( currentOrder.getOrderStatus().equals("pending pickup")) {
            pickOrderButton.setEnabled(visibility == 1);
            pickOrderButton.setAlpha(visibility == 1 ? 1.0f : 0.2f);

        } else if (currentOrder.getOrderStatus().equals("picked")) {
            deliveryButton.setEnabled(true);
            deliveryButton.setAlpha(1.0f);
        }
        if (status == 2) {
            if(currentOrder.getDeliveryLocation().hasAddressInfo()) {
                if (visibility == 1) {
                    callReceiverImage.setVisibility(View.VISIBLE);
                    callReceiverLine.setVisibility(View.VISIBLE);
                    callReceiverText.setVisibility(View.VISIBLE);
                } else {
                    callReceiverImage.setVisibility(View.GONE);
                    callReceiverLine.setVisibility(View.GONE);
                    callReceiverText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Passes false, so a request that is no longer open is dropped without showing the order-taken
     * message.
     */
    @Subscribe
    public void getDeliveryRequestMessage(DeliveryRequestService.GetDeliveryResponse response) {

        Log.i("testNewRequests","reached");
        if (response.orderId != null) {
            getOrderFromServer(response.orderId,false);
        }
    }

    /**
     * The first assigned id is remembered and restarts DriverTabsActivity. Later events with the
     * same id are ignored; a different id restarts the activity again.
     */
    private String assignedOrderId;
    @Subscribe
    public void GetAssignedOrderRequestMessage(DeliveryRequestService.GetAssignedOrderResponse response) {
        Log.d("reached", "live");
        if (response.orderId != null) {
            if (assignedOrderId != null) {
                Log.d("reached", "live");
                if (!response.orderId.equals(assignedOrderId)) {
                    if (getActivity() != null) {
                        startActivity(new Intent(getActivity(), DriverTabsActivity.class));
                        getActivity().finish();
                    }
                }
            } else {
                assignedOrderId = response.orderId;
                if (getActivity() != null) {
                    startActivity(new Intent(getActivity(), DriverTabsActivity.class));
                    getActivity().finish();
                }
            }
        }
    }


    /**
     * Drops repeat lookups: a result with the same id as newOrder is ignored, and a different id
     * is shown and replaces it. newOrder is cleared when an order is delivered.
     */
    private void getOrderFromServer(String orderId, boolean flag) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectid", orderId);
        ParseCloud.callFunctionInBackground("getOrderByID", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null && object != null) {

                    OrderEntity order = OrderUtils.initOrder((ParseObject) object);

                    if(newOrder==null){
                        Log.d("newRequestDbeug","new order is null");
                        newOrder=order;
                        showNewOrder(newOrder,flag);
                    }else{
                        Log.d("newRequestDbeug","new order is not null");
                        if(newOrder.getOrderId().equals(order.getOrderId())){
                            Log.d("newRequestDbeug","new order equals prev order");

                        }else{
                            Log.d("newRequestDbeug","new order does not equals prev order");
                            showNewOrder(order,flag);
                            newOrder=order;
                        }
                    }


                }
            }
        });
    }

    /**
     * Only an order still in created status opens the request dialog. Any other status shows the
     * order-taken message, but only when flag is true.
     */
    private void showNewOrder(OrderEntity order,boolean flag) {
        if (order.getOrderStatus().equals("created")) {
            if (orderErrorToast != null) {
                orderErrorToast.cancel();
            }

            showDialogFragment(order);
        } else if (getActivity() != null && flag) {
            showOrderErrorDialog(getString(R.string.order_taken));
        }
    }

    /**
     * Unregisters from the bus while the request dialog is open, so location, route and request
     * events stop reaching this fragment until dialogDismissed registers it again. The
     * IllegalArgumentException thrown for an unregistered subscriber is caught. Showing the dialog
     * after the state is saved throws IllegalStateException, which is also caught.
     */
    private void showDialogFragment(OrderEntity order) {
        try {
            bus.unregister(DriverHomeFragment.this);
        } catch (IllegalArgumentException e) {}

        if (mp != null) {
            mp.release();
            mp = null;
        }

        try {
            mp = MediaPlayer.create(getActivity(), R.raw.expect_good_news);
            mp.start();
        } catch (NullPointerException ex) {}

        if (getActivity() != null) {
            DriverTabsActivity driverTabsActivity = (DriverTabsActivity) getActivity();
        }
        DriverPickupRequestNew driverPickupRequest = new DriverPickupRequestNew();
        driverPickupRequest.setCancelable(true);

        Bundle args = new Bundle();
        args.putParcelable("order_entity", order);
        driverPickupRequest.setArguments(args);
        try {
            driverPickupRequest.show(getChildFragmentManager(), "dialog");
        } catch (IllegalStateException e) {}
    }
    /**
     * Called when the request dialog closes; order is null when the driver declined. It
     * re-registers with the bus and reattaches the map first. Acceptance succeeds only if
     * driverAcceptOrder returns the order in pending pickup status; a different status, a null
     * result or an error all show the order-taken message and the driver's own location.
     */
    public void dialogDismissed(OrderEntity order) {
        final ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setMessage("Loading ..");
        dialog.show();

        try {
            bus.register(DriverHomeFragment.this);
        } catch (IllegalArgumentException e) {}

        initMapNavigation();
        if (order != null) {
            progressBar.setVisibility(View.VISIBLE);
            HashMap<String, Object> params = new HashMap<>();
            params.put("objectid", order.getOrderId());
            ParseCloud.callFunctionInBackground("driverAcceptOrder", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e == null) {
                        dialog.dismiss();
                        ParseObject orderObject = (ParseObject) object;
                        if (orderObject != null) {
                            progressBar.setVisibility(View.GONE);
                            OrderEntity acceptedOrder = OrderUtils.initOrder(orderObject);

                            // The accepted order becomes parseObject and currentOrder with status
                            // 1, so getData(false) takes the pickup branch without running
                            // checkNotification.
                            if (acceptedOrder.getOrderStatus().equals("pending pickup")) {
                                parseObject=orderObject;
                                currentOrder = OrderUtils.initOrder(orderObject);
                                status = 1;
                                saveToTrackOrders(order, true);
                                getData(false);
                                clearNotifications();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                if (getActivity() != null) {
                                    showOrderErrorDialog(getString(R.string.order_taken));
                                    showMyLocation();
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                        } else {

                            if (getActivity() != null) {
                                showOrderErrorDialog(getString(R.string.order_taken));
                                showMyLocation();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                    } else {

                    dialog.dismiss();

                    progressBar.setVisibility(View.GONE);
                        if (getActivity() != null) {
                        showOrderErrorDialog(getString(R.string.order_taken));
                        showMyLocation();
                    }
                    }
                }
            });

        } else {
            // On decline, the order extras are removed so a recreated screen does not bring the
            // request back.
            dialog.dismiss();
            progressBar.setVisibility(View.GONE);
            requireActivity().getIntent().removeExtra("order_entity");
            requireActivity().getIntent().removeExtra("parseObject");
            showMyLocation();
        }
    }

    /**
     * Redraws the driver marker only when the views and map exist and the switch is on.
     */
    private void showMyLocation() {
        if (aSwitch != null) {
            if (mapNavigation != null) {
                if (aSwitch.isChecked()) {
                    LatLng location = mapNavigation.getMyLocation();
                    if (location != null) {
                        mapNavigation.updateMarker(location);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.driver_marker_new);
                        mapNavigation.setMarkerIcon(icon);
                    }
                }
            }
        }
    }
    /**
     * Nothing is recorded without a known driver location. The orders list is handed to OrderUtils
     * before each save.
     */
    private void saveToTrackOrders(OrderEntity order, boolean flag) {
        LatLng driverLocation = mapNavigation.getMyLocation();

        if (order.getOrderId() != null && driverLocation != null) {
            OrderUtils.setOrdersList(orders);
            OrderUtils.saveToTrackOrders(driverLocation,order.getOrderId(),flag);
        }
    }

    private void saveToTrackDrivers(OrderEntity order) {
        LatLng driverLocation = mapNavigation.getMyLocation();
        if (order.getOrderId() != null && driverLocation != null) {
            OrderUtils.saveToTrackDrivers(driverLocation);

        }
    }

    /**
     * Reattaches the map to this fragment's layout, resets it to just the driver marker and
     * registers the map's own bus listener again. dialogDismissed calls this after the request
     * dialog closes.
     */
    private void initMapNavigation() {
        mapNavigation.connectToLayout(constraintLayout);
        setMapPadding();
        mapNavigation.clearMap();
        mapNavigation.removeMarker();
        mapNavigation.updateMarker(mapNavigation.getMyLocation());
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.driver_marker_new);
        mapNavigation.setMarkerIcon(icon);

        mapNavigation.registerBus();

    }

    /**
     * Only a grant of the first requested permission for code 444 retries the map setup; a denial
     * leaves the screen without a map.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionFlag) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "permission granted", Toast.LENGTH_SHORT).show();
                startMapNavigation();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapNavigation != null) {
            mapNavigation.onStart();
        }
    }

    /**
     * Stops the Later timer, releases the sound player and closes the live query, so none of them
     * outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapNavigation != null) {
            mapNavigation.onDestroy();
        }
        if (laterTimer != null) {
            laterTimer.cancel();
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }

        // A reconnect timer still running from an earlier drop finds nothing to reconnect.
        reconnect = false;
        unsubscribeFromOrder();
    }

    /**
     * The client itself is kept for reuse: getOrderSubscription subscribes the next order on the
     * same instance.
     */
    private void unsubscribeFromOrder() {
        if (parseLiveQueryClient != null) {
            if (parseQuery != null) {
                parseLiveQueryClient.unsubscribe(parseQuery);
            }
            parseLiveQueryClient.disconnect();
        }
    }


    String orderID;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Both fine and coarse location must be granted; otherwise nothing is shown. The last known
     * position and the orderID saved by the delivery path are passed to UpdateCustomerLocation.
     */
    void getLocation() {
        if (ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(
                                getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                                UpdateCustomerLocation updateCustomerLocation = new UpdateCustomerLocation();
                                updateCustomerLocation.setCancelable(true);

                                Bundle args = new Bundle();
                                args.putParcelable("LatLong", userLatLng);
                                args.putString("orderID", orderID);
                                updateCustomerLocation.setArguments(args);
                                try {
                                    updateCustomerLocation.show(getChildFragmentManager(), "dialog");

                                } catch (IllegalStateException e){
                                }
                            }

                        }
                    });
        }
    }

    private void requestShareLocationPressed() {
    }

    private void setBuyerAddress(String address) {
    }

    private void setInfoPhoto(String url) {
    }

    private void setWhiteLayoutVisibilities(boolean enable, boolean sun) {
    }

    private void showWhiteLayout() {
    }

    /**
     * setChecked fires the switch listener only when the value changes, and that listener also
     * sends the change to the server. For example, the balance block turning the switch off
     * therefore also reports offline.
     */
    public void setAvailability(boolean isAvailable) {
        aSwitch.setChecked(isAvailable);
        if (isAvailable) {
            switchText.setText(getString(R.string.online));
        } else {
            switchText.setText(getString(R.string.offline));
        }
    }

    public boolean isSwitchOn() {
        return aSwitch.isChecked();
    }

    public void showOnlineLayout() {
        if (onlineLayout != null) {
            onlineLayout.setVisibility(View.VISIBLE);
            switchText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The online layout becomes INVISIBLE, keeping its space, while the switch text becomes GONE.
     */
    public void hideOnlineLayout() {
        if (onlineLayout != null) {
            onlineLayout.setVisibility(View.INVISIBLE);
            switchText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the banner only when more than one order is returned. For example, three orders give
     * the multi_mess_1 text, then 3, then the multi_mess_2 text. An exception while filling the
     * banner, such as reading resources after detaching, is only logged.
     */
    private void checkIfDriverHaveMutipleOrders() {
        ParseCloud.callFunctionInBackground("getDriverCurrentOrders", new HashMap<String, String>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null){
                    if (object!=null){
                        ArrayList<Object> mList = (ArrayList<Object>) object;
                        if (mList.size()>1){
                            try {
                                showMultiOrdersMessage(mList.size());
                            }catch (Exception er){
                                Log.d("TAG error multi", "done: ");
                            }
                        }else{
                            multi_orders_message.setVisibility(View.GONE);
                        }

                    }
                }else{
                    Log.i("errorMessage",e.getMessage());
                }
            }
        });
    }

    private void showMultiOrdersMessage(int orderSize){
        multi_orders_message.setVisibility(View.VISIBLE);
        String head = getResources().getString(R.string.multi_mess_1);
        String body = getResources().getString(R.string.multi_mess_2);
        String message = head + " " + orderSize + " " + body;
        multi_message_text.setText(message);
    }
   /**
    * Launches the scanner in both branches; when the camera permission is denied, the request is
    * made first and the scanner is started straight after it.
    */
   private void initBarcodeScreen(){
        String[] permission=new String[]{
            Manifest.permission.CAMERA
    };
     Log.i("permission1","before permission");
    if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
        Log.i("permission1","inside");
        ActivityCompat.requestPermissions(requireActivity(), permission, REQUEST_CODE_CAMERA_PERMISSION);
        launcher.launch(new ScanOptions());
    } else {
        Log.i("permission1","already granted");
        launcher.launch(new ScanOptions());
    }


    }

    /**
     * Shows the scanned contents for confirmation. Yes rejects contents shorter than 20 characters
     * with a toast and leaves the dialog open for another try; longer contents go to
     * deliverOrangeOrder.
     */
    private void validateCode(ScanIntentResult result){
        Dialog codeDialog=new Dialog(requireContext());
        codeDialog.setContentView(R.layout.code_scan_dialog);
        TextView title=codeDialog.findViewById(R.id.textView134);
        title.setText("The Scanned Code is : "+result.getContents());
        Button yesBtn=codeDialog.findViewById(R.id.yesBtn);
        Button noBtn=codeDialog.findViewById(R.id.noBtn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(result.getContents().length()<20){
                    Toast.makeText(codeDialog.getContext(), "Wrong code , scan again please", Toast.LENGTH_LONG).show();
                }else{
                    deliverOrangeOrder(result.getContents());
                }

            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeDialog.dismiss();
            }
        });
        codeDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        codeDialog.show();


        }


    /**
     * Runs the same completion sequence as deliverOrder, but also sends the scanned barcode to
     * driverOrderCompleted. A failure shows the Order Not Found toast and leaves the order
     * current.
     */
    private void deliverOrangeOrder(String barcode) {
        if (currentOrder.getOrderId() == null) {Toast.makeText(requireContext(), "Please scan again", Toast.LENGTH_LONG).show();return;}

        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, Object> params = new HashMap<>();
        params.put("objectid", currentOrder.getOrderId());
        params.put ("barcode",barcode);
        ParseCloud.callFunctionInBackground("driverOrderCompleted", params, (FunctionCallback<Object>) (object, e) -> {
            if (e == null) {
                LocationNotification.message = null;
                LocationNotification.type = null;
                newOrder = null;
                status = 0;
                toggleDeliverySheet(0);
                togglePickupSheet(0);
                String oldId=currentOrder.getDeliveryLocation().getObjectId();
                resetMap();
                saveToTrackOrders(currentOrder, false);
                saveToTrackDrivers(currentOrder);
                setIdle();
                getStatus();
                if (requireActivity().getIntent() != null) {
                    requireActivity().getIntent().removeExtra("order_entity");
                    requireActivity().getIntent().removeExtra("parseObject");
                    requireActivity().getIntent().removeExtra("orders_list");
                }
                progressBar.setVisibility(View.GONE);
                bus.post(new ReportRefreshService.GetReportRefreshRequest());
                Log.i("oldId",oldId+"");
                if(oldId==null){
                    orderID=currentOrder.getOrderId();
                    getLocation();
                }else{
                    Navigation.findNavController(getView()).navigate(R.id.action_driverHomeFragment_to_multiOrderaFragment);
                }
                currentOrder = null;
                parseObject = null;

            } else {
                Toast.makeText(requireContext(), "Order Not Found", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
