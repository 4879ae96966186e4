/*
 * Binds each Comment to a row of the comment_list_model layout by writing its name and description
 * into two text views. A row is inflated only when the list offers no recycled view, so a reused
 * row just has its text overwritten.
 */
package com.welleto.locality;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Comment > {
        public CommentsAdapter(Context context, List<Comment> comments) {
            // Resource id 0 is never used, because getView inflates its own layout.
            super(context, 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_list_model, parent, false);
            }

            Comment currPosition = getItem(position);

            TextView name = convertView.findViewById(R.id.issueName);
            TextView desc = convertView.findViewById(R.id.issuedBy);

            name.setText(currPosition.getName());
            desc.setText(currPosition.getDesc());

            return convertView;
        }
}
