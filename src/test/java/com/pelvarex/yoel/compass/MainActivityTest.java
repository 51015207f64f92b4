/*
 * Exercises MainActivity under Robolectric. Stored coordinates, location permissions and simulated
 * fixes drive the moon, sun and phase fields, which are checked against the suncalc library
 * computed for the same place at nearly the same moment. Other tests press buttons and menu items
 * and inspect the intents started, the dialogs, toasts and FirebaseAnalytics log lines.
 * Preferences, permissions and last known locations are set before start(), since the screen
 * already reflects them once start() returns. start() also clears the started activities, so each
 * test sees only what it triggers.
 */
package com.pelvarex.yoel.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.SunTimes;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen and lets it settle; what it started on its way, such as a permission request, is dropped. */
    private MainActivity start() {
        // setup() runs create, start, post-create, resume and visible; idling then runs whatever
        // the activity posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops every intent started during setup, so getNextStartedActivity() returns only what
        // the test triggers afterwards.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private void store(double latitude, double longitude) {
        // Values go in as strings under latitude, longitude and height, with height fixed at "0";
        // commit() writes synchronously, so the activity sees them at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("latitude", String.valueOf(latitude))
                .putString("longitude", String.valueOf(longitude))
                .putString("height", "0").commit();
    }

    /**
     * Moon altitude in degrees at latitude 0 and the given longitude, at the current moment,
     * computed without a height.
     */
    private double moonAltitudeOnTheEquator(double longitude) {
        return MoonPosition.compute().at(0, longitude).execute().getAltitude();
    }

    /** Stores the place on the equator where the moon now stands nearest the given altitude. */
    private void storeWhereMoonStands(double altitude) {
        // Starts from longitude 0 and checks each whole degree from -180 to 179, keeping the first
        // of equally near ones; both altitudes are recomputed each step at the then-current time.
        double best = 0;
        for (int longitude = -180; longitude < 180; longitude++) {
            if (Math.abs(moonAltitudeOnTheEquator(longitude) - altitude) < Math.abs(moonAltitudeOnTheEquator(best) - altitude)) {
                best = longitude;
            }
        }
        store(0, best);
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int degrees(MainActivity activity, int id) {
        // Strips the degree sign and parses the rest, so 245° gives 245; a decimal or another
        // suffix would throw NumberFormatException.
        return Integer.parseInt(text(activity, id).replace("°", ""));
    }

    private Location fix(String provider, double latitude, double longitude, double height) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(height);
        // The fix is stamped with the current time; a new Location otherwise holds time 0.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void moonDataIsShownForTheStoredPlaceAndFindMoonReadsItBack() {
        MainActivity activity = start();
        // With no stored place, the screen shows latitude and longitude 0, each to four decimals
        // on its own line.
        assertEquals("0.0000\n0.0000", text(activity, R.id.your_location_txt));
        // Shown degrees are whole numbers, so each check allows a difference of 1 from the
        // library's value.
        assertEquals(MoonPosition.compute().at(0, 0).execute().getAzimuth(), degrees(activity, R.id.moon_location_txt), 1);

        store(51.4779, -0.0015);
        // Find moon rereads the place just stored, so the fields below reflect the new
        // coordinates.
        activity.findViewById(R.id.find_moon_button).performClick();

        MoonPosition moon = MoonPosition.compute().at(51.4779, -0.0015).execute();
        assertEquals(moon.getAzimuth(), degrees(activity, R.id.moon_location_txt), 1);
        assertEquals(moon.getAltitude(), degrees(activity, R.id.txt_altitude), 1);
        SunTimes sun = SunTimes.compute().at(51.4779, -0.0015).execute();
        // Sun times are compared as HH:mm in the default time zone; moon rise, age, distance and
        // light have only their formats checked.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        assertEquals(hhmm.format(sun.getRise()), text(activity, R.id.txt_sun_rise));
        assertEquals(hhmm.format(sun.getSet()), text(activity, R.id.txt_sun_set));
        assertTrue(text(activity, R.id.txt_moon_rise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(activity, R.id.txt_agg).matches("\\d+ days \\d+ hours \\d+ minutes"));
        assertTrue(text(activity, R.id.txt_distance).matches("\\d+°"));
        assertTrue(text(activity, R.id.txt_light).matches("\\d+%"));
    }

    @Test
    public void withoutPermissionFineLocationIsAskedForAndTheAnswerIsHandled() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no location permission granted, the activity asks for fine location only.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the premises message and leaves the activity running.
        assertEquals(app.getString(R.string.premises), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.cont_accept_loc), ShadowToast.getTextOfLatestToast());
        // A grant shows the continue message, finishes this activity and starts a new
        // MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coarsePermissionAloneAsksForNothingAndRequestsUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        // Coarse permission is enough, so no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        // One listener each is expected on the GPS and network providers.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void aFixIsStoredAndShownAndUpdatesStopAfterTheFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        // A last known GPS fix exists before start, so the first screen shows it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.7683, 35.2137, 754));
        MainActivity activity = start();
        assertEquals("31.7683\n35.2137", text(activity, R.id.your_location_txt));
        // The fix's height is stored as the string of a double, 754.0, not as whole metres.
        assertEquals("754.0", PreferenceManager.getDefaultSharedPreferences(app).getString("height", null));

        // A network fix then replaces the place; idling delivers it on the main looper.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, -33.8688, 151.2093, 58));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-33.8688\n151.2093", text(activity, R.id.your_location_txt));
        // The moon azimuth for the new place is computed with the fix's height of 58 metres.
        assertEquals(MoonPosition.compute().at(-33.8688, 151.2093).height(58).execute().getAzimuth(),
                degrees(activity, R.id.moon_location_txt), 1);
        // No update listener remains once this fix has been handled.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void seeMoonOpensTheCompassWithTheMoonUnlessFarBelowAndLogsTheAltitude() {
        // -5 is close enough below the horizon that the compass opens without asking.
        storeWhereMoonStands(-5);
        MainActivity activity = start();
        activity.findViewById(R.id.see_moon_button).performClick();

        Intent compass = shadowOf(activity).getNextStartedActivity();
        assertEquals(Compass.class.getName(), compass.getComponent().getClassName());
        // The azimuth and altitude extras are the whole degrees shown on screen.
        assertEquals(degrees(activity, R.id.moon_location_txt), compass.getIntExtra("azimuth", -1));
        assertEquals(degrees(activity, R.id.txt_altitude), compass.getIntExtra("altitude", -1));
        // Scanning whole degrees of longitude lands within 2 degrees of the requested -5.
        assertEquals(-5, compass.getIntExtra("altitude", -1), 2);
        // The declination extra is the geomagnetic declination cast to int, which drops the
        // fraction, so -1.7 becomes -1.
        assertEquals((int) activity.geomagneticField.getDeclination(), compass.getIntExtra("declination", -1));
        // The first FirebaseAnalytics log line is the find_moon event carrying the altitude sent
        // to the compass.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg
                .startsWith("find_moon Bundle[{altitude=" + compass.getIntExtra("altitude", -1) + "}]"));
    }

    @Test
    public void aMoonFarBelowTheHorizonAsksFirst() {
        // At -40 the moon is far enough below that the button asks first.
        storeWhereMoonStands(-40);
        MainActivity activity = start();
        activity.findViewById(R.id.see_moon_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        // Nothing starts while the dialog is open.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After idling, the negative button has closed the dialog, and still nothing has started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.see_moon_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Compass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutAndHelpOpenFromTheMenu() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Setting up AboutActivity with the intent the menu built checks that it opens without
        // error.
        Robolectric.buildActivity(AboutActivity.class, about).setup();

        shadowOf(activity).clickMenuItem(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(helpActivity.class.getName(), help.getComponent().getClassName());
        // The help text must be clickable through LinkMovementMethod and hold exactly two links.
        TextView text = Robolectric.buildActivity(helpActivity.class, help).setup().get().findViewById(R.id.text_link);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.rate_app);
        // Without activity checks, the store app's market URI is started first.
        assertEquals(Uri.parse("market://details?id=com.pelvarex.yoel.compass"), shadowOf(activity).getNextStartedActivity().getData());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pelvarex.yoel.compass"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With a browser resolving only the web intent and checkActivities on, an intent that no
        // activity resolves throws ActivityNotFoundException, so the market intent fails and the
        // web page is started instead.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.rate_app);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void sendFeedbackOffersAnEmailChooser() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.send_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Feedback goes through a chooser whose title and inner email intent come from string
        // resources.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.chooser_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The inner email intent carries a single recipient, a subject and a body.
        assertArrayEquals(new String[]{"feedback@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.my_feedback), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOffersTheStoreLinkAndLogsTheAltitude() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the app's store page address.
        assertEquals("https://play.google.com/store/apps/details?id=com.pelvarex.yoel.compass", share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing logs share_app with the altitude shown on screen, its degree sign removed.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg
                .startsWith("share_app Bundle[{altitude=" + text(activity, R.id.txt_altitude).replace("°", "")));
    }

    @Test
    public void howFarTakesTheShortWayAroundTheCircle() {
        MainActivity activity = start();
        // The same wrap-around rule as the compass score: 350 and 10 are 20 apart either way, and
        // 30 and 100 are 70 apart.
        assertEquals(20, activity.howFar(350, 10));
        assertEquals(20, activity.howFar(10, 350));
        assertEquals(70, activity.howFar(30, 100));
    }
}
