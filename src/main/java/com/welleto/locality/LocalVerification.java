/*
 * Shows a waiting screen for a join request and routes the signed-in user each time their
 * userDetails record changes. A set Locality leads to MainActivity and a TempLocality of "0" back
 * to LocalSelect. Anything else keeps the screen and shows the pending locality's name.
 */
package com.welleto.locality;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * Waits for the admin's answer to the join request in TempLocality. Accepting sets Locality,
 * refusing sets TempLocality back to 0 (RequestsAdapter).
 */
public class LocalVerification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_local_verification);
        setTitle("Locality Verification");

        final TextView waitText = findViewById(R.id.waitText);

        // getCurrentUser() is used without a check, so a user must be signed in before this screen
        // opens.
        FirebaseDatabase.getInstance().getReference("userDetails").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener outlives this screen; once it has moved on, later changes are ignored.
                if (isFinishing()) return;
                Map user = (Map) dataSnapshot.getValue();
                // Concatenating "" turns an absent key into the text "null", the same text a user
                // without a locality holds, so both read as no locality.
                String locality = user.get("Locality") + "";
                // TempLocality holds the number 0 when no request is pending, which becomes "0"
                // here.
                String tempLocality = user.get("TempLocality") + "";
                // Locality is tested first, so a user who has joined goes to MainActivity even
                // while TempLocality still holds a name.
                if (!locality.equals("null")) {
                    startActivity(new Intent(LocalVerification.this, MainActivity.class));
                    finish();
                } else if (tempLocality.equals("0")) {
                    startActivity(new Intent(LocalVerification.this, LocalSelect.class));
                    finish();
                } else {
                    waitText.setText("Your request to join " + tempLocality + " is waiting for its admin's approval.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
