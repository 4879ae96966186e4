/*
 * Registers a new email and password user with Firebase Authentication, then seeds that user's
 * profile in the Realtime Database and in local preferences before moving to the email
 * verification screen. The button handler checks connectivity and the inputs in turn, then calls
 * createUserWithEmailAndPassword. On success it writes default fields under userDetails/<uid>,
 * stores sign-in placeholders in the "userLogin" preferences, requests a verification email and
 * starts the verification screen. The form container and the loader are swapped throughout, and
 * each rejected or failed step hides the loader and shows the form again.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

public class CreateAccount extends AppCompatActivity {

    final String[] locality = new String[2];
    private LinearLayout recyclerView;
    private RelativeLayout loader;
    private String userID;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_create_account);

        setTitle("Create Account");

        FirebaseApp.initializeApp(this);
        sharedPref = getSharedPreferences("userLogin", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        mAuth = FirebaseAuth.getInstance();
        recyclerView = (LinearLayout) findViewById(R.id.recyclerView);
        loader = (RelativeLayout) findViewById(R.id.loadingPanel);
        recyclerView.setVisibility(View.GONE);
        // The loader is shown here, but onStart runs right after onCreate and swaps it back to the
        // form.
        loader.setVisibility(View.VISIBLE);
        Button btn_createAC;
        final EditText display_name, email_id, password;
        final CheckBox Terms;

        btn_createAC = (Button) findViewById(R.id.createAccount);
        Terms = (CheckBox) findViewById(R.id.checkBox_terms);
        display_name = (EditText) findViewById(R.id.display_name);
        email_id = (EditText) findViewById(R.id.email_id);
        password = (EditText) findViewById(R.id.password);

        mAuth = FirebaseAuth.getInstance();
        // When called with a signed-in user, it records the uid and replaces this screen with
        // MainActivity.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    userID = user.getUid();
                    Intent x = new Intent(CreateAccount.this, MainActivity.class);
                    startActivity(x);
                    finish();
                }
            }
        };

        btn_createAC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The loader covers the form while checks and the request run, and every rejecting
                // branch below restores the form.
                recyclerView.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);

                if (!isNetworkAvailable()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {

                    // All three inputs are trimmed, so whitespace-only entries count as empty and
                    // surrounding spaces never become part of the password.
                    String temp_displayName = String.valueOf(display_name.getText()).trim();
                    String temp_email = String.valueOf(email_id.getText()).trim();
                    String temp_pass = String.valueOf(password.getText()).trim();

                    // Rejects when any field is empty after trimming, e.g. a display name of three
                    // spaces.
                    if (temp_displayName.isEmpty() || temp_displayName.length() == 0 || temp_displayName.equals("")
                            || temp_pass.isEmpty() || temp_pass.length() == 0 || temp_pass.equals("")
                            || temp_email.isEmpty() || temp_email.length() == 0 || temp_email.equals("")) {
                        recyclerView.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "No field must be empty!", Toast.LENGTH_SHORT).show();
                    } else if (temp_pass.length() < 8) {
                        recyclerView.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Passwords must contain atleast 8 letters", Toast.LENGTH_SHORT).show();
                    } else if (!isEmailValid(temp_email)) {
                        recyclerView.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "Enter a valid Email ID", Toast.LENGTH_SHORT).show();
                    } else if (!Terms.isChecked()) {
                        recyclerView.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "You must agree to the Terms & Conditions", Toast.LENGTH_SHORT).show();
                    } else {

                        // Because the listener is registered with this activity, it is removed
                        // when the activity stops, and the callback does not run on a stopped
                        // screen.
                        mAuth.createUserWithEmailAndPassword(temp_email, temp_pass)
                                .addOnCompleteListener(CreateAccount.this, new OnCompleteListener<Object>() {
                                    @Override
                                    public void onComplete(Task<Object> task) {
                                        // Every unsuccessful result, whatever its cause, restores
                                        // the form and shows this same message.
                                        if (!task.isSuccessful()) {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            loader.setVisibility(View.GONE);
                                            Toast.makeText(CreateAccount.this, "This email address already exists!", Toast.LENGTH_SHORT).show();

                                        } else {
                                            // A successful creation signs in the new account, so
                                            // the current user is the one just made.
                                            com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                            if (user != null) {
                                                userID = user.getUid();
                                            }

                                            FirebaseDatabase database = FirebaseDatabase.getInstance();

                                            // Each setValue is a separate write, so the profile is
                                            // built field by field rather than in one update. Name
                                            // and email are stored in lower case. Verified and
                                            // Signed In hold the string "false" and Locality holds
                                            // the string "null", while TempLocality and Manager
                                            // hold the integer 0, so readers must compare against
                                            // these exact types.
                                            database.getReference("userDetails").child(userID).child("Gender").setValue("not specified");
                                            database.getReference("userDetails").child(userID).child("Email").setValue(String.valueOf(temp_email).toLowerCase());

                                            database.getReference("userDetails").child(userID).child("Name").setValue(String.valueOf(temp_displayName).toLowerCase());
                                            // Terms is read again when the task completes; the
                                            // check above only required it to be checked at the
                                            // time of the click.
                                            database.getReference("userDetails").child(userID).child("Policy Agreement").setValue(Boolean.valueOf(Terms.isChecked()));
                                            database.getReference("userDetails").child(userID).child("Verified").setValue("false");
                                            database.getReference("userDetails").child(userID).child("Signed In").setValue("false");
                                            database.getReference("userDetails").child(userID).child("Locality").setValue("null");
                                            database.getReference("userDetails").child(userID).child("TempLocality").setValue(Integer.valueOf(0));
                                            database.getReference("userDetails").child(userID).child("Manager").setValue(Integer.valueOf(0));
                                            database.getReference("userDetails").child(userID).child("Id").setValue(userID);

                                            // Local session placeholders: not logged in, and no
                                            // user id stored yet. apply() writes them
                                            // asynchronously.
                                            editor.putString("LogStatus", "false");
                                            editor.putString("userId", "none");
                                            editor.putString("userName", String.valueOf(temp_displayName).toLowerCase());
                                            editor.apply();

                                            // The verification request is not tied to the
                                            // activity, and the screen switches to verification at
                                            // once without waiting for the result.
                                            user.sendEmailVerification()
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            // A failed send is reported too; the mail can be
                                                            // sent again from the verification screen.
                                                            if (task.isSuccessful()) {
                                                                Toast.makeText(CreateAccount.this, "Email Sent", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(CreateAccount.this, "Email could not be sent", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });

                                            Intent forVerify = new Intent(CreateAccount.this, verification.class);
                                            startActivity(forVerify);
                                            // finish() removes this screen, so going back from
                                            // verification does not return to the filled-in form.
                                            finish();

                                        }
                                    }
                                });
                    }

                }

            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs after onCreate and each time the screen becomes visible again, so the user always
     * returns to the form rather than the loader.
     */
    @Override
    public void onStart() {
        recyclerView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);

        super.onStart();
    }

    /**
     * Detaches the auth-state listener so it no longer fires once the screen has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }

    }

    /**
     * matches() requires the whole input to fit Android's EMAIL_ADDRESS pattern, so extra text
     * after a valid address fails.
     */
    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Back always leads to HomeLogIn, because that screen is started and this one finished before
     * the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        Intent Home = new Intent(this, HomeLogIn.class);
        this.startActivity(Home);
        this.finish();
        super.onBackPressed();
    }

}
