/*
 * Shows the members of the user's saved locality as a list that updates live from the Firebase
 * Realtime Database. onCreate reads the locality name from the "LocalityInfo" preferences,
 * normalises it with camelCase to pick the child under "localAll", and attaches a value listener
 * below "Members". Each snapshot is turned into JSON, each child object becomes a ListItem in
 * serviceList, and the list is bound to a MembersAdapter; otherwise the NoResult panel is shown.
 * isNetworkAvailable decides how a cancelled read is reported.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Admin_All_Member extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_admin_all_member);
        final LinearLayout recyclerView = (LinearLayout) findViewById(R.id.recyclerView);
        final LinearLayout NoResult = (LinearLayout) findViewById(R.id.NoResult);
        final RelativeLayout loader = (RelativeLayout) findViewById(R.id.loadingPanel);
        setTitle("All Members");
        // Both result panels start hidden; the first onDataChange or onCancelled callback chooses
        // which one replaces the loader.
        recyclerView.setVisibility(View.GONE);
        NoResult.setVisibility(View.GONE);

        SharedPreferences sharedPref = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);
        // Declared outside the listener, so every data callback adds to this same list.
        final ArrayList<ListItem> serviceList = new ArrayList<>();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // camelCase makes differently cased or spaced input reach the same child, e.g. "new
        // delhi" and "NEW DELHI" both give "New Delhi". addValueEventListener keeps the listener
        // attached, so onDataChange runs again on each later change.
        database.getReference("localAll")
                .child(camelCase(sharedPref.getString("Locality", "")))
                .child("Members")
                .e()
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        // A fresh adapter is built on each callback over the shared serviceList,
                        // and it is set on the ListView only after every record has parsed.
                        final MembersAdapter panelAdapter = new MembersAdapter(Admin_All_Member.this, serviceList);
                        final ListView simpleList = (ListView) findViewById(R.id.listServices);
                        panelAdapter.clear();

                        // The snapshot's map as JSON text
                        String result = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                        recyclerView.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        NoResult.setVisibility(View.GONE);

                        int idX=0;

                        try {
                            // A snapshot that is not a JSON object, such as an empty node, throws
                            // here and ends in the catch.
                            JSONObject obj = new JSONObject(result);
                            Iterator<String> objectKeys = obj.keys();
                            JSONArray objectArray = new JSONArray();
                            // Only the values are kept, in the key order of the parsed object; the
                            // keys themselves are dropped.
                            while (objectKeys.hasNext()) {
                                String objectKey = objectKeys.next();
                                objectArray.put(obj.get(objectKey));
                            }

                            for(int i = 0; i < objectArray.length(); i++) {
                                idX++;
                                // Each record must hold Name, Address and Id. A missing key
                                // throws, so the adapter is not set on this pass and NoResult is
                                // shown.
                                JSONObject mainx = new JSONObject(objectArray.get(i).toString());
                                String name = mainx.getString("Name");
                                String desc = mainx.getString("Address");
                                String id = mainx.getString("Id");
                                serviceList.add(new ListItem(name,desc,id));
                            }

                            simpleList.setAdapter(panelAdapter);

                        } catch (final JSONException e) {
                            e.printStackTrace();
                            recyclerView.setVisibility(View.GONE);
                            loader.setVisibility(View.GONE);
                            NoResult.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        // When the network is up, a cancelled read shows NoResult.
                        if(!isNetworkAvailable()) {
                            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        } else {
                            loader.setVisibility(View.GONE);
                            NoResult.setVisibility(View.VISIBLE);
                        }   }
                });

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Title-cases each space-separated word and joins the words with single spaces. For example, "
     * gREEN   park" splits into "", "", "gREEN", "", "", "park" and gives "Green Park", and ""
     * gives "". Only the space character splits, so tabs stay inside words.
     */
    public static String camelCase(String str){
        String[] words=str.split(" ");
        String lowerToUpper="";
        for(int i=0;i<words.length;i++) {
            // empty parts come from leading or repeated spaces
            if (words[i].isEmpty()) continue;
            // substring(1) is empty for a one-letter word, so such a word becomes just its
            // upper-cased letter.
            lowerToUpper+=(Character.toUpperCase(words[i].charAt(0))+UCharacter.toLowerCase(words[i].substring(1))+" ");
        }
        return lowerToUpper.trim();
    }
}
