/*
 * Shows each service's name, job and availability, and places a phone call to its number when an
 * available row is tapped. An Availability of 0 shows the row enabled in normal colours, and 1
 * greys it out and disables it. On API 23 and up the tap checks CALL_PHONE. If that is not
 * granted, it shows a toast or a dialog that leads to the app's settings, then asks for the
 * permission without calling.
 */
package com.welleto.locality;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ServicesAdapter extends ArrayAdapter<ListItem> {

    private SharedPreferences.Editor editor;
    SharedPreferences sharedPref;

    /**
     * Passed to requestPermissions and handed back to the activity's permission-result callback.
     */
    private static int REQUEST_CODE = 911;

    public ServicesAdapter(Context context, ArrayList<ListItem> services) {
        super(context, 0, services);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.services_listing_model, parent, false);
        }

        final ListItem currPosition = getItem(position);

        TextView name = convertView.findViewById(R.id.serviceName);
        TextView av = convertView.findViewById(R.id.availability);
        TextView job = convertView.findViewById(R.id.jobDesc);

        // Availability is stored as text, and a value that is not an integer throws
        // NumberFormatException here. Values other than 0 and 1 leave the row's state and colours
        // as its last bind set them.
        if(Integer.parseInt(currPosition.getSvAv()) == 0) {

            convertView.setClickable(true);
            convertView.setEnabled(true);

            av.setText("Available");
            av.setTextColor(Color.argb(255, 62, 167, 104));
            job.setTextColor(Color.argb(120, 0, 0, 0));
            name.setTextColor(Color.argb(255, 0, 0, 0));
        } else if(Integer.parseInt(currPosition.getSvAv()) == 1) {
            // Disabling the row stops its taps from reaching the click listener set below.
            // setOnClickListener makes the view clickable again, so setClickable(false) alone
            // would not do this.
            convertView.setClickable(false);
            convertView.setEnabled(false);

            av.setText("Not Available");
            // An alpha of 70 out of 255 fades the red status text and the other texts together.
            av.setTextColor(Color.argb(70, 206, 86, 86));
            name.setTextColor(Color.argb(70, 0, 0, 0));
            job.setTextColor(Color.argb(70, 0, 0, 0));
        }
        name.setText(currPosition.getSvName());
        job.setText(currPosition.getJob());

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sharedPref = parent.getContext().getSharedPreferences("LocationPermission", Context.MODE_PRIVATE);

                // Below API 23 (M) the permission is granted at install, so the call is placed at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the permission is missing, no call is placed on this tap, so the user
                    // must tap again once it is granted.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(parent.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Needs the list to live in an Activity, because any other context makes
                        // this cast throw.
                        Activity activity = (Activity) parent.getContext();
                        // This is true after an earlier refusal that the user can still be asked
                        // about, so only a toast is shown before asking again.
                        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                            Toast.makeText(parent.getContext(), "Calling ", Toast.LENGTH_SHORT).show();
                        } else {
                            // Otherwise (a first request, or asking is blocked) this dialog offers
                            // the app's settings screen, where calling can be allowed by hand.
                            new AlertDialog.Builder(parent.getContext())
                                    .setMessage("Enable Calling services from Permissions Tab")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.parse("package:" + parent.getContext().getPackageName()));
                                            parent.getContext().startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                        // Runs in both branches, so the system prompt may appear over the toast or
                        // the dialog.
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE);

                    } else {
                        // ACTION_CALL dials at once without the dialer's confirmation. For
                        // example, number 12345 gives the URI tel:12345.
                        String uri = "tel:" + currPosition.getNum();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        parent.getContext().startActivity(intent);
                    }
                } else {
                    parent.getContext().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + currPosition.getNum())));
                }
            }
        });

        return convertView;
    }

}
