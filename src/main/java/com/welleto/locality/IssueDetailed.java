/*
 * Shows one issue passed in the launching intent's extras: its text, up to three pictures fetched
 * from Firebase Storage, the current user's like or unlike choice, and the net support count.
 * Tapping like or unlike writes the user's vote (1, -1 or 0) under the issue's Supporters node.
 * That node is found through the camelCase form of the Locality stored in the LocalityInfo
 * preferences. A live listener on the user's own entry under Issue Reports keeps a reported flag,
 * which the report dialog checks so each user can report only once. Views, flags and counts live
 * in final locals and one-element arrays that the anonymous listeners capture.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class IssueDetailed extends android.support.v7.app.AppCompatActivity {

    // The report entry's listener, removed when the screen is destroyed
    private Query reference;
    private ValueEventListener reportWatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_issue_detailed);

        Bundle extras = getIntent().getExtras();
        // All extras are strings. Issue total images, your response and Supporters must hold
        // integers, because Integer.parseInt below throws on null or non-numeric text.
        final String nameST = extras.getString("issueName");
        String descST = extras.getString("issueDesc");
        String detailsST = extras.getString("issueDetails");
        String supportersST = extras.getString("Supporters");
        String yourResST = extras.getString("issueYourRes");
        String refST = extras.getString("issueRef");
        final String totalImgsST = extras.getString("issueTotalImgs");

        setTitle(nameST);

        TextView issueNameView = (TextView)findViewById(R.id.issueName);
        TextView issueDetView = (TextView)findViewById(R.id.issueDet);
        TextView issueDescView = (TextView)findViewById(R.id.issueDesc);
        final TextView supportNumberView = (TextView) findViewById(R.id.supportNumber);

        final SharedPreferences sharedPrefLocality;
        // The Locality stored here, passed through camelCase, names the localAll node in every
        // database path below.
        sharedPrefLocality = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);

        issueNameView.setText(nameST);
        issueDetView.setText(detailsST);
        issueDescView.setText(descST);

        final ImageButton like = (ImageButton)findViewById(R.id.like);
        final ImageButton unlike = (ImageButton)findViewById(R.id.unlike);
        ImageButton commentButton = (ImageButton)findViewById(R.id.commentFeed) ;

        // pressed[0] is the like state and pressed[1] the unlike state, and at most one is true
        // after any tap. Only pressState[1] is used; it holds the incoming response (1, -1 or 0)
        // for choosing the support text.
        final boolean pressed[] = new boolean[2];
        int pressState[] = new int[2];

        final ImageView imageContainer1 = (ImageView)findViewById(R.id.issueImageContainer1);
        final ImageView imageContainer2 = (ImageView)findViewById(R.id.issueImageContainer2);
        final ImageView imageContainer3 = (ImageView)findViewById(R.id.issueImageContainer3);


        // Chooses which picture slots to fill. 0 hides all three, 1 and 2 hide the unused slots,
        // and any other value loads all three. Pictures are stored as children A, B and C of the
        // issue's storage path.
        int totalImgs = Integer.parseInt(totalImgsST);
        if(totalImgs == 0){
            imageContainer1.setVisibility(View.GONE);
            imageContainer2.setVisibility(View.GONE);
            imageContainer3.setVisibility(View.GONE);
        }
        else if(totalImgs == 1){
            imageContainer2.setVisibility(View.GONE);
            imageContainer3.setVisibility(View.GONE);

            // The download URL resolves asynchronously before Picasso loads it into the slot. No
            // failure listener is attached, so a failed lookup leaves the slot as laid out.
            FirebaseStorage.getInstance().getReference().child(refST).child("A").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(IssueDetailed.this).load(uri).into(imageContainer1);
                }
            });
        }
        else if(totalImgs == 2){
            imageContainer3.setVisibility(View.GONE);
            FirebaseStorage.getInstance().getReference().child(refST).child("A").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(IssueDetailed.this).load(uri).into(imageContainer1);
                }
            });
            FirebaseStorage.getInstance().getReference().child(refST).child("B").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(IssueDetailed.this).load(uri).into(imageContainer2);
                }
            });
        }
        else {
            FirebaseStorage.getInstance().getReference().child(refST).child("A").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(IssueDetailed.this).load(uri).into(imageContainer1);
                }
            });
            FirebaseStorage.getInstance().getReference().child(refST).child("B").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(IssueDetailed.this).load(uri).into(imageContainer2);
                }
            });
            FirebaseStorage.getInstance().getReference().child(refST).child("C").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(IssueDetailed.this).load(uri).into(imageContainer3);
                }
            });
        }

        // Restores the user's earlier response: 1 lights like, -1 lights unlike, and anything else
        // leaves both neutral.
        if(Integer.parseInt(yourResST) == 1){
            pressed[0] = true;
            like.setColorFilter(Color.argb(255, 62, 167, 104));
            unlike.setColorFilter(Color.argb(255, 0, 0, 0));
            pressed[1] = false;
            pressState[1] = 1;
        }
        else if (Integer.parseInt(yourResST) == -1){
            unlike.setColorFilter(Color.argb(255, 203, 68, 68));
            like.setColorFilter(Color.argb(255, 0, 0, 0));
            pressed[0] = false;
            pressed[1] = true;
            pressState[1] = -1;
        }
        else{
            pressed[0] = false;
            pressed[1] = false;
            pressState[1] = 0;
        }

        // The count comes from the Supporters extra, and the text below is chosen once from it.
        final int supportCount[] = new int[1];
        supportCount[0] = Integer.parseInt(supportersST);

        // Examples: 0 with no response of your own shows the invitation, 0 after voting shows the
        // balanced message, -3 shows "3 Negative support" and 5 shows "5 Positive support".
        if (supportCount[0] == 0 && pressState[1] == 0){
            supportNumberView.setTextColor(Color.argb(255, 0, 0, 0));
            supportNumberView.setText("Be the first to support this");
        }
        else if (supportCount[0] == 0 && pressState[1] != 0){
            supportNumberView.setTextColor(Color.argb(255, 0, 0, 0));
            supportNumberView.setText("Supports = Non Supporters");
        }
        else if (supportCount[0] < 0){
            supportNumberView.setTextColor(Color.argb(255, 203, 68, 68));
            supportNumberView.setText(-supportCount[0] + " Negative support");
        }
        else if (supportCount[0] > 0){
            supportNumberView.setTextColor(Color.argb(255, 62, 167, 104));
            supportNumberView.setText(String.valueOf(supportCount[0]) + " Positive support");
        }

        // Each tap flips the like state. Turning it on writes 1 under this user's id in
        // Supporters and clears the unlike state, and turning it off writes 0.
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline tap only shows a toast and leaves both the state and the database
                // unchanged.
                if(!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                else {
                    pressed[0] = !pressed[0];
                    if (pressed[0]) {
                        pressed[1] = false;
                        like.setColorFilter(Color.argb(255, 62, 167, 104));
                        unlike.setColorFilter(Color.argb(255, 0, 0, 0));
                        // The path is localAll, camelCase(Locality), Issues, issue name,
                        // Supporters, then the user id. getCurrentUser() must be non-null here.
                        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Supporters").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(1);
                    } else {
                        like.setColorFilter(Color.argb(255, 0, 0, 0));
                        unlike.setColorFilter(Color.argb(255, 0, 0, 0));
                        // Writing 0 keeps the user's key under Supporters with a neutral vote
                        // rather than removing it.
                        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Supporters").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(0);
                    }
                }
            }
        });

        // Mirrors like: turning unlike on writes -1 and clears the like state, and turning it off
        // writes 0.
        unlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                else {
                    pressed[1] = !pressed[1];
                    if (pressed[1]) {
                        pressed[0] = false;
                        unlike.setColorFilter(Color.argb(255, 203, 68, 68));
                        like.setColorFilter(Color.argb(255, 0, 0, 0));
                        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Supporters").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(-1);
                    } else {
                        unlike.setColorFilter(Color.argb(255, 0, 0, 0));
                        like.setColorFilter(Color.argb(255, 0, 0, 0));
                        FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Supporters").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(0);
                    }
                }
            }
        });

        // Watches only this user's own report entry, so the flag says whether this user has
        // already reported the issue.
        reference = FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Issue Reports").child(String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        // Starts false and stays false until the first snapshot arrives, so a report sent before
        // then is treated as the first one.
        final boolean reported[] = new boolean[1];
        reported[0] = false;
        // The listener stays attached, so the flag follows the entry as it appears or disappears,
        // including after this screen's own report write.
        reference.addValueEventListener(reportWatch = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot entry) {
                if (entry.getValue() == null) {

                    reported[0] = false;

                } else {
                    reported[0] = true;
                }
            }

            // A cancelled listen leaves the flag at its last value.
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Each tap builds a fresh dialog from report_issue_dialogue, and its fields
                    // are read only when Report is pressed.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(IssueDetailed.this);
                    final LayoutInflater inflater = LayoutInflater.from(IssueDetailed.this);
                    View dialogView = inflater.inflate(R.layout.report_issue_dialogue, null);
                    builder.setView(dialogView);
                    final android.support.v7.app.AlertDialog dialogue = builder.create();
                    final EditText desc = (EditText) dialogView.findViewById(R.id.desc);
                    final CheckBox termsCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBox_terms);
                    final Button reportButton = (Button) dialogView.findViewById(R.id.report);
                    reportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every branch below re-enables the button, so a failed check leaves
                            // it usable for another try.
                            reportButton.setEnabled(false);
                            // The description needs at least 10 characters and the checkbox must
                            // be ticked. Either failure keeps the dialog open.
                            if (desc.getText().length() < 10) {
                                Toast.makeText(IssueDetailed.this, "Describe the problem clearly", Toast.LENGTH_SHORT).show();
                                reportButton.setEnabled(true);
                            } else if (!termsCheckBox.isChecked()) {
                                Toast.makeText(IssueDetailed.this, "You must verify yourself", Toast.LENGTH_SHORT).show();
                                reportButton.setEnabled(true);
                            } else {
                                // One report per user: an existing entry under the user's id
                                // blocks a second one.
                                if (!reported[0]) {
                                    // Commas are stored as "$$,", so "a,b" becomes "a$$,b".
                                    // Description and Id are two separate writes to the same user
                                    // entry.
                                    FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Issue Reports").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Description").setValue(String.valueOf(desc.getText()).replace(",", "$$,"));
                                    FirebaseDatabase.getInstance().getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(nameST).child("Issue Reports").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Id").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                                    Toast.makeText(IssueDetailed.this, "Abuse Reported", Toast.LENGTH_SHORT).show();
                                    reportButton.setEnabled(true);
                                } else {
                                    Toast.makeText(IssueDetailed.this, "You can't report twice", Toast.LENGTH_SHORT).show();
                                    reportButton.setEnabled(true);
                                }
                                // Reached only after both checks pass, whether the report was
                                // written or refused.
                                dialogue.dismiss();
                            }
                        }
                    });

                    dialogue.show();
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the same listener object that onCreate attached, which is needed to detach it.
        reference.removeEventListener(reportWatch);
    }

    /**
     * True only for an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Upper-cases the first character of each space-separated word and lower-cases the rest. For
     * example, "new DELHI" becomes "New Delhi". Empty words (empty input, a double space) are
     * skipped. android.icu needs API level 24.
     */
    public static String camelCase(String str) {
        String[] words = str.split(" ");
        String camelCase = "";
        for (int i = 0; i < words.length; i++) {
            if (words[i].isEmpty()) continue;
            camelCase = camelCase + Character.toUpperCase(words[i].charAt(0))+ UCharacter.toLowerCase(words[i].substring(1)) + " ";
        }
        // trim drops the space appended after the last word.
        return camelCase.trim();
    }
}
