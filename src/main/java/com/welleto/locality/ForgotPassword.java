/*
 * Sends a Firebase password reset email to the typed address after checking for a network
 * connection, a non-empty field and a match against the platform's email address pattern. The
 * button is disabled while a request is handled. Once a request is sent, the button stays locked
 * for one minute by a background thread that sleeps and then restores it on the UI thread. Back
 * returns to LoginActivity.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPassword extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        setContentView(R.layout.activity_forgot_password);


        setTitle("Reset Password");

        final EditText forgot_email = (EditText) findViewById(R.id.email_id_forgot);
        final Button forgot = (Button) findViewById(R.id.forgot_button);



        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot send several requests; each failed check
                // re-enables it, and the send path leaves it to the cooldown.
                forgot.setEnabled(false);

                if(!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
                    forgot.setEnabled(true);
                }else {
                        // Only an empty field is caught here; text made of spaces goes on to the
                        // email pattern check.
                        if (String.valueOf(forgot_email.getText()).length() == 0) {
                            Toast.makeText(getBaseContext(), "No Field must be empty", Toast.LENGTH_SHORT).show();
                            forgot.setEnabled(true);
                        } else {
                            if (!isEmailValid(String.valueOf(forgot_email.getText()))) {
                                Toast.makeText(getBaseContext(), "Enter a valid Email ID", Toast.LENGTH_SHORT).show();
                                forgot.setEnabled(true);
                            } else {
                                // Asynchronous. Whatever the result, only the one-minute cooldown
                                // below re-enables the button.
                                FirebaseAuth.getInstance().sendPasswordResetEmail(String.valueOf(forgot_email.getText())).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // A failed request shows nothing; only success shows the
                                        // Snackbar, whose CLOSE action just dismisses it.
                                        if (task.isSuccessful()) {
                                            Snackbar.make(findViewById(R.id.parentForgot), "Email Sent", Snackbar.LENGTH_LONG)
                                                    .setAction("CLOSE", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                        }
                                                    }).setActionTextColor(getResources().getColor(android.R.color.primary_text_dark)).show();
                                        }
                                    }
                                });

                                forgot.setEnabled(false);

                                forgot.setBackgroundColor(Color.TRANSPARENT);
                                forgot.setText("Can't Resend Again");

                                // Re-enable the button after one minute
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // 1 * 60 * 1000 ms is 60000 ms, one minute; an
                                            // interrupt ends the wait early, and the button is
                                            // restored at once.
                                            Thread.sleep(1 * 60 * 1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // View changes must run on the UI thread, so the restore
                                        // is posted there from the worker thread.
                                        ForgotPassword.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                forgot.setBackgroundColor(Color.rgb(30, 38, 50));
                                                forgot.setEnabled(true);
                                                forgot.setText("Send Resend Code");
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }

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
     * Matches Patterns.EMAIL_ADDRESS against the whole text, so leading or trailing spaces make it
     * fail.
     */
    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    @Override
    public void onBackPressed() {
        // Opens LoginActivity, then the default back handling finishes this screen.
        startActivity(new Intent(ForgotPassword.this,LoginActivity.class));
        super.onBackPressed();
    }
}
