/*
 * Signs a user in with email and password through Firebase Authentication, then sends them to
 * LocalSelect or MainActivity depending on whether a "Locality" value exists under their
 * userDetails entry. The form container and a loading panel swap visibility: onCreate shows the
 * loader, onStart shows the form, and each sign-in attempt hides the form until it fails or the
 * lookup is cancelled. On success, values are written to the user's database entry and to
 * "userLogin" preferences before the lookup. Network availability is checked before sign-in and
 * before opening password reset.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private String userID;
    /**
     * Holds the login form container that swaps visibility with loader.
     */
    private LinearLayout recyclerView;
    private RelativeLayout loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        final SharedPreferences sharedPref = getSharedPreferences("userLogin", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_login);
        setTitle("Login");

        Button loginButton = findViewById(R.id.email_sign_in_button);
        final EditText emailID = findViewById(R.id.email_id);
        final EditText pass = findViewById(R.id.password);
        final TextView forgotPassword = findViewById(R.id.ForgotPassword);

        //ATUHENTICATION

        mAuth = FirebaseAuth.getInstance();
        recyclerView = (LinearLayout) findViewById(R.id.recyclerView);
        loader = (RelativeLayout) findViewById(R.id.loadingPanel);
        // Starts in the loading state, but onStart runs right after onCreate and switches back to
        // showing the form.
        recyclerView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, password reset is not opened; otherwise this screen finishes after
                // ForgotPassword starts.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(LoginActivity.this, ForgotPassword.class));
                    finish();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    final String temp_pass = String.valueOf(pass.getText());
                    final String email_id = String.valueOf(emailID.getText()).trim();
                    // The three tests on each string are equivalent; the condition rejects an
                    // empty password or an email that is empty after trimming.
                    if (temp_pass.isEmpty() || temp_pass.length() == 0 || temp_pass.equals("") ||
                            email_id.isEmpty() || email_id.length() == 0 || email_id.equals("")) {
                        Toast.makeText(getBaseContext(), "No field must be empty!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Android's EMAIL_ADDRESS pattern must match the whole string.
                        if (!isEmailValid(email_id)) {
                            Toast.makeText(getBaseContext(), "Enter a valid Email ID", Toast.LENGTH_SHORT).show();
                        } else {
                            // The form is hidden while the request runs and is shown again on
                            // failure or when the lookup is cancelled.
                            recyclerView.setVisibility(View.GONE);
                            loader.setVisibility(View.VISIBLE);
                            // Binding the listener to the activity makes the Tasks API drop the
                            // callback once the activity stops.
                            mAuth.signInWithEmailAndPassword(email_id, temp_pass).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<Object>() {
                                @Override
                                public void onComplete(@NonNull Task<Object> task) {
                                    // Every failure cause gets the same message, and the form is
                                    // restored so the user can retry.
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(LoginActivity.this, "Invalid Authentication!", Toast.LENGTH_SHORT).show();
                                        recyclerView.setVisibility(View.VISIBLE);
                                        loader.setVisibility(View.GONE);
                                    } else {
                                        final SharedPreferences.Editor editor = sharedPref.edit();
                                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                        if (user != null) {
                                            userID = user.getUid();
                                            FirebaseDatabase databaseRef = FirebaseDatabase.getInstance();
                                            databaseRef.getReference("userDetails").child(userID).child("Signed In").setValue("true");
                                            databaseRef.getReference("userDetails").child(userID).child("Password").setValue(temp_pass);
                                            // These preference entries are written only after the
                                            // sign-in task succeeds and a current user exists.
                                            editor.putString("LogStatus", "true");
                                            editor.putString("userId", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                            editor.apply();
                                            // Users without a locality yet have to pick one first
                                            FirebaseDatabase.getInstance()
                                                    .getReference("userDetails").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                                    .child("Locality")
                                                    .e().addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    // Concatenating with "" turns a missing value (null)
                                                    // into "null", so an absent Locality leads to
                                                    // LocalSelect; any stored value, even a non-string,
                                                    // leads to MainActivity.
                                                    if (Objects.equals("" + dataSnapshot.getValue(), "null")) {
                                                        startActivity(new Intent(LoginActivity.this, LocalSelect.class));
                                                        finish();
                                                    } else {
                                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                                        finish();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    // A cancelled lookup restores the form so sign-in
                                                    // can be tried again.
                                                    Toast.makeText(LoginActivity.this, "Internal Error Occurred", Toast.LENGTH_SHORT).show();
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                    loader.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    public boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to HomeLogIn instead of the previous screen.
        startActivity(new Intent(this, HomeLogIn.class));
        finish();
        super.onBackPressed();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    @Override
    protected void onStart() {
        // Runs after onCreate and whenever the activity becomes visible again, so the form
        // replaces the loader each time.
        recyclerView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        super.onStart();
    }
}
