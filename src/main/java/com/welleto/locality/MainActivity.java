/*
 * Shows the signed-in user's locality issue feed. On start it checks connectivity and Firebase
 * sign-in, then listens to the user's Name, Email and Locality nodes under userDetails. Each
 * Locality change detaches the previous issues listener, points gofetchissues at that locality's
 * Issues node and calls IssuesSetter, whose listener rebuilds issuelist from every snapshot and
 * fills the issueListing ListView. The userLogin and LocalityInfo preference files cache login
 * state, name, email and locality for the drawer header, the admin login and sign-out. The drawer
 * stays locked and the list hidden until the first issues callback arrives, and onDestroy detaches
 * the listeners attached here.
 */
package com.welleto.locality;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private SharedPreferences sharedPref;
    private SharedPreferences sharedPrefLocality;
    private LinearLayout recyclerView;
    private RelativeLayout loader;
    private TextView NoResult;
    /**
     * Filled by the userDetails listeners. userLocal is also read by the issues listener to build
     * image paths, and the Locality callback sets it before calling IssuesSetter.
     */
    private String userID, userName, userEmail, userLocal;
    /**
     * Query on the current locality's Issues node, reassigned on each locality change; issuesWatch
     * is the listener attached to it.
     */
    private com.google.firebase.database.Query gofetchissues;
    // The feed's database listeners, removed when the screen is destroyed
    private DatabaseReference dbr;
    private com.google.firebase.database.ValueEventListener nameWatch, emailWatch, localWatch, issuesWatch;
    private FloatingActionButton fab;
    private StorageReference mStorageRef;
    /**
     * Recreated by each Locality callback and cleared by each issues callback, so it holds only
     * the latest snapshot's issues.
     */
    private ArrayList<Issue> issuelist;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    /**
     * Set by the first back press and reset by a task 2000 ms later; a second press while it is
     * true exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Static, so each callback looks the views up again with findViewById before writing, because
     * the drawer header may not be inflated yet and the lookup can return null.
     */
    private static TextView uEmail, pplname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Without a connection no content view is set. The delayed task checks once, after 2000
        // ms, and moves to LocalSelect only if the network has returned and the activity is not
        // already finishing.
        if (!isNetworkAvailable()) {
            Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable() && !isFinishing()) {
                        startActivity(new Intent(MainActivity.this,LocalSelect.class));
                        finish();
                    }
                }
            }, 2000);


        } else {

            sharedPref = getSharedPreferences("userLogin",Context.MODE_PRIVATE);
            sharedPrefLocality = getSharedPreferences("LocalityInfo",Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = sharedPref.edit();
            final SharedPreferences.Editor editor2 = sharedPrefLocality.edit();

            mStorageRef = FirebaseStorage.getInstance().getReference();


            // LogStatus and userId are rewritten on every connected launch from the live Firebase
            // user, so the cached values follow the current sign-in and email verification state.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {
                editor.putString("LogStatus", "true");
                editor.putString("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
                com.google.firebase.database.FirebaseDatabase.getInstance().getReference("userDetails").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Verified").setValue("true");
                editor.apply();
            } else {
                editor.putString("LogStatus", "false");
                editor.putString("userId", "none");
                editor.apply();
            }

            // Signed-out or unverified users go to HomeLogIn. The else-if rechecks the LogStatus
            // just written above, so it is taken whenever the first branch is not.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || !FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {
                setContentView(R.layout.activity_main);
                startActivity(new Intent(this, HomeLogIn.class));
                finish();
            } else if ((Objects.equals(sharedPref.getString("LogStatus", ""), "true")) && FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {

                setContentView(R.layout.activity_main);

                recyclerView = findViewById(R.id.recyclerView);
                NoResult = findViewById(R.id.NoResult);
                loader = findViewById(R.id.loadingPanel);
                fab = findViewById(R.id.fab);
                drawer = findViewById(R.id.drawer_layout);
                toolbar = findViewById(R.id.toolbar);

                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(this);

                // Everything except the loader is hidden, and the drawer is locked with no
                // navigation icon, until the first issues callback in IssuesSetter shows the list
                // and unlocks the drawer.
                recyclerView.setVisibility(View.GONE);
                NoResult.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);

                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toolbar.setNavigationIcon(null);

                // Opening FileIssue also finishes this screen, which runs onDestroy and detaches
                // the database listeners.
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(MainActivity.this, FileIssue.class));
                        finish();
                    }
                });

                userID = FirebaseAuth.getInstance().getCurrentUser().getUid();

                dbr = FirebaseDatabase.getInstance().getReference("userDetails").child(userID);
                // The name is title-cased with camelCase, shown in the drawer header if it is
                // inflated, and cached as UserName so the issues callback can refill the header. A
                // missing value arrives as the text null through string concatenation.
                dbr.child("Name").addValueEventListener(nameWatch = new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        pplname = findViewById(R.id.userDisplayName);

                        userName = ""+dataSnapshot.getValue();
                        userName = camelCase(userName);
                        if (pplname != null) pplname.setText(userName);

                        editor.putString("UserName",userName);
                        editor.apply();

                    }
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                    }
                });
                
                // Works like the name listener: the email is shown in the header when present and
                // cached as UserEmail for the issues callback.
                dbr.child("Email").addValueEventListener(emailWatch = new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        userEmail = ""+dataSnapshot.getValue();
                        uEmail = (TextView) findViewById(R.id.userEmail);
                        if (uEmail != null) uEmail.setText(userEmail);

                        editor.putString("UserEmail",userEmail);
                        editor.apply();
                    }
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        
                    }
                });

                // Fires on every locality change. It resets the title, the list and the adapter,
                // then moves the issues listener to the new locality.
                dbr.child("Locality").e().addValueEventListener(localWatch = new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                        userLocal = ""+dataSnapshot.getValue();
                        setTitle(camelCase(userLocal));

                        // The list must exist before IssuesSetter attaches its listener, because
                        // that listener only clears and refills it; on the first callback the
                        // field would otherwise still be null.
                        issuelist = new ArrayList<>();
                        issuelist.clear();

                        // Cached so the admin login can find the locality's node without this
                        // listener.
                        editor2.putString("Locality",userLocal);
                        editor2.apply();

                        ListView listView = findViewById(R.id.issueListing);
                        listView.setAdapter(null);

                        // The previous locality's issues are no longer listened to
                        if (gofetchissues != null) gofetchissues.removeEventListener(issuesWatch);
                        // The path uses the title-cased locality, so a stored value of new delhi
                        // reads localAll/New Delhi/Issues. The assignment must come before
                        // IssuesSetter, which attaches to this query.
                        gofetchissues = com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(userLocal)).child("Issues");
                        IssuesSetter();
                    }
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbr is set only on the signed-in branch of onCreate; on the other paths no listeners
        // were attached.
        if (dbr == null) return;
        dbr.child("Name").removeEventListener(nameWatch);
        dbr.child("Email").removeEventListener(emailWatch);
        dbr.child("Locality").e().removeEventListener(localWatch);
        if (gofetchissues != null) gofetchissues.removeEventListener(issuesWatch);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first press only arms the flag and shows a
        // toast, and a second press within 2000 ms performs the normal back action.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Profile and services finish this screen; terms and conditions opens on top and keeps it.
        if (id == R.id.viewProfile) {
            startActivity(new Intent(this,userProfile.class));
            finish();
        } else if (id == R.id.services){
            startActivity(new Intent(this,services_locality.class));
            finish();
        } else if (id == R.id.tnc){
            startActivity(new Intent(this,TermsAndConditions.class));

        } else if (id == R.id.admin) {

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            // Admin login dialog: Cancel dismisses it, and Login checks the typed credentials
            // against the locality's Admin Panel node.
            View mView =  LayoutInflater.from(this).inflate(R.layout.admin_login_dialogue, null);

            b.setView(mView);

            final AlertDialog d = b.create();

            EditText mUser = mView.findViewById(R.id.username);
            EditText mPass = mView.findViewById(R.id.userPass);
            Button mCancel = mView.findViewById(R.id.cancel);
            Button mLogin =  mView.findViewById(R.id.login);

            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                }
            });

            mLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isNetworkAvailable()) {
                        Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        d.dismiss();
                    } else {
                        // Reads the Admin Panel node of the cached locality once. Each child is
                        // expected to hold Username and Password, which are compared as exact
                        // strings with the dialog's two fields.
                        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Admin Panel").e().addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                            @Override
                            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                                // The snapshot's Map is wrapped as a JSONObject and reparsed from
                                // its text. After that only the child values are kept, in the
                                // order the key iterator returns them.
                                String json = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));

                                JSONObject b;

                                try {
                                    b = new JSONObject(json);

                                    Iterator<String> iter = b.keys();
                                    JSONArray jsonArray = new JSONArray();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        Object value = b.get(key);
                                        jsonArray.put(value);
                                    }

                                    // A match starts adminPanel and returns at once. The failure
                                    // toast appears only when the last entry fails, so with two
                                    // entries and a match on the second only the redirect happens.
                                    // With no entries the loop never runs, and the dialog stays
                                    // open with no message.
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject c = new JSONObject(jsonArray.get(i).toString());

                                            if (Objects.equals(c.getString("Username"), String.valueOf(mUser.getText())) && Objects.equals(c.getString("Password"), String.valueOf(mPass.getText()))) {
                                                startActivity(new Intent(MainActivity.this, adminPanel.class));
                                                finish();
                                                return;
                                            } else if (i == jsonArray.length() - 1) {
                                                Toast.makeText(MainActivity.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();
                                                d.dismiss();
                                            }
                                        }

                                    } catch(JSONException e){
                                        // An entry without Username or Password, or a node that
                                        // cannot be parsed, ends here and is reported as an
                                        // authentication failure.
                                        e.printStackTrace();
                                        Toast.makeText(MainActivity.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();
                                        d.dismiss();
                                    }
                            }
                            @Override
                            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                            }
                        });
                    }
                }
            });

            d.show();

        } else if (id == R.id.sendFeedback){

            // The rfc822 type asks for mail apps. If no activity can take the intent, the catch
            // below shows a toast instead.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback For Locality");
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.sign_out){

            // Signed In is set to false while the uid is still known, before signOut. Both
            // preference files are then cleared, so the next launch starts with no cached name,
            // email or locality.
            SharedPreferences sharedPreferencesLog = getSharedPreferences("userLogin",Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferencesLog.edit();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                userID = user.getUid();
            }
            FirebaseDatabase.getInstance().getReference("userDetails").child(userID).child("Signed In").setValue("false");

            editor.putString("LogStatus","false");
            editor.apply();

            FirebaseAuth.getInstance().signOut();

            sharedPreferencesLog.edit().clear().apply();
            sharedPrefLocality.edit().clear().apply();

            startActivity(new Intent(this,HomeLogIn.class));
            finish();
        }

        // Reached by every branch, including those that have already called finish.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Title-cases each space-separated word. Runs of spaces give empty words, which are skipped,
     * and an empty input returns an empty string.
     */
    public static String camelCase(String input) {
        String[] words = input.split(" ");
        String Cameled = "";
        for (int i=0;i<words.length;i++) {
            if (words[i].isEmpty()) continue;
            // Only the first character is upper-cased, and the rest of the word is lower-cased
            // with UCharacter. For example, nEW  dELHI splits into nEW, an empty word and dELHI,
            // which gives New Delhi after the trailing space is trimmed.
            Cameled = Cameled + Character.toUpperCase(words[i].charAt(0)) + UCharacter.toLowerCase(words[i].substring(1)) + " ";
        }
        return Cameled.trim();
    }

    /**
     * Reports only whether an active network is connected; it does not show whether the database
     * can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Attaches issuesWatch to gofetchissues, which must already be assigned and issuelist already
     * created; the Locality callback does both before calling. Each data change rebuilds the whole
     * list and adapter from the snapshot.
     */
    public void IssuesSetter() {

        gofetchissues.addValueEventListener(issuesWatch = new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                issuelist.clear();
                final ListView listView = findViewById(R.id.issueListing);

                listView.setAdapter(null);

                // getValue yields nested Maps whose text form looks like {key=value, key2={...}}.
                // The three replace passes below turn that text into JSON in which every leaf
                // value is a string.
                String json = String.valueOf(dataSnapshot.getValue());

                // First pass: the $$-escaped equals sign, braces, comma and quote in stored text
                // are swapped for placeholders, so the quoting pass leaves them alone.
                json = json.replace("$$=","$eq").replace("$${","$bs").replace("$$}","$bc").replace("$$,","$cc").replace("$$\"","$qt");
                // Second pass quotes every key and value. For example, {a=1, b={c=2}} becomes
                // {"a":"1","b":{"c":"2"}}: = becomes ":", braces and commas gain quotes, quotes
                // beside nested braces are dropped, and spaces next to quotes are removed.
                json = json.replace("=","\":\"").replace("{","{\"").replace("}","\"}").replace(",","\",\"").replace("\"{","{").replace("}\"", "}").replace(" \"","\"").replace("\" ","\"");
                // Third pass puts the escaped characters back as literals inside the quoted
                // strings.
                json = json.replace("$eq","=").replace("$bs","{").replace("$bc","}").replace("$cc",",").replace("$qt","\"");

                final Handler handler = new Handler();
                JSONObject b;

                // Parsing fails, and the catch block runs, when there are no issues in the database.
                try {

                    b = new JSONObject(json);

                    Iterator<String> iter = b.keys();
                    JSONArray jsonArray = new JSONArray();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = b.get(key);
                        jsonArray.put(value);
                    }

                    // Each value is one issue object; its fields are read by name below, and a
                    // missing one throws into the catch.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject c = new JSONObject(jsonArray.get(i).toString());

                        String issueName, PostedBy, IssueDescription, OwnerId;
                        int totalSupport, ImgCount, mSpt;
                        String imgLoc;

                        String date = c.getString("Posted On");
                        // Splits Posted On into single characters, read as two day digits, two
                        // month digits and four year digits. For example, month digits 03 give
                        // index 2 and the text Mar.
                        String[] d1 = date.split("");
                        String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec"};
                        String newDate = d1[0] + d1[1] + " " + month[Integer.parseInt(d1[2] + d1[3]) - 1] + " " + d1[4] + d1[5] + d1[6] + d1[7];
                        PostedBy = c.getString("Posted By");
                        issueName = c.getString("Name");
                        OwnerId = c.getString("Owner Id");
                        IssueDescription = c.getString("Issue Description");
                        String totalSupports = c.getString("Supporters");
                        ImgCount = Integer.parseInt(c.getString("Images"));
                        totalSupport = 0;
                        mSpt = 0;

                        // Supporters holds uid:count pairs. For example, {u1:2,u2:1} loses its
                        // braces, splits on commas and colons, and totals 3; mSpt is the count
                        // stored under the signed-in user's uid, or 0 if that uid is absent.
                        totalSupports = totalSupports.replace("{", "").replace("}", "");
                        String[] tpt = totalSupports.split(",");
                        String[][] sups = new String[tpt.length][2];
                        for (int j = 0; j < tpt.length; j++) {
                            sups[j][0] = tpt[j].replace("\"", "").split(":")[0];
                            sups[j][1] = tpt[j].replace("\"", "").split(":")[1];
                            totalSupport = totalSupport + Integer.parseInt(sups[j][1]);
                            if (Objects.equals(sups[j][0], FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                                mSpt = Integer.parseInt(sups[j][1]);
                            }
                        }

                        // The description stores commas as $$Comma$$, which is turned back into a
                        // comma here.
                        IssueDescription = IssueDescription.replace("$$Comma$$", ",");
                        // Image folder path built from the title-cased locality and issue name,
                        // with a trailing slash.
                        imgLoc = "LocalityIssueImages/" + camelCase(userLocal) + "/" + camelCase(issueName) + "/";
                        // Descriptions shorter than 75 characters are padded with spaces to
                        // exactly 200, so a 10-character text gains 190 spaces. Lengths from 75 up
                        // to 199 are left as they are.
                        if (IssueDescription.length() < 75) {
                            while (true) {
                                if (IssueDescription.length() < 200) IssueDescription = IssueDescription + " ";
                                else break;
                            }
                        }

                        issuelist.add(new Issue(issueName, "Posted by " + PostedBy + " on " + newDate, IssueDescription, totalSupport, mSpt, imgLoc, ImgCount, OwnerId));

                    }

                    // Shown only after every issue has parsed, because one bad entry jumps to the
                    // catch and no list is shown.
                    listView.setAdapter(new IssueListAdapter(MainActivity.this, issuelist));
                    recyclerView.setVisibility(View.VISIBLE);
                    NoResult.setVisibility(View.GONE);
                    fab.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);

                    // The header may be inflated only now, so it is refilled from the name and
                    // email cached by the userDetails listeners, skipping empty values.
                    pplname = findViewById(R.id.userDisplayName);

                    if ((!Objects.equals(sharedPref.getString("UserName", ""), "")) && pplname != null) pplname.setText(sharedPref.getString("UserName", ""));
                    uEmail = findViewById(R.id.userEmail);
                    if ((!Objects.equals(sharedPref.getString("UserEmail", ""), "")) && uEmail != null)uEmail.setText(sharedPref.getString("UserEmail", ""));

                    handler.removeCallbacks(null);

                } catch (JSONException e) {
                    e.printStackTrace();

                    // No issues, or unparseable data: the empty-state text is shown, and the add
                    // button stays visible so an issue can still be filed.
                    recyclerView.setVisibility(View.GONE);
                    NoResult.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);

                    // Without a network this returns before the drawer is unlocked, and the
                    // delayed task moves to LocalSelect once the connection is back.
                    if (!isNetworkAvailable()) {
                        Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isNetworkAvailable() && !isFinishing()) {
                                    startActivity(new Intent(MainActivity.this, LocalSelect.class));
                                    finish();
                                }
                            }
                        }, 2000);
                        return;
                    }
                }
                // Reached after a successful load, or after the empty case while online. It
                // unlocks the drawer and installs the toggle again on every data change.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                toolbar.setNavigationIcon(null);
                setSupportActionBar(toolbar);

                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.setDrawerListener(toggle);
                toggle.syncState();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }
}
