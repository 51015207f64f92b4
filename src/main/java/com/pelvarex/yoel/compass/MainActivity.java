/*
 * Shows where the moon is for the device's last stored position and passes its direction to a
 * compass screen. Location fixes arrive through getLocationOnClick() and onLocationChanged(), and
 * enterLocation() saves them as strings in the default SharedPreferences. find_moon() reads those
 * strings back, runs calculation() with the suncalc library, and fills the text views from the
 * returned map. That map is a shared field keyed by "azimuth", "altitude", "declination",
 * "distance", "moonAge" and "light", and seeMoonOnClick(), toCompass() and shareMe() read it
 * later. find_moon() needs the preferences field, which applyUi() or enterLocation() assigns, so
 * onCreate() calls applyUi() before it.
 */
package com.pelvarex.yoel.compass;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunPosition;
import org.shredzone.commons.suncalc.SunTimes;

public class MainActivity extends AppCompatActivity implements LocationListener {
    public static final String TAG = "moon_log";
    TextView locationMoonTxtView;
    TextView altitudeMoonTxtView;
    TextView ageMoonTxtView;
    TextView distanceTxtView;
    TextView locationTxtView;
    TextView lightMoonTxtView;
    TextView moonRiseTxtView;
    TextView moonSetTxtView;
    TextView sunRiseTxtView;
    TextView sunSetTxtView;
    double longitudeD;
    double latitudeD;
    double heightD;
    /**
     * Rise and set times in epoch milliseconds, written by calculation() and formatted by
     * find_moon(). When the library finds no time, the old value stays in place, and it is zero
     * before the first result.
     */
    long sunRise;
    long sunSet;
    long moonRise;
    long moonSet;
    long moonAge;
    int distanceMoonVsSun;
    long seconds, hours, days, minutes;
    MoonTimes moonTimes;
    SunTimes sunTimes;
    /**
     * Scratch values for howFar(), kept as fields but used only within one call.
     */
    int delta, delta2;
    String currentDateandTime;
    GeomagneticField geomagneticField;
    LocationManager mLocationManager;
    SharedPreferences preferences;
    Location location;
    MenuInflater inflater;
    private AdView mAdView;
    private AdView mAdView2;
    MoonPosition moonPosition;
    MoonPhase moonPhase;
    SunPosition sunPosition;
    MoonIllumination moonIllumination;
    /**
     * Results of the last calculation(), in whole degrees, seconds or percent depending on the
     * key. calculation() fills this same map in place and returns it, so every caller shares one
     * instance.
     */
    HashMap<String, Integer> mapData;
    SimpleDateFormat sdf;
    Date newDate , date;
    SharedPreferences.Editor editor;
    private FirebaseAnalytics mFirebaseAnalytics;
    String longitude;
    String latitude;



    /**
     * Request code that ties the permission prompt in getLocationOnClick() to the answer in
     * onRequestPermissionsResult().
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 111;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Both banners load once here without a location, and enterLocation() loads them again
        // with the fix.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        mAdView2 = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView2.loadAd(adRequest2);



        locationMoonTxtView = findViewById(R.id.moon_location_txt);
        locationTxtView = findViewById(R.id.your_location_txt);
        altitudeMoonTxtView = findViewById(R.id.txt_altitude);
        ageMoonTxtView = findViewById(R.id.txt_agg);
        distanceTxtView = findViewById(R.id.txt_distance);
        lightMoonTxtView = findViewById(R.id.txt_light);
        moonRiseTxtView = findViewById(R.id.txt_moon_rise);
        moonSetTxtView = findViewById(R.id.txt_moon_set);
        sunRiseTxtView = findViewById(R.id.txt_sun_rise);
        sunSetTxtView = findViewById(R.id.txt_sun_set);


        mapData = new HashMap<>();
        sdf = new SimpleDateFormat("HH:mm");

        // Order matters: find_moon() reads the preferences field, which applyUi() assigns, or
        // enterLocation() when a last known fix is handed over at once; on a first start with no
        // fix, skipping applyUi() would leave find_moon() nothing to read.
        getLocationOnClick();
        applyUi();


        find_moon();


    }



    /**
     * Does the same as the no-argument version; this overload has the single View parameter that
     * Android needs for onClick handlers named in a layout.
     */
    public void getLocationOnClick(View view)
    {
        getLocationOnClick();
    }


    public void getLocationOnClick()
    {

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With neither fine nor coarse location granted, the method asks for fine location and
        // returns. The answer arrives in onRequestPermissionsResult(), which restarts the screen.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // check permission
            boolean gotPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;

            // if !gotPermission --> request premission
            if (!gotPermission)
            {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_ACCESS_FINE_LOCATION);

            }
            return;
        }
        // A cached GPS fix is applied at once, so the screen has a position before any new fix
        // arrives; when the cache is null, the stored position stays.
        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null)
        {
            enterLocation(location);
        }
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
        {
            // Minimum time and distance of 0 ask for every update. onLocationChanged() removes
            // this listener after the first non-null fix, which ends updates from both providers.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
        {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        }
    }

    public void applyUi()
    {
        preferences =  PreferenceManager
                .getDefaultSharedPreferences(this);

        // Missing keys default to "00", which parses to 0.0, so a first start shows the zero
        // position.
        latitude = preferences.getString("latitude", "00");
        longitude = preferences.getString("longitude", "00");
        latitude = getResources().getString(R.string.value_format4, (Double.valueOf(latitude)));
        longitude = getResources().getString(R.string.value_format4, (Double.valueOf(longitude)));
        locationTxtView.setText(latitude + "\n" + longitude);

    }

    public void enterLocation(Location location)
    {
        Log.d(TAG, "enterLocation: " + location);


        // Request Admob location

        mAdView = findViewById(R.id.adView);
        mAdView2 = findViewById(R.id.adView2);
        // Each banner gets a fresh request that carries the fix.
        AdRequest adRequest = new AdRequest.Builder().setLocation(location).build();
        AdRequest adRequest2 = new AdRequest.Builder().setLocation(location).build();
        mAdView.loadAd(adRequest);
        mAdView2.loadAd(adRequest2);



        preferences =  PreferenceManager
                .getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // Stored as strings, because find_moon() and applyUi() read them back with getString and
        // parse them.
        editor.putString("latitude", String.valueOf(location.getLatitude()));
        editor.putString("longitude", String.valueOf(location.getLongitude()));
        editor.putString("height", String.valueOf(location.getAltitude()));
        // apply() writes to disk in the background but updates the in-memory values at once, so
        // find_moon() below already reads the new position.
        editor.apply();


        // find_moon() recomputes the moon data for the new position, and applyUi() then shows the
        // stored coordinates.
        find_moon();
        applyUi();
    }


    public void seeMoonOnClick(View view)
    {
        // Recomputes for the current time, so both the decision and the extras passed to the
        // compass use fresh values.
        mapData = find_moon();

        Bundle bundle = new Bundle();
        bundle.putString("altitude", String.valueOf(mapData.get("altitude")));
        mFirebaseAnalytics.logEvent("find_moon", bundle);

        // A moon more than 10 degrees below the horizon gets a warning first: an altitude of -25
        // shows the dialog, while -5 goes straight to the compass. The stored value was truncated
        // toward zero, so -10.9 became -10 and skips the dialog.
        if (mapData.get("altitude") < -10){
            dialog();
        } else {
            toCompass();
        }
    }




    public void dialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the back key cannot dismiss it. The negative button
        // only closes it, and the positive one opens the compass anyway.
        builder.setMessage(R.string.moon_down)
                .setCancelable(false)

                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {

                    }
                });
        builder.setPositiveButton(R.string.continu, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int id)
            {

                toCompass();

            }

        });
        builder.show();

    }





    public void toCompass()
    {
        // Passes declination, azimuth and altitude as int extras in whole degrees, taken from the
        // last calculation().
        Intent intent = new Intent(this, Compass.class );
        intent.putExtra("declination", (int) mapData.get("declination"));
        intent.putExtra("azimuth", (int) mapData.get("azimuth"));
        intent.putExtra("altitude",(int) mapData.get("altitude"));
        startActivity(intent);
    }


    public void findMoonOnclick(View view)
    {
        find_moon();
    }



    /**
     * Computes moon and sun data for now at the given position and writes them into mapData.
     * Declination, azimuth and altitude are stored in truncated whole degrees, the moon-sun
     * distance in degrees, the moon age in seconds, and the lit fraction in percent. Rise and set
     * times go to the moonRise, moonSet, sunRise and sunSet fields instead. Note the argument
     * order: longitude comes before latitude.
     */
    public HashMap<String, Integer> calculation(double longitudeD, double latitudeD, double HeightD)
    {
        date = new Date();
        moonPosition = MoonPosition.compute()
                .height(HeightD)
                .on(date)
                .at(latitudeD, longitudeD)
                .execute();

        // Gives the angle between true and magnetic north at this point and time. The cast to int
        // truncates, so 4.7 becomes 4.
        geomagneticField = new GeomagneticField(
                (float) latitudeD,
                (float) longitudeD,
                (float) HeightD,
                System.currentTimeMillis()
        );


        if (geomagneticField != null) {
            mapData.put("declination", (int) geomagneticField.getDeclination());
        }


        mapData.put("azimuth", (int) moonPosition.getAzimuth());
        mapData.put("altitude", (int) moonPosition.getAltitude());
        sunPosition = SunPosition.compute()
                .height(HeightD)
                .on(date)
                .at(latitudeD, longitudeD)
                .execute();

        // Angular distance between sun and moon, treated as a flat right triangle: the altitude
        // gap is one side and the shortest azimuth gap is the other. Example: the sun at altitude
        // 30 and azimuth 350 and the moon at 10 and 10 give gaps of 20 and 20, so hypot gives
        // 28.28, stored as 28.
        distanceMoonVsSun = (int) (sunPosition.getTrueAltitude() - moonPosition.getAltitude());
        if (distanceMoonVsSun < 0)
        {
            distanceMoonVsSun = Math.abs(distanceMoonVsSun);
        }
        distanceMoonVsSun = (int) Math.hypot(distanceMoonVsSun, howFar((int) sunPosition.getAzimuth(), (int) moonPosition.getAzimuth()));
        mapData.put("distance", distanceMoonVsSun);

        // Starts the new moon search 24 days back, at 86,400,000 milliseconds per day; this finds
        // the new moon that began the current cycle when it fell inside that window.
        newDate = new Date(new Date().getTime() - 86400000L * 24L);

        moonPhase = MoonPhase.compute()
                .on(newDate)
                .phase(MoonPhase.Phase.NEW_MOON)
                .execute();
        // When the last new moon came more than 24 days ago, that search finds the next one. A
        // lunation is under 30 days, so a search from 31 days earlier finds the last one.
        if (moonPhase.getTime().after(date)) {
            moonPhase = MoonPhase.compute()
                    .on(new Date(date.getTime() - 86400000L * 31L))
                    .phase(MoonPhase.Phase.NEW_MOON)
                    .execute();
        }

        // Moon age in milliseconds since the last new moon, stored in seconds so it fits an int.
        moonAge = date.getTime() - moonPhase.getTime().getTime();
        // Example: 12 days after the new moon, the age is 1,036,800 seconds, well within int
        // range.
        mapData.put("moonAge", (int) (moonAge / 1000));
        moonIllumination = MoonIllumination.compute()
                .on(new Date())
                .execute();
        // getFraction() runs from 0 to 1, so 0.456 becomes 45 after truncation.
        mapData.put("light", (int) (moonIllumination.getFraction() * 100));

        // fullCycle() finds the next rise or set even when none falls within the coming day.
        moonTimes = MoonTimes.compute()
                .fullCycle()
                .height(HeightD)
                .on(date)
                .at(latitudeD, longitudeD)
                .execute();

        // moonRise
        if (moonTimes.getRise() != null)
            moonRise = moonTimes.getRise().getTime();

        // moonSet
        if (moonTimes.getSet() != null)
            moonSet = moonTimes.getSet().getTime();


        sunTimes = SunTimes.compute()
                .fullCycle()
                .height(HeightD)
                .on(date)
                .at(latitudeD, longitudeD)
                .execute();

        // sunSet
        if (sunTimes.getSet() != null)
            sunSet = sunTimes.getSet().getTime();

        // sunRise
        if (sunTimes.getRise() != null)
            sunRise = sunTimes.getRise().getTime();


        // NO Memory
        moonIllumination = null;
        moonPhase = null;
        moonPosition = null;
        sunPosition = null;
        moonTimes = null;
        sunTimes = null;

        return mapData;

    }




    /**
     * Returns the shortest way round the circle between two azimuths from 0 to 360 degrees, a
     * value from 0 to 180. Example: sun 350 and moon 10 give a direct gap of 340 and a wrap-round
     * gap of 10 + 360 - 350 = 20, so 20 is returned.
     */
    public int howFar(int sunAzimuth, int moonAzimuth)
    {
        delta = Math.abs(moonAzimuth - sunAzimuth);
        if (moonAzimuth < sunAzimuth)
        {
            delta2 = (moonAzimuth + 360) - sunAzimuth;
        }
        else {
            delta2 = (sunAzimuth + 360) - moonAzimuth;
        }
        if (delta2 < delta)
        {
            delta = delta2;
        }

        return delta;
    }




    /**
     * Reads the stored position, runs calculation(), and fills every text view from the map and
     * the rise and set fields. It needs the preferences field assigned first, and missing keys
     * default to 0.
     */
    public HashMap<String, Integer> find_moon()
    {
        date = new Date();

        latitudeD = Double.parseDouble(preferences.getString("latitude","0"));
        longitudeD = Double.parseDouble(preferences.getString("longitude", "0"));
        heightD = Double.parseDouble(preferences.getString("height", "0"));

        mapData = calculation(longitudeD ,latitudeD, heightD);

        locationMoonTxtView.setText(mapData.get("azimuth") + "°");
        altitudeMoonTxtView.setText(mapData.get("altitude") + "°");
        // sdf prints hour and minute in the device's default time zone; a time still at zero shows
        // the start of the epoch in that zone.
        moonRiseTxtView.setText(sdf.format(moonRise));
        moonSetTxtView.setText(sdf.format(moonSet));
        sunSetTxtView.setText(sdf.format(sunSet));
        sunRiseTxtView.setText(sdf.format(sunRise));

        // Splits the age, stored in seconds, into days, hours and minutes. Example: 1,000,000 s is
        // 16,666 minutes and 277 hours, shown as 11 days 13 hours 46 minutes.
        seconds = mapData.get("moonAge");
        minutes = seconds / 60;
        hours = minutes / 60;
        days = hours / 24;
        hours = hours % 24;
        minutes = minutes % 60;
        ageMoonTxtView.setText(days + " " + getString(R.string.days) + " " + hours + " " + getString(R.string.hours) + " " + minutes + " " + getString(R.string.minutes));
        distanceTxtView.setText(mapData.get("distance") + "°");
        lightMoonTxtView.setText(mapData.get("light") + "%");

        return mapData;

    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: ");
        if (location != null)
        {
            enterLocation(location);
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed before its first fix stops the updates that getLocationOnClick() asked for.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged: ");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled: ");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled: ");
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fine location request made in getLocationOnClick() is handled.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            { // get
                Toast.makeText(this, R.string.cont_accept_loc, Toast.LENGTH_SHORT).show();
                // Finishing and restarting with the same intent runs onCreate() again, which now
                // passes the permission check and asks for fixes.
                finish();
                startActivity(getIntent());


            }
            else // not premission
            {
                // On denial the screen keeps showing the stored or zero position.
                Toast.makeText(this, R.string.premises, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onClickAbout()
    {
        Log.d(TAG, "onClickAbout: ");
        startActivity(new Intent(this, AboutActivity.class));
    }


    public void onClickHelp()
    {
        Log.d(TAG, "onClickHelp: ");
        startActivity(new Intent(this, helpActivity.class));
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());

        // Each case starts its screen or chooser, and the item is then always passed to super,
        // whose result is returned.
        switch (item.getItemId())
        {
            case R.id.about:
                onClickAbout();
                break;
            case R.id.help:
                onClickHelp();
                break;
            case R.id.rate_app:
                rateMe();
                break;
            case R.id.send_feedback:
                sendFeedback();
                break;
            case R.id.share_app:
                shareMe(item);
                break;


        }

        return super.onOptionsItemSelected(item);
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("vnd.android.cursor.item/email");
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"feedback@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.my_feedback));

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.chooser_email)));
    }


    public void shareMe(MenuItem item)
    {


        // Shares plain text holding the app's store link, then logs a share_app analytics event
        // that carries the last computed moon altitude.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Moon Finder";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        String shareLink = "https://play.google.com/store/apps/details?id=com.pelvarex.yoel.compass";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        startActivity(Intent.createChooser(sharingIntent, "Shearing Option"));


            Bundle bundle = new Bundle();
            bundle.putString("altitude", String.valueOf(mapData.get("altitude")));
            mFirebaseAnalytics.logEvent("share_app", bundle);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }



    public void rateMe() {
        // Tries the market: scheme first; if no installed app handles it,
        // ActivityNotFoundException is caught and the same details page opens as a web link.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }

    }
}
