/*
 * Lists a locality's members, one name and address per row, and turns a tap on a row into a
 * confirmed removal in the Firebase database. The locality key under localAll and localBrief is
 * the stored Locality preference passed through camelCase. When the adapter has inflated exactly
 * one row view, the tap instead offers to delete the whole locality: it resets that person's
 * userDetails entry and removes both locality nodes. Otherwise only that member is taken out of
 * Members and their userDetails entry is reset. Nothing is written unless Yes is pressed.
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

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class MembersAdapter extends ArrayAdapter<ListItem> {

    /**
     * Counts row views inflated by this adapter, not items. Recycled views do not raise it and it
     * is never lowered, so it reads 1 only while a single row view has been created.
     */
    private int counter = 0;

    public MembersAdapter(Context context, ArrayList<ListItem> mems) {
        super(context, 0, mems);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        if(convertView == null) {
            counter++;
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.all_mems_model, parent, false);
        }

        // Opened on each bind and read later, inside the dialog callbacks, for the locality name.
        final SharedPreferences sharedPrefLocality = parent.getContext().getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);

        final ListItem currPosition = getItem(position);

        TextView name = convertView.findViewById(R.id.nameLocal);
        TextView address = convertView.findViewById(R.id.placeLocal);

        name.setText(currPosition.getPsName());
        address.setText(currPosition.getPsAdd());

        // The listener is replaced on every bind, so a recycled row always acts on the item it now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // counter is read at tap time, so a row bound earlier sees the current count, not
                // the count when it was bound.
                if(counter == 1) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                // Resets the member to no locality (TempLocality 0, Locality the
                                // string "null"), then removes the locality's entries under both
                                // localAll and localBrief.
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked

                                    FirebaseDatabase.getInstance().getReference("userDetails")
                                            .child(currPosition.getPsId())
                                            .child("TempLocality")
                                            .setValue(Integer.valueOf(0));

                                    FirebaseDatabase.getInstance().getReference("userDetails")
                                            .child(currPosition.getPsId())
                                            .child("Locality")
                                            .setValue("null");

                                    // Both removals use the same key, so a stored "green park"
                                    // clears the Green Park child in each node.
                                    FirebaseDatabase.getInstance().getReference("localAll")
                                            .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                            .removeValue();

                                    FirebaseDatabase.getInstance().getReference("localBrief")
                                            .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                            .removeValue();

                                    break;

                                // Closes the dialog without writing anything.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    // The message warns that the whole locality goes. Both buttons share one
                    // listener that switches on which button was pressed.
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(parent.getContext());
                    builder.setMessage("This will delete your locality permanently!\nThis action cannot be undone")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();


                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                // Removes only this member's child under Members, then makes the
                                // same two userDetails resets as the single-row case.
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked

                                    FirebaseDatabase.getInstance().getReference("localAll")
                                            .child(camelCase(sharedPrefLocality.getString("Locality", "")))
                                            .child("Members")
                                            .child(currPosition.getPsId()).removeValue();

                                    FirebaseDatabase.getInstance().getReference("userDetails")
                                            .child(currPosition.getPsId())
                                            .child("TempLocality")
                                            .setValue(Integer.valueOf(0));

                                    FirebaseDatabase.getInstance().getReference("userDetails")
                                            .child(currPosition.getPsId())
                                            .child("Locality")
                                            .setValue("null");

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(parent.getContext());
                    builder.setMessage("Sure you want to remove this member?\nThis action cannot be undone")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }

            }

        });

        return convertView;
    }

    // Capitalises the first letter of each space-separated word and lower-cases the rest
    public static String camelCase(String str) {
        // Empty words (from "", a leading space or doubled spaces) are skipped. For example,
        // "nEW dELHI" becomes "New Delhi". UCharacter comes from android.icu, which needs API 24.
        String[] parts = str.split(" ");
        String camelCaseString = "";
        for (int loop_i=0; loop_i<parts.length; loop_i++) {
            if (parts[loop_i].isEmpty()) continue;
            // A one-letter word gives an empty substring, so "a" becomes "A".
            camelCaseString = camelCaseString + Character.toUpperCase(parts[loop_i].charAt(0)) + UCharacter.toLowerCase(parts[loop_i].substring(1)) + " ";
        }
        // trim drops the space added after the last word. With no words the result has no
        // characters.
        return camelCaseString.trim();
    }

}
