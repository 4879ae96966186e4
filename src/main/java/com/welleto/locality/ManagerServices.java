/*
 * Shows the services of the manager's locality. The locality saved at login in ManagerLocalityInfo
 * sets the title and the Realtime Database path localAll/<locality>/Services, whose children are
 * listened to while the activity exists. Each snapshot is turned into Service rows, with
 * Availability 0 shown as Available and 1 as Not Available. The listener is detached in onDestroy,
 * and pressing Back twice within two seconds signs the manager out.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerServices extends AppCompatActivity {
    /**
     * Holds the Locality key written by ManagerLogin; it is read on every snapshot and cleared on
     * sign-out.
     */
    private SharedPreferences sharedPrefLocality;
    /**
     * ref2 and servicesListener are kept as fields so onDestroy can detach the same listener from
     * the same query.
     */
    private com.google.firebase.database.Query ref2;
    private ValueEventListener servicesListener;
    /**
     * Set by the first Back press and reset by a Handler 2000 ms later; a second press while it is
     * true signs out.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_manager_services);
        sharedPrefLocality = getSharedPreferences("ManagerLocalityInfo", Context.MODE_PRIVATE);
        final LinearLayout recyclerView = findViewById(R.id.recyclerView);
        final LinearLayout NoResult = findViewById(R.id.NoResult);
        final RelativeLayout loader = findViewById(R.id.loadingPanel);
        // Created once; every adapter built in the listener wraps this same list.
        final ArrayList<Service> serviceList = new ArrayList<>();
        recyclerView.setVisibility(View.GONE);
        NoResult.setVisibility(View.GONE);
        // The stored locality is the raw login text, so it is camel-cased here and for the path,
        // giving the same node name ManagerLogin read.
        setTitle("Manager " + camelCase(sharedPrefLocality.getString("Locality", "")));
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        ref2 = mDatabase.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").e();
        ref2.addValueEventListener(servicesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ServiceListAdapter adapter = new ServiceListAdapter(ManagerServices.this, serviceList);
                // Connectivity is checked on each snapshot; with no active connection the screen
                // sends the user to HomeLogIn instead of showing the data.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "Cannot Connection To the Server", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(ManagerServices.this, HomeLogIn.class));
                    finish();
                } else {
                    ListView listView = findViewById(R.id.listServices);
                    adapter.clear();
                    // An absent Services node yields null, then the text 'null' and a
                    // JSONException, which shows the NoResult view.
                    String userList = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                    recyclerView.setVisibility(View.VISIBLE);
                    NoResult.setVisibility(View.GONE);
                    loader.setVisibility(View.GONE);
                    try {
                        JSONObject userListObject = new JSONObject(userList);
                        @SuppressWarnings("unchecked")
                        Iterator<String> iterator = userListObject.keys();
                        JSONArray jArray = new JSONArray();
                        // Values are copied out by key; the keys themselves are not used further.
                        while (iterator.hasNext()) {
                            String key = String.valueOf(iterator.next());
                            jArray.put(userListObject.get(key));
                        }
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject obj = new JSONObject(jArray.get(i).toString());
                            String name = obj.getString("Name");
                            // Only Availability 0 or 1 produces a row. For example {Availability:
                            // 1, Job: 'Plumber'} becomes a Not Available row, while Availability 2
                            // is skipped without notice. A service missing Name, Availability or
                            // Job throws and replaces the whole list with NoResult.
                            Integer availability = obj.getInt("Availability");
                            String job = obj.getString("Job");
                            if (availability == 0) {
                                serviceList.add(new Service(name, "Available", job, sharedPrefLocality.getString("Locality", "")));
                            } else if (availability == 1) {
                                serviceList.add(new Service(name, "Not Available", job, sharedPrefLocality.getString("Locality", "")));

                            }
                        }
                        listView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        recyclerView.setVisibility(View.GONE);
                        NoResult.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detached before super.onDestroy so the callback, which touches this activity's views,
        // stops running once the screen is gone.
        ref2.removeEventListener(servicesListener);
        super.onDestroy();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Second press inside the 2000 ms window: the current Firebase user is deleted, every
        // ManagerLocalityInfo entry is cleared and HomeLogIn is opened. Presses at 0 s and 1.5 s
        // sign out; presses at 0 s and 2.5 s only re-arm the flag.
        if (doubleBackToExitPressedOnce) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.getCurrentUser().delete();
            sharedPrefLocality.edit().clear().apply();
            startActivity(new Intent(ManagerServices.this, HomeLogIn.class));
            finish();
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Click BACK again to Sign Out", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * The same word-capitalising rule as in ManagerLogin, so both screens turn the same locality
     * text into the same node name.
     */
    public static String camelCase(String str) {
        String[] words = str.split(" ");
        String newString = "";
        for (int i=0; i<words.length;i++) {
            if (words[i].isEmpty()) continue;
            newString = newString + Character.toUpperCase(words[i].charAt(0)) + UCharacter.toLowerCase(words[i].substring(1)) + " " ;
        }
        return newString.trim();
    }
}
