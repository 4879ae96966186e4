/*
 * Shows the services registered for the user's locality and keeps the list current while the
 * screen exists. onCreate attaches a value listener to the Services node under
 * localAll/<locality>, with the key built from the stored Locality by camelCase. Each change
 * rebuilds the shared list and sets a new ServicesAdapter on the ListView. A node that fails to
 * parse, or a cancelled read, shows an error. If the device is offline at that moment, one check
 * is scheduled two seconds later that moves to LocalSelect if the network is back. onDestroy
 * removes the listener, and Back returns to MainActivity.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class services_locality extends AppCompatActivity {

    // The services listener, removed when the screen is destroyed
    private com.google.firebase.database.Query services;
    private ValueEventListener servicesWatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_services_locality);

        setTitle("Services In Locality");

        final SharedPreferences sharedPref = getSharedPreferences("userLogin", Context.MODE_PRIVATE);
        final SharedPreferences sharedPrefLocality = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor1 = sharedPref.edit();
        final SharedPreferences.Editor editor2 = sharedPrefLocality.edit();

        // Shared across every update. Each update clears and refills this same list, which every
        // adapter created here wraps.
        final ArrayList<ListItem> serviceList = new ArrayList<>();

        // For example, a stored Locality of "old town" listens under localAll/Old Town/Services.
        services = FirebaseDatabase.getInstance().getReference("localAll")
                .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                .child("Services")
                .e();
        services.addValueEventListener(servicesWatch = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new adapter is built per update but wraps serviceList, so the clear below
                // empties that shared list.
                ServicesAdapter adapter = new ServicesAdapter(services_locality.this, serviceList);
                ListView lv = findViewById(R.id.listServices);

                // Without this clear, every change would append all the services again after the
                // old rows.
                adapter.clear();
                // The snapshot's map as JSON text
                String tempString = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                // An empty Services node gives a null value, which wraps to the text null and
                // makes the parse below throw, so the error path runs.
                try {
                    // For example, {s1={Name=Ann, Job=Cook}} becomes
                    // {"s1":{"Name":"Ann","Job":"Cook"}}.
                    JSONObject jsonAllServ = new JSONObject(tempString);

                    // The keys are the service ids. Only the values are kept, copied into jArray.
                    Iterator<String> keys = jsonAllServ.keys();

                    JSONArray jArray = new JSONArray();
                    while (keys.hasNext())
                    {
                        String currentDynamicKey = keys.next();
                        Object currentDynamicValue = jsonAllServ.get(currentDynamicKey);
                        jArray.put(currentDynamicValue);
                    }

                    for (int  i = 0; i<jArray.length(); i++) {
                        // Each value is parsed again from its text. getString throws if Name,
                        // Availability, Phone Number or Job is missing, which ends the whole loop.
                        // A number is returned as its text, so an Availability stored as 0 reaches
                        // the adapter as "0".
                        JSONObject jsonObject = new JSONObject(jArray.get(i).toString());

                        String sName = jsonObject.getString("Name");
                        String sAval = jsonObject.getString("Availability");
                        String sNum = jsonObject.getString("Phone Number");
                        String sJob = jsonObject.getString("Job");
                        serviceList.add(new ListItem(sName, sAval, sNum,  sJob));
                    }
                    // Reached only when every service parsed. On a failure no new adapter is set.
                    lv.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(services_locality.this, "Internal Error Occurred", Toast.LENGTH_SHORT).show();
                    // The network is checked once, and the delayed check runs only when the device
                    // is offline at this moment.
                    if(!isNetworkAvailable()) {
                        Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // isFinishing keeps LocalSelect from opening from a screen that is
                                // already closing. If the device is still offline after 2000 ms,
                                // nothing more happens.
                                if(isNetworkAvailable() && !isFinishing()) {
                                    startActivity(new Intent(services_locality.this, LocalSelect.class));
                                    finish();
                                }
                            }
                        }, 2000);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Uses the same message and single delayed check as the parse-failure path.
                Toast.makeText(services_locality.this, "Internal Error Occurred", Toast.LENGTH_SHORT).show();
                if(!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isNetworkAvailable() && !isFinishing()) {
                                startActivity(new Intent(services_locality.this, LocalSelect.class));
                                finish();
                            }
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates from reaching a destroyed activity.
        services.removeEventListener(servicesWatch);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Back opens MainActivity and closes this screen instead of returning to whatever was
        // below it.
        startActivity(new Intent(services_locality.this, MainActivity.class));
        finish();
    }

    // Capitalises the first letter of each space-separated word and lower-cases the rest
    public static String camelCase(String str) {
        // Empty words (an empty stored Locality, a double space) are skipped.
        String[] parts = str.split(" ");
        String camelCaseString = "";
        for (int loop_i=0; loop_i<parts.length; loop_i++) {
            if (parts[loop_i].isEmpty()) continue;
            // Every letter after the first is lower-cased, so "NEW delhi" also gives "New Delhi".
            camelCaseString = camelCaseString + Character.toUpperCase(parts[loop_i].charAt(0)) + UCharacter.toLowerCase(parts[loop_i].substring(1)) + " ";
        }

        return camelCaseString.trim();
    }
}
