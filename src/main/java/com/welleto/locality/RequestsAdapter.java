/*
 * Lists pending join requests for the user's locality and, on a tap, asks whether the person
 * belongs there. Yes reads the request once from localAll/<locality>/Requests/<id>. The read's
 * callback copies its Address and Name into Members/<id> and removes the request afterwards. At
 * the same time the person's userDetails gets Locality set to the locality key and TempLocality
 * removed, and Members/<id>/Id is written. No sets TempLocality to 0, removes Locality and deletes
 * the request. The locality key is the stored Locality preference run through camelCase.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.icu.lang.UCharacter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestsAdapter extends ArrayAdapter<ListItem> {

    /**
     * Resource id 0 is never used, because getView inflates all_mems_model itself.
     */
    public RequestsAdapter(Context context, ArrayList<ListItem> mems) {
        super(context, 0, mems);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.all_mems_model, parent, false);
        }

        // Captured as final so that the click listener built on this bind acts on this row's
        // current item.
        final ListItem currPosition = getItem(position);

        TextView name = convertView.findViewById(R.id.nameLocal);
        TextView address = convertView.findViewById(R.id.placeLocal);

        // Read on every bind. The locality key is always camelCase of this stored value.
        final SharedPreferences sharedPrefLocality = parent.getContext().getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);

        // Rows show only the person fields. getPsId is kept for the database paths below.
        name.setText(currPosition.getPsName());
        address.setText(currPosition.getPsAdd());

        // A fresh click listener per bind replaces the one a recycled row carried from its earlier
        // item.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // One listener serves both buttons, and which tells them apart.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // One-element arrays let the anonymous listener below assign these
                                // values, since captured locals must be final.
                                final String[] address = new String[1];
                                final String[] name = new String[1];

                                // This is a one-time read. Its callback runs later, after the
                                // writes that follow this statement have already been issued.
                                FirebaseDatabase.getInstance().getReference("localAll")
                                        .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                        .child("Requests")
                                        .child(currPosition.getPsId())
                                        .d().addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                // The snapshot's map as JSON text
                                                String tempString = String.valueOf(JSONObject.wrap(dataSnapshot.getValue()));
                                                try {
                                                    // A missing request node gives a null value, which
                                                    // wraps to the text null and fails to parse here.
                                                    JSONObject jsonResp = new JSONObject(tempString);
                                                    // getString throws JSONException when Address or
                                                    // Name is missing. In that case the Members entry
                                                    // gets neither field and the request is kept, but
                                                    // Id below is still written.
                                                    address[0] = jsonResp.getString("Address");
                                                    name[0] = jsonResp.getString("Name");

                                                    // Address and Name are written as two separate
                                                    // children under Members/<id>, beside the Id that is
                                                    // written outside the callback.
                                                    FirebaseDatabase.getInstance().getReference("localAll")
                                                            .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                                            .child("Members")
                                                            .child(currPosition.getPsId())
                                                            .child("Address")
                                                            .setValue(address[0]);

                                                    FirebaseDatabase.getInstance().getReference("localAll")
                                                            .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                                            .child("Members")
                                                            .child(currPosition.getPsId())
                                                            .child("Name")
                                                            .setValue(name[0]);

                                                    // The request goes only once it has been read.
                                                    FirebaseDatabase.getInstance().getReference("localAll")
                                                            .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                                            .child("Requests")
                                                            .child(currPosition.getPsId())
                                                            .removeValue();

                                                } catch (JSONException e) {
                                                    // Reached on a missing request or field. Only a
                                                    // toast is shown; the request stays listed.
                                                    e.printStackTrace();
                                                    Toast.makeText(parent.getContext(), "Internal Error Occurred", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                // These three writes run at once on Yes, whether or not the read
                                // above succeeds.
                                FirebaseDatabase.getInstance().getReference("userDetails")
                                        .child(currPosition.getPsId())
                                        .child("TempLocality").removeValue();

                                // For example, a stored Locality of "green park" sets this to
                                // "Green Park", the same key used under localAll.
                                FirebaseDatabase.getInstance().getReference("userDetails")
                                        .child(currPosition.getPsId())
                                        .child("Locality").setValue(camelCase(sharedPrefLocality.getString("Locality", "")));

                                // Id is set to the person's own key, so the Members child exists
                                // even before Address and Name arrive.
                                FirebaseDatabase.getInstance().getReference("localAll")
                                        .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                        .child("Members")
                                        .child(currPosition.getPsId())
                                        .child("Id").setValue(currPosition.getPsId());
                                // This break keeps the Yes case from running the rejection writes
                                // below.
                                break;

                            // Rejecting sets TempLocality to 0, removes Locality and deletes the
                            // request. Nothing is read first, so a request that is already gone
                            // changes nothing.
                            case DialogInterface.BUTTON_NEGATIVE:
                                FirebaseDatabase.getInstance().getReference("userDetails")
                                        .child(currPosition.getPsId())
                                        .child("TempLocality").setValue(Integer.valueOf(0));

                                FirebaseDatabase.getInstance().getReference("userDetails")
                                        .child(currPosition.getPsId())
                                        .child("Locality").removeValue();

                                // Uses the same locality key as the read and writes in the Yes
                                // case.
                                FirebaseDatabase.getInstance().getReference("localAll")
                                        .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                        .child("Requests")
                                        .child(currPosition.getPsId())
                                        .removeValue();

                                //No button clicked
                                break;
                        }
                    }
                };

                // The dialog is built on each tap from the list's context. Closing it without
                // pressing a button writes nothing.
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(parent.getContext());
                builder.setMessage("Does this person belong to your locality?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            }
        });
        return convertView;
    }

    // Capitalises the first letter of each space-separated word and lower-cases the rest
    public static String camelCase(String str) {
        // split(" ") drops trailing empty strings but keeps leading and middle ones, which the
        // check below skips.
        String[] parts = str.split(" ");
        String camelCaseString = "";
        for (int loop_i=0; loop_i<parts.length; loop_i++) {
            // Empty words (empty input, a leading space or two spaces in a row) are skipped
            if (parts[loop_i].isEmpty()) continue;
            // For example, "green PARK" builds "Green " and then "Green Park ", lower-casing every
            // letter after the first.
            camelCaseString = camelCaseString + Character.toUpperCase(parts[loop_i].charAt(0)) + UCharacter.toLowerCase(parts[loop_i].substring(1)) + " ";
        }
        // trim removes the single space left after the last word.
        return camelCaseString.trim();
    }

}
