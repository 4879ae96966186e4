/*
 * Loads every issue stored under the current locality in Firebase Realtime Database and shows it
 * in a list for an admin. onCreate hides the result and no-result panels, then registers a value
 * listener on the locality's Issues node. Each time that node changes, onDataChange turns the
 * snapshot's string form into JSON text by character replacement, parses each issue into an Issue
 * and hands the list to an IssueAdapter. The database key and the image folder path are both built
 * by camelCase from the "Locality" value in the LocalityInfo preferences. A parse failure shows
 * the no-result panel, and a cancelled listener shows a toast only when no network is active.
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

import com.google.firebase.auth.FirebaseAuth;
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

public class AbuseReportsAdminPanel extends android.support.v7.app.AppCompatActivity {

    /**
     * Opened in onCreate; sharedPrefLocality supplies the locality name that keys both the
     * database path and the image folder path.
     */
    private SharedPreferences sharedPref, sharedPrefLocality;
    private String userID;
    /**
     * A new list is built on every onDataChange, so each database update replaces the displayed
     * issues instead of adding to them.
     */
    private ArrayList<Issue> issuelist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_abuse_reports_admin_panel);
        final LinearLayout recyclerView = findViewById(R.id.recyclerView);
        final LinearLayout NoResult = findViewById(R.id.NoResult);
        final RelativeLayout loader = findViewById(R.id.loadingPanel);

        setTitle("Abuse Reports");

        sharedPref = getSharedPreferences("userLogin", MODE_PRIVATE);
        sharedPrefLocality = getSharedPreferences("LocalityInfo", MODE_PRIVATE);

        // Both panels start hidden, so only the loading panel shows until the first snapshot or a
        // parse error decides which panel appears.
        recyclerView.setVisibility(View.GONE);
        NoResult.setVisibility(View.GONE);

        // A signed-in user is required: with no current user, getUid() is called on null and
        // onCreate throws.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // The locality key comes from camelCase of the stored locality.
        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").addValueEventListener(new ValueEventListener()
        {
            // Runs on the first load and again on every change anywhere below Issues, so the
            // adapter is cleared first and the whole list is rebuilt.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot){
                issuelist = new ArrayList<>();
                issuelist.clear();
                ListView listView = AbuseReportsAdminPanel.this.findViewById(R.id.issueListing);
                listView.setAdapter(null);
                // For a nested node the value is a Map, and its string form is Java's map text
                // such as {k1={Name=x, Images=0}}, not JSON. An empty node gives "null", which the
                // parse below rejects, so the no-result panel shows.
                String json = String.valueOf(dataSnapshot.getValue());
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
                // These two replacements also strip a space at the start or end of any value, not
                // only the space the map text puts after each comma.
                json = json.replace(" \"", "\"");
                json = json.replace("\" ", "\"");
                json = json.replace("$eq", "=");
                json = json.replace("$bs", "{");
                json = json.replace("$bc", "}");
                json = json.replace("$cc", ",");
                json = json.replace("$qt", "\"");
                // Parsing ends. The escape strings are now replaced.
                try {
                    // Any brace or quote the rewrite leaves unbalanced throws JSONException here
                    // and sends control to the no-result branch.
                    JSONObject jsonRoot = new JSONObject(json);
                    Iterator keyIterator = jsonRoot.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (keyIterator.hasNext()){
                        String jsonKey = (String) keyIterator.next();
                        jsonArray.put(jsonRoot.get(jsonKey));
                    }
                    for (int j = 0 ; j < jsonArray.length(); j++){

                        // Each element is parsed again from its string form, so a child of Issues
                        // that is not an object throws and aborts the whole list.
                        JSONObject jsonobj = new JSONObject(jsonArray.get(j).toString());

                        String date = jsonobj.getString("Posted On");
                        // The date is read by position in the split array: 0–1 day, 2–3 month
                        // number, 4–7 year. The month number must be 1 to 12.
                        String[] splitDate = date.split("");
                        String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec"};
                        // For a "Posted On" of 05032021: characters 2–3 give "03", so the month is
                        // month[2], "Mar", and dataPostedOn is "05 Mar 2021". The string needs at
                        // least eight characters.
                        String[] splunix = {splitDate[2], splitDate[3]};
                        String dataPostedOn = splitDate[0]+splitDate[1] + " " + month[Integer.parseInt(String.valueOf(splunix[0] + splunix[1])) - 1] + " " + splitDate[4]+splitDate[5]+splitDate[6]+splitDate[7];

                        String issuePostedBy = jsonobj.getString("Posted By");
                        String issueName = jsonobj.getString("Name");
                        String issueDescription = jsonobj.getString("Issue Description");
                        String supportersSc = jsonobj.getString("Supporters");
                        // Images must hold an integer string, or parseInt throws
                        // NumberFormatException.
                        int totalImages = Integer.parseInt(jsonobj.getString("Images"));
                        int yourSupport = 0, i = 0, netSupport = 0;
                        // After the rewrite, Supporters is a nested object, so getString returns
                        // its JSON text. For {"u1":"1","u2":"-1"}, the braces are dropped, the
                        // text is split on commas, and each entry is unquoted and split on the
                        // colon. netSupport is 0, and if the current user is u2, yourSupport is
                        // -1. Each entry needs an id, a colon and an integer.
                        supportersSc = supportersSc.replace("{", "");
                        supportersSc = supportersSc.replace("}", "");
                        String[] supportersScArray = supportersSc.split(",");
                        String[][] SupportersArray = new String[supportersScArray.length][2];
                        for (i = 0; i < supportersScArray.length; i++){
                            String[] tp = supportersScArray[i].replace("\"", "").split(":");
                            SupportersArray[i][0] = tp[0];
                            SupportersArray[i][1] = tp[1];
                            netSupport += Integer.parseInt(SupportersArray[i][1]);
                            if (Objects.equals(SupportersArray[i][0], FirebaseAuth.getInstance().getCurrentUser().getUid())){
                                yourSupport = Integer.parseInt(SupportersArray[i][1]);
                            }
                        }
                        issueDescription = issueDescription.replace("$$Comma$$", ",");
                        // Applying camelCase twice gives the same result as once, because its
                        // output is already in capitalised form. An example path is
                        // LocalityIssueImages/New Delhi/<issueName>/.
                        String issue_photo_ref = "LocalityIssueImages/"+camelCase(camelCase(sharedPrefLocality.getString("Locality", "")))+"/"+issueName+"/";
                        // A description under 75 characters is padded with spaces to exactly 200,
                        // so a 10-character description gains 190 spaces. Descriptions of 75
                        // characters or more are left unchanged.
                        if (issueDescription.length() < 75){
                            while (true){
                                if (issueDescription.length() < 200){
                                    issueDescription = issueDescription+" ";
                                } else {
                                    break;
                                }
                            }
                        }
                        // The details line reads, for example, "Posted by X on 05 Mar 2021".
                        issuelist.add(new Issue(issueName, "Posted by "+issuePostedBy+" on "+dataPostedOn, issueDescription, netSupport, yourSupport, issue_photo_ref, totalImages));
                    }
                    // The adapter is set only after every issue has parsed, so one bad issue
                    // leaves the list empty and shows the no-result panel instead.
                    listView.setAdapter(new IssueAdapter(AbuseReportsAdminPanel.this, issuelist));
                    recyclerView.setVisibility(View.VISIBLE);
                    NoResult.setVisibility(View.GONE);
                    loader.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();recyclerView.setVisibility(View.GONE);
                    NoResult.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError error){
                // The toast shows only when the device is offline. Otherwise nothing is shown and
                // the loading panel stays visible.
                if (!isNetworkAvailable()){
                    Toast.makeText(AbuseReportsAdminPanel.this.getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * Returns true only when a default network exists and reports itself connected.
     * getActiveNetworkInfo returns null when there is no default network.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Capitalises the first letter of each space-separated word and lowercases the rest, so "new
     * DELHI" gives "New Delhi". Empty words (empty input, a leading space or double spaces) are
     * skipped.
     */
    public static String camelCase(String str){
        String result = "";
        String[] splitStr = str.split(" ");
        for (int i = 0; i < splitStr.length; i++){
            if (splitStr[i].isEmpty()) continue;
            result += (Character.toUpperCase(splitStr[i].charAt(0)) + UCharacter.toLowerCase(splitStr[i].substring(1)) + " ");
        }
        // trim removes the space appended after the last word.
        result = result.trim();
        return result;
    }

}
