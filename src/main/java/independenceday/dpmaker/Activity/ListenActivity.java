/*
 * Runs a clap-finder screen: Start starts DetectionService with an "action" extra of "start" and
 * posts an ongoing notification, and a local "Clap" broadcast raises an alarm of looping ringtone,
 * vibration and torch, then closes the screen. Tapping the notification opens a new instance, and
 * its onResume sees the static alarmActive flag and performs Stop, which restores the music
 * volume, stops the service and releases the player, vibrator and camera. The alarm objects are
 * static fields so that the later instance can release what the closed one started. Facebook and
 * AdMob interstitials are loaded on create or resume and shown after taps or on timers.
 */
package independenceday.dpmaker.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import independenceday.dpmaker.R;
import independenceday.dpmaker.Service.DetectionService;
import independenceday.dpmaker.easypermissions.AfterPermissionGranted;
import independenceday.dpmaker.easypermissions.EasyPermissions;

public class ListenActivity extends AppCompatActivity
        implements View.OnClickListener {

    LocalBroadcastManager broadcastManager;
    Button startListeningButton;
    Button stopListeningButton;
    TextView statusTextView;
    ImageView listenImageView, Iv_back_save;
    Button imgInfo, imgSetting;
    /**
     * Set true by Start and false by a clap; the code shown here only writes it.
     */
    static boolean listening;
    Context context = this;
    BroadcastReceiver broadcastReceiver;
    /**
     * True from the first handled clap until Stop; it blocks repeat alarms and selects the alarm
     * cleanup in Stop and the automatic Stop in onResume.
     */
    static boolean alarmActive;
    /**
     * These switches are read only at Start (notification) or when a clap arrives (sound,
     * vibration, torch) and all default to on.
     */
    static boolean showNotification = true;
    static boolean vibrationEnabled = true;
    public static boolean flashlight = true;
    static boolean soundEnabled = true;
    /**
     * Default ringtone read in bindview; when null, no player is created and the alarm is silent.
     */
    static Uri ringtoneUri;
    /**
     * Replaced in bindview by the music stream's maximum, so the value 3 holds only until the
     * first screen is built.
     */
    static int maxVolume = 3;
    /**
     * Music volume captured at Start and written back at Stop, undoing the maximum volume the
     * alarm sets.
     */
    static int originalVolume;
    /**
     * Static because the clap handler finishes this instance while these keep running; Stop in a
     * later instance releases them.
     */
    public static MediaPlayer mediaPlayer;
    public static Vibrator vibrator;
    public static NotificationManager notificationManager;
    public static Camera cam;
    Camera.Parameters cameraParameters;
    private InterstitialAd interstitialAdFB;
    private AdView mAdView;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The AdMob interstitial is created and its first load begins before any tap can try to
        // show it.
        mInterstitialAdMob = createAdmobInterstitial();
        loadAdmobAd();
        mAdView = findViewById(R.id.adView);
        // The banner is requested only when a network is up; otherwise it is hidden so no empty
        // slot shows.
        if (isOnline()) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        bindview();
    }

    /**
     * True when the active network is connected or connecting; false when there is no active
     * network at all.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Must run before onResume, which registers broadcastReceiver through broadcastManager;
     * onCreate calls it first, so both exist by then.
     */
    @SuppressLint("WrongConstant")
    private void bindview() {
        ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ListenActivity.this, RingtoneManager.TYPE_RINGTONE);
        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        broadcastManager = LocalBroadcastManager.getInstance(ListenActivity.this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        imgInfo = findViewById(R.id.imgInfo);
        imgInfo.setOnClickListener(this);

        imgSetting = findViewById(R.id.imgSetting);
        imgSetting.setOnClickListener(this);

        startListeningButton = findViewById(R.id.startListeningButton);
        startListeningButton.setOnClickListener(this);

        stopListeningButton = findViewById(R.id.stopListeningButton);
        stopListeningButton.setOnClickListener(this);

        listenImageView = findViewById(R.id.listenImageView);
        statusTextView = findViewById(R.id.statusTextView);

        Iv_back_save = findViewById(R.id.Iv_back_save);
        Iv_back_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // Built here but registered only in onResume and removed in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @SuppressLint("WrongConstant")
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only "Clap" and "Stop". Once alarmActive is set, later claps
                // do nothing instead of stacking alarms; "Stop" ends the vibration.
                if (action.equals("Clap") && !alarmActive) {
                    listening = false;
                    alarmActive = true;
                    // Lights and wakes the screen for the alarm; the lock is released near the end
                    // of this handler, so it is held only while the alarm is set up.
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                    wakeLock.acquire();
                    if (soundEnabled) {
                        AudioManager audio = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
                        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // Forces the music stream to its maximum, for example 15 of 15, even if
                        // the user had it muted; Stop puts back originalVolume.
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                        if (ringtoneUri != null) {
                            mediaPlayer = MediaPlayer.create(context, ringtoneUri);
                        }
                        // MediaPlayer.create returns null when it cannot prepare the ringtone, so
                        // the alarm then goes on without sound.
                        if (mediaPlayer != null) {
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                        }
                    }
                    if (vibrationEnabled) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Pattern: no delay, 500 ms vibrating, 1000 ms off; repeat index 0 loops
                        // the whole pattern until cancel() in Stop or on a "Stop" broadcast.
                        long[] pattern = {0, 500, 1000};
                        vibrator.vibrate(pattern, 0);
                    }
                    if (flashlight) {
                        // The torch is lit only on devices reporting a camera flash; errors such
                        // as a busy camera are caught so the sound and vibration still run.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            try {
                                cam = Camera.open();
                                cameraParameters = cam.getParameters();
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                cam.setParameters(cameraParameters);
                                cam.startPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The status, button and image changes land on a screen that finish() closes a
                    // few lines below.
                    statusTextView.setText("Clap Detected!");
                    statusTextView.setTextColor(Color.RED);
                    statusTextView.setTextSize(40);
                    statusTextView.setVisibility(View.VISIBLE);
                    startListeningButton.setVisibility(View.GONE);
                    stopListeningButton.setVisibility(View.VISIBLE);
                    listenImageView.setVisibility(View.GONE);
                    // Opening ListenActivity from this notification is how the user reaches Stop:
                    // the new instance's onResume sees alarmActive and clicks Stop.
                    PendingIntent stopListeningPendingIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, ListenActivity.class), 0);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setContentTitle("Phone Finder By Clap")
                            .setContentText(getString(R.string.stopAlarm))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(stopListeningPendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    // Id 0 replaces the "listening" notification from Start rather than adding a
                    // second one.
                    notificationManager.notify(0, notificationBuilder.build());
                    wakeLock.release();
                    // Closing the screen leaves the alarm running through the static player,
                    // vibrator and camera; onDestroy then unregisters this receiver.
                    finish();
                } else if (action.equals("Stop")) {
                    try {
                        // The catch covers the case where no vibrator has been fetched yet, for
                        // example when vibration is off, so vibrator is still null.
                        vibrator.cancel();
                    } catch (Exception e) {

                    }
                }
            }
        };
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id; each branch also tries an interstitial.
        switch (view.getId()) {
            case R.id.imgInfo:
                showAdmobInterstitial();
                showInfoDialog();
                break;

            case R.id.imgSetting:
                startActivity(new Intent(this, SettingsActivity.class));
                showAdmobInterstitial();
                break;

            case R.id.startListeningButton:
                // The permission request is asynchronous. Without the microphone nothing starts
                // here; onRequestPermissionsResult taps Start again once the user allows it.
                permissionAlert();
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    break;
                }
                // A disabled Start marks a running listen; onRequestPermissionsResult checks this
                // to avoid a second start.
                startListeningButton.setEnabled(false);
                listening = true;
                AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (showNotification) {
                    PendingIntent stopListeningPendingIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, ListenActivity.class), 0);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setContentTitle("Phone Finder By Clap")
                            .setContentText(getString(R.string.listening))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(stopListeningPendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    notificationManager.notify(0, notificationBuilder.build());
                }
                // The service receives the "start" action through the extras bundle under the key
                // "action".
                Intent intent = new Intent(this, DetectionService.class);
                Bundle extras = new Bundle();
                extras.putString("action", "start");
                intent.putExtras(extras);
                startService(intent);
                showAdmobInterstitial();
                startListeningButton.setVisibility(View.GONE);
                stopListeningButton.setEnabled(true);
                listenImageView.setVisibility(View.VISIBLE);
                stopListeningButton.setVisibility(View.VISIBLE);

                break;

            case R.id.stopListeningButton:
                // Re-arms the Facebook runnable so an interstitial may show 4 seconds after Stop
                // if one is loaded.
                fbshow = true;
                handler.postDelayed(runnable, 4000);
                stopListeningButton.setEnabled(false);
                // Both this cancel and clearNotification remove notification id 0, which is shared
                // by the listening and alarm notifications.
                notificationManager.cancel(0);
                AudioManager audioM = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
                audioM.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                clearNotification();
                stopService(new Intent(this, DetectionService.class));
                // Everything gated on alarmActive runs only after a clap; a plain stop while
                // listening just restores the screen and volume.
                if (alarmActive) {
                    statusTextView.setText("You Found Me!");
                    statusTextView.setTextColor(getResources().getColor(R.color.colorAccent));
                    statusTextView.setTextSize(40);

                }
                if (vibrator != null) {
                    if (alarmActive) {
                        vibrator.cancel();
                    }
                }
                if (mediaPlayer != null) {
                    if (alarmActive) {
                        try {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        } catch (Exception e) {
                            Log.e("Exception", e.getMessage() + "_nbjkhvkjh");
                        }
                        // A released player cannot play again; the next alarm makes its own.
                        mediaPlayer = null;
                    }
                }
                // The camera is released whether or not an alarm ran, and nulled so a later Stop
                // does not release it twice.
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
                startListeningButton.setVisibility(View.VISIBLE);
                startListeningButton.setEnabled(true);
                listenImageView.setVisibility(View.INVISIBLE);
                stopListeningButton.setVisibility(View.GONE);
                // Cleared last so that every check above still sees that an alarm was active.
                alarmActive = false;
                break;
        }
    }

    /**
     * Shows the FAQ text; its OK button schedules the Facebook interstitial 4 seconds later.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ListenActivity.this);
        builder.setMessage(R.string.infoText);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fbshow = true;
                        handler.postDelayed(runnable, 4000);
                        dialog.dismiss();
                    }
                });
        AlertDialog infoDialog = builder.create();
        infoDialog.setTitle("FAQ");
        infoDialog.show();
    }

    /**
     * Relies on notificationManager having been set by bindview in some instance; before that it
     * is null.
     */
    public static void clearNotification() {
        notificationManager.cancel(0);
    }

    /**
     * Requests the microphone and both storage permissions under request code 123 when any of them
     * is missing; with all granted it does nothing.
     */
    @AfterPermissionGranted(123)
    public void permissionAlert() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "This app needs access to your storage so you can save photos.",
                    123, perms);
        }
    }

    /**
     * Passing the result to super lets the activity dispatch the permission result; code 123
     * matches permissionAlert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The retry of a Start tap that waited for the microphone; a running listen keeps Start
        // disabled.
        if (requestCode == 123 && startListeningButton.isEnabled()
                && EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            startListeningButton.performClick();
        }
    }

    /**
     * Each resume loads a fresh Facebook interstitial and tries to show it 3 seconds later; if the
     * load has not finished by then, nothing is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFBInterstitialAd();
        handler.postDelayed(runnable, 3000);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Clap");
        intentFilter.addAction("Stop");
        // The receiver is active only from onResume onward, so claps broadcast before the first
        // resume are not seen. Each resume registers it once only, so that each "Clap" is
        // delivered once.
        broadcastManager.unregisterReceiver(broadcastReceiver);
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        // Resuming during an alarm stops it at once, which is how tapping the alarm notification
        // silences the phone.
        if (alarmActive) {
            stopListeningButton.performClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A closed screen stops receiving, so that only the open one handles the next clap.
        broadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //Facebook_Interstitial_Ad
    boolean fbshow = true;
    Handler handler = new Handler();
    /**
     * Posted by onResume, Stop and the FAQ dialog; shows the Facebook ad only when fbshow is still
     * true.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (fbshow) {
                showFBInterstitial();
            }
        }
    };

    /**
     * Replaces any earlier ad object, so only the newest listener and loaded ad are used.
     */
    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // After a dismissal the next ad is preloaded and any pending timed show is
                // removed, so one closed ad is not followed straight away by another.
                fbshow = false;
                interstitialAdFB.loadAd();
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAdFB.loadAd();
    }

    private void showFBInterstitial() {
        // Show the ad if it's ready
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    /**
     * Builds the AdMob interstitial whose listener reloads it on close, so a later show finds a
     * fresh ad.
     */
    private com.google.android.gms.ads.InterstitialAd createAdmobInterstitial() {
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                loadAdmobAd();
            }

            @Override
            public void onAdOpened() {
            }
        });
        return interstitialAd;
    }

    private void loadAdmobAd() {
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        mInterstitialAdMob.loadAd(adRequest);
    }

    /**
     * Shows only when an ad has finished loading; otherwise the tap goes on with no ad.
     */
    private void showAdmobInterstitial() {
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
