/*
 * Help screen that shows a text view whose links respond to taps, with a single banner ad below.
 */
package com.pelvarex.yoel.compass;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class helpActivity extends AppCompatActivity {
    TextView helpTxt;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);


        helpTxt = findViewById(R.id.text_link);
        // LinkMovementMethod makes links in the text clickable; without it they display but do not
        // respond to taps.
        helpTxt.setMovementMethod(LinkMovementMethod.getInstance());


        // The banner loads once, with a request that carries no location.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adViewHelp);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }
}
