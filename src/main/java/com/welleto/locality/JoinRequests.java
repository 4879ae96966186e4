/*
 * Lists the join requests of the locality stored in the LocalityInfo preferences, using the
 * camelCase form of that locality as the key under localAll. The value listener is attached to
 * what e() returns on the Requests node and stays attached, so each change rebuilds the list. On
 * each change the snapshot is turned into JSON, and each child's Name, Address and Id become a
 * ListItem in serviceList. A RequestsAdapter over that list is then set on the ListView. The
 * loader shows until the first result, and a parse failure shows either an offline toast or the
 * no-result panel.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class JoinRequests extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_join_requests);
        setTitle("Join Requests");

        final LinearLayout recyclerView = (LinearLayout)findViewById(R.id.recyclerView);
        final LinearLayout NoResult = (LinearLayout)findViewById(R.id.NoResult);
        final RelativeLayout loader = (RelativeLayout)findViewById(R.id.loadingPanel);
        recyclerView.setVisibility(View.GONE);
        NoResult.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        final SharedPreferences sharedPref;
        sharedPref = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);

        // Shared by every callback, and each update makes a new adapter over this same list.
        final ArrayList<ListItem> serviceList = new ArrayList<>();

        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPref.getString("Locality", ""))).child("Requests").e().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                RequestsAdapter adapter = new RequestsAdapter(JoinRequests.this, serviceList);
                ListView listView = (ListView) findViewById(R.id.listServices);
                adapter.clear();
                // The snapshot's map as JSON text, e.g. {"k":{"Name":"A","Address":"B","Id":"1"}}
                String original = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                try {
                    // An empty Requests node gives the text "null", which JSONObject rejects. That
                    // case lands in the catch and shows the no-result panel.
                    JSONObject jsonObject = new JSONObject(original);
                    Iterator keys = jsonObject.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (keys.hasNext()) {
                        Object objKey = keys.next();
                        jsonArray.put(jsonObject.get((String) objKey)); // collect each request, whatever its key
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each entry is re-parsed from its text. getString throws if Name, Address
                        // or Id is missing, which sends the whole update to the catch.
                        JSONObject object = new JSONObject(jsonArray.get(i).toString());

                        String name = object.getString("Name");
                        String address = object.getString("Address");
                        String id = object.getString("Id");
                        (serviceList).add(new ListItem(name,address,id));
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    NoResult.setVisibility(View.GONE);
                    loader.setVisibility(View.GONE);
                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Offline, this only shows a toast and leaves the loader visible. Online, the
                    // failure is shown as no results.
                    if(!isNetworkAvailable()){
                        Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        recyclerView.setVisibility(View.GONE);
                        NoResult.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                    }
                }
            }

            // A cancelled listen leaves the loader showing.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Follows the same rule as IssueDetailed.camelCase, so "new DELHI" becomes "New Delhi". Both
     * screens build the localAll key from the same preference, so the two methods must stay
     * identical to reach the same node.
     */
    public static String camelCase(String str) {
        String[] words = str.split(" ");
        String camelCase = "";
        for (int i = 0; i < words.length; i++) {
            if (words[i].isEmpty()) continue;
            camelCase = camelCase + Character.toUpperCase(words[i].charAt(0))+ UCharacter.toLowerCase(words[i].substring(1)) + " ";
        }
        return camelCase.trim();
    }
}
