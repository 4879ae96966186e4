/*
 * Binds each ListItem to a row that shows its service name and job. Tapping a row opens an editor
 * dialog that changes or deletes that service in the Firebase database under
 * localAll/<locality>/Services/<job>. getView reuses a recycled row when one is passed, fills it
 * in, and attaches a fresh click listener bound to that row's item. The dialog's OK button writes
 * Job, Name and Phone Number under the typed type; when the type changed, it also copies
 * Availability across and removes the old node. camelCase turns the item's locality into the key
 * used under localAll for delete and save.
 */
package com.welleto.locality;

import android.content.Context;
import android.icu.lang.UCharacter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Adapter over a caller-supplied list of ListItem, which ArrayAdapter keeps as its backing list,
 * so getItem(position) indexes straight into it.
 */
public class ServicesListAdapter extends ArrayAdapter<ListItem> {
    public ServicesListAdapter(Context context, ArrayList<ListItem> services){
        // The layout resource is 0 because getView inflates services_listing_model itself instead
        // of relying on ArrayAdapter's default row.
        super(context, 0, services);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        //Position stores the position in the form of an integer number

        if (convertView == null) {
            //if no recycled view exists, inflate new one
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.services_listing_model, parent, false);
        }

        //getItem(int) retirieves the value from the array from the data passed to the constructer
        //The object is basically a ListItem which is the model class of objects
        //It makes it easier to access the stored data
        final ListItem curr_position = getItem(position);

        // Both views are looked up on every bind, whether the row is new or recycled; nothing is
        // cached on the view.
        TextView title = convertView.findViewById(R.id.serviceName);
        TextView job = convertView.findViewById(R.id.jobDesc);

        //sets the properties of the text view defined at the beginning of the method
        //Remember, all further processes continue to operate on convertView only
        title.setText(curr_position.getSvName());
        job.setText(curr_position.getJob());

        //returns the convertView which is typically a list item with properties inherited from parent layout
        //we have also changed some properties of convertView using it as a reference
        //all changes made thereto are reflected by the returned convert_view which is a type view
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on tap and uses curr_position captured at bind time. Because getView
                // replaces the listener on every call, a recycled row always edits the item it
                // currently shows, not the one it showed before.
                android.support.v7.app.AlertDialog.Builder dialogueBuilder = new android.support.v7.app.AlertDialog.Builder(parent.getContext());
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Inflated with no parent because the AlertDialog hosts the view once setView is
                // called.
                View dialogueView = inflater.inflate(R.layout.admin_custom_sevices_editor, null);
                dialogueBuilder.setView(dialogueView);
                final android.support.v7.app.AlertDialog dialogue = dialogueBuilder.create();

                final EditText mName = dialogueView.findViewById(R.id.serviceName);
                final EditText mType = dialogueView.findViewById(R.id.serviceType);
                final EditText mNum = dialogueView.findViewById(R.id.serviceNum);

                Button cancel = dialogueView.findViewById(R.id.cancel);
                ImageButton delete = dialogueView.findViewById(R.id.delete);
                Button ok = dialogueView.findViewById(R.id.ok);

                // The editor starts from the item's current values, so pressing OK without edits
                // rewrites the same data under the same job.
                mName.setText(curr_position.getSvName());
                mType.setText(curr_position.getJob());
                mNum.setText(curr_position.getNum());

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogue.dismiss();
                        dialogue.cancel();
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the whole service node, Availability included. The locality is
                        // camel-cased first, so "green park" targets localAll/Green Park.
                        com.google.firebase.database.FirebaseDatabase.getInstance()
                                .getReference("localAll")
                                .child(camelCase(curr_position.getLocality()))
                                .child("Services")
                                .child(curr_position.getJob())
                                .removeValue();
                        dialogue.dismiss();
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    String av;
                    @Override
                    public void onClick(View v) {
                        // Only the service type is checked for emptiness, so the name and number
                        // can still be saved blank.
                        if (Objects.equals(String.valueOf(mType.getText()), "")) {
                            Toast.makeText(getContext(), "No field must be empty", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (String.valueOf(mType.getText()).matches(".*[.#$\\[\\]/].*")) {
                            Toast.makeText(getContext(), "Service type must not contain . # $ [ ] /", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        com.google.firebase.database.FirebaseDatabase.getInstance()
                                .getReference("localAll")
                                .child(curr_position.getLocality())
                                .child("Services")
                                .child(curr_position.getJob())
                                .addValueEventListener(new com.google.firebase.database.ValueEventListener() {
                                    @Override
                                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                    }
                                    @Override
                                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                                    }
                                });

                        //the edited service is stored under its type as typed, as ServicesAdminEdit adds it
                        com.google.firebase.database.FirebaseDatabase.getInstance()
                                .getReference("localAll")
                                .child(camelCase(curr_position.getLocality()))
                                .child("Services")
                                .child(String.valueOf(mType.getText()))
                                .child("Job")
                                .setValue(String.valueOf(mType.getText()));

                        com.google.firebase.database.FirebaseDatabase.getInstance()
                                .getReference("localAll")
                                .child(camelCase(curr_position.getLocality()))
                                .child("Services")
                                .child(String.valueOf(mType.getText()))
                                .child("Name")
                                .setValue(String.valueOf(mName.getText()));

                        com.google.firebase.database.FirebaseDatabase.getInstance()
                                .getReference("localAll")
                                .child(camelCase(curr_position.getLocality()))
                                .child("Services")
                                .child(String.valueOf(mType.getText()))
                                .child("Phone Number")
                                .setValue(String.valueOf(mNum.getText()));

                        // If the type was renamed, the old node has to move. For example, renaming
                        // "Plumber" to "Electrician" writes Job, Name and Phone Number under
                        // Electrician, copies the old Availability there, then deletes Plumber.
                        // With an unchanged type, Availability stays in place on the same node.
                        if (!Objects.equals(curr_position.getJob(), String.valueOf(mType.getText()))){
                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                    .getReference("localAll")
                                    .child(camelCase(curr_position.getLocality()))
                                    .child("Services")
                                    .child(String.valueOf(mType.getText()))
                                    .child("Availability")
                                    .setValue(String.valueOf(curr_position.getSvAv()));

                            com.google.firebase.database.FirebaseDatabase.getInstance()
                                    .getReference("localAll")
                                    .child(camelCase(curr_position.getLocality()))
                                    .child("Services")
                                    .child(curr_position.getJob())
                                    .removeValue();
                        }

                        dialogue.dismiss();
                        dialogue.cancel();
                    }
                });

                dialogue.show();


            }
        });
        return convertView;
    }
    /**
     * Capitalizes the first character of each space-separated word and lowercases the rest. For
     * example, "nEW   dELHI" becomes "New Delhi".
     */
    public static String camelCase(String line){
        String[] words = line.split(" ");
        String camelString = "";
        for (int i=0; i< words.length;i++){
            // Runs of spaces split into empty pieces, and these are skipped so no extra spaces end
            // up in the key.
            if (words[i].isEmpty()) continue;
            camelString = camelString+(Character.toUpperCase(words[i].charAt(0)))+ UCharacter.toLowerCase(words[i].substring(1))+" ";
        }
        // Drops the trailing space left after the last word. An empty input gives "".
        return camelString.trim();
    }
}
