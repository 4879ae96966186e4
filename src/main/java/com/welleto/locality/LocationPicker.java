/*
 * Lets the user place a draggable marker on a map and saves its coordinates as strings in the
 * "mapSelectedLocation" preferences, then returns to create_local. onCreate checks the network and
 * Play services and, if both are usable, requests the map. onMapReady connects the location client
 * and centres the map on the saved or default coordinates. gotoLocation moves the camera, writes
 * the coordinates and replaces the marker; it runs on map ready, at the end of a drag and from
 * currLocation. currLocation checks permission and providers, reads the last known location, and
 * runs again when the permission or settings screens return.
 */
package com.welleto.locality;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Objects;

public class LocationPicker extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Request code for the Play services error dialog; the same number 9001 also serves as the
     * permission request code matched in onRequestPermissionsResult.
     */
    private static final int ERROR_DIALOGUE_REQUEST = 9001;
    /**
     * Shared editor reassigned by onMapReady, gotoLocation and currLocation; it points at
     * whichever preferences file was edited last.
     */
    private SharedPreferences.Editor editor;
    GoogleMap mMap;
    /**
     * The single marker on the map; gotoLocation removes it before adding the next one, so at most
     * one exists.
     */
    Marker marker;
    private GoogleApiClient mLocationClient;
    /**
     * Set only on the online path of onCreate, which is also the only path that can request the
     * map, so onMapReady always finds it set.
     */
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_location_picker);
        setTitle("Create Locality");
        // When offline, the map setup is skipped entirely and the user is sent back to
        // LocalSelect.
        if (!isNetworkAvailable()) {
            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(LocationPicker.this, LocalSelect.class));
            finish();
        } else {
            sharedPref = getSharedPreferences("mapSelectedLocation", Context.MODE_PRIVATE);
            int isOk = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LocationPicker.this);
            // 0 is ConnectionResult.SUCCESS; only in that case is the map requested, so onMapReady
            // and gotoLocation never run otherwise.
            if (isOk == 0) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.mapFull);
                mapFragment.getMapAsync(this);
            } else if (GooglePlayServicesUtil.isUserRecoverableError(isOk)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isOk, LocationPicker.this, ERROR_DIALOGUE_REQUEST);
                dialog.show();
            } else {
                Toast.makeText(LocationPicker.this, "Can't Connect to the services", Toast.LENGTH_SHORT).show();
            }
            final Button button = findViewById(R.id.location_confirm);
            Button currentLocation = findViewById(R.id.getCurrentLocation);
            currentLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Moves the marker to the device's last known position, if one is
                        // available.
                        currLocation();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen coordinates are already in preferences, written by gotoLocation,
                    // so confirming only has to reopen create_local.
                    Intent intent = new Intent(LocationPicker.this, create_local.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The client is built only once the map is ready, so currLocation finds it null before
        // that and skips the lookup.
        mLocationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() is asynchronous: until the client is connected, isConnected() returns false
        // and currLocation gets no location.
        mLocationClient.connect();


        editor = sharedPref.edit();
        try {
            // Passing 10 zooms in on the first view; missing keys fall back to the same defaults
            // LocalSelect writes.
            gotoLocation(
                    Double.parseDouble(sharedPref.getString("mapSelectedLocationlat", "28.6139")),
                    Double.parseDouble(sharedPref.getString("mapSelectedLocationlan", "77.2090")),
                    10
            );
        } catch (IOException e) {
            e.printStackTrace();
        }


        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // After a drag the camera recentres without changing zoom, and the position is
                // saved and the marker recreated at that spot.
                LatLng temp = marker.getPosition();
                try {
                    gotoLocation(temp.latitude, temp.longitude, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // A value of 10 for i also zooms the camera in; any other value only moves it
    private void gotoLocation(double lat, double lon, int i) throws IOException {
        LatLng ll = new LatLng(lat, lon);
        CameraUpdate update;
        // For example, i = 10 gives newLatLngZoom at zoom 10, while i = 0 gives newLatLng, which
        // keeps the current zoom.
        if (i == 10) {
            update = CameraUpdateFactory.newLatLngZoom(ll, 10);
        } else {
            update = CameraUpdateFactory.newLatLng(ll);
        }
        mMap.moveCamera(update);
        // Coordinates are written with String.valueOf, so 12.5 is stored as "12.5", which
        // onMapReady parses back next time.
        this.editor = sharedPref.edit();
        this.editor.putString("mapSelectedLocationlat", String.valueOf(lat));
        this.editor.putString("mapSelectedLocationlan", String.valueOf(lon));
        this.editor.apply();

        // A call made at the end of a drag removes the dragged marker and adds a fresh one at its
        // final position.
        if (marker != null) {
            marker.remove();
        }

        MarkerOptions options = new MarkerOptions()
                .draggable(true)
                .position(new LatLng(lat, lon))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
        marker = mMap.addMarker(options);
    }

    public void currLocation() throws IOException {
        // A granted permission is recorded as the string "true" under "LocationPermission", and
        // the lookup condition below reads it back.
        final SharedPreferences sharedPref1 = getSharedPreferences("LocationPermission", Context.MODE_PRIVATE);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Runtime permissions exist only from API 23; below that the check is skipped and the
        // lookup runs directly.
        if (Build.VERSION.SDK_INT >= 23) {
            // Blocks only when neither fine nor coarse location is granted; either one alone is
            // enough to continue.
            if (ContextCompat.checkSelfPermission((Context) this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission((Context) this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Shows a toast when a rationale is due and otherwise opens the app's settings
                // screen; in both cases the permissions are then requested.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, "This permission is essential", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                // Two separate requests share code 9001; each result comes back through
                // onRequestPermissionsResult, which runs currLocation again if it is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9001);
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 9001);
                // Stops without a lookup; the retry comes from the permission result.
                return;
            } else {
                this.editor = sharedPref1.edit();
                this.editor.putString("LocationPermission", "true");
                this.editor.apply();
            }
        }
        // On API 23 and above this point is reached only after the flag was just set to "true", so
        // the check passes whenever a permission is held.
        if (Build.VERSION.SDK_INT < 23 || Objects.equals(sharedPref1.getString("LocationPermission", ""), "true")) {
            boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Reached only when both providers are off; the dialog is shown, but the method still
            // goes on to try the last location.
            if (!networkStatus && !gpsStatus) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Location services are not available")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The location is looked up again once the settings screen returns.
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            // Null when the client is missing or not yet connected, or when no last fix exists;
            // the marker then stays where it was.
            Location location = mLocationClient != null && mLocationClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mLocationClient) : null;
            if (location != null) {
                gotoLocation(location.getLatitude(), location.getLongitude(), 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 matches the location settings screen opened from the providers dialog.
        if (requestCode == 0) {
            try {
                currLocation();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 9001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        currLocation();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onBackPressed() {
        // Back always leads to create_local rather than the previous screen, and any position
        // already picked stays saved.
        Intent intent = new Intent(this, create_local.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when the map never became ready.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }
}
