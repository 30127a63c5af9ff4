/*
 * Map screen showing one marker at a place given either as coordinates or as an address. The
 * newInstance variants set either mLatLng or mAddress. onCreate builds a location services client
 * and connects it, onDestroy disconnects it, onStart requests the map, and onMapReady geocodes the
 * address off the main thread if no coordinates were given, then adds the marker, animates the
 * camera to zoom 17 and hides the activity's loading indicator; if that fails, it hides the
 * indicator and tells the user. A failed client connection either starts its resolution flow or
 * shows a toast, and a successful resolution result triggers a reconnect. The connected and
 * suspended callbacks do nothing, and location updates only forward to the empty onConnected.
 */
package com.sydavia.zedexnewsihjjg.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sydavia.zedexnewsihjjg.MainActivity;
import com.sydavia.zedexnewsihjjg.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapFragment extends SupportMapFragment
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String TAG = "MapFragment";
    /**
     * Used both to start the resolution and to match its result in onActivityResult.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private GoogleApiClient mGoogleApiClient;
    private CameraUpdate mUserLocation;
    /**
     * Read only when mLatLng is null, that is, for fragments made with newInstance(String).
     */
    private String mAddress;
    private LatLng mLatLng;
    private GoogleMap mMap;

    public static MapFragment newInstance(String address) {
        MapFragment mapFragment = new MapFragment();
        mapFragment.mAddress = address;
        return mapFragment;
    }

    public static MapFragment newInstance(String latitude, String longitude) {
        // A null or empty coordinate falls back to "0.0", so newInstance(null, "12.5") maps to
        // (0.0, 12.5). Text that is not a number makes parseDouble throw here, inside newInstance.
        if (latitude == null || latitude.isEmpty())
            latitude = "0.0";
        if (longitude == null || longitude.isEmpty())
            longitude = "0.0";
        MapFragment mapFragment = new MapFragment();
        mapFragment.mLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        return mapFragment;
    }

    public static MapFragment newInstance(LatLng latLng) {
        MapFragment mapFragment = new MapFragment();
        mapFragment.mLatLng = latLng;
        return mapFragment;
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    // Try to resolve connection failures, otherwise tell the user
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Starts the system's resolution screen for results, using the request code above.
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            // Without a resolution the user only gets this message; no retry is attempted.
            Toast.makeText(getActivity(), getString(R.string.error_location), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            switch (resultCode) {
                // Only RESULT_OK reconnects; any other result code is ignored.
                case Activity.RESULT_OK: // the error was resolved, reconnect
                    mGoogleApiClient.connect();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(getString(R.string.title_direction));

        // The client is built once per fragment instance, but connect is called on every onCreate.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.title_direction));
        // Runs on every onStart, so onMapReady can run more than once. After the first run mLatLng
        // is already set, so geocoding is skipped and the marker takes the place of the old one.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        try {
            // Geocode the address when no coordinates were given
            if (mLatLng == null) {
                // getFromLocationName is a blocking lookup, so it runs off the main thread, and
                // onMapReady runs again with its answer. If it finds nothing, get(0) throws and
                // the user is told.
                final Geocoder geocoder = new Geocoder(getContext());
                new AsyncTask<Void, Void, LatLng>() {
                    @Override
                    protected LatLng doInBackground(Void... params) {
                        try {
                            List<Address> addresses =
                                    geocoder.getFromLocationName(mAddress, 1);
                            Address ourAddress = addresses.get(0);
                            return new LatLng(ourAddress.getLatitude(), ourAddress.getLongitude());
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(LatLng latLng) {
                        if (!isAdded()) {
                            return;
                        }
                        if (latLng == null) {
                            showLocationError();
                        } else {
                            mLatLng = latLng;
                            onMapReady(googleMap);
                        }
                    }
                }.execute();
                return;
            }
            MarkerOptions markerOptions = new MarkerOptions()
                    .title("Our location")
                    .position(mLatLng);
            mMap.clear();
            mMap.addMarker(markerOptions);
            final CameraPosition position = new CameraPosition.Builder()
                    .target(mLatLng)
                    .zoom(17.0f)
                    .build();
            // Zoom 17.0 is a close, street-level view centred on the marker.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            ((MainActivity) getActivity()).hideLoading();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            showLocationError();
        }
    }

    private void showLocationError() {
        ((MainActivity) getActivity()).hideLoading();
        Toast.makeText(getActivity(), getString(R.string.error_location), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Forwards to onConnected, which has an empty body, so a location update changes nothing
        // here.
        onConnected(null);
    }
}
