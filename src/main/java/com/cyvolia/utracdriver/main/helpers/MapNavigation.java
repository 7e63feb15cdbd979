/*
 * Hosts a Google map inside a caller's ConstraintLayout and keeps it in step with a driver's trip.
 * The map shows a driver marker, a destination marker, an optional secondary point and waypoint,
 * and route polylines. Construction inflates the shared map view, attaches it to the layout and
 * builds a location client. Only once that client connects is the map fragment looked up and
 * readied, after which the owner's OnMapReady fires. Location and route events then arrive over
 * the application's Otto bus, and the camera either fits the trip in bounds or follows the driver
 * in a tilted view.
 */
package com.cyvolia.utracdriver.main.helpers;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Property;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.data.CountryProfile;
import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;
import com.cyvolia.utracdriver.main.live.LocationService;
import com.cyvolia.utracdriver.main.live.RouteServices;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.GeoApiContext;
import com.google.maps.android.PolyUtil;
import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One instance drives one map, but every instance shares the static rootView, so creating a second
 * instance pulls the map view out of the first instance's layout.
 */
public class MapNavigation {
    private Activity activity;
    private Fragment fragment;

    private OnMapReady listener;
    private OnRouteReady routeListener;
    public GoogleApiClient mClient;

    private ConstraintLayout constraintLayout;
    private GoogleMap mMap;
    private GeoApiContext geoApiContext;

    private BitmapDescriptor myMarkerBitmap;
    private Marker marker;
    private Marker destinationMarker;
    private Marker subMarker;
    private Marker waypointMarker;

    private Date date;
    private String orderId;

    private Polyline polyline;
    private Polyline subPolyline;

    private int closestPointIndex = -1;

    private boolean allowRecenter = true;

    /**
     * Static, so one inflated map view is shared by every instance. A new instance detaches the
     * previous view from its parent and replaces it; onDestroy lets go of a view still in its own
     * layout.
     */
    private static View rootView;
    private LatLng tempLatlng;
    private ArrayList<PolylinesData> polyLines_list = new ArrayList<>();

    private FloatingActionButton navigateButton;
    private FloatingActionButton recenterButton;

    /**
     * True while the camera is in the tilted follow view. changeToNavigationZoom sets it,
     * animateMapToBounds clears it, and the recenter and route handlers pick the camera mode from
     * it.
     */
    boolean isNavigation;
    /**
     * Set whenever this class hides the recenter button. The camera-move listener only brings the
     * button back while it is true, and showRecenter clears it.
     */
    private boolean hideRecenter;
    /**
     * Pixel padding for bounds fitting, used both as the map's bottom padding and as the inset
     * passed to newLatLngBounds.
     */
    int padding = 120;

    private Bus bus;


    SharedPreferences sharedPreferences;
    int offRouteLimit = 20;
    int timeLimitMap = 15;
    /**
     * Loaded from the DRAW_ROUTE preference. When false, route responses and sub-route server
     * calls are skipped and the camera only fits the markers.
     */
    boolean drawRoute = false;
    LatLng prevRerouting = new LatLng(0.0, 0.0);
    Handler handler = new Handler(Looper.getMainLooper());
    String country;
    CountryProfile countryProfile;
    /**
     * One-shot flag set by drawRoute(boolean, ...). The next animateMapToBounds clears it and
     * calls routeListener.
     */
    boolean isRouteReadyFlag;

    /**
     * Activity host: the view is inflated with the activity's inflater, and the map fragment is
     * looked up in its support fragment manager.
     */
    public MapNavigation(Activity activity, ConstraintLayout layout, OnMapReady listener) {
        this.activity = activity;
        initComponent(layout, listener);
    }

    /**
     * Fragment host: the fragment must already be attached, because its activity supplies the
     * context for preferences, the bus, inflation and the location client.
     */
    public MapNavigation(Fragment fragment, ConstraintLayout layout, OnMapReady listener) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        initComponent(layout, listener);
    }

    /**
     * Order matters here: initViews must create rootView before connectToLayout adds it to the
     * layout. The country profile only has to exist by the time the client connects and onMapReady
     * reads its first coordinates, and that happens asynchronously later.
     */
    private void initComponent(ConstraintLayout layout, OnMapReady listener) {
        constraintLayout = layout;
        this.listener = listener;
        initPreferences();
        registerBus();
        initViews();
        connectToLayout(constraintLayout);
        initApiClient();
        country = ConfigPreferences.getString(ConfigPreferences.getPreferences(activity), "Country");
        countryProfile = CountryProfile.getInstance(activity, country);
    }

    /**
     * Overwrites the field defaults (20, 15 and false) with the stored configuration values.
     */
    private void initPreferences() {
        sharedPreferences = ConfigPreferences.getPreferences(activity);
        offRouteLimit = ConfigPreferences.getInt(sharedPreferences, "DISTANCE_LIMIT");
        timeLimitMap = ConfigPreferences.getInt(sharedPreferences, "TIME_LIMIT_MAP");
        drawRoute = ConfigPreferences.getBoolean(sharedPreferences, "DRAW_ROUTE");
    }

    /**
     * Subscribes getLocationMessage and getRouteMessage to the bus of the App application object.
     * An IllegalArgumentException from the bus is swallowed, so construction still completes,
     * without bus updates.
     */
    public void registerBus() {
        try {
            bus = ((App) activity.getApplication()).getBus();
            bus.register(this);
        } catch (IllegalArgumentException i) {
        }
    }

    /**
     * Pairs with registerBus. An IllegalArgumentException, which Otto raises when the object is
     * not registered, is swallowed.
     */
    public void unregisterBus() {
        try {
            bus.unregister(this);
        } catch (IllegalArgumentException i) {
        }
    }

    private void initViews() {
        // The view a previous instance still holds in its layout is detached before the static
        // reference is replaced by a freshly inflated one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // From a fragment, the map fragment joins the fragment's child fragment manager.
            rootView = (fragment != null ? fragment.getLayoutInflater() : activity.getLayoutInflater()).inflate(R.layout.map_navigation, null);
        } catch (InflateException e) {

        }
        // A generated id lets the ConstraintSet in connectToLayout refer to the view. Inflating
        // with a null parent drops the root's XML layout params, so MATCH_PARENT params are set
        // explicitly.
        rootView.setId(View.generateViewId());
        rootView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recenterButton = rootView.findViewById(R.id.map_navigation_button7);
        navigateButton = rootView.findViewById(R.id.map_navigation_button13);

        recenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recenterPressed();
            }
        });
        // Hands off to the Google Maps app for guidance to the destination marker with a URI of
        // the form google.navigation:q=lat,lng. A tap does nothing while there is no destination
        // marker.
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (destinationMarker != null) {
                    Uri navigation = Uri.parse("google.navigation:q=" + destinationMarker.getPosition().latitude + "," + destinationMarker.getPosition().longitude);
                    Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
                    navigationIntent.setPackage("com.google.android.apps.maps");
                    activity.startActivity(navigationIntent);
                }
            }
        });
    }

    private void showNavigationDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage("Choose Navigation App")
                .setPositiveButton("In-App Navigation", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isNavigation) {
                            changeToNavigationZoom();
                        } else {

                            resetZoom();
                            animateMapToBounds();
                        }
                    }
                })
                .setNegativeButton("Google Maps", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri navigation = Uri.parse("google.navigation:q=" + destinationMarker.getPosition().latitude + "," + destinationMarker.getPosition().longitude);
                        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
                        navigationIntent.setPackage("com.google.android.apps.maps");
                        activity.startActivity(navigationIntent);
                    }
                })
                .show();
    }

    /**
     * Builds the fused-location client but does not connect it; onStart or getMyLocation does
     * that. onConnected is the only path into initMap, so the map is never set up before a
     * connection succeeds.
     */
    public void initApiClient() {
        mClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.d("reached", "onConnectionFailed");
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Log.d("reached", "api client ready");
                        // Every successful connection runs initMap, which clears the map and moves
                        // the camera back to the country start point.
                        initMap();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d("reached", "onConnectionSuspended");
                    }
                }).build();


    }

    /**
     * Finds the SupportMapFragment inflated from map_navigation and requests its GoogleMap. If no
     * fragment is found, mMap stays null and the owner's OnMapReady is never called.
     */
    private void initMap() {
        SupportMapFragment mapFragment = null;
        // Under an AppCompatActivity the map is looked up where initViews inflated it: the
        // fragment's child fragment manager, or the activity's.
        if (activity instanceof AppCompatActivity) {
            mapFragment = (SupportMapFragment) (fragment != null ? fragment.getChildFragmentManager() : ((AppCompatActivity) activity).getSupportFragmentManager())
                    .findFragmentById(R.id.map_navigation_map);
        } else if (fragment != null) {
            if (fragment.getChildFragmentManager().findFragmentById(R.id.map_navigation_map) != null) {
                d("reached");
                FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                transaction.remove(fragment.getChildFragmentManager().findFragmentById(R.id.map_navigation_map));
                transaction.commit();
            }
            mapFragment = (SupportMapFragment) fragment.getChildFragmentManager()
                    .findFragmentById(R.id.map_navigation_map);
        }
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // mMap becomes non-null here. Methods that guard on mMap do nothing until this
                    // callback has run.
                    mMap = googleMap;
                    mMap.clear();
                    // The starting view is the country profile's first coordinate at zoom 11,
                    // shown before any driver position is known.
                    LatLng latLng = new LatLng(countryProfile.getFirstLat(), countryProfile.getFirstLng());
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 11);
                    mMap.moveCamera(cameraUpdate);
                    mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(LatLng latLng) {
                        }
                    });
                    mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                        @Override
                        public void onCameraMoveStarted(int i) {
                            // The recenter button comes back when the user moves the camera, but
                            // only once a driver marker exists, the button was hidden through
                            // hideRecenter, and recentering is allowed. This class's own camera
                            // moves leave it hidden.
                            if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && marker != null && hideRecenter && allowRecenter && recenterButton.getVisibility() == View.GONE) {
                                recenterButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Fires only after the camera and listeners are in place, so the owner's first
                    // marker and route calls land on a prepared map.
                    listener.OnMapReady();
                }
            });
        }
    }

    /**
     * Moves the shared view into the layout at index 0, behind the layout's other children, and
     * pins its top and left edges to the layout. Together with the MATCH_PARENT params, the map
     * fills the layout. A view can have only one parent, so any current parent releases it first.
     */
    public void connectToLayout(ConstraintLayout layout) {
        if (rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        constraintLayout = layout;
        constraintLayout.addView(rootView, 0);
        ConstraintSet set = new ConstraintSet();
        // clone copies the layout's existing constraints, so applyTo keeps the constraints of the
        // other children.
        set.clone(layout);
        set.connect(rootView.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP, 0);
        set.connect(rootView.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT, 0);
        set.applyTo(layout);
    }

    /**
     * Removes every marker and polyline from the map, but the fields still refer to the removed
     * objects.
     */
    public void clearMap() {
        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * Hides the button and reframes the camera. With only a driver marker, updateMarker animates
     * the marker to its own position. When that animation ends, it finds no destination and a
     * hidden button, so the camera zooms to the driver at 15. With a destination, the camera
     * returns to the follow view or the bounds fit, depending on isNavigation.
     */
    public void recenterPressed() {
        hideRecenter = true;
        recenterButton.setVisibility(View.GONE);
        if (destinationMarker == null && marker != null) {
            updateMarker(marker.getPosition());
        } else {
            if (isNavigation) {
                changeToNavigationZoom();
            } else {
                animateMapToBounds();
            }
        }
    }

    /**
     * Starts showing a trip for orderId. With DRAW_ROUTE on, the listener is kept and is called by
     * the first animateMapToBounds that follows. With it off, the camera fits the markers right
     * away and the listener is called here.
     */
    public void drawRoute(boolean isNavigation, String orderId, OnRouteReady routeListener) {
        this.orderId = orderId;
        this.isNavigation = isNavigation;
        isRouteReadyFlag = true;
        if (drawRoute) {
            sendRouteRequest();
            this.routeListener = routeListener;
        } else {
            animateMapToBounds();
            this.routeListener = routeListener;
            routeListener.OnRouteReady();
        }
    }

    /**
     * Adds the waypoint marker with the car icon on the first call and only moves it afterwards.
     * mMap is used unchecked, so the map must be ready.
     */
    public void updateWaypoint(LatLng p) {
        if (waypointMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(p)
                    .title("driver")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_marker));
            waypointMarker = mMap.addMarker(markerOptions);

        } else {
            waypointMarker.setPosition(p);
        }
    }

    public void stopNavigation() {
        navigateButton.setVisibility(View.GONE);
    }

    /**
     * The hand-off button needs both a start and an end point, so it is hidden unless the driver
     * and destination markers both exist.
     */
    public void showNavigation() {
        if (marker == null || destinationMarker == null) {
            hideNavigation();
        } else {
            navigateButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideNavigation() {
        navigateButton.setVisibility(View.GONE);
    }

    private void getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = mClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mClient) : null;
            if (location != null) {
                updateMarker(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /**
     * Hidden through this method, the button comes back when the user drags the map, as long as
     * allowRecenter is true.
     */
    public void hideRecenter() {
        hideRecenter = true;
        recenterButton.setVisibility(View.GONE);
    }

    /**
     * Shows the button now and clears hideRecenter, so the gesture listener leaves it alone until
     * something hides it again.
     */
    public void showRecenter() {
        hideRecenter = false;
        recenterButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when permission is missing (and then asks for fine location with request code
     * 0), while the location client is not yet connected (the call starts connecting), or when
     * there is no last known fix.
     */
    public LatLng getMyLocation() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!mClient.isConnected()) {
                mClient.connect();
            }
            // connect() is asynchronous: the last location is read only from a connected client.
            Location location = mClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mClient) : null;
            if (location != null) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        return null;
    }

    /**
     * Each title setter acts only on a marker that already exists; a title set earlier is lost
     * rather than applied later.
     */
    public void setMarkerTitle(String title) {
        if (marker != null) {
            marker.setTitle(title);
        }
    }

    public void setWaypointTitle(String title) {
        if (waypointMarker != null) {
            waypointMarker.setTitle(title);
        }
    }

    public void setDestinationTitle(String title) {
        if (destinationMarker != null) {
            destinationMarker.setTitle(title);
        }
    }

    /**
     * Any value other than "car" selects the default map pin. icon must be non-null, because
     * equals is called on it.
     */
    public void setMarkerIcon(String icon) {
        if (marker != null) {
            if (icon.equals("car")) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.driver_marker_new);
                marker.setIcon(bitmapDescriptor);
            } else {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.defaultMarker();
                marker.setIcon(bitmapDescriptor);
            }
        }
    }

    /**
     * An IllegalArgumentException while building or setting the descriptor is swallowed, and the
     * previous icon stays.
     */
    public void setMarkerIcon(Bitmap bitmap) {
        try {
            if (marker != null) {
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                marker.setIcon(bitmapDescriptor);
            }
        } catch (IllegalArgumentException i) {

        }
    }

    public void setSubMarkerIcon(Bitmap bitmap) {
        if (subMarker != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            subMarker.setIcon(bitmapDescriptor);
        }
    }

    public void setDestinationIcon(Bitmap bitmap) {
        if (destinationMarker != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            destinationMarker.setIcon(bitmapDescriptor);
        }
    }

    /**
     * Forgets the driver marker without taking it off the map, so the next updateMarker adds a new
     * marker instead of animating this one. removeWaypointMarker, removePolyline and
     * removeDestination work the same way for their objects.
     */
    public void removeMarker() {
        marker = null;
    }

    public void removeWaypointMarker() {
        waypointMarker = null;
    }

    public void setWaypointMarker(Bitmap bitmap) {
        if (waypointMarker != null) {
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            waypointMarker.setIcon(bitmapDescriptor);
        }
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * With the reference gone, the next main route response creates a new polyline, and bounds
     * fits use the markers until then.
     */
    public void removePolyline() {
        polyline = null;
    }

    /**
     * The first call creates the driver marker with myMarkerBitmap, falling back to the driver
     * drawable if none was set. Later calls animate the marker to p. A null p or an unready map
     * makes the call a no-op.
     */
    public void updateMarker(LatLng p) {
        if (mMap != null && p != null) {
            if (marker == null) {
                if (myMarkerBitmap == null) {
                    myMarkerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.driver_marker_new);
                }
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(p)
                        .title("My Location")
                        .icon(myMarkerBitmap);
                marker = mMap.addMarker(markerOptions);
            } else {
                LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
                animateMarkerToICS(marker, p, latLngInterpolator);
            }
        }

    }

    /**
     * Animates the marker over 200 ms. ObjectAnimator given one end value takes the marker's
     * current position as the start, and Property.of reaches getPosition and setPosition by name.
     * The evaluator hands each frame to the interpolator, and the camera follow-up runs once the
     * animation ends.
     */
    private void animateMarkerToICS(Marker marker, LatLng finalPosition, final LatLngInterpolator pLatLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return pLatLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(200);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A visible recenter button means the user has panned away, so the camera is not
                // pulled back to the driver; otherwise it zooms to the driver at 15.
                if (destinationMarker == null && recenterButton.getVisibility() != View.VISIBLE) {
                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(marker.getPosition(), 15f));
                    recenterButton.setVisibility(View.GONE);
                    hideRecenter = true;
                }
                if (destinationMarker != null) {
                    configureRoute();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    //This is for animating a marker from one location to another location
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        // A Handler on the calling thread's looper reruns the step every 16 ms for 500 ms, so this
        // must be called on a looper thread such as the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The start position is read back through the projection, converting the marker position
        // to screen pixels and back again.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // t is elapsed time over duration: at 250 ms of 500, t is 0.5 and the marker sits
                // at the plain average of the start and target latitude and longitude.
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // On the final frame the marker is hidden or shown according to hideMarker.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }


    public void removeDestination() {
        destinationMarker = null;
    }

    /**
     * Runs after driver moves while a destination exists. The camera is reframed only while the
     * recenter button is hidden, so a user who panned away keeps that view until recentering.
     */
    private void configureRoute() {
        Location markerLocation = new Location("");
        markerLocation.setLatitude(marker.getPosition().latitude);
        markerLocation.setLongitude(marker.getPosition().longitude);
        Location destinationLocation = new Location("");
        destinationLocation.setLatitude(destinationMarker.getPosition().latitude);
        destinationLocation.setLongitude(destinationMarker.getPosition().longitude);

        if (recenterButton.getVisibility() != View.VISIBLE) {
            if (isNavigation) {
                changeToNavigationZoom();
            } else {
                animateMapToBounds();
            }
        }
    }

    private void drawRoute(DirectionsResult result) {
        Log.d("DrawRouteError", "drawRoute: testThread");
        try {
            if (polyLines_list.size() > 0) {
                for (PolylinesData polylinesData : polyLines_list) {
                    Polyline polyline1 = polylinesData.getPolyline();
                    polyline1.remove();
                }
                polyLines_list.clear();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (DirectionsRoute route : result.routes) {
                        List<com.google.maps.model.LatLng> decodedPath = PolylineEncoding.decode(route.overviewPolyline.getEncodedPath());
                        List<com.google.android.gms.maps.model.LatLng> newDecodedPath = new ArrayList<>();
                        // This loops through all the LatLng coordinates of ONE polyline.
                        for (com.google.maps.model.LatLng latLng : decodedPath) {
                            newDecodedPath.add(new com.google.android.gms.maps.model.LatLng(
                                    latLng.lat,
                                    latLng.lng
                            ));
                        }
                        if (route == result.routes[0]) {
                            Polyline polyline = mMap.addPolyline(new PolylineOptions().addAll(newDecodedPath).width(15));
                            polyline.setColor(Color.parseColor("#932566"));
                            polyLines_list.add(new PolylinesData(polyline, route.legs[0]));
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.d("DrawRouteError", "drawRoute: " + e.getMessage());
        }
    }

    /**
     * Switches to a tilted follow view. The bearing points from the driver to the route polyline's
     * third point (index 2) when the route has more than two points, and otherwise straight at the
     * destination. Without both markers nothing changes, not even isNavigation.
     */
    public void changeToNavigationZoom() {
        if (destinationMarker != null && marker != null) {
            isNavigation = true;
            Location markerLocation = new Location("");
            markerLocation.setLatitude(marker.getPosition().latitude);
            markerLocation.setLongitude(marker.getPosition().longitude);
            Location destinationLocation = new Location("");
            destinationLocation.setLatitude(destinationMarker.getPosition().latitude);
            destinationLocation.setLongitude(destinationMarker.getPosition().longitude);
            float bearing = 0;
            if (polyline != null && polyline.getPoints().size() > 2) {
                Location markerLocation2 = new Location("");
                markerLocation2.setLatitude(polyline.getPoints().get(2).latitude);
                markerLocation2.setLongitude(polyline.getPoints().get(2).longitude);
                bearing = markerLocation.bearingTo(markerLocation2);
            } else {
                bearing = markerLocation.bearingTo(destinationLocation);
            }
            LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
            // The look-ahead distance is the layout height divided by 10 in integer pixels. For
            // example, a 1600-pixel layout gives 160, which arCamera uses as metres; it is 100
            // when there is no layout.
            float padding = 100;
            if (constraintLayout != null) {
                padding = constraintLayout.getHeight() / 10;
            }
            // Zoom 18 and a tilt of 65.5 degrees, with the bearing as the camera heading.
            mMap.animateCamera(arCamera(markerLatLng, bearing, 18, 65.5f, padding));
            recenterButton.setVisibility(View.GONE);
            hideRecenter = true;
        }
    }

    /**
     * Solves the geodesic direct problem on the WGS84 ellipsoid to find the point padding metres
     * from latLng along the bearing, then targets the camera there with the same heading. The
     * camera faces along the bearing, so the driver ends up below the screen centre and more of
     * the road ahead is visible.
     */
    private CameraUpdate arCamera(LatLng latLng, float bearing, float zoom, float tilt, float padding) {
        GlobalCoordinates source = new GlobalCoordinates(latLng.latitude, latLng.longitude);
        double azimuth = bearing;
        double distanceInMeters = padding;
        GeodeticCalculator geoCalc = new GeodeticCalculator();
        Ellipsoid reference = Ellipsoid.WGS84;
        GlobalCoordinates dest = geoCalc.calculateEndingGlobalCoordinates(reference, source, azimuth, distanceInMeters);
        LatLng destLatLng = new LatLng(dest.getLatitude(), dest.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(destLatLng, zoom, tilt, bearing);
        return CameraUpdateFactory.newCameraPosition(cameraPosition);
    }

    /**
     * A flat, north-up view centred on the driver at zoom 18, applied instantly with moveCamera
     * rather than animated. It does nothing without a driver marker and leaves isNavigation
     * unchanged.
     */
    public void resetZoom() {
        if (marker != null) {
            LatLng latLng = marker.getPosition();
            if (latLng != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)      // Sets the center of the map to location user
                        .bearing(0f)                // Sets the orientation of the camera
                        .tilt(0f)                // Sets the tilt of the camera
                        .zoom(18)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Adds the destination pin on first use and only moves it afterwards. mMap is used unchecked,
     * so the map must be ready.
     */
    public void updateDestinationMarker(LatLng p) {
        d("updateDestinationMarker");
        if (destinationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(p)
                    .title("destination")
                    .icon(BitmapDescriptorFactory.defaultMarker());
            destinationMarker = mMap.addMarker(markerOptions);
        } else {
            destinationMarker.setPosition(p);
        }
    }

    private void sendRouteRequest() {
        d("sendRouteRequest");
    }

    /**
     * Shows a secondary point and a route to it. The call needs the point and both the driver and
     * destination markers, and does nothing otherwise. With DRAW_ROUTE off, only the camera fit
     * runs.
     */
    public void sendSubRouteRequest(LatLng latLng) {
        d("mapnavigationrequestsubroute");
        if (latLng != null && marker != null && destinationMarker != null) {
            if (subMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .title("My Location")
                        .icon(BitmapDescriptorFactory.defaultMarker());
                subMarker = mMap.addMarker(markerOptions);

            } else {
                subMarker.setPosition(latLng);
            }

            if (!drawRoute) {
                animateMapToBounds();

                return;
            }

            HashMap<String, Object> params = new HashMap<>();
            // The request runs from the destination marker to the secondary point, not from the
            // driver, and carries the order id to the server's getEta function.
            params.put("from", new ParseGeoPoint(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude));
            params.put("to", new ParseGeoPoint(latLng.latitude, latLng.longitude));
            params.put("with_traffic", true);
            params.put("with_route", true);
            params.put("order_id", orderId);
            ParseCloud.callFunctionInBackground("getEta", params, new FunctionCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {
                    // On success, the reply's "route" field is decoded with PolyUtil. Errors and a
                    // missing route are ignored, so any earlier secondary polyline stays in place.
                    if (e == null) {
                        final String encodedPoly = object.getString("route");
                        if (encodedPoly != null) {
                            List list = PolyUtil.decode(encodedPoly);
                            if (subPolyline != null) {
                                // A single gray secondary polyline is reused; later routes only
                                // replace its points.
                                subPolyline.setPoints(list);
                            } else {
                                subPolyline = mMap.addPolyline(new PolylineOptions()
                                        .geodesic(true)
                                        .addAll(list)
                                        .clickable(true));
                                subPolyline.setEndCap(
                                        new RoundCap());
                                subPolyline.setWidth(15);
                                subPolyline.setColor(ContextCompat.getColor(activity, R.color.gray));
                                subPolyline.setJointType(JointType.ROUND);
                            }
                            animateMapToBounds();
                        }

                    }

                }
            });
        }
    }

    /**
     * Bus handler for route searches. It drops a response with flag set, one that arrives before
     * the map exists, and any response while DRAW_ROUTE is off.
     */
    @Subscribe
    public void getRouteMessage(RouteServices.SearchRouteResponse response) {
        if (mMap != null) {
            if (response.flag) {
                return;
            }
            Log.d("123456789", "mapnavigationrouteresponse");
            if (!drawRoute) {
                return;
            }
            List list;
            // Tagged responses other than "sub" are ignored; "sub" updates the secondary polyline
            if (response.objectId != null) {
                if (!response.objectId.equals("sub")) {
                    return;
                }
                // A "sub" response with no routes falls through to the main-route code below,
                // where the same empty list leaves everything unchanged.
                if (response.route.getRoutes().size() > 0) {
                    list = PolyUtil.decode(response.route.getRoutes().get(0).getOverviewPolyline().getPoints());
                    if (subPolyline != null) {
                        subPolyline.setPoints(list);
                    } else {
                        subPolyline = mMap.addPolyline(new PolylineOptions()
                                .geodesic(true)
                                .addAll(list)
                                .clickable(true));
                        subPolyline.setEndCap(
                                new RoundCap());
                        subPolyline.setWidth(15);
                        subPolyline.setColor(ContextCompat.getColor(activity, R.color.gray));
                        subPolyline.setJointType(JointType.ROUND);
                    }
                    animateMapToBounds();
                    return;
                }
            }
            Log.d("reached", "getRouteMessage Map navigation: " + response.route.getRoutes().size());
            if (response.route.getRoutes().size() > 0) {
                // Only the first route is drawn. The primary polyline is created once, in the
                // primary colour and at z-index 1, so it lies above the gray secondary line, which
                // keeps the default z-index 0.
                if (response.route.getRoutes().get(0).getOverviewPolyline().getPoints() != null) {
                    list = PolyUtil.decode(response.route.getRoutes().get(0).getOverviewPolyline().getPoints());
                    if (polyline != null) {
                        polyline.setPoints(list);
                    } else {
                        polyline = mMap.addPolyline(new PolylineOptions()
                                .geodesic(true)
                                .addAll(list)
                                .clickable(true));
                        polyline.setEndCap(
                                new RoundCap());
                        polyline.setZIndex(1);
                        polyline.setWidth(15);
                        polyline.setColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                        polyline.setJointType(JointType.ROUND);
                    }
                    // The camera keeps its current mode: the follow view during navigation,
                    // otherwise a bounds fit.
                    if (isNavigation) {
                        changeToNavigationZoom();
                    } else {
                        animateMapToBounds();
                    }
                }
            }
        }
    }

    /**
     * Fits the camera to the trip and leaves navigation mode. When a primary route exists, its
     * points plus any secondary route set the bounds and the markers are not added. Without one,
     * the driver, destination and secondary markers set them. An empty builder makes build throw
     * IllegalStateException, which is caught, so the camera stays put.
     */
    private void animateMapToBounds() {
        isNavigation = false;
        Log.d("reached", "animateMapToBounds");
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (polyline != null) {
            for (int i = 0; i < polyline.getPoints().size(); i++) {
                builder.include(polyline.getPoints().get(i));
            }
            if (subPolyline != null) {
                for (int i = 0, length = subPolyline.getPoints().size(); i < length; i++) {
                    builder.include(subPolyline.getPoints().get(i));
                }
            }
        } else {
            if (marker != null) {
                builder.include(marker.getPosition());
            }
            if (destinationMarker != null) {
                builder.include(destinationMarker.getPosition());
            }
            if (subMarker != null) {
                builder.include(subMarker.getPosition());
            }
        }
        try {
            LatLngBounds bounds = builder.build();
            // padding is used both as the map's bottom padding and as the bounds inset. With the
            // default 120, the trip is fitted at least 120 px inside the area left after the
            // bottom padding.
            mMap.setPadding(0, 0, 0, padding);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mMap.animateCamera(cu);
        } catch (IllegalStateException e) {

        }

        // The button is hidden and any pending route listener fires whether or not the fit
        // succeeded.
        recenterButton.setVisibility(View.GONE);
        hideRecenter = true;
        // The flag is cleared before the call, so later fits such as recenter presses do not call
        // the listener again.
        if (isRouteReadyFlag) {
            isRouteReadyFlag = false;
            if (routeListener != null) {
                routeListener.OnRouteReady();
            }
        }
    }

    /**
     * Takes effect on the next bounds fit; setting it does not move the camera.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Bus handler for location fixes: it moves the driver marker and, when a destination exists,
     * reframes the trip. Null locations and fixes that arrive before the map is ready are ignored.
     */
    @Subscribe
    public void getLocationMessage(LocationService.GetLocationResponse response) {
        if (response.location != null) {
            d("getLocationMessage");
            Log.d("BUS_CHECK", "getLocationMessage: REACHED TOMAS");
            if (mMap != null) {
                Location location = response.location;
                updateMarker(new LatLng(location.getLatitude(), location.getLongitude()));
                if (destinationMarker != null) {
                    configureRoute();
                }
            }
        }
    }

    public void setMyMarkerBitmap(BitmapDescriptor myMarkerBitmap) {
        this.myMarkerBitmap = myMarkerBitmap;
    }

    /**
     * Connecting here leads to onConnected and so to initMap; the map is not created until this
     * call or getMyLocation connects the client.
     */
    public void onStart() {
        d("onStart");
        if (mClient != null)
            mClient.connect();
    }

    //App Life Cycle events
    public void onDestroy() {
        // Disconnects the location client and leaves the bus, swallowing the bus's error if this
        // object was not registered.
        d("onDestroy");
        if (mClient != null)
            mClient.disconnect();
        try {
            bus.unregister(this);
        } catch (IllegalArgumentException i) {

        }
        // The static view is released only while it is still in this instance's layout. If a newer
        // instance has taken it over, that instance keeps the reference.
        if (rootView != null && rootView.getParent() == constraintLayout)
            rootView = null;
    }


    /**
     * Called from drawRoute, or from the bounds fit that follows it, once the trip has been
     * framed.
     */
    public interface OnRouteReady {
        void OnRouteReady();
    }

    /**
     * Called from onMapReady after the start camera and gesture listener are set.
     */
    public interface OnMapReady {
        void OnMapReady();
    }

    /**
     * Debug logging under the tag "reached", the same tag the client callbacks use.
     */
    private void d(String str) {
        Log.d("reached", str);
    }

    public boolean isAllowRecenter() {
        return allowRecenter;
    }

    /**
     * When false, user gestures never bring the recenter button back.
     */
    public void setAllowRecenter(boolean allowRecenter) {
        this.allowRecenter = allowRecenter;
    }

    /**
     * true applies the raw style resource and false restores the default style by passing null.
     * The call is ignored before the map is ready.
     */
    public void setMapStyle(boolean b) {
        if (mMap != null) {
            if (b) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.style));

            } else {
                mMap.setMapStyle(null);
            }
        }
    }

}
