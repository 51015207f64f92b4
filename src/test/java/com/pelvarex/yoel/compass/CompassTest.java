/*
 * Drives the Compass activity under Robolectric. Each test opens it through open() with the
 * azimuth, altitude and declination extras and a chosen set of fake sensors. It then feeds shadow
 * sensor events with send() and reads back headings, arrow visibility, SoundPool playbacks, menu
 * items, dialogs and sensor listeners. The helpers reach the activity's own SensorManager and
 * SoundPool through Robolectric shadows, so a tone counts only after loadTones() marks it loaded.
 * Events are sent only after open() has resumed the activity, the point by which the listener test
 * expects the listeners to be registered.
 */
package com.pelvarex.yoel.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    /**
     * A rotation vector of all zeros is the identity rotation: the device lies flat with its top
     * toward magnetic north, so the raw heading and tilt are both 0.
     */
    private static final float[] LEVEL_FACING_NORTH = {0, 0, 0};
    /**
     * Every tone resource the compass may play; plays() and loadTones() walk this list, so a tone
     * missing here is neither counted nor loaded.
     */
    private static final int[] TONES = {R.raw.b1, R.raw.b2, R.raw.b3, R.raw.b4, R.raw.bv};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the compass with the extras MainActivity sends, on a phone with the given sensors. */
    private ActivityController<Compass> open(int azimuth, int altitude, int declination, int... sensorTypes) {
        Intent intent = new Intent(app, Compass.class)
                .putExtra("declination", declination).putExtra("azimuth", azimuth).putExtra("altitude", altitude);
        // Sensors are added between create() and start(), so they are present on the shadow
        // manager before the activity starts and resumes.
        ActivityController<Compass> controller = Robolectric.buildActivity(Compass.class, intent).create();
        for (int type : sensorTypes) {
            shadowOf(sensors(controller.get())).addSensor(ShadowSensor.newInstance(type));
        }
        return controller.start().resume().visible();
    }

    private SensorManager sensors(Compass compass) {
        return (SensorManager) compass.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Looks up the default sensor of the type and sends one event with these values to every
     * listener on the manager; a type not added in open() yields a null sensor.
     */
    private void send(Compass compass, int type, float... values) {
        Sensor sensor = sensors(compass).getDefaultSensor(type);
        shadowOf(sensors(compass)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * Joins the name of each visible arrow, so one arrow gives up, down or match, none gives an
     * empty string and two give, say, upmatch.
     */
    private String arrows(Compass compass) {
        return (compass.arrowUP.getVisibility() == View.VISIBLE ? "up" : "")
                + (compass.arrowDown.getVisibility() == View.VISIBLE ? "down" : "")
                + (compass.arrowV.getVisibility() == View.VISIBLE ? "match" : "");
    }

    /**
     * Sums the playbacks the shadow SoundPool recorded across every tone in TONES, so a play of
     * any tone raises the total by one.
     */
    private int plays(Compass compass) {
        int plays = 0;
        for (int tone : TONES) {
            plays += shadowOf(compass.soundPool).getResourcePlaybacks(tone).size();
        }
        return plays;
    }

    /**
     * Reports every tone as loaded successfully; before this, the tone test expects a sensor event
     * to play nothing.
     */
    private void loadTones(Compass compass) {
        for (int tone : TONES) {
            shadowOf(compass.soundPool).notifyResourceLoaded(tone, true);
        }
    }

    /**
     * A PopupMenu supplies a real Menu for the activity to fill through onCreateOptionsMenu; the
     * tests take the item at index 0 as the sound switch.
     */
    private Menu menu(Compass compass) {
        Menu menu = new PopupMenu(compass, compass.txt_compass).getMenu();
        compass.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void theRotationSensorGuidesTowardTheTarget() {
        // Target at azimuth 40 and altitude 30 with declination -10; before any sensor event the
        // arrow already points at the azimuth.
        Compass compass = open(40, 30, -10, Sensor.TYPE_ROTATION_VECTOR).get();
        assertEquals(40, compass.arrow_img.getRotation(), 0);
        send(compass, Sensor.TYPE_ROTATION_VECTOR, LEVEL_FACING_NORTH);
        // With declination -10, the level north-facing reading is shown as 350°, and the end arrow
        // turns by the negative of that heading.
        assertEquals("350° ", ((TextView) compass.findViewById(R.id.txt_azimuth)).getText().toString());
        assertEquals(-350, compass.compassEndArrow.getRotation(), 0);
        // Target altitude 30 lies above the level phone's 0, so only the up arrow shows.
        assertEquals("up", arrows(compass));
    }

    @Test
    public void theAccelerometerWithTheMagnetometerGuidesWhenThereIsNoRotationSensor() {
        // No rotation sensor here, so the heading must come from gravity and the magnetic field
        // together.
        Compass compass = open(0, -20, 0, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).get();
        // Gravity along +z only: the phone lies flat.
        send(compass, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // The field has a component along +y and none along x, so the phone faces north and the
        // heading is 0; the target altitude -20 lies below, hence down.
        send(compass, Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        assertEquals("0° ", compass.txt_compass.getText().toString());
        assertEquals("down", arrows(compass));
    }

    @Test
    public void theMatchArrowOverridesUpAndDownWithinTenDegrees() {
        // The target is 5° right and 3° up of a level, north-facing phone; both offsets are under
        // ten degrees, so the match arrow alone shows and up stays hidden.
        Compass compass = open(5, 3, 0, Sensor.TYPE_ROTATION_VECTOR).get();
        send(compass, Sensor.TYPE_ROTATION_VECTOR, LEVEL_FACING_NORTH);
        assertEquals("match", arrows(compass));
    }

    @Test
    public void scoreTakesTheShortWayAroundTheCircle() {
        Compass compass = open(0, 0, 0).get();
        // 350 to 10 crosses north, so the short way is 20, not 340, in either order; 30 to 100
        // does not wrap and gives 70.
        assertEquals(20, compass.score(350, 10));
        assertEquals(20, compass.score(10, 350));
        assertEquals(70, compass.score(30, 100));
    }

    @Test
    public void aTonePlaysOnceSoundsHaveLoadedAndAgainOnlyInANewBand() {
        Compass compass = open(10, 0, -10, Sensor.TYPE_ROTATION_VECTOR).get();
        send(compass, Sensor.TYPE_ROTATION_VECTOR, LEVEL_FACING_NORTH);
        // The tones have not loaded yet, so this event plays nothing.
        assertEquals(0, plays(compass));

        loadTones(compass);
        send(compass, Sensor.TYPE_ROTATION_VECTOR, LEVEL_FACING_NORTH);
        // This second identical event stays in the same band, so it must not replay the tone.
        send(compass, Sensor.TYPE_ROTATION_VECTOR, LEVEL_FACING_NORTH);
        // 20 degrees off across north: 234 of 254.5 is the b4 band.
        assertEquals(1, shadowOf(compass.soundPool).getResourcePlaybacks(R.raw.b4).size());
        assertEquals(1, plays(compass));
    }

    @Test
    public void eachBandHasItsToneAndTheFarBandIsSilent() {
        Compass compass = open(0, 0, 0).get();
        // The expected tone for each score fixes the band edges: bv from 0.97 up, b4 from 0.89 to
        // 0.96, b3 from 0.78 to 0.88, b2 from 0.67 to 0.77, b1 at 0.45 and 0.66, and silence at
        // 0.44.
        ShadowSoundPool sounds = shadowOf(compass.soundPool);
        // Down through each band's top edge, then up through each band's bottom edge: every step
        // but the repeat in the same band (0.99) comes from another band.
        double[] scores = {1, 0.96, 0.88, 0.77, 0.44, 0.66, 0.67, 0.78, 0.89, 0.97, 0.99, 0.45};
        // 0 marks a step that must play nothing: 0.44 falls in the silent band, and 0.99 repeats
        // the bv band of 0.97.
        int[] tones = {R.raw.bv, R.raw.b4, R.raw.b3, R.raw.b2, 0, R.raw.b1, R.raw.b2, R.raw.b3, R.raw.b4, R.raw.bv, 0, R.raw.b1};
        for (int i = 0; i < scores.length; i++) {
            int before = plays(compass);
            // The count for the expected tone is taken before the call, so the check demands one
            // new play of that very tone, not just one new play of any tone.
            int tonePlays = tones[i] == 0 ? 0 : sounds.getResourcePlaybacks(tones[i]).size();
            compass.playBeep(scores[i]);
            assertEquals("score " + scores[i], before + (tones[i] == 0 ? 0 : 1), plays(compass));
            if (tones[i] != 0) {
                assertEquals("score " + scores[i], tonePlays + 1, sounds.getResourcePlaybacks(tones[i]).size());
            }
        }
    }

    @Test
    public void theSoundItemTurnsSoundOffAndOnAndIsRemembered() {
        Compass compass = open(10, 0, -10, Sensor.TYPE_ROTATION_VECTOR).get();
        loadTones(compass);
        // A fresh activity starts with sound on, shown as a checked item.
        MenuItem sound = menu(compass).getItem(0);
        assertTrue(sound.isChecked());

        // Selecting the item flips it to off and swaps in the muted icon.
        compass.onOptionsItemSelected(sound);
        assertFalse(sound.isChecked());
        assertEquals(R.drawable.ic_volume_off_black_24dp, shadowOf(sound.getIcon()).getCreatedFromResId());
        // With tones loaded and the target 20° away, this event would play a tone if sound were
        // on; none plays.
        send(compass, Sensor.TYPE_ROTATION_VECTOR, LEVEL_FACING_NORTH);
        assertEquals(0, plays(compass));

        // A later activity starts with sound off, so the choice outlives the first activity;
        // selecting the item again turns sound back on with the volume-up icon.
        Compass reopened = open(10, 0, -10, Sensor.TYPE_ROTATION_VECTOR).get();
        sound = menu(reopened).getItem(0);
        assertFalse(sound.isChecked());
        reopened.onOptionsItemSelected(sound);
        assertTrue(sound.isChecked());
        assertEquals(R.drawable.ic_volume_up_black_24dp, shadowOf(sound.getIcon()).getCreatedFromResId());
    }

    @Test
    public void withoutSensorsAnAlertOffersCloseOrContinue() {
        // An accelerometer alone, without a magnetometer or rotation sensor, gives no heading, so
        // an alert appears.
        Compass compass = open(0, 0, 0, Sensor.TYPE_ACCELEROMETER).get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posts before the finishing state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(compass.isFinishing());

        compass = open(0, 0, 0).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(compass.isFinishing());
    }

    @Test
    public void theListenersAreRemovedOnStopForEitherSensorPath() {
        // Without a rotation sensor, both the accelerometer and the magnetometer get a listener.
        ActivityController<Compass> fused = open(0, 0, 0, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        SensorManager manager = sensors(fused.get());
        assertTrue(shadowOf(manager).hasListener(fused.get(), manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertTrue(shadowOf(manager).hasListener(fused.get(), manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
        fused.pause().stop();
        // After pause and stop, no listener of this activity remains on any sensor.
        assertFalse(shadowOf(manager).hasListener(fused.get()));

        // The same phone with a rotation sensor as well: that one alone is used.
        ActivityController<Compass> rotation = open(0, 0, 0, Sensor.TYPE_ROTATION_VECTOR);
        // The manager is the same object the first activity used, so its accelerometer and
        // magnetometer are still present, yet this activity registers no listener on them.
        assertTrue(shadowOf(manager).hasListener(rotation.get(), manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)));
        assertFalse(shadowOf(manager).hasListener(rotation.get(), manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        rotation.pause().stop();
        assertFalse(shadowOf(manager).hasListener(rotation.get()));
    }
}
