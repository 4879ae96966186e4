/*
 * Binds each Locality to an all_mems_model row and turns a tap into a join request. The tap opens
 * a house-number dialog. Submitting writes the request under localAll and marks the user's
 * TempLocality. It then opens LocalVerification and finishes the hosting context, which must
 * therefore be an Activity.
 */
package com.welleto.locality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

/**
 * Lists the localities of localBrief. A tap asks the house number and files a join request that
 * the locality's admin answers in JoinRequests.
 */
public class LocalityListAdapter extends ArrayAdapter<Locality> {

    public LocalityListAdapter(Context context, ArrayList<Locality> locals) {
        super(context, 0, locals);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; the fields and the click listener are all set
            // again below, so nothing from its previous item stays.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.all_mems_model, parent, false);
        }

        // Final so the click handlers capture the item bound at this call; rebinding a recycled
        // row replaces the listener with one for its new item.
        final Locality currPosition = getItem(position);

        TextView name = convertView.findViewById(R.id.nameLocal);
        TextView address = convertView.findViewById(R.id.placeLocal);

        name.setText(currPosition.getName());
        address.setText(currPosition.getAddress());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                // Inflated with no parent because the dialog, not the list, becomes its container.
                View mView = LayoutInflater.from(getContext()).inflate(R.layout.house_number_dialogue, null);
                b.setView(mView);
                final AlertDialog d = b.create();

                final EditText hsnum = mView.findViewById(R.id.houseNumber);
                Button mCancel = mView.findViewById(R.id.cancel);
                Button mSubmit = mView.findViewById(R.id.submit);

                mCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });

                mSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a zero-length entry is refused; a house number of spaces passes and
                        // is stored, lowercased.
                        if (String.valueOf(hsnum.getText()).isEmpty()) {
                            Toast.makeText(getContext(), "No field must be empty!", Toast.LENGTH_SHORT).show();
                        } else {
                            // JoinRequests and RequestsAdapter read the request under the camel-cased name
                            String local = MainActivity.camelCase(currPosition.getName());
                            String uid = currPosition.getUserId();
                            // Name, Address and Id go to the same request node as three separate
                            // writes, so they land one by one rather than as one record.
                            FirebaseDatabase.getInstance().getReference("localAll").child(local).child("Requests").child(uid).child("Name").setValue(currPosition.getUserName());
                            FirebaseDatabase.getInstance().getReference("localAll").child(local).child("Requests").child(uid).child("Address").setValue(String.valueOf(hsnum.getText()).toLowerCase());
                            FirebaseDatabase.getInstance().getReference("localAll").child(local).child("Requests").child(uid).child("Id").setValue(uid);
                            // The house number also goes on the user's own record, lowercased the
                            // same way as the request's Address.
                            FirebaseDatabase.getInstance().getReference("userDetails").child(uid).child("House Number").setValue(String.valueOf(hsnum.getText()).toLowerCase());
                            // The plain locality name, not the camel-cased key, goes into
                            // TempLocality; LocalVerification shows this text while the user
                            // waits.
                            FirebaseDatabase.getInstance().getReference("userDetails").child(uid).child("TempLocality").setValue(currPosition.getName());
                            d.dismiss();
                            // The dialog is dismissed first so it is not left attached to the
                            // activity finished just after.
                            getContext().startActivity(new Intent(getContext(), LocalVerification.class));
                            ((Activity) getContext()).finish();
                        }
                    }
                });

                d.show();
            }
        });
        return convertView;
    }
}
