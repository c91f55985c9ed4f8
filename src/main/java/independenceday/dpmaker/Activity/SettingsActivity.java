/*
 * Lets the user view and change the listening options kept in ListenActivity's static fields
 * (sound, vibration, volume, notification, flashlight and ringtone), and shows a Facebook
 * interstitial ad after a delay. onCreate inflates the layout and calls bindview, which wires the
 * listeners and copies the current static values into the widgets. After that, every click or
 * seek-bar move writes straight back to those fields, so there is no separate save step. onResume
 * loads a fresh interstitial and posts the runnable four seconds later, but the runnable shows the
 * ad only once onBackPressed has set fbshow. Dismissing the ad clears fbshow and cancels any
 * pending post.
 */
package independenceday.dpmaker.Activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import independenceday.dpmaker.R;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

	TextView enableSoundVibrationTextView;
	TextView soundSettingsTextView;
	TextView soundVolumeTextView;
	TextView notificationSettingsTextView;
	CheckBox enableSoundCheckbox;
	CheckBox enableVibrationCheckbox;
	SeekBar soundVolumeSeekBar;
	Button chooseSoundFileButton;
	CheckBox showNotificationsCheckbox, showflashlightCheckbox;
	ImageView Iv_back_save;
	/**
	 * Holds the activity itself; it is used as the context for the NotificationCompat.Builder in
	 * onClick.
	 */
	private Context context=this;
	private InterstitialAd interstitialAdFB;

	Handler handler = new Handler();
	Handler handlers = new Handler();

	/**
	 * Gate for the delayed runnable: it stays false until back is pressed, so the post made in
	 * onResume does nothing on its own, and it returns to false when the ad is dismissed.
	 */
	boolean fbshow = false;
	/**
	 * Runs on the main thread four seconds after each postDelayed; showFBInterstitial also
	 * requires the ad to be loaded, so a miss is not retried.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if(fbshow) {
				showFBInterstitial();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		//set full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bindview();

	}

	/**
	 * Must run after setContentView because findViewById searches the inflated layout; setChecked
	 * below does not fire the OnClickListeners, so the initial sync does not write back through
	 * onClick.
	 */
	private void bindview() {
		enableSoundVibrationTextView = findViewById(R.id.enableSoundVibrationTextView);
		soundSettingsTextView = findViewById(R.id.soundSettingsTextView);
		soundVolumeTextView = findViewById(R.id.soundVolumeTextView);
		notificationSettingsTextView = findViewById(R.id.notificationSettingsTextView);

		enableSoundCheckbox = findViewById(R.id.enableSoundCheckbox);
		enableSoundCheckbox.setOnClickListener(this);
		enableVibrationCheckbox = findViewById(R.id.enableVibrationCheckbox);
		enableVibrationCheckbox.setOnClickListener(this);
		showNotificationsCheckbox = findViewById(R.id.showNotificationsCheckbox);
		showNotificationsCheckbox.setOnClickListener(this);

		showflashlightCheckbox = findViewById(R.id.showflashlightCheckbox);
		showflashlightCheckbox.setOnClickListener(this);

		Iv_back_save = findViewById(R.id.Iv_back_save);
		// The on-screen back arrow calls finish directly and skips onBackPressed, so fbshow stays
		// false on this path.
		Iv_back_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		soundVolumeSeekBar = findViewById(R.id.soundVolumeSeekBar);
		soundVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Writes every change into the static field, including programmatic ones from
				// setProgress, because fromUser is not checked.
				ListenActivity.maxVolume = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		chooseSoundFileButton = findViewById(R.id.chooseSoundFileButton);
		chooseSoundFileButton.setOnClickListener(this);

		if(ListenActivity.soundEnabled)
			enableSoundCheckbox.setChecked(true);
		else
			enableSoundCheckbox.setChecked(false);

		if(ListenActivity.vibrationEnabled)
			enableVibrationCheckbox.setChecked(true);
		else
			enableVibrationCheckbox.setChecked(false);

		// This runs after the listener is attached, so it triggers onProgressChanged and writes
		// the same value back.
		soundVolumeSeekBar.setProgress(ListenActivity.maxVolume);

		if(ListenActivity.showNotification)
			showNotificationsCheckbox.setChecked(true);
		else
			showNotificationsCheckbox.setChecked(false);

		if(ListenActivity.flashlight) {
			showflashlightCheckbox.setChecked(true);
		}else{
			showflashlightCheckbox.setChecked(false);
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first; only then is the gate opened and another show
		// posted four seconds out.
		super.onBackPressed();
		fbshow = true;
		handler.postDelayed(runnable,4000);

	}

	@Override
	public void onClick(View v) {
		// For a CheckBox the checked state has already toggled when onClick runs, so isChecked
		// gives the new value.
		switch(v.getId()) {
			case R.id.enableSoundCheckbox:
				if(enableSoundCheckbox.isChecked())
					ListenActivity.soundEnabled = true;
				else
					ListenActivity.soundEnabled = false;
				break;
			case R.id.enableVibrationCheckbox:
				if(enableVibrationCheckbox.isChecked())
					ListenActivity.vibrationEnabled = true;
				else
					ListenActivity.vibrationEnabled = false;
				break;
			case R.id.showNotificationsCheckbox:
				if(showNotificationsCheckbox.isChecked()) {
					ListenActivity.showNotification = true;


					Intent resultIntent = new Intent(this, ListenActivity.class);
					// REORDER_TO_FRONT brings an existing ListenActivity forward instead of
					// stacking a new one when the notification is tapped.
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

					// Ongoing and not auto-cancelled, so neither a swipe nor a tap removes it; it is
					// removed through clearNotification when the box is unchecked.
					builder.setContentTitle("Clap! Phone Finder").setContentText("Not listening")
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentIntent(resultPendingIntent).setOngoing(true);

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Notification id 0: posting again while checked replaces the earlier
					// notification rather than adding a second one.
					notificationManager.notify(0, builder.build());
				}
				else {
					ListenActivity.showNotification = false;
					ListenActivity.clearNotification();
				}
				break;
			case R.id.chooseSoundFileButton:
				// Opens the system ringtone picker with the silent entry hidden and request code
				// 0; the choice arrives in onActivityResult.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				startActivityForResult(intent, 0);
				break;

			case R.id.showflashlightCheckbox:
				if(showflashlightCheckbox.isChecked()) {
					ListenActivity.flashlight = true;
				}
				else {
					ListenActivity.flashlight = false;
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode is not checked; only RESULT_OK with a non-null URI updates ringtoneUri, so
		// cancelling keeps the previous tone.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				ListenActivity.ringtoneUri = uri;
			}
		}
	}

	/**
	 * Called on each resume, so it replaces the previous ad object with a new one for the
	 * placement id in the string resource; loadAd finishes asynchronously.
	 */
	private void loadFBInterstitialAd() {
		interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
		interstitialAdFB.setAdListener(new InterstitialAdListener() {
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

			@Override
			public void onInterstitialDisplayed(Ad ad) {

			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				// After dismissal the gate closes, the next ad is preloaded and any pending show
				// is cancelled.
				fbshow = false;
				interstitialAdFB.loadAd();
				handler.removeCallbacks(runnable);
			}


		});
		interstitialAdFB.loadAd();

	}
	private void showFBInterstitial()
	{
		// A runnable that fires while the ad is still loading shows nothing.
		if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {

			interstitialAdFB.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadFBInterstitialAd();
		// Each resume posts one more runnable, so several can be pending at once.
		handler.postDelayed(runnable,4000);
	}
}
