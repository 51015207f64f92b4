/*
 * Guides the user to point the phone at a target direction given by the launching intent's azimuth
 * and altitude, using device sensors and tones. onStart calls start to register either the
 * rotation-vector sensor or the accelerometer and magnetometer pair, and onStop removes them
 * through stop. Each reading in onSensorChanged becomes a heading and pitch that drive the dial,
 * the up, down and on-target arrows and the heading text. The angular gap to the target becomes a
 * closeness ratio that playBeep maps to one of five preloaded sounds, heard only after
 * onLoadComplete has seen every sample load and while the sound option, kept in default shared
 * preferences under playSound, is on.
 */
package com.pelvarex.yoel.compass;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;

public class Compass extends AppCompatActivity implements SensorEventListener,SoundPool.OnLoadCompleteListener {

    public static final String TAG = "compass_log";
    /**
     * Whether tones play; read from the playSound preference in onCreate and written back whenever
     * an options item is selected.
     */
    boolean playBeepCheckBox = true;



    /**
     * Set from the registerListener results in start; stop reads them to pick what to unregister:
     * both true means the accelerometer pair, haveSensor alone means the rotation vector.
     */
    boolean haveSensor = false;
    boolean haveSensor2 = false;
    /**
     * Row-major 3x3 rotation matrix reused on every event; orientation receives azimuth, pitch and
     * roll in radians.
     */
    float[] rMat = new float[9];
    float[] orientation = new float[3];
    /**
     * Degrees. azimuthMoon and pitchMoonTrue are the target from the intent; azimuthUser and
     * pitchUser are recomputed on each sensor event.
     */
    int azimuthUser, azimuthMoon, pitchMoonTrue, pitchUser;
    /**
     * Latest raw readings; each flag stays false until its sensor has reported once, because the
     * rotation matrix needs both.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    int scoreAzimuth, scoreEnd, scorePitch, declination;
    /**
     * Scratch values overwritten by every score call.
     */
    int delta, delta2;
    ImageView arrowUP, arrowDown, arrowV;
    int mRoll;


    private AdView mAdView;
    RelativeLayout compassEndArrow;



    /**
     * Closeness baseline: the combined distance is subtracted from its integer part, 254, and that
     * result divided by 254.5 is passed to playBeep.
     */
    final double MAX_SCORE = 254.5;
    /**
     * Index i in soundIds and isPlaying refers to the same tone; index 4 is the on-target tone.
     */
    int soundIds[] = new int[5];
    ImageView compass_img, arrow_img;
    TextView txt_compass;



    SoundPool soundPool;
    boolean soundLoad = false;
    /**
     * Counted up by onLoadComplete; soundLoad turns true when it reaches five.
     */
    int soundsLoaded = 0;
    boolean[] isPlaying = new boolean[5];

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Intent intent;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);



        // One stream at a time on the music stream; the pool lives until onDestroy releases it.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);
        soundIds[0] = soundPool.load(this, R.raw.b1, 1);
        soundIds[1] = soundPool.load(this, R.raw.b2, 1);
        soundIds[2] = soundPool.load(this, R.raw.b3, 1);
        soundIds[3] = soundPool.load(this, R.raw.b4, 1);
        soundIds[4] = soundPool.load(this, R.raw.bv, 1);



        compassEndArrow = findViewById(R.id.compass_end_arrow);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adViewCompass);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);


        compass_img = findViewById(R.id.img_compass);
        arrow_img = findViewById(R.id.arrow);

        txt_compass = findViewById(R.id.txt_azimuth);

        arrowDown = findViewById(R.id.arrow_down);
        arrowUP = findViewById(R.id.arrow_up);
        arrowV = findViewById(R.id.arrow_v);

        intent = getIntent();
        // A missing extra leaves the target at 0 degrees.
        azimuthMoon = intent.getIntExtra("azimuth", 0);
        declination = intent.getIntExtra("declination", 0);

        // Turns the target arrow to the target bearing once; nothing here rotates it again.
        arrow_img.setRotation(azimuthMoon);
        pitchMoonTrue = intent.getIntExtra("altitude", 0);





        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        playBeepCheckBox = preferences.getBoolean("playSound", true);


    }








    @Override
    public void onSensorChanged(SensorEvent event) {


        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {


            SensorManager.getRotationMatrixFromVector(rMat, event.values);
            SensorManager.getOrientation(rMat, orientation);
            // getOrientation gives azimuth between -180 and 180 degrees; adding 360 then taking %
            // 360 maps it to 0..359, so -90 becomes 270.
            azimuthUser = (int) ((Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + 360.0) % 360);
            pitchUser = (int) Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[1]);


        }
        // An event carries one sensor type, so at most one of these copies runs per event.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            // The null skips the inclination matrix; only the rotation matrix is needed.
            SensorManager.getRotationMatrix(rMat, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(rMat, orientation);
            azimuthUser = (int) ((Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + 360.0) % 360);
            pitchUser = (int) Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[1]);
            mRoll = (int) Math.toDegrees(orientation[2]);

        }
        // Both branches negate the pitch, so pitchUser always ends as -pitch before it is
        // compared with the altitude.
        if (pitchUser < 0) {

            pitchUser = Math.abs(pitchUser);
        } else {

            pitchUser = -pitchUser;
        }


        // With equal pitches neither block runs, so the arrows keep their previous state.
        if (pitchUser > pitchMoonTrue) {
            arrowUP.setVisibility(View.INVISIBLE);
            arrowV.setVisibility(View.INVISIBLE);
            arrowDown.setVisibility(View.VISIBLE);
        }

        if (pitchMoonTrue > pitchUser) {
            arrowV.setVisibility(View.INVISIBLE);
            arrowDown.setVisibility(View.INVISIBLE);
            arrowUP.setVisibility(View.VISIBLE);
        }
        // Adds the intent's declination and wraps into 0..359; 355 + 10 + 360 = 725, and 725 % 360
        // = 5. The extra 360 keeps the sum positive for declinations down to -360.
        azimuthUser = (azimuthUser + declination + 360) % 360;
        compassEndArrow.setRotation(-azimuthUser);
        txt_compass.setText(azimuthUser+ "° ");
        scorePitch = score(pitchMoonTrue, pitchUser);
        scoreAzimuth = score(azimuthMoon, azimuthUser);
        // Combines both gaps as a distance: azimuth gap 20 and pitch gap 15 give 25, so scoreEnd =
        // 254 - 25 = 229 and playBeep gets 229 / 254.5, about 0.90.
        scoreEnd = (int) Math.hypot(scoreAzimuth, scorePitch);
        scoreEnd = ((int) MAX_SCORE - scoreEnd);
        // A combined distance below 10 shows the V arrow; this runs after the up and down checks,
        // so it overrides them.
        if (scoreEnd > ((int) MAX_SCORE - 10)) {
            arrowDown.setVisibility(View.INVISIBLE);
            arrowUP.setVisibility(View.INVISIBLE);
            arrowV.setVisibility(View.VISIBLE);
        }


        if (playBeepCheckBox && soundLoad) {
            playBeep(scoreEnd / MAX_SCORE);

        }
    }

    /**
     * Plays the tone once (loop 0) and marks it; later calls for the same tone return early, so it
     * sounds once per entry into its band. Clearing the other flags lets them sound again when
     * their band is reached.
     */
    public void stopAllAndPlay(int number) {
        if (isPlaying[number])
            return;
        for (int i = 0; i < soundIds.length; i++) {
            if (i != number) {
                isPlaying[i] = false;
            }
        }
        isPlaying[number] = true;
        soundPool.play(soundIds[number], 1, 1, 1, 0, 1);

    }

    /**
     * Bands of the ratio: up to 0.44 pauses sound and clears all flags, then 0.44, 0.66, 0.77,
     * 0.88 and 0.96 start tones 0 to 4. A ratio of zero or below matches no band and changes
     * nothing.
     */
    public void playBeep(double scoreEnd) {


        if (scoreEnd > 0 && scoreEnd <= 0.44) {
            soundPool.autoPause();
            Arrays.fill(isPlaying, false);

        }
        if (scoreEnd > 0.44 && scoreEnd <= 0.66) {
            stopAllAndPlay(0);
        }
        if (scoreEnd > 0.66 && scoreEnd <= 0.77) {
            stopAllAndPlay(1);
        }
        if (scoreEnd > 0.77 && scoreEnd <= 0.88) {
            stopAllAndPlay(2);
        }
        if (scoreEnd > 0.88 && scoreEnd <= 0.96) {
            stopAllAndPlay(3);
        }
        if (scoreEnd > 0.96 && scoreEnd <= 1) {
            stopAllAndPlay(4);
        }

    }

    /**
     * Shortest gap between two angles going either way round the circle. score(350, 10): direct
     * gap 340, wrapped gap 10 + 360 - 350 = 20, so 20 is returned; score(90, 100) returns 10.
     */
    public int score(int angleMoon, int userAngle) {

        delta = userAngle - angleMoon;
        delta = Math.abs(delta);
        if (userAngle < angleMoon) {
            delta2 = userAngle + 360 - angleMoon;
        } else
            delta2 = angleMoon + 360 - userAngle;
        if (delta2 < delta) {
            delta = delta2;
            return delta;
        }
        return delta;

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    private SensorManager mSensorManager;

    private Sensor mRotationV;

    private Sensor mAccelerometer;
    private Sensor mMagnetometer;


    /**
     * Prefers the rotation vector; without it, both accelerometer and magnetometer must exist,
     * otherwise the user is alerted and nothing is registered.
     */
    public void start(){

        if( (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)==null)){
            if((mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)==null) ||
                    (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)==null)){

                noSensorsAlert();
            }
            else { // Success! There's a magnetometer and accelerometer.

                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

                haveSensor = mSensorManager.registerListener(this,mAccelerometer,SensorManager.SENSOR_DELAY_UI);
                haveSensor2 = mSensorManager.registerListener(this,mMagnetometer,SensorManager.SENSOR_DELAY_UI);
            }
        } else { // Else, we will use the rotation vector sensor.
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            mRotationV = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            haveSensor = mSensorManager.registerListener(this,mRotationV,SensorManager.SENSOR_DELAY_UI);
        }
    }


    /**
     * Close finishes the activity; Continue only dismisses the dialog, leaving the screen with no
     * sensor updates.
     */
    public void noSensorsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.eror_sensor)
                .setCancelable(false)
                .setNegativeButton(R.string.close,
                        (dialog, id) -> this.finish());
        alertDialog.setPositiveButton(R.string.continu,
                (dialog, id) -> {

                });
        alertDialog.show();
    }

    /**
     * Mirrors start: the accelerometer pair if both registrations succeeded, otherwise the
     * rotation vector when haveSensor is set.
     */
    public void stop(){
        if(haveSensor && haveSensor2){
            mSensorManager.unregisterListener(this,mAccelerometer);
            mSensorManager.unregisterListener(this,mMagnetometer);
        }
        else {
            if (haveSensor)
                mSensorManager.unregisterListener(this,mRotationV);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Tones start once all five samples have loaded without error.
        if (status == 0 && ++soundsLoaded == soundIds.length)
            soundLoad = true;
    }

    /**
     * Menu item 0 is the sound toggle; its check state and icon follow the saved preference.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compass_menu, menu);
        if (playBeepCheckBox) {
            menu.getItem(0).setChecked(true);
            menu.getItem(0).setIcon(R.drawable.ic_volume_up_black_24dp);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_volume_off_black_24dp);
            menu.getItem(0).setChecked(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pauses any playing tone before sensors stop, so no sound outlasts the visible screen.
        soundPool.autoPause();
        stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool cannot be used after release; onCreate builds a new one for the next instance.
        soundPool.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.play_beep_check_box) {
            // Flips the toggle: turning off pauses active streams, turning on resumes streams
            // paused by autoPause.
            if (item.isChecked()) {
                item.setChecked(false);
                soundPool.autoPause();
                playBeepCheckBox = false;
                item.setIcon(R.drawable.ic_volume_off_black_24dp);
            } else {
                item.setChecked(true);
                soundPool.autoResume();
                playBeepCheckBox = true;
                item.setIcon(R.drawable.ic_volume_up_black_24dp);
            }
        }
        // Runs for any selected item, saving the current sound setting each time.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        editor.putBoolean("playSound",playBeepCheckBox);
        editor.apply();

        return super.onOptionsItemSelected(item);
    }
}
