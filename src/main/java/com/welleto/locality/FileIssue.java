/*
 * Collects a title, a description and one to three gallery images, then posts them as an issue of
 * the user's locality to Firebase Storage and the Firebase Realtime Database. onCreate wires the
 * image pickers and the report button, onActivityResult stores each picked image in one of three
 * slots (filePath1 to filePath3) and unlocks the next image button, and the report handler reads
 * those slots. Submitting validates the input, starts the uploads, writes the issue's fields keyed
 * by the camel-cased title under the camel-cased locality, and returns to MainActivity. camelCase
 * normalizes every key and stored name, so the same title maps to the same database and storage
 * path.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.icu.lang.UCharacter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileIssue extends AppCompatActivity {

    /**
     * Request code of the Add Photos button; the per-slot image buttons use 3, 4 and 5, and
     * onActivityResult tells them apart by these codes.
     */
    private static final int Gallery_Intent = 2;
    private ImageButton ImageA;
    private ImageButton ImageB;
    private ImageButton ImageC;
    /**
     * Content URIs of the images in slots A, B and C, null until picked; slot A must be set before
     * the issue can be posted.
     */
    private Uri filePath1;
    private Uri filePath2;
    private Uri filePath3;
    private StorageReference mStorageRef;

    /**
     * Number of images counted at submit time and written to the issue's Images field.
     */
    private int totalFiles;
    /**
     * How many slots the Add Photos flow has filled, so its next pick goes into slot btnClicker +
     * 1. Picking straight into an empty slot through image A or B also advances it, so a later Add
     * Photos pick does not overwrite that slot.
     */
    private int btnClicker;
    /**
     * Set by the first back press and cleared by a delayed task two seconds later; a second press
     * while it is set leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        setContentView(R.layout.activity_file_issue);


       // LocalityInfo supplies the Locality value used in every storage and database path;
       // userLogin supplies the UserName stored as Posted By.
       final SharedPreferences sharedPrefLocality = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);
       final SharedPreferences sharedPref = getSharedPreferences("userLogin", Context.MODE_PRIVATE);

        setTitle("Post Issue");


        btnClicker = 0;

        final EditText title = (EditText) findViewById(R.id.IssueTitle);
        final EditText desc = (EditText) findViewById(R.id.IssueDesc);
        Button button = (Button) findViewById(R.id.IssueAddPhotos);

        ImageA = (ImageButton) findViewById(R.id.issueImageA);
        ImageB = (ImageButton) findViewById(R.id.issueImageB);
        ImageC = (ImageButton) findViewById(R.id.issueImageC);
        // B and C start locked, and each is unlocked only once the slot before it gets an image,
        // so slots fill in the order A, B, C.
        ImageB.setClickable(false);
        ImageC.setClickable(false);
        ImageB.setEnabled(false);
        ImageC.setEnabled(false);

        ImageA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an image button picks straight into that slot, replacing any image it
                // holds; request codes 3, 4 and 5 map to slots A, B and C.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,3);
            }
        });

        ImageB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,4);
            }
        });

        ImageC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,5);
            }
        });
        final Button report = (Button) findViewById(R.id.IssueFile);

        FirebaseStorage storage =  FirebaseStorage.getInstance();
        mStorageRef = storage.getReference();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the next empty slot in order, as counted by btnClicker.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,Gallery_Intent);
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is validated or sent without an active, connected network.
                if(!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(),"No Internet Connection",Toast.LENGTH_SHORT).show();
                }else {

                // Disabled for the whole submit. Each rejected check below turns it back on, while
                // a successful submit leaves it off, so a second tap cannot start a duplicate post
                // before the screen closes.
                report.setEnabled(false);

                // The title is checked after camelCase, so input made only of spaces becomes empty
                // and is rejected; the description on the next line is checked raw, so a
                // spaces-only description passes.
                if(camelCase(String.valueOf(title.getText())) !=null && !camelCase(String.valueOf(title.getText())).isEmpty() && camelCase(String.valueOf(title.getText())).length() != 0 && !camelCase(String.valueOf(title.getText())).equals("")) {


                    if (String.valueOf(desc.getText()) != null && !String.valueOf(desc.getText()).isEmpty() && String.valueOf(desc.getText()).length() != 0 && !String.valueOf(desc.getText()).equals("")) {
                // Slot A is the only required image; B and C are optional.
                if (filePath1 == null) {
                    Toast.makeText(FileIssue.this, "Atleast 1 Image must be selected", Toast.LENGTH_SHORT).show();
                    report.setEnabled(true);

                } else if (!camelCase(String.valueOf(title.getText())).matches("[^.#$\\[\\]/]*")) {
                    // The title is the issue's database key, which cannot hold these characters
                    Toast.makeText(FileIssue.this, "Title must not contain . # $ [ ] /", Toast.LENGTH_SHORT).show();
                    report.setEnabled(true);

                } else {
                    // Counts slot A, then B, then C only inside the B branch: picking A and B
                    // gives 2, and picking all three gives 3.
                    totalFiles = 1;

                    if (filePath2 != null) {
                        totalFiles += 1;

                        if (filePath3 != null) {
                            totalFiles += 1;

                            // Images go to LocalityIssueImages/<locality>/<title>/A, B or C, with
                            // both names passed through camelCase; a locality of "green park" and
                            // a title of "broken lamp" give LocalityIssueImages/Green Park/Broken
                            // Lamp/C here.
                            StorageReference ref = mStorageRef.child("LocalityIssueImages/" + camelCase(sharedPrefLocality.getString("Locality", "")) + "/" + camelCase(String.valueOf(title.getText())) + "/C");
                            // Uploads run asynchronously. Nothing below waits for them: the
                            // database writes start at once, and the 2 second redirect fires
                            // whether or not the uploads have finished. The first failure shows a
                            // toast, returns to MainActivity and finishes.
                            ref.putFile(filePath3).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                    if (isFinishing()) return;
                                    Toast.makeText(FileIssue.this, "Bzz.. Try again later", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(FileIssue.this, MainActivity.class));
                                    FileIssue.this.finish();

                                }
                            });

                        }

                        StorageReference ref = mStorageRef.child("LocalityIssueImages/" + camelCase(sharedPrefLocality.getString("Locality", "")) + "/" + camelCase(String.valueOf(title.getText())) + "/B");
                        ref.putFile(filePath2).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                if (isFinishing()) return;
                                Toast.makeText(FileIssue.this, "Bzz.. Try again later", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(FileIssue.this, MainActivity.class));
                                FileIssue.this.finish();

                            }
                        });

                    }

                    // Reusing a title already posted in the same locality targets the same path,
                    // replacing that issue's stored images.
                    final StorageReference ref = mStorageRef.child("LocalityIssueImages/" + camelCase(sharedPrefLocality.getString("Locality", "")) + "/" + camelCase(String.valueOf(title.getText())) + "/A");
                    ref.putFile(filePath1).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            if (isFinishing()) return;
                            Toast.makeText(FileIssue.this, "Bzz.. Try again later", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(FileIssue.this, MainActivity.class));
                            FileIssue.this.finish();

                        }
                    });

                    // Each field below is written with its own setValue under
                    // localAll/<locality>/Issues/<title>, so each write completes or fails on its
                    // own. A second post with the same camel-cased title overwrites the first
                    // issue's fields.
                    FirebaseDatabase dbRef = FirebaseDatabase.getInstance();
                    if (filePath1 == null && filePath2 == null && filePath3 == null) {
                        dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Images").setValue(0);
                    }else{
                        dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Images").setValue(totalFiles);
                    }
                    // Commas in the description are stored escaped
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Issue Description").setValue(String.valueOf(String.valueOf(desc.getText()).replace(",","$$Comma$$")));
                    // A new issue starts with both status and status description set to
                    // Incomplete.
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Issue Status").setValue("Incomplete");
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Issue Status Desc").setValue("Incomplete");
                    // The poster is entered under Supporters, keyed by their Firebase user id with
                    // the value 0.
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Supporters").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(0);

                    // Name holds the same camel-cased title that forms the key.
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Name").setValue(camelCase(String.valueOf(title.getText())));
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Posted By").setValue(sharedPref.getString("UserName", ""));
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Owner Id").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    // Issue Reports starts as the literal string null rather than a database null,
                    // because setting null would remove the field.
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Issue Reports").setValue("null");

                    // Reformats today's date to ddMMyyyy, e.g. 5 March 2019 becomes 05032019.
                    String nowDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(new Date());
                    try {
                        // If parsing fails, nowDate keeps its MMMM dd, yyyy text, and that text is
                        // what Posted On receives.
                        Date date = new SimpleDateFormat("MMMM dd, yyyy", Locale.US).parse(nowDate);
                        nowDate = new SimpleDateFormat("ddMMyyyy").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dbRef.getReference("localAll").child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Issues").child(camelCase(String.valueOf(title.getText()))).child("Posted On").setValue(nowDate);


                    // Returns to MainActivity after 2 seconds, independent of upload progress,
                    // unless a failed upload already did.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;
                            startActivity(new Intent(FileIssue.this, MainActivity.class));
                            FileIssue.this.finish();

                        }
                    }, 2000);

                }
            }else{
                        Toast.makeText(FileIssue.this, "Please Enter a Description", Toast.LENGTH_SHORT).show();
                        report.setEnabled(true);

                    }
        }else{
                    Toast.makeText(FileIssue.this, "Please Enter a Title", Toast.LENGTH_SHORT).show();
                    report.setEnabled(true);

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
     * Handles the four picker request codes and accepts only RESULT_OK with a non-null URI, so a
     * cancelled pick changes nothing. Request 2 fills slots by the btnClicker count, while 3, 4
     * and 5 replace slot A, B or C directly. If an image fails to load, the IOException is printed
     * and the view keeps its old picture, but the URI field already holds the new one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Gallery_Intent && resultCode == RESULT_OK && data != null && data.getData() != null){
            // The counter rises before the slot is chosen, so the first pick goes to slot 1; a
            // fourth or later pick only shows the limit toast, while the counter keeps growing.
            btnClicker += 1;
            try{
                if(btnClicker == 1){


                    filePath1 = data.getData();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath1);
                    ImageA.setImageBitmap(bitmap);
                    ImageA.setColorFilter(Color.argb(0, 0, 0,0), PorterDuff.Mode.SRC_ATOP);
                    ImageA.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if(!ImageB.getBackground().equals(R.drawable.ic_add)){
                        ImageB.setImageResource(R.drawable.ic_add);
                        ImageB.setClickable(true);
                        ImageB.setEnabled(true);
                    }

                }else if(btnClicker == 2){


                    filePath2 = data.getData();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath2);
                    ImageB.setImageBitmap(bitmap);
                    ImageB.setColorFilter(Color.argb(0, 0, 0,0), PorterDuff.Mode.SRC_ATOP);
                    ImageB.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if(!ImageC.getBackground().equals(R.drawable.ic_add)){
                        ImageC.setImageResource(R.drawable.ic_add);
                        ImageC.setClickable(true);
                        ImageC.setEnabled(true);
                    }

                }else if(btnClicker == 3){

                    filePath3 = data.getData();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath3);
                    ImageC.setImageBitmap(bitmap);
                    ImageC.setScaleType(ImageView.ScaleType.CENTER_CROP);


                    ImageC.setColorFilter(Color.argb(0, 0, 0,0), PorterDuff.Mode.SRC_ATOP);

                }else{
                    Toast.makeText(this, "Maximum 3 photos can be uploaded",Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(requestCode == 3 && resultCode == RESULT_OK && data != null && data.getData() != null){
            try {
                filePath1 = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath1);
                ImageA.setImageBitmap(bitmap);
                ImageA.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageA.setColorFilter(Color.argb(0, 0, 0,0), PorterDuff.Mode.SRC_ATOP);

                // B is still locked only if A was never filled, so this pick advances btnClicker
                // just once; replacing an existing A image leaves the counter alone.
                if(!ImageB.isEnabled()){
                    btnClicker += 1;
                    ImageB.setImageResource(R.drawable.ic_add);
                    ImageB.setClickable(true);
                    ImageB.setEnabled(true);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(requestCode == 4 && resultCode == RESULT_OK && data != null && data.getData() != null){
            try {
                filePath2 = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath2);
                ImageB.setImageBitmap(bitmap);
                ImageB.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageB.setColorFilter(Color.argb(0, 0, 0,0), PorterDuff.Mode.SRC_ATOP);

                // Same rule for slot B: the first fill advances btnClicker and unlocks C.
                if(!ImageC.isEnabled()){
                    btnClicker += 1;
                    ImageC.setImageResource(R.drawable.ic_add);
                    ImageC.setClickable(true);
                    ImageC.setEnabled(true);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(requestCode == 5 && resultCode == RESULT_OK && data != null && data.getData() != null){
            try {
                // Slot C has no slot after it, so nothing is unlocked and btnClicker stays as it
                // is.
                filePath3 = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath3);
                ImageC.setImageBitmap(bitmap);
                ImageC.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // Capitalizes the first letter of each word and lowercases the rest
    public static String camelCase(String s){
        String temp = "";

        // Splitting on single spaces yields empty tokens for runs of spaces, which are skipped,
        // and words are rejoined with one space, so "  rOAD   works " becomes "Road Works". An
        // empty or all-space input returns an empty string.
        String temp2[] = s.split(" ");

        for(int i=0;i<temp2.length;i++){
            if(temp2[i].isEmpty()){
                continue;
            }
            temp += Character.toUpperCase(temp2[i].charAt(0)) + UCharacter.toLowerCase(temp2[i].substring(1)) + " ";
        }
        return temp.trim();
    }

    @Override
    public void onBackPressed() {
        // A second press within two seconds opens HomeLogIn and finishes, discarding the unsent
        // post.
        if(doubleBackToExitPressedOnce){
            startActivity(new Intent(this,HomeLogIn.class));
            finish();
            super.onBackPressed();
            return;
        }else{
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this,"Click BACK again to Cancel Post", Toast.LENGTH_SHORT).show();
        }

        // Each first press schedules this reset, so the two-press window closes two seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        },2000);
    }
}
