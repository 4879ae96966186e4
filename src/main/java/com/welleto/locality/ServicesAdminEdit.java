/*
 * Lets an admin view and add services for the locality stored under Locality in the LocalityInfo
 * preferences. A persistent listener on localAll/<locality>/Services rebuilds the ListItem rows on
 * every change and reveals the add button after its first result, even an empty one. The add
 * button opens a dialog whose OK handler validates the fields, reads the Services node once, and
 * writes a child keyed by the typed service type unless a service with that Job already exists. A
 * failed read acts only if the device is offline at that moment: two seconds later, if the
 * connection is back, the user is sent to LocalSelect.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesAdminEdit extends AppCompatActivity {
    /**
     * Kept as fields so onDestroy detaches the same listener from the same query.
     */
    private com.google.firebase.database.Query servicesRef;
    private ValueEventListener servicesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.admin_services_admin_edit);
        setTitle("Manager Services");
        // This is a different preferences file from the ManagerLocalityInfo used by the manager
        // screens. Its Locality value is camel-cased wherever a path is built.
        final SharedPreferences sharedPrefLocality = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);
        // Shared by every adapter the list listener creates; finalUserList1 below refers to this
        // same list.
        ArrayList<ListItem> serviceList = new ArrayList<>();
        final FloatingActionButton fab = findViewById(R.id.fab);
        final LinearLayout recyclerView = findViewById(R.id.recyclerView);
        final LinearLayout NoResult = findViewById(R.id.NoResult);
        final RelativeLayout loader = findViewById(R.id.loadingPanel);
        recyclerView.setVisibility(View.GONE);
        NoResult.setVisibility(View.GONE);
        // The add button stays hidden until the list listener's first callback, whether parsing
        // succeeds or fails.
        fab.setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(ServicesAdminEdit.this);
                final View mView = LayoutInflater.from(ServicesAdminEdit.this).inflate(R.layout.admin_services_adder_dialogue, null);
                mBuilder.setView(mView);
                final AlertDialog dialogue = mBuilder.create();
                final EditText mName = mView.findViewById(R.id.serviceName);
                final EditText mType = mView.findViewById(R.id.serviceType);
                final EditText mNum = mView.findViewById(R.id.serviceNum);
                final Button mCancel = mView.findViewById(R.id.cancel);
                final Button mOk = mView.findViewById(R.id.ok);
                mCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogue.dismiss();
                        dialogue.cancel();
                    }
                });
                mOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The empty test uses the raw text, so a field of only spaces passes.
                        if (Objects.equals(String.valueOf(mName.getText()), "") || Objects.equals(String.valueOf(mType.getText()), "") || Objects.equals(String.valueOf(mNum.getText()), "")) {
                            Toast.makeText(ServicesAdminEdit.this, "No field must be empty", Toast.LENGTH_SHORT).show();
                        } else if (String.valueOf(mType.getText()).matches(".*[.#$\\[\\]/].*")) {
                            Toast.makeText(ServicesAdminEdit.this, "Service type must not contain . # $ [ ] /", Toast.LENGTH_SHORT).show();
                        } else {
                            FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
                            com.google.firebase.database.Query ref2 = mDatabase.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").e();
                            // A one-time read, so the duplicate check sees the node as it is at
                            // this moment and is not rerun on later changes.
                            ref2.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The snapshot's map as JSON text
                                    String serviceList = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));

                                    // No Services node yet, so the first service is written at
                                    // once. serviceList then holds 'null', the parse below throws,
                                    // and only the connectivity check in the catch runs.
                                    if (dataSnapshot.getValue() == null) {
                                        FirebaseDatabase mDatabase2 = FirebaseDatabase.getInstance();
                                        // Four separate setValue calls under
                                        // localAll/<locality>/Services/<type>: Job and the key
                                        // both hold the type text, Availability starts at 0 and
                                        // the phone number is stored as text.
                                        mDatabase2.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Job").setValue(String.valueOf(mType.getText()));
                                        FirebaseDatabase mDatabase4 = FirebaseDatabase.getInstance();
                                        mDatabase4.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Name").setValue(String.valueOf(mName.getText()));
                                        FirebaseDatabase mDatabase6 = FirebaseDatabase.getInstance();
                                        mDatabase6.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Availability").setValue(Integer.valueOf(0));
                                        FirebaseDatabase mDatabase3 = FirebaseDatabase.getInstance();
                                        mDatabase3.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Phone Number").setValue(String.valueOf(mNum.getText()));
                                        dialogue.cancel();
                                        dialogue.dismiss();
                                    }

                                    try {
                                        JSONObject userListObject = new JSONObject(serviceList);
                                        @SuppressWarnings("unchecked")
                                        Iterator<String> iterator = userListObject.keys();
                                        JSONArray jArray = new JSONArray();
                                        while (iterator.hasNext()) {
                                            String key = String.valueOf(iterator.next());
                                            jArray.put(userListObject.get(key));
                                        }

                                        // Each existing service is checked in turn. A Job equal to
                                        // the typed type shows 'Service Already exists'. Otherwise
                                        // the same four writes run when no key equals the type,
                                        // and because they sit inside the loop, three unrelated
                                        // services mean the identical values are written three
                                        // times.
                                        for (int i = 0; i < jArray.length(); i++) {
                                            JSONObject obj = new JSONObject(jArray.get(i).toString());
                                            // getString throws if a service lacks Job, which ends
                                            // the loop and goes to the catch.
                                            String jobName = obj.getString("Job");
                                            if (Objects.equals(jobName, String.valueOf(mType.getText()))) {
                                                Toast.makeText(ServicesAdminEdit.this, "Service Already exists", Toast.LENGTH_SHORT).show();
                                                dialogue.cancel();
                                                dialogue.dismiss();
                                            } else if (!userListObject.has(String.valueOf(mType.getText()))) {
                                                FirebaseDatabase mDatabase2 = FirebaseDatabase.getInstance();
                                                mDatabase2.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Job").setValue(String.valueOf(mType.getText()));
                                                FirebaseDatabase mDatabase4 = FirebaseDatabase.getInstance();
                                                mDatabase4.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Name").setValue(String.valueOf(mName.getText()));
                                                FirebaseDatabase mDatabase6 = FirebaseDatabase.getInstance();
                                                mDatabase6.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Availability").setValue(Integer.valueOf(0));
                                                FirebaseDatabase mDatabase3 = FirebaseDatabase.getInstance();
                                                mDatabase3.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").child(String.valueOf(mType.getText())).child("Phone Number").setValue(String.valueOf(mNum.getText()));
                                                dialogue.cancel();
                                                dialogue.dismiss();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Reached for an absent node (after the first-service
                                        // writes) or a malformed service. It acts only when
                                        // offline: it waits 2000 ms and, if the connection is
                                        // back, restarts at LocalSelect. Online, the exception is
                                        // only printed.
                                        e.printStackTrace();
                                        if (!isNetworkAvailable()) {
                                            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isNetworkAvailable()) {
                                                        startActivity(new Intent(ServicesAdminEdit.this, LocalSelect.class));
                                                        finish();
                                                    }
                                                }
                                            }, 2000);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A cancelled read is handled only when offline, with the same
                                    // 2000 ms check before going to LocalSelect; if the device is
                                    // still offline then, nothing further happens.
                                    if (!isNetworkAvailable()) {
                                        Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isNetworkAvailable()) {
                                                    startActivity(new Intent(ServicesAdminEdit.this, LocalSelect.class));
                                                    finish();
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            });

                        }
                    }
                });
                dialogue.show();
            }
        });

        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        // Persistent query on the same Services path the dialog writes to, so added services
        // appear in the list through this listener.
        servicesRef = mDatabase.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Services").e();
        final ArrayList<ListItem> finalUserList1 = serviceList;
        servicesRef.addValueEventListener(servicesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change builds a new adapter around the same list, and clear() is called
                // before this snapshot's rows are appended.
                ServicesListAdapter adapter = new ServicesListAdapter(ServicesAdminEdit.this, finalUserList1);
                ListView listView = findViewById(R.id.listServices);
                adapter.clear();
                // The snapshot's map as JSON text
                String userList = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                // The list view is shown before parsing; the catch swaps in NoResult if parsing
                // fails.
                recyclerView.setVisibility(View.VISIBLE);
                NoResult.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                try {
                    JSONObject userListObject = new JSONObject(userList);
                    @SuppressWarnings("unchecked")
                    Iterator<String> iterator = userListObject.keys();
                    JSONArray jArray = new JSONArray();
                    while (iterator.hasNext()) {
                        String key = String.valueOf(iterator.next());
                        jArray.put(userListObject.get(key));
                    }

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = new JSONObject(jArray.get(i).toString());
                        String name = obj.getString("Name");
                        // Availability is read as text, so the integer 0 written by the add dialog
                        // shows here as '0', whereas ManagerServices maps it to Available. Every
                        // service needs Name, Availability, Phone Number and Job; one missing key
                        // throws and replaces the whole list with NoResult.
                        String availability = obj.getString("Availability");
                        String phoneno = obj.getString("Phone Number");
                        String job = obj.getString("Job");
                        finalUserList1.add(new ListItem(name, availability, phoneno, job, sharedPrefLocality.getString("Locality", "")));
                    }
                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An absent node also ends here, since null becomes 'null' and fails to parse.
                    // The add button is still shown so the first service can be created.
                    recyclerView.setVisibility(View.GONE);
                    NoResult.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The same offline-only recovery as the dialog's one-time read.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetworkAvailable()) {
                                startActivity(new Intent(ServicesAdminEdit.this, LocalSelect.class));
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
        // servicesRef is assigned in onCreate, so it is set by now; detaching stops list rebuilds
        // after the activity is destroyed.
        servicesRef.removeEventListener(servicesListener);
    }

    /**
     * Reports only whether an active network exists and is connected; it decides whether a failed
     * read is treated as a lost connection.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The same rule as on the manager screens: '  new   delhi' becomes 'New Delhi', so locality
     * text typed with different spacing or case reaches the same node.
     */
    public static String camelCase(String str) {
        String[] words = str.split(" ");
        String newString = "";
        for (int i = 0; i < words.length; i++) {
            if (words[i].isEmpty()) continue;
            newString = newString + Character.toUpperCase(words[i].charAt(0)) + UCharacter.toLowerCase(words[i].substring(1)) + " ";
        }
        return newString.trim();
    }
}
