/*
 * Decides where the app starts: while a loader shows, it reads the signed-in user's Locality and
 * TempLocality fields from the database, then routes to the main screen, email verification,
 * locality selection or locality verification, or reveals the login and account buttons. The two
 * reads fill the shared locality array, and MoveForward runs once both have arrived or a read
 * fails, or at once when offline or signed out. MoveForward first records LogStatus and userId in
 * the userLogin preferences, then reads LogStatus back as its first routing test. Each jump to
 * another screen finishes this activity, except opening the terms.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class HomeLogIn extends android.support.v7.app.AppCompatActivity {

    private SharedPreferences sharedPref ;
    private SharedPreferences.Editor editor;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private LinearLayout recyclerView;
    private RelativeLayout loader;
    /**
     * Index 0 holds Locality and index 1 TempLocality as text. Java null means not read yet, and
     * the string "null" means the read found no value, because getValue() + "" turns a null into
     * "null".
     */
    final String[] locality = new String[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_home_log_in);
        setTitle("Locality");

        // Initialises Firebase before the FirebaseAuth and FirebaseDatabase instances below are
        // requested.
        FirebaseApp.initializeApp(this);

        // The userLogin preferences receive the login state that MoveForward writes, and the
        // editor is kept in a field for those writes.
        sharedPref = getSharedPreferences("userLogin", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        mAuth = FirebaseAuth.getInstance();
        recyclerView = (LinearLayout)findViewById(R.id.recyclerView);
        loader = (RelativeLayout)findViewById(R.id.loadingPanel);
        // Content stays hidden and the loader shows until MoveForward either leaves this screen or
        // reveals the buttons.
        recyclerView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
            if(isNetworkAvailable()){
                if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // Each field is read once. The routing needs both, so whichever listener fills
                    // its entry second calls MoveForward.
                    FirebaseDatabase.getInstance().getReference("userDetails").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Locality").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            locality[0] = dataSnapshot.getValue() + "";
                            if (locality[1] != null) MoveForward();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read routes with what has arrived; an unread Locality shows
                            // the buttons rather than leaving the loader up.
                            MoveForward();
                        }
                    });
                    FirebaseDatabase.getInstance().getReference("userDetails").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("TempLocality").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // MoveForward compares this entry with "0" to choose LocalSelect.
                            locality[1] = dataSnapshot.getValue() + "";
                            if (locality[0] != null) MoveForward();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            MoveForward();
                        }
                    });
                }
                else{
                    // Signed out: there is nothing to read, so routing runs at once with both
                    // entries null and ends at the buttons.
                    MoveForward();
                }
            }
            else{
                // Offline: LogStatus becomes false and both entries stay null. Every branch that
                // needs a read value fails, so even a signed-in user sees the buttons.
                MoveForward();
            }
    }

    public void MoveForward(){

        // The stored login state is rewritten on every call, so an earlier "true" is cleared when
        // the user is now offline, signed out or unverified.
        if(isNetworkAvailable()){
            if(FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()){
                editor.putString("LogStatus","true");
                editor.putString("userId",FirebaseAuth.getInstance().getCurrentUser().getUid());
                // Marks the user's record as verified each time a verified user passes through
                // here while online.
                FirebaseDatabase.getInstance().getReference("userDetails").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Verified").setValue("true");
                editor.apply();
            }
            else{
                editor.putString("LogStatus","false");
                editor.putString("userId","none");
                editor.apply();
            }
        }
        else{
            editor.putString("LogStatus","false");
            editor.putString("userId","none");
            editor.apply();
        }

        // apply() updates the in-memory preferences at once, so this read sees the value written
        // just above. LogStatus is "true" only after getCurrentUser() was found non-null, so the &&
        // short-circuit keeps isEmailVerified() off a null.
        if(Objects.equals(sharedPref.getString("LogStatus", ""), "true") && locality[0] != null && !Objects.equals(locality[0],"null") && FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()){
            Intent go = new Intent(this,MainActivity.class);
            startActivity(go);
            finish();
        }
        // An unverified account still has to verify its email. Its record must have been read:
        // offline, and for an anonymous session (no record), the buttons are shown.
        else if(FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isEmailVerified() && locality[1] != null && !Objects.equals(locality[1],"null")){
            Intent go = new Intent(this,verification.class);
            startActivity(go);
            finish();
        }
        else if(FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().isEmailVerified() && Objects.equals(locality[0],"null") && Objects.equals(locality[1],"0")){
            Intent go = new Intent(this,LocalSelect.class);
            startActivity(go);
            finish();
        }
        else if(FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().isEmailVerified() && Objects.equals(locality[0],"null")) {
            Intent go = new Intent(this, LocalVerification.class);
            startActivity(go);
            finish();
        }
        else{
            // Fallback for signed-out, offline and unread states: reveal the choices and wire up
            // their clicks.
            Button gotoLogInButton = (Button) findViewById(R.id.gotoLogInAccount);
            Button gotoCreateButton = (Button) findViewById(R.id.gotoCreateAccount);
            Button managerLoginButton = (Button) findViewById(R.id.managerLogin);
            TextView readTermsView = (TextView) findViewById(R.id.ReadTerms);
            recyclerView.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);


            // The login, create and manager choices finish this screen, so Back does not return to
            // it. The terms link below leaves it open.
            gotoLogInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goLogIn = new Intent(HomeLogIn.this,LoginActivity.class);
                    startActivity(goLogIn);
                    finish();
                }
            });

            gotoCreateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goCreate = new Intent(HomeLogIn.this,CreateAccount.class);
                    startActivity(goCreate);
                    finish();
                }
            });

            managerLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent managerLogin = new Intent(HomeLogIn.this,ManagerLogin.class);
                    startActivity(managerLogin);
                    finish();
                }
            });

            readTermsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent readterms = new Intent(HomeLogIn.this, TermsAndConditions.class);
                    startActivity(readterms);
                }
            });
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * True only when an active network exists and reports itself connected. A null network counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
