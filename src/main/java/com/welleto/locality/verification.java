/*
 * Handles the step between sign-up and use of the app: it re-sends the verification mail and, on
 * demand, reloads the Firebase user to check whether the address is now verified. A verified
 * result is recorded in two places before LocalSelect replaces this screen. These are the Verified
 * and Signed In flags under userDetails/<uid> in the Realtime Database, and LogStatus and userId
 * in the userLogin preferences. Both buttons check connectivity first and only show a toast when
 * offline. Leaving by back needs two presses within two seconds.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Email verification screen. It has a resend button with a one-minute cooldown, and a verify
 * button that moves on to LocalSelect once isEmailVerified() reports true.
 */
public class verification extends AppCompatActivity {
    /**
     * Set by the first back press and cleared by a 2000 ms delayed task; a second press while it
     * is set performs the normal back action.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Filled only when a reload completes, from the user current at that moment.
     */
    private String userID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_verification);
        setTitle("Email Verification");



        final Button resend = findViewById(R.id.resend);
        Button verifyButton = findViewById(R.id.verify_now);
        // Edits the same userLogin file that userProfile reads LogStatus and userId from.
        final SharedPreferences.Editor editor = getSharedPreferences("userLogin",MODE_PRIVATE).edit();
        // user is captured once here. The verify handler calls user.reload() and, once it completes,
        // reads getCurrentUser() again for the check.
        final FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Disabled at once so a second tap cannot start another send; offline it is
                    // re-enabled right away and no cooldown starts.
                    resend.setEnabled(false);
                    if(!isNetworkAvailable()){
                        Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
                        resend.setEnabled(true);
                        return;
                    }

                    // The result only picks which toast to show; the cooldown below starts whether
                    // or not the mail was sent.
                    user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(verification.this, "Email has been sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(verification.this, "Email could not be sent", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // The button is locked for 60000 ms (one minute) after every press.
                    resend.setEnabled(false);
                    // Colour 0 is fully transparent.
                    resend.setBackgroundColor(0);
                    resend.setText("Can't Resend Again");


                    // The wait runs on a separate thread so the UI thread is not blocked, and the
                    // button is changed back through runOnUiThread. An interrupt ends the wait
                    // early and still restores the button.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException e) { e.printStackTrace(); }
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {  resend.setBackgroundColor(Color.rgb(30,38,50));
                                    resend.setEnabled(true);
                                    resend.setText("Resend Code");
                                }
                            });
                        }
                    }).start();
                }

        });


        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline the click ends here with a toast, and no reload is attempted.
                if(!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag is read once the reload has completed, so a click on the mailed link
                // counts at the first press.
                user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onComplete runs whether the reload succeeded or failed; after a failure,
                        // the check uses the verification flag as last known to the client.
                        com.google.firebase.auth.FirebaseUser currentuser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
                        userID = currentuser.getUid();
                        if (currentuser.isEmailVerified()) {
                            // userLogin is set the same way userProfile sets it for a verified
                            // user, so the screens that follow see a logged-in state.
                            database.getReference("userDetails").child(userID).child("Verified").setValue("true");
                            database.getReference("userDetails").child(userID).child("Signed In").setValue("true");
                            editor.putString("LogStatus", "true");
                            editor.putString("userId",userID);
                            editor.apply();
                            startActivity(new Intent(verification.this, LocalSelect.class));
                            finish();
                        } else {

                            Toast.makeText(getBaseContext(),"Not Verified!",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
        public void onBackPressed() {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // After 2000 ms the flag resets, so presses further apart each just show the toast
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);


    }



}
