/*
 * Shows one issue's details to an admin, with the abuse reports filed against it and the names of
 * the users who filed them. onCreate reads the issue from the launching intent's extras, fills the
 * text views, loads up to three images from Firebase Storage and colours the support count. It
 * also listens on userDetails; when that data arrives, the listener builds an id-to-name table in
 * SupporterArray and calls moveOn. moveOn listens on the issue's Issue Reports node, rewrites its
 * string form into JSON the same way AbuseReportsAdminPanel does, and lists each report as a
 * Comment with the reporter's name. moveOn reads SupporterArray, so it relies on that table being
 * filled before it is called, as the userDetails listener does.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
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

public class AdminIssueSuperDetailed extends android.support.v7.app.AppCompatActivity {
    /**
     * One row per user, holding [Id, Name], rebuilt on each userDetails update. moveOn reads only
     * rows below the count it is passed.
     */
    private String[][] SupporterArray;
    /**
     * Created once in onCreate; moveOn's listener adds to it and does not clear it.
     */
    private ArrayList<Comment> localList;
    private SharedPreferences sharedPrefLocality;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_admin_issue_super_detailed);
        // The launching intent must carry all of these keys. issueTotalImgs and Supporters must be
        // integer strings, because both go through Integer.parseInt below.
        Bundle extras = getIntent().getExtras();

        final String nameST = extras.getString("issueName");
        String issueDesc = extras.getString("issueDesc");
        String issueDetails = extras.getString("issueDetails");
        String supporters = extras.getString("Supporters");
        String yourSupport = extras.getString("issueYourRes");
        final String issueRef = extras.getString("issueRef");
        final String issueTotalImgs = extras.getString("issueTotalImgs");

        setTitle(nameST);

        sharedPrefLocality = getSharedPreferences("LocalityInfo", MODE_PRIVATE);

        localList = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference("userDetails").e().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // JSONObject.wrap turns the Map into a JSONObject, so its string is real JSON and
                // needs none of the symbol rewriting used in moveOn. An empty node wraps to
                // "null", the parse throws, and moveOn is never called.
                String json = String.valueOf(JSONObject.wrap(snapshot.getValue()));
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    Iterator keyIterator = jsonRoot.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (keyIterator.hasNext()){
                        String jsonKey = (String) keyIterator.next();
                        jsonArray.put(jsonRoot.get(jsonKey));
                    }
                    // The table is sized to the number of users, and moveOn receives that same
                    // count, so its lookup loop stays within bounds.
                    SupporterArray = new String[jsonArray.length()][2];
                    for (int j = 0 ; j < jsonArray.length(); j++){
                        JSONObject jsonobj = new JSONObject(jsonArray.get(j).toString());

                        // Every user entry needs both Id and Name. A missing key throws, and
                        // moveOn is then not called for this update.
                        SupporterArray[j][0] = jsonobj.getString("Id");
                        SupporterArray[j][1] = jsonobj.getString("Name");
                    }
                    // This runs on every userDetails change, and each call to moveOn registers
                    // another listener on the reports node.
                    moveOn(jsonArray.length(), nameST);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (!isNetworkAvailable()){
                    Toast.makeText(AdminIssueSuperDetailed.this.getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView issueNameView = findViewById(R.id.issueName);
        TextView issueDetView = findViewById(R.id.issueDet);
        TextView issueDescView = findViewById(R.id.issueDesc);
        TextView supportView = findViewById(R.id.supportNumber);

        issueNameView.setText(nameST);
        issueDetView.setText(issueDetails);
        issueDescView.setText(issueDesc);

        final ImageView imageView1 = findViewById(R.id.issueImageContainer1), imageView2 = findViewById(R.id.issueImageContainer2), imageView3 = findViewById(R.id.issueImageContainer3);

        // The count chooses which images load: 0 hides all three views, 1 loads A, 2 loads A and
        // B. Any other value, negative ones included, loads A, B and C.
        int totalI = Integer.parseInt(issueTotalImgs);

        if (totalI == 0){
            imageView1.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
        } else if (totalI == 1) {
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            // Each image's download URL is fetched asynchronously, and Picasso loads it into the
            // view on success. No failure listener is attached, so on failure the view keeps
            // whatever the layout gives it.
            com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(issueRef).child("A").getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(AdminIssueSuperDetailed.this).load(uri).into(imageView1);
                }
            });

        } else if (totalI == 2) {
            imageView3.setVisibility(View.GONE);
            com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(issueRef).child("A").getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(AdminIssueSuperDetailed.this).load(uri).into(imageView1);
                }
            });
            com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(issueRef).child("B").getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(AdminIssueSuperDetailed.this).load(uri).into(imageView2);
                }
            });
        } else {
            com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(issueRef).child("A").getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(AdminIssueSuperDetailed.this).load(uri).into(imageView1);
                }
            });
            com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(issueRef).child("B").getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(AdminIssueSuperDetailed.this).load(uri).into(imageView2);
                }
            });
            com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(issueRef).child("C").getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(AdminIssueSuperDetailed.this).load(uri).into(imageView3);
                }
            });
        }

        // The sign of the count picks the text and colour. For example, -3 shows "3 Negative
        // support" in red, 5 shows "5 Positive support" in green, and 0 shows black text.
        int[] supportCounter = {Integer.parseInt(supporters)};
        if (supportCounter[0] == 0){
            supportView.setTextColor(Color.argb(255,  0, 0, 0));
            supportView.setText("0 Net Supporters");
        } else if (supportCounter[0] < 0){
            supportView.setTextColor(Color.argb(255, 203, 68, 68));
            supportView.setText(String.valueOf(-supportCounter[0])+ " Negative support");
        } else if (supportCounter[0] > 0){
            supportView.setTextColor(Color.argb(255, 62, 167, 104));
            supportView.setText(String.valueOf(supportCounter[0])+ " Positive support");
        }
    }
    /**
     * Returns true only when a default network exists and reports itself connected.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * supportersCounter must not exceed the number of rows in SupporterArray. The header stays
     * hidden until at least one report's Id matches a known user.
     */
    public void moveOn(final int supportersCounter, String issueName){
        final TextView abuseHead = findViewById(R.id.abuseHead);
        abuseHead.setVisibility(View.GONE);
        // issueName is used as a child key here, and the locality key comes from camelCase.
        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(issueName).child("Issue Reports").d().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The snapshot's map text, such as {r1={Id=u1, Description=spam}}, goes through
                // the same rewrite as in AbuseReportsAdminPanel and becomes
                // {"r1":{"Id":"u1","Description":"spam"}}. An empty node gives "null", which fails
                // to parse.
                String json = String.valueOf(snapshot.getValue());
                // $$ are special symbols for this hack. They are replacing special symbols with their escape strings.
                json = json.replace("$$=", "$eq");
                json = json.replace("$${", "$bs");
                json = json.replace("$$}", "$bc");
                json = json.replace("$$,", "$cc");
                json = json.replace("$$\"", "$qt");
                // Here the parsing starts.
                json = json.replace("=", "\":\"");
                json = json.replace("{", "{\"");
                json = json.replace("}", "\"}");
                json = json.replace(",", "\",\"");
                json = json.replace("\"{", "{");
                json = json.replace("}\"", "}");
                json = json.replace(" \"", "\"");
                json = json.replace("\" ", "\"");
                json = json.replace("$eq", "=");
                json = json.replace("$bs", "{");
                json = json.replace("$bc", "}");
                json = json.replace("$cc", ",");
                json = json.replace("$qt", "\"");
                // Parsing ends. The escape strings are now replaced.
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    Iterator keyIterator = jsonRoot.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (keyIterator.hasNext()){
                        String jsonKey = (String) keyIterator.next();
                        jsonArray.put(jsonRoot.get(jsonKey));
                    }
                    for (int i = 0 ; i < jsonArray.length(); i++) {
                        JSONObject jsonobj = new JSONObject(jsonArray.get(i).toString());

                        // Each report needs both Id and Description, or JSONException stops the
                        // whole update before the adapter is set.
                        String id = jsonobj.getString("Id");
                        String des = jsonobj.getString("Description");
                        String abName = "";

                        // Linear search through the id table; if ids repeat, the last match wins.
                        // With no match, abName stays empty and the report is still listed.
                        for (int j = 0; j < supportersCounter; j++){
                            if (Objects.equals(SupporterArray[j][0], id)){
                                abName = SupporterArray[j][1];
                                abuseHead.setVisibility(View.VISIBLE);
                            }
                        }
                        localList.add(new Comment(des, abName));

                    }
                    // A new adapter over the full list is set on every update.
                    CommentsAdapter adapter = new CommentsAdapter(AdminIssueSuperDetailed.this, localList);
                    ListView listView = AdminIssueSuperDetailed.this.findViewById(R.id.list);
                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    // On a parse failure, the list view keeps whatever adapter it had before.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // The toast shows only when the device is offline; otherwise the cancellation is
                // silent.
                if (!isNetworkAvailable()){
                    Toast.makeText(AdminIssueSuperDetailed.this.getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * This works like AbuseReportsAdminPanel.camelCase: "new DELHI" gives "New Delhi", and empty
     * words are skipped.
     */
    public static String camelCase(String str){
        String result = "";
        String[] splitStr = str.split(" ");
        for (int i = 0; i < splitStr.length; i++){
            // Empty pieces come from empty input, a leading space or double spaces; skipping them
            // keeps charAt(0) from throwing.
            if (splitStr[i].isEmpty()) continue;
            result += (Character.toUpperCase(splitStr[i].charAt(0)) + UCharacter.toLowerCase(splitStr[i].substring(1)) + " ");
        }
        result = result.trim();
        return result;
    }
}
