/*
 * Binds each Service to a services_listing_model row that shows its name, availability and job. A
 * tap flips that service's Availability in the database and changes the row's label at once. The
 * stored number, not the label, is what the next listing reads.
 */
package com.welleto.locality;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lists the locality's services for the manager. A tap switches the service's Availability
 * (0 is "Available", 1 "Not Available", as the members' list reads it).
 */
public class ServiceListAdapter extends ArrayAdapter<Service> {

    public ServiceListAdapter(Context context, ArrayList<Service> services) {
        super(context, 0, services);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.services_listing_model, parent, false);
        }

        // Captured by the click handler; rebinding a recycled row sets a new handler for its new
        // item.
        final Service currPosition = getItem(position);

        TextView name = convertView.findViewById(R.id.serviceName);
        final TextView availability = convertView.findViewById(R.id.availability);
        TextView job = convertView.findViewById(R.id.jobDesc);

        name.setText(currPosition.getName());
        availability.setText(currPosition.getAvailability());
        job.setText(currPosition.getJob());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ManagerServices lists the services again when this write lands.
                if (Objects.equals(currPosition.getAvailability(), "Available")) {
                    // The node path is the camel-cased locality, then Services, then the job text
                    // as key, so the write lands only where the job names the service.
                    FirebaseDatabase.getInstance().getReference("localAll").child(MainActivity.camelCase(currPosition.getLocality())).child("Services").child(currPosition.getJob()).child("Availability").setValue(Integer.valueOf(1));
                    availability.setText("Not Available");
                } else {
                    // Reached for any text other than "Available", null included since
                    // Objects.equals accepts it, and stores 0 to mark the service available.
                    FirebaseDatabase.getInstance().getReference("localAll").child(MainActivity.camelCase(currPosition.getLocality())).child("Services").child(currPosition.getJob()).child("Availability").setValue(Integer.valueOf(0));
                    availability.setText("Available");
                }
            }
        });
        return convertView;
    }
}
