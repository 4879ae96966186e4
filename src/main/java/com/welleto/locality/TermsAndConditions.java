/*
 * Shows the terms and conditions screen, filling each section's text view from a string resource
 * of the same name and rendering that string's HTML markup.
 */
package com.welleto.locality;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class TermsAndConditions extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_terms_and_conditions);
        setTitle("Terms and Conditions");

        // Each name must exist twice, as a view id in activity_terms_and_conditions and as a
        // string resource; adding a section means adding both and listing its name here.
        String[] array = {"intro_tnc",
                "heading_features",
                "features_tnc",
                "heading_rights",
                "rights1_tnc",
                "rights2_tnc",
                "rights3_tnc",
                "rights4_tnc",
                "rights5_tnc",
                "rights6_tnc",
                "heading_disc",
                "disc_tnc",
                "heading_license",
                "licenses1_tnc",
                "licenses2_tnc",
                "heading_liability",
                "liability_tnc",
                "indem_tnc",
                "av_tnc",
                "disp_tnc",
                "headingSub_privacy",
                "privacy_tnc"};

        for (int x=0;x<array.length;x++) {

            String iff = array[x];
            // getIdentifier resolves names at run time and returns 0 when a name is missing, so a
            // mismatch shows up only when this screen opens.
            int id = getResources().getIdentifier(iff, "id", getPackageName());
            int id2 = getResources().getIdentifier(iff, "string", getPackageName());

            TextView textView=(TextView)findViewById(id);
            textView.setText(Html.fromHtml(getResources().getString(id2)));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
