/*
 * Lists the localities stored under the "localBrief" branch of the database so the signed-in user
 * can choose one, and offers a button that starts creating a new locality. onCreate attaches two
 * listeners that share the LocalList array and the one-slot uName array. The name listener caches
 * the user's name in "userLogin" preferences and rebuilds every Locality with it. The child
 * listener appends one Locality per child key and value. Both listeners rebuild the ListView
 * adapter on each callback, and onDestroy detaches them using the uid captured in onCreate.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class LocalSelect extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a delayed task two seconds later; onBackPressed
     * only exits while it is true.
     */
    boolean doubleBackToExitPressedOnce = false;
    private DatabaseReference mDatabase;
    private String uid;
    /**
     * Kept, like localsListener below, so onDestroy can detach the exact listener objects that
     * onCreate attached.
     */
    private ValueEventListener nameListener;
    private ChildEventListener localsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_local_select);
        setTitle("Select Locality");
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Shared by both listeners; each entry holds the child key as name, its value as address,
        // and the current uid and user name.
        final ArrayList<Locality> LocalList = new ArrayList<>();
        final SharedPreferences sharedPref = getSharedPreferences("userLogin", Context.MODE_PRIVATE);
        // A one-element array lets the anonymous listeners write the name through a final local;
        // it holds null until the name first arrives.
        final String[] uName = new String[1];
        // Also assigns uid as a side effect; getCurrentUser() must return a user here, since
        // calling getUid on null throws a NullPointerException.
        FirebaseDatabase.getInstance()
                .getReference("userDetails")
                .child(uid = String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                .child("Name").addValueEventListener(nameListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                uName[0] = (String) dataSnapshot.getValue();
                sharedPref.edit().putString("userName", uName[0]).apply();
                // localities that arrived before the name get it now
                for (int i = 0; i < LocalList.size(); i++) {
                    // Each entry is replaced rather than edited, keeping its name and address; for
                    // example, three entries built while the name was still null all receive the
                    // new name.
                    LocalList.set(i, new Locality(LocalList.get(i).getName(), LocalList.get(i).getAddress(), uid, uName[0]));
                }
                ((ListView) findViewById(R.id.list)).setAdapter(new LocalityListAdapter(LocalSelect.this, LocalList));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        mDatabase.child("localBrief").d().addChildEventListener(localsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The cast assumes each child's value is a string; uName[0] may still be null
                // here, and the name listener then rewrites the entry later.
                LocalList.add(new Locality(String.valueOf(dataSnapshot.getKey()), (String) dataSnapshot.getValue(), uid, uName[0]));
                // The adapter is rebuilt for every locality that arrives
                LocalityListAdapter adapter = new LocalityListAdapter(LocalSelect.this, LocalList);
                ListView listView = findViewById(R.id.list);
                listView.setAdapter(adapter);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot,
                                       String previousChildKey) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot,
                                     String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Separates the offline case from other load failures so the toast says which one
                // happened.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LocalSelect.this, "Failed to load existing localities.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    // Starting position for the map when creating a new locality
                    SharedPreferences.Editor editor = getSharedPreferences("mapSelectedLocation", Context.MODE_PRIVATE).edit();
                    // Stored as strings because LocationPicker reads them back with
                    // Double.parseDouble; this resets whatever position an earlier creation left
                    // behind.
                    editor.putString("mapSelectedLocationlat", "28.6139");
                    editor.putString("mapSelectedLocationlan", "77.2090");
                    editor.apply();
                    Intent i = new Intent(LocalSelect.this, create_local.class);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the uid saved in onCreate so the same path is addressed when detaching.
        mDatabase.child("userDetails").child(uid).child("Name").removeEventListener(nameListener);
        mDatabase.child("localBrief").removeEventListener(localsListener);
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // A second press inside the two-second window falls through to the normal back behaviour.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // After 2000 ms the flag resets, so a press later than that shows the toast again
            // instead of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
