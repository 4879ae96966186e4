/*
 * Runs the admin screen for the locality stored in the LocalityInfo preferences; every database
 * path starts at localAll under that locality name, passed through camelCase. On create it watches
 * the manager node to decide whether the manager row opens add() for first set-up or change() for
 * a password change, and wires each row and its icon to the same action; the other rows open their
 * own screens. change() and deleteLocality() read credentials once, compare them with the typed
 * values and write a new password, while add() writes credentials without reading. A double back
 * press clears the stored locality and returns to MainActivity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class adminPanel extends android.support.v7.app.AppCompatActivity {

    /**
     * Holds the signed-in locality; every database path reads Locality from it, and onBackPressed
     * clears it on sign-out.
     */
    private SharedPreferences sharedPrefLocality;
    private LinearLayout recyclerView;
    private RelativeLayout loader;
    /**
     * Set by the first back press and reset by a delayed task 2000 ms later; a second press inside
     * that window signs out.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * True when the latest manager-node read parsed as a JSON object, taken to mean credentials
     * exist; it makes the manager row open change() instead of add().
     */
    private boolean managerSet =  false;
    // Until the manager lookup answers, managerSet can't tell add() from change().
    private boolean managerRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_admin_panel);
        setTitle("Admin Panel");

        sharedPrefLocality  = getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);
        recyclerView = (LinearLayout) findViewById(R.id.recyclerView);
        loader = (RelativeLayout) findViewById(R.id.loadingPanel);

        // Hidden until onStart, which shows it and hides the loading panel.
        recyclerView.setVisibility(View.GONE);


        final TextView mgText = (TextView)findViewById(R.id.mgText) ;
        // addValueEventListener keeps firing after each change under the watched reference, so
        // managerSet and the row label stay current instead of reflecting only the first read.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Manager Panel").e()
                .addValueEventListener(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        // Only a map value parses as an object below; a missing node (wrapped to
                        // the text null), a plain value or a list makes the JSONObject constructor
                        // throw, and that is read as no manager yet.
                        String text = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                        String rmbrts = text;
                        // Set before the parse, so either outcome unlocks taps on the manager row.
                        managerRead = true;

                        try {
                            JSONObject obj = new JSONObject(rmbrts);
                            managerSet = true;
                            mgText.setText("Manager Credentials");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            managerSet = false;
                            mgText.setText("Set-up Manager");
                        }
                    }
                    // If the read is cancelled before any data arrives, managerRead stays false
                    // and the manager row keeps ignoring taps.
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    }
                });

        // Each action has a text row and an icon, and both get the same handler so a tap on either
        // one works.
        LinearLayout activityMemLine = (LinearLayout) findViewById(R.id.services);
        ImageView activityMemImg = (ImageView) findViewById(R.id.servicesImg);

        activityMemLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                servicesTab();
            }
        });
        activityMemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                servicesTab();
            }
        });

        LinearLayout main_line = (LinearLayout) findViewById(R.id.members);
        ImageView main_img = (ImageView) findViewById(R.id.membersImg);

        main_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memsTab();
            }
        });
        main_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memsTab();
            }
        });

        LinearLayout post_line = (LinearLayout) findViewById(R.id.posts);
        ImageView post_img = (ImageView) findViewById(R.id.postsImg);

        post_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbusePanel();
            }
        });
        post_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbusePanel();
            }
        });

        LinearLayout sign_out_line = (LinearLayout) findViewById(R.id.sign_out);
        ImageView sign_out_img = (ImageView) findViewById(R.id.sign_outImg);

        sign_out_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!managerRead) return;
                if(!managerSet) {
                    add();
                } else change();
            }
        });
        sign_out_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!managerRead) return;
                if(!managerSet) {
                    add();
                } else change();
            }
        });

        LinearLayout delete_line = (LinearLayout) findViewById(R.id.delete);
        ImageView delete_img = (ImageView) findViewById(R.id.deleteImg);

        delete_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLocality();
            }
        });
        delete_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLocality();
            }
        });

        LinearLayout request_line = (LinearLayout) findViewById(R.id.requests);
        ImageView request_img = (ImageView) findViewById(R.id.requestsImg);

        request_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinREQ();

            }
        });
        request_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinREQ();
            }
        });

    }

    public void servicesTab() {
        Intent intent = new Intent(this,ServicesAdminEdit.class);
        startActivity(intent);
    }

    public void AbusePanel() {
        Intent intent = new Intent(this,AbuseReportsAdminPanel.class);
        startActivity(intent);
    }

    /**
     * Shows a dialog asking for the current manager username and password and a new password. On
     * confirm it reads the manager node once and tests each child's Username and Password fields
     * against the typed values, in order. On a match, a new password of at least 8 characters
     * replaces Password under Credentials; a child that does not match shows Invalid
     * Authentication and closes the dialog.
     */
    public void change() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // With a null root the layout's own root layout params are not applied; the dialog places
        // the view through setView.
        View view = LayoutInflater.from(this).inflate(R.layout.admin_pass_change, null);
        dialogBuilder.setView(view);
        final android.support.v7.app.AlertDialog dialogue = dialogBuilder.create();

        EditText mUser = (EditText) view.findViewById(R.id.username);
        EditText mPass = (EditText) view.findViewById(R.id.userPass);
        EditText mPassNew = (EditText) view.findViewById(R.id.userPassNew);
        Button button = (Button) view.findViewById(R.id.cancel);
        Button button1 = (Button) view.findViewById(R.id.login);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View send) {
                dialogue.dismiss();
            }
        });


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View send) {

                // Checked on every confirm tap, so no read starts offline and the dialog stays
                // open for a retry.
                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {

                    // The single-value listener answers once per tap and is then dropped, so
                    // repeated taps each start a fresh read.
                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                            .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Manager Panel").e()
                            .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                @Override
                                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                    String text = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                                    String rmbrts = text;
                                    try {
                                        JSONObject obj = new JSONObject(rmbrts);
                                        // Gathers each child's value into a list so the loop can
                                        // test them in order; a node with only a Credentials child
                                        // yields one entry.
                                        Iterator<String> iter = obj.keys();
                                        JSONArray items = new JSONArray();
                                        while (iter.hasNext()) {
                                            items.put(obj.get(iter.next()));
                                        }
                                        for (int t = 0; t < items.length(); t++) {
                                            // Each child is reparsed from its text, so a child
                                            // that is not an object, or that lacks Username or
                                            // Password, throws and lands in the catch below.
                                            JSONObject obj2 = new JSONObject(items.get(t).toString());
                                            if(Objects.equals(obj2.getString("Username"), String.valueOf(mUser.getText()))
                                                    && Objects.equals(obj2.getString("Password"), String.valueOf(mPass.getText())) ) {

                                                // Only the new password's length is checked; for
                                                // example 7 characters is refused, and the dialog
                                                // stays open so the user can edit it.
                                                if (String.valueOf(mPassNew.getText()).length() < 8) {
                                                    Toast.makeText(adminPanel.this, "Password must have atleast" +
                                                            " 8 characters", Toast.LENGTH_SHORT).show();

                                                } else {
                                                    Toast.makeText(adminPanel.this, "Password changed successfully", Toast.LENGTH_SHORT).show();

                                                    // Only Password is written; the stored username is
                                                    // left as it is.
                                                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                                                            .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Manager Panel").child("Credentials").child("Password")
                                                            .setValue(String.valueOf(mPassNew.getText()));
                                                    dialogue.dismiss();
                                                }

                                            } else {
                                                Toast.makeText(adminPanel.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();

                                                dialogue.dismiss();
                                            }

                                        }
                                    } catch (JSONException err) {
                                        // Reached when the node is not a JSON object or a child
                                        // lacks a field, and handled the same way as wrong
                                        // credentials.
                                        err.printStackTrace();
                                        Toast.makeText(adminPanel.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();
                                        dialogue.dismiss();
                                    }
                                }
                                @Override
                                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                                }
                            });



                }

            }
        });

        //Show the dialog
        dialogue.show();
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, hence the null check before
     * isConnected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows the first-time set-up dialog. Once a password of at least 8 characters is entered, it
     * writes Username and Password as two children of Credentials under the manager node. No
     * existing values are read or compared first.
     */
    public void add() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.admin_pass_add, null);
        dialogBuilder.setView(view);
        final android.support.v7.app.AlertDialog dialogue = dialogBuilder.create();

        EditText mUser = (EditText) view.findViewById(R.id.username);
        EditText mPass = (EditText) view.findViewById(R.id.userPass);
        Button button = (Button) view.findViewById(R.id.cancel);
        Button button1 = (Button) view.findViewById(R.id.login);



        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View send) {
                dialogue.dismiss();
            }
        });


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View send) {

                if (!isNetworkAvailable()){
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {

                    // A length of 8 or more passes; for example a 7-character entry is refused and
                    // the dialog stays open.
                    if (String.valueOf(mPass.getText()).length() < 8) {
                        Toast.makeText(adminPanel.this, "Password must have atleast" +
                                " 8 characters", Toast.LENGTH_SHORT).show();

                    } else {
                        // Two setValue calls make two separate writes, and each replaces only its
                        // own child under Credentials.
                        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                                .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Manager Panel").child("Credentials").child("Username")
                                .setValue(String.valueOf(mUser.getText()));
                        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                                .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Manager Panel").child("Credentials").child("Password")
                                .setValue(String.valueOf(mPass.getText()));

                        // Dismissed as soon as the writes are issued, because setValue completes
                        // asynchronously.
                        dialogue.dismiss();
                    }
                }

            }
        });

        //Show the dialog
        dialogue.show();
    }

    public void joinREQ() {
        Intent intent = new Intent(this,JoinRequests.class);
        startActivity(intent);
    }

    public void memsTab() {
        Intent intent = new Intent(this,Admin_All_Member.class);
        startActivity(intent);
    }

    /**
     * Uses the same three-field dialog as change(), but checks the typed username and password
     * against the children of the Admin Panel node and writes the new password under that node's
     * Credentials. Unlike change(), it stops at the first matching child and reports failure only
     * after the last child fails.
     */
    public void deleteLocality() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.admin_pass_change, null);
        dialogBuilder.setView(view);
        final android.support.v7.app.AlertDialog dialogue = dialogBuilder.create();

        EditText mUser = (EditText) view.findViewById(R.id.username);
        EditText mPass = (EditText) view.findViewById(R.id.userPass);
        EditText mPassNew = (EditText) view.findViewById(R.id.userPassNew);
        Button button = (Button) view.findViewById(R.id.cancel);
        Button button1 = (Button) view.findViewById(R.id.login);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View send) {
                dialogue.dismiss();
            }
        });


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View send) {

                if (!isNetworkAvailable()) {
                    Toast.makeText(getBaseContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                } else {

                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                            .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Admin Panel").e()
                            .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                @Override
                                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                    String text = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                                    String rmbrts = text;
                                    try {
                                        JSONObject obj = new JSONObject(rmbrts);
                                        Iterator<String> iter = obj.keys();
                                        JSONArray items = new JSONArray();
                                        while (iter.hasNext()) {
                                            items.put(obj.get(iter.next()));
                                        }
                                        // Example with two children: if the first fails and the
                                        // second matches, t=0 passes silently and t=1 takes the
                                        // match branch; if both fail, only t=1 reaches the
                                        // last-index branch, so one error appears.
                                        for (int t = 0; t < items.length(); t++) {
                                            JSONObject obj2 = new JSONObject(items.get(t).toString());
                                            if (Objects.equals(obj2.getString("Username"), String.valueOf(mUser.getText()))
                                                    && Objects.equals(obj2.getString("Password"), String.valueOf(mPass.getText()))) {

                                                if (String.valueOf(mPassNew.getText()).length() < 8) {
                                                    Toast.makeText(adminPanel.this, "Password must have atleast" +
                                                            " 8 characters", Toast.LENGTH_SHORT).show();

                                                } else {
                                                    Toast.makeText(adminPanel.this, "Password changed successfully", Toast.LENGTH_SHORT).show();

                                                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference("localAll")
                                                            .child(camelCase(sharedPrefLocality.getString("Locality", ""))).child("Admin Panel").child("Credentials").child("Password")
                                                            .setValue(String.valueOf(mPassNew.getText()));

                                                    dialogue.dismiss();
                                                }
                                                // Returning here ends the loop after a match,
                                                // whether or not the new password passed the length
                                                // check.
                                                return;
                                            } else if (t == items.length() - 1) {
                                                Toast.makeText(adminPanel.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();

                                                dialogue.dismiss();
                                            }

                                        }
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                        Toast.makeText(adminPanel.this, "Invalid Authentication", Toast.LENGTH_SHORT).show();
                                        dialogue.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                                }
                            });


                }
            }
        });

        dialogue.show();
    }

    /**
     * Normalizes the locality name used as a database key: each space-separated word gets an
     * upper-case first letter and a lower-case rest, and runs of spaces collapse. For example, "
     * new  DELHI" splits into "", "", "new", "", "DELHI"; the empties are skipped, giving "New
     * Delhi " and, after trim, "New Delhi". Empty input gives an empty string.
     */
    public static String camelCase(String input) {
        String[] strArray = input.split(" ");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strArray.length; i++) {
            // Skipping empty pieces avoids charAt(0) on an empty string, which would throw.
            if (strArray[i].isEmpty()) continue;
            sb.append(Character.toUpperCase(strArray[i].charAt(0)))
                    .append(UCharacter.toLowerCase(strArray[i].substring(1))).append(" ");
        }
        return sb.toString().trim();
    }

    @Override
    protected void onStart() {


        // Runs on every start, including returns from the screens this one opens; nothing here
        // waits for the manager read.
        recyclerView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);

        super.onStart();
    }

    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {
            // clear() removes every key in LocalityInfo, including Locality, so later screens no
            // longer have a signed-in locality; apply() writes asynchronously.
            sharedPrefLocality.edit().clear().apply();

            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Click BACK again to Sign Out", Toast.LENGTH_SHORT).show();

            // A Handler made here binds to the main thread's looper, so the reset runs on the UI
            // thread 2000 ms later; after that a single press only shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }}
