/*
 * Lets a signed-in user change their password. The code validates the four fields, checks
 * connectivity, and re-authenticates with the typed email and old password. Only then does it
 * update the password, copy the new value into userDetails/<uid>/Password, and return to
 * MainActivity. The submit button stays disabled while a request is in progress and is re-enabled
 * on every validation failure and callback outcome.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Objects;

public class change_pass extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_change_pass);
        final TextView oldPassView = findViewById(R.id.oldPass);
        final TextView emailView = findViewById(R.id.emailVef);
        final TextView newPassView = findViewById(R.id.newPass);
        final TextView reNewPassView = findViewById(R.id.reNewPass);

        setTitle("Change Password");

        // Captured by the click listener, which calls reauthenticate on it without a null check,
        // so the screen needs a signed-in user.
        com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        final Button changePass = findViewById(R.id.changePassSubmit);
        changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot start overlapping requests. Each branch
                // below turns it back on.
                changePass.setEnabled(false);
                final String oldPass = String.valueOf(oldPassView.getText());
                final String newPass1 = String.valueOf(newPassView.getText());
                final String newPass2 = String.valueOf(reNewPassView.getText());
                final String email = String.valueOf(emailView.getText());

                // Passes only when all four fields hold at least one character.
                if (oldPass.isEmpty() || oldPass.length() == 0 || oldPass.equals("") || newPass1.isEmpty() || newPass1.length() == 0 || newPass1.equals("") || newPass2.isEmpty() || newPass2.length() == 0 || newPass2.equals("") || email.isEmpty() || email.length() == 0 || email.equals(""))
                {
                    Toast.makeText(change_pass.this.getBaseContext(), "No field must be empty!", Toast.LENGTH_SHORT).show();
                    changePass.setEnabled(true);
                } else if (String.valueOf(newPassView.getText()).length() < 8) {
                    Toast.makeText(change_pass.this.getBaseContext(), "Passwords must contain atleast 8 letters", Toast.LENGTH_SHORT).show();
                    changePass.setEnabled(true);
                } else if (!Objects.equals(newPass1, newPass2)) {
                    Toast.makeText(change_pass.this.getBaseContext(), "Passwords do not match", Toast.LENGTH_SHORT).show();
                    changePass.setEnabled(true);
                } else if (!isNetworkAvailable()) {
                    Toast.makeText(change_pass.this.getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    changePass.setEnabled(true);
                } else {
                    // The credential is built from the typed email, not the account's own, so a
                    // wrong email fails re-authentication just as a wrong old password does.
                    com.google.firebase.auth.AuthCredential credential = com.google.firebase.auth.EmailAuthProvider.getCredential(email, oldPass);

                    //re-authenticates with the old password before setting the new one
                    user.reauthenticate(credential).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            // updatePassword runs only after re-authentication succeeds.
                            if (task.isSuccessful()) {
                                user.updatePassword(newPass1).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            // Fetched again inside the callback. au_id stays null
                                            // if no user is signed in at that point.
                                            com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                            String au_id = null;
                                            if (user != null) {
                                                au_id = user.getUid();
                                                }
                                            // Stores the new password as plain text under the
                                            // user's details node, next to the change in Firebase
                                            // Auth.
                                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                                    .getReference("userDetails")
                                                    .child(au_id)
                                                    .child("Password")
                                                    .setValue(newPass1);
                                            changePass.setEnabled(true);
                                            // Finishing here means Back from MainActivity does not
                                            // return to this form.
                                            startActivity(new Intent(change_pass.this, MainActivity.class));
                                            finish();

                                        } else {
                                            Toast.makeText(change_pass.this, "Password Change Failed", Toast.LENGTH_SHORT).show();
                                            changePass.setEnabled(true);
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(change_pass.this, "Authentication Failed", Toast.LENGTH_SHORT).show();
                                changePass.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo isConnected = cm.getActiveNetworkInfo();

        if (isConnected != null && isConnected.isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed(){
        Intent intToMain = new Intent(change_pass.this, MainActivity.class);
        startActivity(intToMain);
        finish();
    }
}
