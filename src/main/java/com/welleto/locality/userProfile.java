/*
 * Syncs the login state in the userLogin preferences with the Firebase Auth user. For a verified
 * user, it then fills a profile form from the userDetails/<uid> node of the Realtime Database and
 * writes gender, name and house number back on save. Each field has its own live listener that
 * updates its view and mirrors the value into userLogin. The shared loaded bitmask keeps the save
 * button off until name, house and gender have all reported. Save, password change and back each
 * finish this screen and start another activity. camelCase normalises displayed values and matches
 * the stored gender against the spinner entries.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Profile screen. It shows the stored name, house number and email, and saves edits to gender,
 * name and house number. It leaves right away when the current user is non-null but its isEmailVerified() is
 * false.
 */
public class userProfile extends AppCompatActivity{
    /**
     * Created in onCreate only after the database listeners are registered; the gender callback
     * relies on both being set by the time it runs.
     */
    private Spinner spinner_gender;
    private ArrayAdapter<CharSequence> adapter_gender;
    /**
     * Latest values delivered by the database listeners; userID is also reassigned in the save
     * handler.
     */
    private String userName, userHouse, userEmail, userID, userGender;
    // Bits 1, 2 and 4 are set once the name, house number and gender reads have arrived; save is
    // enabled when all three have, so it cannot write the views' empty defaults over them.
    private int loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_user_profile);
        setTitle("My Profile");

        // Offline, there is only one recheck, 2000 ms later. If the network is back by then and this
        // screen is still open, it is replaced by LocalSelect. The rest of onCreate does not wait
        // for that recheck.
        if(!isNetworkAvailable()){
            Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable() && !isFinishing()) {
                        startActivity(new Intent(userProfile.this, LocalSelect.class));
                        finish();
                    }
                }
            }, 2000);
        }


        // userLogin holds LogStatus and userId, and the listeners below cache UserName, UserHouse
        // and UserEmail in it.
        final SharedPreferences sharedPreferences = getSharedPreferences("userLogin",MODE_PRIVATE);
        final SharedPreferences Lpreferences = getSharedPreferences("LocalityInfo",MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final SharedPreferences.Editor Leditor = Lpreferences.edit();

        com.google.firebase.storage.FirebaseStorage.getInstance().getReference();


        // A verified user gets LogStatus "true", userId set to its uid, and Verified set to "true"
        // under userDetails/<uid>. Any other case, including no signed-in user, resets the two
        // preferences to "false" and "none".
        if (com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() != null && com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {

            editor.putString("LogStatus", "true");
            editor.putString("userId",com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid());

            FirebaseDatabase.getInstance().getReference("userDetails").child(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Verified").setValue("true");
            editor.apply();

        } else {

            editor.putString("LogStatus", "false");
            editor.putString("userId","none");
            editor.apply();


        }
        // A signed-in but unverified user is sent to HomeLogIn, and the form setup in the else-if
        // branch is skipped.
        if (com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() != null && !com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()){
            setContentView(R.layout.activity_main);
            startActivity(new Intent(userProfile.this, HomeLogIn.class));
            finish();
        }
        else if (java.util.Objects.equals(sharedPreferences.getString("LogStatus", ""), "true") && com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()){

            final TextView uName = findViewById(R.id.userName);
            final TextView uHouse = findViewById(R.id.userPlot);
            final TextView uEmail = findViewById(R.id.userEmail);

            userID = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();

            // addValueEventListener delivers the current value once and again on every later
            // change. Each callback below may therefore run many times, keeping its view and the
            // userLogin cache in step with the database.
            FirebaseDatabase.getInstance().getReference("userDetails").child(userID).child("Name").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userName = ((String) (dataSnapshot.getValue()));
                    if (uName != null)
                        uName.setText(camelCase(userName));
                    editor.putString("UserName", userName);
                    editor.apply();
                    // Example: name arriving first gives loaded 1, house then gives 3, and gender
                    // then gives 7, which enables save. Repeat deliveries set bits that are
                    // already set, so loaded stays 7.
                    if ((loaded |= 1) == 7) findViewById(R.id.saveChanges).setEnabled(true);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            FirebaseDatabase.getInstance().getReference("userDetails").child(userID).child("House Number").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userHouse = ((String) (dataSnapshot.getValue()));
                    if (uHouse != null)
                        uHouse.setText(camelCase(userHouse));
                    editor.putString("UserHouse", userHouse);
                    editor.apply();
                    if ((loaded |= 2) == 7) findViewById(R.id.saveChanges).setEnabled(true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            FirebaseDatabase.getInstance().getReference("userDetails").child(userID).child("Email").addValueEventListener(new ValueEventListener() {@Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Email is shown and cached but takes no part in loaded and is never written back
                // by save.
                userEmail = ((String) (dataSnapshot.getValue()));
                if (uEmail != null)
                    uEmail.setText(userEmail);
                editor.putString("UserEmail", userEmail);
                editor.apply();
            }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            FirebaseDatabase.getInstance().getReference("userDetails").child(userID).child("Gender").addValueEventListener(new ValueEventListener() {@Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                userGender = ((String) (dataSnapshot.getValue()));
                // The stored gender is camel-cased before lookup because getPosition matches the
                // adapter's text exactly. With no stored gender the selection stays as it is.
                if (userGender != null) spinner_gender.setSelection(adapter_gender.getPosition(camelCase(userGender)));
                if ((loaded |= 4) == 7) findViewById(R.id.saveChanges).setEnabled(true);
            }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            spinner_gender = findViewById(R.id.userGender);
            adapter_gender = ArrayAdapter.createFromResource(this,R.array.gender_array,android.R.layout.simple_spinner_dropdown_item);
            adapter_gender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_gender.setAdapter(adapter_gender);

            // Placeholder selection until the gender read arrives; getPosition matches the text in
            // gender_array exactly.
            spinner_gender.setSelection(adapter_gender.getPosition("Not Specified"));

            spinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
                {
                    Toast.makeText(getBaseContext(), parent.getItemAtPosition(position) + " selected", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            Button saveChanges = findViewById(R.id.saveChanges);
            // Starts disabled; the name, house and gender listeners enable it once loaded reaches
            // 7.
            saveChanges.setEnabled(false);
            saveChanges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    if(!isNetworkAvailable()){
                        Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
                    }else {
                        // userID is refreshed from getCurrentUser().getUid() when there is a current user; otherwise the
                        // value from onCreate is kept.
                        com.google.firebase.auth.FirebaseUser currentuser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
                        if (currentuser != null) {
                            userID = currentuser.getUid();
                        }
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        // Values come from the views, so an unedited name or house number is
                        // written back in its camel-cased display form; for example, a stored
                        // "jOHN doe" becomes "John Doe".
                        database.getReference("userDetails").child(userID).child("Gender").setValue(spinner_gender.getSelectedItem().toString());
                        database.getReference("userDetails").child(userID).child("Name").setValue(String.valueOf(uName.getText()));
                        database.getReference("userDetails").child(userID).child("House Number").setValue(String.valueOf(uHouse.getText()));
                        // The setValue calls are not awaited; they are issued and the screen is
                        // replaced straight away.
                        startActivity(new Intent(userProfile.this, MainActivity.class));
                        finish();
                    }
                }
            });
            // Offline it stays here with a toast; online it replaces this screen with change_pass.
            Button changePass = findViewById(R.id.changePass);
            changePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    if(!isNetworkAvailable()){
                        Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
                    }else {
                        startActivity(new Intent(userProfile.this, change_pass.class));
                        finish();
                    }
                }
            });
        }
    }
    /**
     * Back always starts MainActivity and finishes this screen, whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(userProfile.this, MainActivity.class));
        finish();
    }
    /**
     * True only when getActiveNetworkInfo() returns a network that reports connected; null means
     * there is no active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Title-cases words split on single spaces, joining them with one space. Example: "  jOHN  doe
     * " splits into "", "", "jOHN", "", "doe", because split drops trailing empty pieces. The
     * empty pieces are skipped and the result is "John Doe". An empty input returns "".
     */
    public static String camelCase(String ch) {

        String split[] = ch.split(" ");
        String var = "";
        for (int x = 0; x < split.length; x++) {
            // repeated spaces leave empty pieces
            if (split[x].isEmpty())
                continue;
            // Only the first char is upper-cased and the rest lower-cased. Each kept word gets a
            // trailing space, and the final trim removes it from the last one.
            var += (Character.toUpperCase(split[x].charAt(0)) + UCharacter.toLowerCase(split[x].substring(1)) + " ");
        }
        return var.trim();
    }
}
