/*
 * Signs a locality manager in. It first checks connectivity and that the locality, username and
 * password fields are filled. It then starts an anonymous Firebase sign-in and, without waiting
 * for it, listens on the locality's Manager Panel/Credentials node in the Realtime Database. When
 * the stored Username and Password equal the typed ones, the trimmed locality text is saved in the
 * ManagerLocalityInfo preferences, ManagerServices is opened and this screen finishes; otherwise a
 * toast is shown. The login button is disabled while an attempt runs and re-enabled by each branch
 * that ends it.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagerLogin extends AppCompatActivity {
    /**
     * Assigned in onCreate, which runs before onStart, so onStart can read the current user from
     * it.
     */
    private FirebaseAuth mAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_manager_login);
        setTitle("Manager Login");
        final Button logIn = findViewById(R.id.loginManager);
        final EditText localName = findViewById(R.id.localName);
        final EditText username = findViewById(R.id.usernameManager);
        final EditText pass = findViewById(R.id.passwordManager);
        mAuth = FirebaseAuth.getInstance();
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled first so repeated taps cannot start a second sign-in and a second
                // listener while one attempt is running; the early exits below and each branch of
                // the credential listener turn it back on.
                logIn.setEnabled(false);
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    logIn.setEnabled(true);
                } else {
                    // The password is kept as typed while username and locality are trimmed. A
                    // field of spaces therefore counts as empty for username or locality but not
                    // for the password, and spaces around a password must match the stored value.
                    final String temp_pass = String.valueOf(pass.getText());
                    final String temp_user = String.valueOf(username.getText()).trim();
                    final String temp_local = String.valueOf(localName.getText()).trim();
                    if (temp_pass.isEmpty() || temp_pass.length() == 0 || temp_pass.equals("") ||
                            temp_local.isEmpty() || temp_local.length() == 0 || temp_local.equals("") ||
                            temp_user.isEmpty() || temp_user.length() == 0 || temp_user.equals("")) {
                        Toast.makeText(getBaseContext(), "No field must be empty!", Toast.LENGTH_SHORT).show();
                        logIn.setEnabled(true);
                    } else {
                        FirebaseDatabase mDatabaseAdmin = FirebaseDatabase.getInstance();
                        // The locality is camel-cased for the path, so 'new  DELHI' and 'New
                        // Delhi' both read localAll/New Delhi/Manager Panel/Credentials.
                        com.google.firebase.database.Query mRef = mDatabaseAdmin.getReference("localAll").child(camelCase(temp_local)).child("Manager Panel").child("Credentials").e();
                        // The anonymous sign-in runs alongside the credential read. Its result
                        // only feeds updateUI or an error toast and does not gate the comparison
                        // below.
                        mAuth.signInAnonymously().addOnCompleteListener(ManagerLogin.this, new OnCompleteListener<Object>() {
                            @Override
                            public void onComplete(Task<Object> task) {
                                if (task.isSuccessful()) {
                                    com.google.firebase.auth.FirebaseUser customer = mAuth.getCurrentUser();
                                    updateUI(customer);
                                } else {
                                    Toast.makeText(ManagerLogin.this, "Internal Error Occurred", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // A persistent listener: it runs once with the current credentials and
                        // again whenever that node changes while it stays attached.
                        mRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // For an object node getValue yields a Map, which JSONObject.wrap
                                // turns into JSON text for reparsing. A missing node gives null,
                                // which becomes the text 'null', makes the JSONObject constructor
                                // throw, and ends in the catch block.
                                String adminPassword = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));

                                try {
                                    JSONObject localPassList = new JSONObject(adminPassword);
                                    // Both values must match exactly, case included. A node
                                    // lacking either key throws JSONException and takes the catch
                                    // path instead of the else branch.
                                    if (Objects.equals(localPassList.getString("Username"), String.valueOf(temp_user)) && Objects.equals(localPassList.getString("Password"), String.valueOf(temp_pass))) {
                                        // The trimmed but not camel-cased locality is stored;
                                        // ManagerServices applies camelCase again when it builds
                                        // its title and path.
                                        SharedPreferences.Editor editor = getSharedPreferences("ManagerLocalityInfo", Context.MODE_PRIVATE).edit();
                                        editor.putString("Locality", String.valueOf(temp_local));
                                        editor.apply();
                                        logIn.setEnabled(true);
                                        startActivity(new Intent(ManagerLogin.this, ManagerServices.class));
                                        finish();
                                    } else {
                                        Toast.makeText(ManagerLogin.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();
                                        logIn.setEnabled(true);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ManagerLogin.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();
                                    // When the credentials node is missing or malformed, the
                                    // current Firebase user (the one from the sign-in above, if
                                    // present) is deleted. A plain mismatch keeps it.
                                    com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    if (user != null)
                                        user.delete();
                                    logIn.setEnabled(true);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(ManagerLogin.this, "Internal Error Occurred", Toast.LENGTH_SHORT).show();
                                logIn.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected; it says nothing about
     * reaching Firebase.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onStart() {
        super.onStart();
        com.google.firebase.auth.FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    private void updateUI(com.google.firebase.auth.FirebaseUser currentUser) {

    }
    /**
     * Capitalises the first character of each space-separated word and lowercases the rest,
     * dropping the empty tokens left by repeated or edge spaces. '  new   delhi' splits into ['',
     * '', 'new', '', '', 'delhi'] and becomes 'New Delhi'. Only the space character separates
     * words, so a tab stays inside a word, and an empty input returns an empty result.
     */
    public static String camelCase(String str) {
        String[] words = str.split(" ");
        String newString = "";
        for (int i=0; i<words.length;i++) {
            if (words[i].isEmpty()) continue;
            newString = newString + Character.toUpperCase(words[i].charAt(0)) + UCharacter.toLowerCase(words[i].substring(1)) + " " ;
        }
        return newString.trim();
    }

    @Override
    public void onBackPressed() {
        // Goes to HomeLogIn explicitly rather than to whatever screen started this one.
        startActivity(new Intent(ManagerLogin.this, HomeLogIn.class));
        finish();
        super.onBackPressed();
    }
}
