/*
 * Turns a list of issues into list rows, each showing the issue's name and details, and makes
 * every row open a detail screen that carries all of that issue's values as intent extras. getView
 * reuses a recycled row or inflates a new one, then binds it and attaches the click handler.
 * detailScreen picks the screen class, so the click path depends on it. camelCase is a standalone
 * text helper that this class does not call.
 */
package com.welleto.locality;

import android.content.Context;
import android.content.Intent;
import android.icu.lang.UCharacter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class IssueAdapter extends ArrayAdapter<Issue> {


    public IssueAdapter(Context context, List<Issue> ish) {
        // The resource id 0 is never used for inflation, because getView overrides the default and
        // inflates its own row layout.
        super(context, 0, ish);

    }

    @Override
    public View getView(final int position, View listItemView, final ViewGroup parent) {
        // A recycled row arrives non-null and already inflated, so only a fresh row needs
        // inflating; the binding below runs in both cases.
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.issue_small_listner, parent, false);
        }

        parent.getContext().getSharedPreferences("userLogin", Context.MODE_PRIVATE);
        parent.getContext().getSharedPreferences("LocalityInfo", Context.MODE_PRIVATE);

        // Captured as final so the click handler below sends the issue this row was bound to, not
        // whatever the position holds later.
        final Issue currPosition = getItem(position);


        TextView issueName = (TextView) listItemView.findViewById(R.id.issueName);
        TextView issuedBy = (TextView) listItemView.findViewById(R.id.issuedBy);


        issueName.setText(currPosition.getIssueName());
        issuedBy.setText(currPosition.getIssueDetails());

        listItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent.getContext(), detailScreen());

                intent.putExtra("issueName", currPosition.getIssueName());
                intent.putExtra("issueDesc", currPosition.getIssueDesc());
                intent.putExtra("issueDetails", currPosition.getIssueDetails());
                // The numeric values are sent as strings, so the receiving screen must read these
                // three extras as strings, not ints.
                intent.putExtra("Supporters", String.valueOf(currPosition.getLikes()));
                intent.putExtra("issueYourRes", String.valueOf(currPosition.getResponce()));
                intent.putExtra("issueRef", currPosition.getRef());
                intent.putExtra("issueTotalImgs", String.valueOf(currPosition.getTotalImages()));

                parent.getContext().startActivity(intent);


            }
        });

        return listItemView;
    }


    /** The screen that a tapped row opens: the admin's view of the issue. */
    protected Class<?> detailScreen() {
        return AdminIssueSuperDetailed.class;
    }

    public static String camelCase(String input) {
        String[] strArray = input.split(" ");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].isEmpty()) continue;
            sb.append(Character.toUpperCase(strArray[i].charAt(0)))
                    .append(UCharacter.toLowerCase(strArray[i].substring(1))).append(" ");
        }
        return sb.toString().trim();
    }

}
