/*
 * Creates a new locality from a form and a map. The map opens at the last position saved in the
 * "mapSelectedLocation" preferences, or at a fixed default, and reverse geocoding fills the
 * address box and country spinner from that point. On Add, the whole database is read once so the
 * camel-cased name can be checked against localAll. The code then writes the creator as a member,
 * the location, the admin credentials and creator id, the user's own locality and house number,
 * and a localBrief entry. The flow runs onCreate, then the map arrives asynchronously in
 * onMapReady, which calls gotoLocation, which calls getLocalInfo.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class create_local extends android.support.v7.app.AppCompatActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.maps.OnMapReadyCallback{

    /**
     * Request code handed to the Play services error dialog in servicesOK.
     */
    private static final int ERROR_DIALOGUE_REQUEST = 9001;
    /**
     * Set only in onMapReady; gotoLocation depends on it.
     */
    com.google.android.gms.maps.GoogleMap mMap;

    private com.google.android.gms.common.api.GoogleApiClient mLocationClient;

    Spinner spinner_country;
    ArrayAdapter<CharSequence> adapter_country;

    /**
     * The marker currently on the map, replaced by each gotoLocation call.
     */
    com.google.android.gms.maps.model.Marker marker;

    private String FullAddress;
    EditText addressBox;

    SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_create_local);

        // Opened before the map is requested, so it is ready by the time onMapReady reads the
        // saved coordinates.
        sharedPref = getSharedPreferences("mapSelectedLocation", Context.MODE_PRIVATE);

        setTitle("Create Local");

        // Offline, the screen hands over to LocalSelect at once. Nothing below runs, because the
        // rest of setup sits in the other branches.
        if (!isNetworkAvailable()){
            Toast.makeText(create_local.this.getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(create_local.this, LocalSelect.class));
            finish();
        }else if (servicesOK()){
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);

            final Button locationSelector = findViewById(R.id.locationSelector);

            final Button addLocal = findViewById(R.id.addLocal);
            // Captured by the listeners below, which call getCurrentUser().getUid() directly and
            // so assume a signed-in user.
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            addLocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled for the duration of the attempt. Every validation failure,
                    // cancellation and callback path below turns it back on.
                    addLocal.setEnabled(false);
                    if (!isNetworkAvailable()) {
                        Toast.makeText(create_local.this.getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        addLocal.setEnabled(true);
                    } else {
                        final EditText localName = findViewById(R.id.local_name);
                        final EditText address = findViewById(R.id.address);
                        final EditText username = findViewById(R.id.adminUsername);
                        final EditText pass = findViewById(R.id.adminPass);
                        final EditText hsnum = findViewById(R.id.hsnum);

                        // A single read of the whole root, not a live listener. All validation
                        // happens inside the callback, after the name has been normalized.
                        com.google.firebase.database.FirebaseDatabase.getInstance()
                                .getReference()
                                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                    @Override
                                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                        // The name is stored as the other screens read it, e.g. "green park" as "Green Park"
                                        localName.setText(MainActivity.camelCase(String.valueOf(localName.getText())));
                                        // Any of the five fields left empty stops here.
                                        if (String.valueOf(localName.getText()).length() == 0 || String.valueOf(localName.getText()).equals("") || String.valueOf(localName.getText()).isEmpty() || String.valueOf(address.getText()).length() == 0 || String.valueOf(address.getText()).equals("") || String.valueOf(address.getText()).isEmpty() || String.valueOf(hsnum.getText()).length() == 0 || String.valueOf(hsnum.getText()).equals("") || String.valueOf(hsnum.getText()).isEmpty() || String.valueOf(username.getText()).length() == 0 || String.valueOf(username.getText()).equals("") || String.valueOf(username.getText()).isEmpty() || String.valueOf(pass.getText()).length() == 0 || String.valueOf(pass.getText()).equals("") || String.valueOf(pass.getText()).isEmpty()) {
                                            Toast.makeText(create_local.this.getBaseContext(), "No field must be empty!", Toast.LENGTH_SHORT).show();
                                            addLocal.setEnabled(true);
                                        } else if (String.valueOf(pass.getText()).length() < 8) {
                                            Toast.makeText(create_local.this.getBaseContext(), "Password must have at least 8 characters", Toast.LENGTH_SHORT).show();
                                            addLocal.setEnabled(true);
                                        } else if (dataSnapshot.hasChild("localAll/" + String.valueOf(localName.getText()))) {
                                            Toast.makeText(create_local.this, "This name has been taken", Toast.LENGTH_SHORT).show();
                                            addLocal.setEnabled(true);
                                        } else {

                                            // A second single read that fetches the creator's
                                            // Name. When it arrives, the Name is written under the
                                            // new local's member entry. The writes below are
                                            // issued without waiting for this read, so Name can
                                            // land after them.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("userDetails")
                                                    .child(mAuth.getCurrentUser().getUid())
                                                    .e()
                                                    .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                                        @Override

                                                        public void onDataChange(com.google.firebase.database.DataSnapshot adSnapshot) {
                                                            //the snapshot's map as JSON text
                                                            String result = String.valueOf(JSONObject.wrap(adSnapshot.getValue()));

                                                            try {
                                                                // A missing node or one without "Name" throws
                                                                // JSONException here. It is caught below, and the
                                                                // member entry is then left without a Name.
                                                                JSONObject usersObject = new JSONObject(result);
                                                                String uname = usersObject.getString("Name");
                                                                com.google.firebase.database.FirebaseDatabase.getInstance()
                                                                        .getReference("localAll")
                                                                        .child(String.valueOf(localName.getText()))
                                                                        .child("Members")
                                                                        .child(mAuth.getCurrentUser().getUid())
                                                                        .child("Name")
                                                                        .setValue(uname);
                                                                addLocal.setEnabled(true);
                                                            } catch (JSONException j_Ex) {

                                                                j_Ex.printStackTrace();
                                                                addLocal.setEnabled(true);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                                                            addLocal.setEnabled(true);
                                                        }
                                                    });

                                            // Each write below keys the local by the camel-cased
                                            // name, e.g. localAll/Green Park, and the member entry
                                            // by the user's uid.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localAll")
                                                    .child(String.valueOf(localName.getText()))
                                                    .child("Members")
                                                    .child(mAuth.getCurrentUser().getUid())
                                                    .child("Id")
                                                    .setValue(mAuth.getCurrentUser().getUid());

                                            // The house number is stored lowercased, both here and
                                            // under userDetails.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localAll")
                                                    .child(String.valueOf(localName.getText()))
                                                    .child("Members")
                                                    .child(mAuth.getCurrentUser().getUid())
                                                    .child("Address")
                                                    .setValue(String.valueOf(hsnum.getText()).toLowerCase());

                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localAll")
                                                    .child(String.valueOf(localName.getText()))
                                                    .child("Location")
                                                    .setValue(String.valueOf(address.getText()).toLowerCase());

                                            // The admin username and password are stored as typed,
                                            // without lowercasing.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localAll")
                                                    .child(String.valueOf(localName.getText()))
                                                    .child("Admin Panel")
                                                    .child("Credentials")
                                                    .child("Password")
                                                    .setValue(String.valueOf(pass.getText()));

                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localAll")
                                                    .child(String.valueOf(localName.getText()))
                                                    .child("Admin Panel")
                                                    .child("Credentials")
                                                    .child("Username")
                                                    .setValue(String.valueOf(username.getText()));

                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localAll")
                                                    .child(String.valueOf(localName.getText()))
                                                    .child("Created By")
                                                    .setValue(mAuth.getCurrentUser().getUid());

                                            // The user's Locality is saved lowercased, e.g. "green
                                            // park", while the localAll key stays "Green Park".
                                            // camelCase, as used in ServicesListAdapter, turns the
                                            // lowercase form back into the key.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("userDetails")
                                                    .child(mAuth.getCurrentUser().getUid())
                                                    .child("Locality")
                                                    .setValue(String.valueOf(localName.getText()).toLowerCase());

                                            // Clears any pending TempLocality, since the user now
                                            // belongs to the local they created.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("userDetails")
                                                    .child(mAuth.getCurrentUser().getUid())
                                                    .child("TempLocality")
                                                    .removeValue();

                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("userDetails")
                                                    .child(mAuth.getCurrentUser().getUid())
                                                    .child("House Number")
                                                    .setValue(String.valueOf(hsnum.getText()).toLowerCase());

                                            // A short index entry from local name to its
                                            // lowercased address, separate from the full localAll
                                            // tree.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("localBrief")
                                                    .child(String.valueOf(localName.getText()))
                                                    .setValue(String.valueOf(address.getText()).toLowerCase());

                                            addLocal.setEnabled(true);

                                            // Navigation happens right after the writes are
                                            // issued, without waiting for them to complete.
                                            Intent login_activity_int = new Intent(create_local.this, MainActivity.class);
                                            startActivity(login_activity_int);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                                        addLocal.setEnabled(true);
                                    }
                                });
                    }
                }
            });

            locationSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This screen finishes itself, so it is rebuilt when the user comes back from
                    // the picker.
                    Intent locationPicker = new Intent(create_local.this, LocationPicker.class);
                    startActivity(locationPicker);
                    finish();
                }
            });

            spinner_country = findViewById(R.id.country_drop);

            // Countries come from the country_array resource and use the same layout for both the
            // closed and dropdown views.
            adapter_country = ArrayAdapter.createFromResource(this, R.array.country_array, android.R.layout.simple_spinner_dropdown_item);

            adapter_country.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner_country.setAdapter(adapter_country);

            // Preselects the entry whose text equals the device locale's display country name.
            String country = getBaseContext().getResources().getConfiguration().locale.getDisplayCountry();
            spinner_country.setSelection(adapter_country.getPosition(country));

            spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Shown on every selection, including selections made in code from the locale
                    // or the geocoder.
                    Toast.makeText(create_local.this.getBaseContext(), parent.getItemAtPosition(position) + " selected", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Returns true only when Play services are available. A recoverable problem shows the system
     * error dialog and returns false, and any other problem shows a toast and returns false.
     */
    public boolean servicesOK(){
        boolean gms = false;
        int isAvailable = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        //0 means Google Play services are available
        if (isAvailable == 0){
            gms = true;
        }else if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(isAvailable)){
            com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(isAvailable, this, ERROR_DIALOGUE_REQUEST).show();
        }else Toast.makeText(this, "Can't Connect to the services", Toast.LENGTH_SHORT).show();

        return gms;
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // Stored before gotoLocation runs, which needs it to move the camera and add the marker.
        mMap = googleMap;
        mMap.getUiSettings().a(false);

        // Connects to LocationServices. Its callbacks in this class are empty except
        // onConnectionFailed, which shows a toast.
        mLocationClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mLocationClient.connect();

        try {
            // A missing key falls back to "0", which sends the map to the fixed default below.
            double lat1 = Double.parseDouble(sharedPref.getString("mapSelectedLocationlat", "0"));
            double lan1 = Double.parseDouble(sharedPref.getString("mapSelectedLocationlan", "0"));

            // Both coordinates must be non-zero to be reused. For example, saved "12.5" and "77.1"
            // move the map there, while a latitude of exactly 0 falls back to the default.
            if (lat1 != 0.0 && lan1 != 0.0) {
                gotoLocation(Double.parseDouble(sharedPref.getString("mapSelectedLocationlat", "")), Double.parseDouble(sharedPref.getString("mapSelectedLocationlan", "")));
            } else {
                gotoLocation(28.6139, 77.2090);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers the map at zoom 15, saves the point, fills the address fields from it, then places a
     * draggable marker there.
     */
    private void gotoLocation(double lat, double lng) throws IOException {
        CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15);
        if (marker != null){
            marker.remove();
        }
        mMap.moveCamera(update);

        // Saves the point as String.valueOf(double), which Double.parseDouble in onMapReady reads
        // back, so reopening the screen returns here.
        editor = sharedPref.edit();

        editor.putString("mapSelectedLocationlat", String.valueOf(lat));
        editor.putString("mapSelectedLocationlan", String.valueOf(lng));
        editor.apply();

        if (marker != null){
            marker.remove();
        }

        // A geocoder failure is only logged. The camera and marker are still set, and the address
        // box keeps its previous text.
        try {
            getLocalInfo(lat, lng);
        } catch (IOException e) {
            e.printStackTrace();
        }

        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions()
                .draggable(true)
                .position(new LatLng(lat, lng))
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
        // Keeps the new marker so the next gotoLocation call can remove it.
        marker = mMap.addMarker(markerOptions);

    }

    //firstLine = address line
    //State = adminArea
    //Country = countryName
    //secondLine = sub locality
    //area = locality

    public void getLocalInfo(double lat, double lon) throws IOException {

        // Asks for up to two results for the point but uses only the first. This is a blocking
        // lookup that may throw IOException.
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses = geocoder.getFromLocation(lat, lon, 2);
        if (addresses.size() > 0){
            Address address = addresses.get(0);

            String firstLine = address.getAddressLine(0);
            String secondLine = address.getSubLocality();
            String area = address.getLocality();
            String state = address.getAdminArea();
            String country = address.getCountryName();

            FullAddress = "";
            // Each non-null part is appended with ", ". The country is not included in the text;
            // it only drives the spinner.
            if (firstLine != null){
                FullAddress =  FullAddress+firstLine+", ";
            }
            if (secondLine != null){
                FullAddress =  FullAddress+secondLine+", ";
            }
            if (area != null){
                FullAddress =  FullAddress+area+", ";
            }
            if (state != null){
                FullAddress =  FullAddress+state+", ";
            }
            // Removes the final ", ". For example, "X, " + "Y, " gives "X, Y".
            FullAddress = FullAddress.substring(0, FullAddress.length() - 2);

            addressBox = findViewById(R.id.address);
            // Set as editable so the user can still correct the geocoded address before saving.
            addressBox.setText(FullAddress, TextView.BufferType.EDITABLE);

            // getPosition returns -1 for a country not in the array, and in that case the current
            // selection is kept.
            if (adapter_country.getPosition(country) >= 0){
                spinner_country.setSelection(adapter_country.getPosition(country));
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With none, the
     * result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo isConnected = cm.getActiveNetworkInfo();

        if (isConnected != null && isConnected.isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // Shows a generic message; the map and form stay usable without the location client.
        Toast.makeText(this, "Internal Error Occurred", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed(){
        // Back always returns to a fresh LocalSelect and closes this screen.
        Intent intToSelector = new Intent(create_local.this, LocalSelect.class);
        startActivity(intToSelector);
        finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The client exists only once onMapReady has run, so it may still be null here.
        if (mLocationClient != null){
            mLocationClient.disconnect();
        }
    }
}
